/*
 * Collects the images of an article page and opens them in a full-screen pager at the tapped one.
 * Injected page script calls fillImageArray with three strings: comma-joined link targets,
 * comma-joined image sources, and the tapped image URL. The method merges these with the post's
 * own image list, deduplicated by path, to build the pager list. It then either sends a non-image
 * link to the WebView or starts ImagePagerActivity with that list and a start position.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.ml.ButlerMO.R;
import com.zalverel.activity.ImagePagerActivity;
import com.zalverel.object.Image;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArticleJavascriptInterface
{
    private Activity mContext;
    private List<Image> mImagesList;
    private MLWebView mWebView;

    /**
     * Instantiate the interface and set the context
     */
    public ArticleJavascriptInterface(Activity c, List<Image> il, MLWebView webView) {
        mContext = c;
        mImagesList = il;
        mWebView = webView;

    }

    /**
     * Matches by suffix only, ignoring case. A URL with a query after the extension, such as
     * x.jpg?w=1, does not count.
     */
    private boolean hasImageSuffix(String url) {
        url = url.toLowerCase();
        return (url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif"));
    }

    // Returns the index of an already added url, comparing without host and query
    private int hasUrlAdded(ArrayList<String> names, String n) {
        if(names == null) {
            return -1;
        }
        try {
            URL url = new URL(n);
            n = n.replace(url.getHost(),"");
            if (url.getQuery() != null)
                n = n.replace("?"+url.getQuery(), "");
        }
        catch(Exception ex) {

        }
        for(int i = 0; i < names.size(); i++) {
            String item = names.get(i);

            // Stored entries that fail to parse are logged and skipped, so they never match.
            try {
                URL url = new URL(item);
                item = item.replace(url.getHost(),"");
                if (url.getQuery() != null)
                    item = item.replace("?"+url.getQuery(), "");
                if(item.equals(n)) {

                    return i;
                }
            } catch (MalformedURLException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return -1;
    }

    @JavascriptInterface
    public void fillImageArray(final String val, final String strMatches, final String url) {

        // JavaScript bridge calls arrive off the main thread, and this body touches the WebView
        // and starts an activity, so it is posted to the UI thread.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ArrayList<String> names = new ArrayList<String>();
                    // pos is the pager index to open at. offset counts unique post images so that
                    // pos indexes into names.
                    int pos = -1;
                    int offset = 0;
                    int aTagIdx = -1;
                    boolean showImages = false;
                    SharedPreferences settings = mContext.getSharedPreferences("ZalverelPreferences", Activity.MODE_PRIVATE);
                    boolean enable_featured_images = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false);
                    // Post images are added only when both the stored preference and the resource
                    // flag are on.
                    if(enable_featured_images && mContext.getResources().getBoolean(R.bool.enable_featured_images)) {
                        showImages = true;
                    }
                    if (showImages) {
                        for (int i = 0; i < mImagesList.size(); i++) {
                            Image image = mImagesList.get(i);
                            String lUrl = image.getLargestImageUrl();
                            if (lUrl != null && lUrl.length() > 0) {
                                int ind = hasUrlAdded(names, lUrl);
                                if (ind == -1) {
                                    names.add(lUrl);
                                    // Each matching post image overwrites pos, so the last match
                                    // wins.
                                    if (image.matchesUrl(url)) {
                                        pos = offset;
                                    }
                                    offset++;
                                }
                            }
                        }
                    }
                    
                    // String(array) joins entries with commas, so the split happens only where a
                    // comma is followed by a non-digit. Example: "a.jpg?s=1,2,b.jpg" gives
                    // "a.jpg?s=1,2" and "b.jpg".
                    String[] items = val.split(",(?=\\D)");
                    String[] matches = strMatches.split(",(?=\\D)");
                    // Finds the first link whose image source is the tapped URL, skipping stats
                    // links.
                    for (int i = 0; i < items.length; i++) {
                        if (!items[i].contains("/stats.") && matches[i].equals(url)) {
                            aTagIdx = i;
                            break;
                        }
                    }
                    // With no match anywhere and link following on, the tap does nothing.
                    if (pos == -1 && aTagIdx == -1 && SettingsUtils.isFollowImageLinks() == true) {
                        return;
                    } else if (aTagIdx >= 0) {
                        String a = items[aTagIdx];
                        // A link that is not the image itself, not an attachment page and not an
                        // image file counts as a page link. It goes to the WebView's own handler
                        // first, and is loaded directly only if that declines and links are
                        // followed.
                        if (!a.equals(url) && !a.contains("attachment_id") && !hasImageSuffix(a)) {
                            if (mWebView != null) {
                                if (!mWebView.handleUrlLoad(a) && SettingsUtils.isFollowImageLinks() == true) {
                                    mWebView.loadUrl(a);
                                }
                            }
                            if (SettingsUtils.isFollowImageLinks() == true) {
                                return;
                            }
                        }
                    }
                    // For each pair, the link is added when it equals the source or is an image
                    // file; otherwise the source is added if it is an image. A duplicate resolves
                    // to its existing index, so pos can point at it.
                    for (int i = 0; i < matches.length; i++) {
                        if (!items[i].contains("/stats.")) {

                            if (items[i].equals(matches[i]) || hasImageSuffix(items[i])) {
                                int ind = hasUrlAdded(names, items[i]);
                                if (ind == -1) {
                                    names.add(items[i]);
                                    ind = names.size() - 1;
                                }
                                // pos is set only while still -1, so a post image match found
                                // earlier keeps priority.
                                if (pos == -1 && (matches[i].equals(url) || items[i].equals(url))) {
                                    pos = ind;
                                }
                            } else if (hasImageSuffix(matches[i])) {
                                int ind = hasUrlAdded(names, matches[i]);
                                if (ind == -1) {
                                    names.add(matches[i]);
                                    ind = names.size() - 1;
                                }
                                if (pos == -1 && (matches[i].equals(url) || items[i].equals(url))) {
                                    pos = ind;
                                }
                            }
                        }
                    }
                    if(names.size() != 0) {
                        List<String> stringsList = new ArrayList<String>(names);
                        // Empty strings and nulls are dropped before the array goes to the pager.
                        stringsList.removeAll(Arrays.asList("", null));
                        String[] images = stringsList.toArray(new String[stringsList.size()]);
                        Intent i = new Intent(mContext, ImagePagerActivity.class);
                        i.putExtra(ImagePagerActivity.EXTRA_IMAGES, images);
                        int position = pos;
                        // With no position found, indexOf gives -1 when the exact URL is absent.
                        if(position < 0) {
                            position = stringsList.indexOf(url);
                        }
                        i.putExtra(ImagePagerActivity.EXTRA_POSITION, position);
                        mContext.startActivity(i);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Reached when matches has fewer entries than items. The tap is then ignored
                    // apart from a debug log.
                    Log.d("ImageJsInterface", "IndexOutOfBounds");
                }
            }
        });
    }
}
