/*
 * Wraps an Android WebView that configures itself through a ZalverelWebViewClient and loads HTML
 * for articles and pages into itself. setup creates or takes the client and applies the
 * WebSettings, and the delegating setters and setProgressLoadListener all go through that client,
 * so setup has to run before them. reloadArticle fetches post content on a background AsyncTask,
 * while reloadPage posts a Runnable that fetches page content on the calling thread's looper. Both
 * read fields set just before dispatch, then either load the HTML against the root URL or show the
 * error view. An optional touch listener tells image taps, long presses and drags apart.
 */
package com.zalverel.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalverel.object.Page;
import com.zalverel.object.Post;

public class MLWebView extends WebView{
	/**
	 * Assigned only in setup; every delegating method dereferences it, so they need setup to have
	 * run first.
	 */
	ZalverelWebViewClient mClient;
	Activity mActivity;
	private View mErrorView = null;
	private Context mContext = null;
	private Post mArticlePost = null;
	private Page mCurrPage = null;
	private String mPageURL = null;
	/**
	 * Time in milliseconds of the last ACTION_DOWN seen by the image touch listener, set back to 0
	 * once a long press has been handled.
	 */
	private long mLastDown=0;
	public boolean canHandleOwnLinks;
	/**
	 * Runs through the Handler from reloadPage, so getPageContent executes on that handler's
	 * thread rather than in the background; a null result shows mErrorView instead of loading
	 * anything.
	 */
	private Runnable mPageReload = new Runnable() {
		
		@Override
		public void run() {
			String articleData = CommonFunctions.getPageContent(mContext, mCurrPage, mPageURL);
			if(articleData == null){
				mErrorView.setVisibility(View.VISIBLE);
			}else{
				loadDataWithBaseURL(SettingsUtils.getRootUrl(), articleData, "text/html", "utf-8", "");
			}
		}
	};
	ImageClickListener mImgListener = null;
	public MLWebView(Context context) {
		super(context);
	}
	
	public MLWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MLWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On each press, reports the current scroll position to onScrollChanged with old and new
		// values equal, before the WebView processes the touch.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
		
		return super.onTouchEvent(event);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setup(Activity activity, ZalverelWebViewClient client){
		mActivity=activity;
		// A null client makes a default one bound to this activity and this view.
		if(client == null){
			mClient = new ZalverelWebViewClient(activity, this);
		}else mClient = client;
		setWebViewClient(mClient);
		
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setUseWideViewPort(false);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Universal access from file URLs is switched off only where that setting exists, from
		// JELLY_BEAN_MR1 on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webSettings.setAllowUniversalAccessFromFileURLs(false);

	}

	public void setAllowOpenBrowserActivity(boolean allowOpenBrowserActivity){
		mClient.setAllowOpenBrowserActivity(allowOpenBrowserActivity);
	}

	public void setIgnoreFirstUrl(boolean ignoreFirstUrl){
		mClient.setIgnoreFirstUrl(ignoreFirstUrl);
	}
	
