/*
 * Handles image taps from an article WebView. saveImage asks for confirmation and then downloads
 * the image, but only when the save_to_gallery resource flag is on and a connection exists at the
 * moment of confirming. launchImages injects script that pairs each page image with its enclosing
 * link. The script passes both lists to fillImageArray on an object the page reaches as
 * jsInterface, so that name must be registered on this WebView.
 */
package com.zalverel.tools;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import com.ml.ButlerMO.R;

public class ImageSaveListener implements ImageClickListener
{
    private final Context mContext;
    private final WebView mWebView;
    /**
     * Read once in the constructor; when false, saveImage shows nothing.
     */
    private Boolean saveToGallery = false;

    public ImageSaveListener(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
        saveToGallery = context.getResources().getBoolean(R.bool.save_to_gallery);
    }

    @Override
    public void saveImage(final String imageUrl){
        if (saveToGallery) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            String titleId = mContext.getString(R.string.image_menu);
            String messageId = mContext.getString(R.string.save_image);

            if(titleId != null) {
                builder.setTitle(titleId);
            }

            builder.setMessage(messageId);
            builder.setPositiveButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Connectivity is checked when OK is tapped, not when the dialog opens.
                    if (!CommonFunctions.hasInternet(mContext)) {
                        Toast.makeText(mContext, mContext.getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                        downloadImage(imageUrl);
                    }
                }
            });

            builder.setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    @Override public void launchImages(String url) {
        launchImageViewer(url);
    }

    @TargetApi(19)
    private void launchImageViewer(String url){
        String script = "";
        String removeHref = "";
        // With link following off, the script strips href from each plain image link so tapping no
        // longer navigates.
        if (SettingsUtils.isFollowImageLinks()) {
           removeHref = "";
        } else {
           removeHref = " parent.removeAttribute('href'); ";
        }
        // Escape the url so it stays inside the JavaScript string literal
        String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("\"", "\\\"");
        // The scan runs once per page: the var names survives in page scope, so later taps skip
        // the loop and resend the same arrays. For each image, the nearest enclosing A tag gives
        // its href to names and the image source to matches. An image without a link adds its
        // source to both. Links with class ml_followlinks keep their href.
        script = " if(typeof names === 'undefined') { var names = []; var matches = []; for (var i = 0, len = document.images.length; i < len; i++) { var parent = document.images[i].parentNode; var found = false; while(parent != null && parent != undefined && parent != document) { if(parent.tagName.toUpperCase() == 'A') { var attr = parent.getAttribute('class'); " +
                "\tif(attr == null || attr.split(' ').indexOf('ml_followlinks') == -1) { var copy = { href: parent.getAttribute('href') }; console.log('Copy: ' + copy.href); console.log('Href: ' + parent.getAttribute('href')); names.push(copy.href); " + removeHref +
                "\t\t\t\tconsole.log('Removed attribute: ' + parent.getAttribute('href')); " +
                "\t\t\t\t} else { " +
                "\t\t\t\t\tnames.push(parent.getAttribute('href')); " +
                "\t\t\t\t} " +
                "\t\t\t\tmatches.push(document.images[i].src); " +
                "\t\t\t\tfound = true; " +
                "\t\t\t\tbreak; "+
                "\t\t\t} "+
                "\t\t\tparent = parent.parentNode; "+ 
                "\t\t} "+
                "\t\tif(found == false) { "+ 
                "\t\t\tnames.push(document.images[i].src); "+
                "\t\t\tmatches.push(document.images[i].src); "+
                "\t\t}  "+
                "}"+
                "\t} jsInterface.fillImageArray(String(names), String(matches), \"" + safeUrl + "\")";
        
        // evaluateJavascript exists from API 19; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mWebView.evaluateJavascript(script, null);
        else mWebView.loadUrl("javascript:" + script);
    }

    public void downloadImage(String url){
        ZalverelDownloadManager.getDownloadManager().downloadImage(url);
    }
}
