/*
 * Shows one post inside a fragment. setPostId loads the post from the local posts table, or else
 * fetches it from the API and caches it. onCreateView then renders the post's HTML in the loading
 * web view, with an optional header image. The post and any value callback must be set before the
 * view is created, because onCreateView reads mPost and valueCallbackSettable only once. The retry
 * button, the header-image click and the JavaScript bridge all reuse the same post and web view,
 * and onResume and onPause pass the fragment lifecycle on to the inner WebView.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ImageClickListener;
import com.zalverel.tools.ImageSaveListener;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.ZalverelAPI;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.views.ZalverelChromeClient;
import com.zalverel.views.ZalverelWebChromeClient;

import java.util.List;

public class ArticleFragment extends Fragment {

    private ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable;
    private MLWebViewWithLoading webView;
    private ImageView headerImage;
    private Post mPost;
    private ZalverelWebChromeClient mWebChromeClient;
    /**
     * True only when both the stored preference and the resource flag allow featured images; it is
     * worked out once in onCreate.
     */
    private boolean showImages;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getActivity().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // The preference defaults to false, so with no stored value no header image is shown even
        // if the resource flag is on.
        showImages = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false) && getResources().getBoolean(R.bool.enable_featured_images);
    }

    /**
     * Null until setPostId finds the post locally or through the API, and null for good if neither
     * source has it.
     */
    public Post getPost(){
        return mPost;
    }

    /**
     * The table is opened and closed around each access, so it is never left open between calls.
     */
    public void setPostId(int postId) {
        PostsTable postsTable = new PostsTable(getContext());
        postsTable.open();
        mPost = postsTable.getPostsById(postId);
        postsTable.close();

        // Not cached locally: fetch it from the API and store it
        if (mPost == null) {
            ZalverelAPI api = new ZalverelAPI();
            mPost = api.getPost(postId);
            if (mPost != null) {
                postsTable.open();
                // Only a post the API really returned is written back, so a later call for the
                // same id finds it locally.
                postsTable.insertItemWithCheck(mPost, null);
                postsTable.close();
            }
        }
    }

    public void setValueCallbackSettable(ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable) {
        this.valueCallbackSettable = valueCallbackSettable;
    }

    /**
     * Delegates to the chrome client that onCreateView builds; that client exists only once a view
     * has been created with a loaded post.
     */
    public void onHideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_web, container, false);
        headerImage = (ImageView) layout.findViewById(R.id.article_img);
        webView = (MLWebViewWithLoading) layout.findViewById(R.id.txt_descr_art);
        Button btn_retry_connection;
        final RelativeLayout layout_error = (RelativeLayout) layout.findViewById(R.id.layout_error);
        btn_retry_connection = (Button) layout.findViewById(R.id.btn_retry_connection);
        btn_retry_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry goes ahead only with connectivity. It hides the error layout first and
                // passes it to reloadArticle so a new failure can show it again.
                if (CommonFunctions.hasInternet(getActivity())) {
                    layout_error.setVisibility(View.GONE);
                    webView.reloadArticle(getActivity(), mPost, layout_error);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                }
            }
        });
        webView.setup(getActivity(), null);
        webView.setImageTouchListener(new ImageSaveListener(getActivity(), webView.getWebView()));
        // The bridge gets the post's image list, or null when no post was loaded.
        webView.addJavascriptInterface(new ArticleJavascriptInterface(getActivity(), mPost != null ? mPost.getList_images() : null, webView.getWebView()), "jsInterface");
        webView.enableProgress(true);
        webView.setDrawingCacheEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        registerForContextMenu(webView);
        if (mPost != null) {
            List<Image> images = mPost.getList_images();

            // A header appears only when images are enabled and the list has at least one entry;
            // only the first image is used.
            if (webView != null && images != null && showImages && !images.isEmpty()) {
                Image.ImageStructure imageStructure = null;
                Image firstImage = images.get(0);
                // The big thumb wins when its url is non-empty. A relative url gets the root url
                // in front, so "/a.jpg" becomes the root url followed by "/a.jpg".
                if (firstImage.getBig_thumb() != null && firstImage.getBig_thumb().url != null && firstImage.getBig_thumb().url.length() > 0) {
                    headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageStructure = firstImage.getBig_thumb();
                    if (imageStructure.url.startsWith("/")) {
                        imageStructure.url = SettingsUtils.getRootUrl() + imageStructure.url;
                    }
                } else if (showImages) {
                    // The list_format preference picks the size: "extended" (also the default)
                    // takes the medium-large version and any other value the medium one. These
                    // sizes get no root-url prefix.
                    final boolean showExtended = BaseApplication.getInstance().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE).getString("list_format", "extended").equals("extended");
                    if (showExtended) {
                        imageStructure = firstImage.getMediumLarge();
                    } else {
                        imageStructure = firstImage.getMedium();
                    }
                }

                // Stays null when no size was found, and then the header keeps its layout
                // visibility and no click handler.
                if (imageStructure != null) {

                    Glide.with(getActivity())
                            .load(imageStructure.url)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(headerImage);
                    headerImage.setVisibility(View.VISIBLE);

                    // A final copy is needed so the anonymous click listener can read the chosen
                    // url.
                    final Image.ImageStructure imgStr = imageStructure;
                    headerImage.setOnClickListener(new View.OnClickListener() {
                        // Built once per header listener and reused on every tap.
                        ImageClickListener imageSaveListener = new ImageSaveListener(getActivity(), webView.getWebView());
                        @Override
                        public void onClick(View v) {
                            imageSaveListener.launchImages(imgStr.url);
                        }
                    });
                }
            }
            mWebChromeClient = new ArticleActivityChromeClient(getActivity(), webView, valueCallbackSettable);

            webView.setWebChromeClient(mWebChromeClient);
            webView.setTag(mPost.getId());
            String data = mPost.getContent();

            // The post's URL serves as the base, so relative links and resources in the content
            // resolve against the post's page.
            webView.loadDataWithBaseURL(mPost.getURL(),
                    data, "text/html",
                    "UTF-8", null);
            // Runs each time a view is created for a loaded post, so recreating the view records
            // another open.
            EventsTracker.getTracker().trackPostOpen(mPost, " ", null);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the WebView resume or pause its own work in step with the fragment.
        webView.getWebView().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.getWebView().onPause();
    }
}