	public void setImageTouchListener(ImageClickListener listen){
		mImgListener = listen;
		// The listener keeps its own finger state across events: a press moves RELEASED or
		// UNDEFINED to TOUCHED, a long enough move turns TOUCHED into DRAGGING, and UP resets to
		// RELEASED.
		setOnTouchListener(new View.OnTouchListener() {
			public static final int FINGER_UNDEFINED   = 3;
			public static final int FINGER_RELEASED    = 0;
			public static final int FINGER_TOUCHED     = 1;
			public static final int FINGER_DRAGGING    = 2;

			private int fingerState    = FINGER_RELEASED;
			private float oldX = 0;
			private float oldY = 0;
			private float newX = 0;
			private float newY = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					// A second DOWN while already TOUCHED or DRAGGING keeps the original start
					// point, but the press time is renewed on every DOWN.
					if( fingerState == FINGER_RELEASED || fingerState == FINGER_UNDEFINED ){
						fingerState = FINGER_TOUCHED;
						oldX = event.getX();
						oldY = event.getY();
					}
					mLastDown = System.currentTimeMillis();
					break;

				case MotionEvent.ACTION_UP:
					// Any UP that does not end a drag runs a hit test on what lies under the
					// finger.
					if( fingerState != FINGER_DRAGGING){
						fingerState = FINGER_RELEASED;
						HitTestResult result = getHitTestResult();
						if( result != null ) {
							int type = result.getType();
							if(type == HitTestResult.IMAGE_TYPE ||
									type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
								// Images whose hit-test extra contains this text get no image
								// handling and fall through to the WebView.
								if(result.getExtra().contains("zoomradar_weather_map") == false){
									// A long press saves the image, a short tap opens the image viewer
									if(mLastDown != 0 && (System.currentTimeMillis() - mLastDown) >= 500){
										mLastDown = 0;
										mImgListener.saveImage(result.getExtra());
										return true;
									}
									mImgListener.launchImages(result.getExtra());
									mClient.setFromImagePager(true);
									// True consumes the tap; when image links are followed it
									// returns false so the WebView also acts on the link.
									return !SettingsUtils.isFollowImageLinks();
								}
							}
						}

					} else if( fingerState == FINGER_DRAGGING ) {
						fingerState = FINGER_RELEASED;
					} else {
						fingerState = FINGER_UNDEFINED;
					}

					break;

				case MotionEvent.ACTION_MOVE:
					if( fingerState == FINGER_TOUCHED ) {
						newX = event.getX();
						newY = event.getY();
						// Distance from the press point: moving from (0,0) to (6,8) gives 10, not
						// over the threshold, while (8,8) gives about 11.3 and becomes a drag.
						float dragDistance = (float)Math.sqrt(((newX - oldX) * (newX - oldX)) + ((newY - oldY) * (newY - oldY)) );
						if( dragDistance > 10 ) fingerState = FINGER_DRAGGING;
					} else if( fingerState != FINGER_DRAGGING ) {
						fingerState = FINGER_UNDEFINED;
					}

					break;

				default:
					// Any other action, such as a cancel, leaves the state UNDEFINED, which a
					// later DOWN or UP still handles.
					fingerState = FINGER_UNDEFINED;
				}

				// False lets the WebView handle the event as usual.
				return false;
			}
		});

	}

	public boolean handleUrlLoad(String url){
		return mClient.handleUrlLoad(url);
	}
	
	public void loadHomepage(String url){
        // Clearing the cache, disk files included, first keeps the home page from being served out
        // of the LOAD_CACHE_ELSE_NETWORK cache chosen in setup.
        clearCache(true);
		loadUrl(url);
	}
	
	public void setChildView(View view){
		mClient.setChildView(view);
	}

	public void reloadArticle(Context context, Post post, View errorView){
		this.mErrorView = errorView;
		this.mArticlePost = post;
		mContext = context;
		new LoadArticleData().execute();
	}
	
	public void reloadPage(Context context, Page post, String URL, View errorView){
		this.mContext = context;
		this.mErrorView = errorView;
		this.mCurrPage = post;
		this.mPageURL = URL;
		// The Handler binds to the calling thread's looper, so reloadPage needs a thread that has
		// one; the runnable runs 25 ms later.
		Handler handler = new Handler();
		handler.postDelayed(mPageReload, 25);
		
	}
	
	public void setProgressLoadListener(ProgressLoadListener progressLoadListener){
		mClient.setProgressLoadListener(progressLoadListener);
	}
	
	/**
	 * Fetches the post in doInBackground and touches views only in onPostExecute, which runs on
	 * the UI thread; the result passes between them through data.
	 */
	private class LoadArticleData extends AsyncTask<Void, Void, Void>{
		String data = null;
		@Override
		protected Void doInBackground(Void... arg0) {
			data = CommonFunctions.getPostContent(mContext, mArticlePost);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(data == null){
				mErrorView.setVisibility(View.VISIBLE);
			}else{
				loadDataWithBaseURL(SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
			}
		}
	}
}
