/*
 * Drives link handling for an app WebView. After each page finishes, it marks every
 * target="_blank" link with an "external:" prefix and injects the configured JavaScript and CSS.
 * Clicks are routed through handleUrlLoad: on-site links with a page, post or category ID open
 * native activities, and other on-site links are resolved by ProcessUrl. Off-site links get a
 * background content-type check, then open in an external app, the system browser, BrowserActivity
 * or this same WebView. The bAllowBrowserActivity flag gates all of this; when it is false,
 * handleUrlLoad returns false and the WebView loads the link itself. The injected script and style
 * are static and shared by all instances.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ml.ButlerMO.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.BrowserActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.PageActivity;

import org.json.JSONObject;

import java.util.List;

public class ZalverelWebViewClient extends WebViewClient {

	/**
	 * Added to hrefs by the script in onPageFinished and stripped again in handleUrlLoad. It
	 * serves only as a marker that the page asked for a new window.
	 */
	public static String EXTERNAL_LINK_PREFIX = "external:"; 
	private Activity mContext;
	private ProgressLoadListener progressLoadListener;
	/**
	 * When set, the next onPageFinished clears it and turns browser routing back on.
	 */
	private boolean ignoreFirstUrl;
	private View childView = null;
	/**
	 * One-shot flag: the next link that reaches the routing checks is swallowed, and the flag is
	 * cleared.
	 */
	private boolean fromImagePager = false;
	private boolean bAllowBrowserActivity = true;
	
	
	private MLWebView webView;
	
	/**
	 * Loaded once per process. Missing keys become "", which is non-null, so later instances never
	 * read the settings again, even if the values change.
	 */
	private static String webview_css;
	private static String webview_js;
	
	public ZalverelWebViewClient(Activity context,MLWebView webView){
		if(webview_css == null || webview_js == null){
			SharedPreferences pref = SettingsUtils.getSettingsPreference(context);

			webview_js = pref.getString("webview_js", "");
			webview_css = pref.getString("webview_css", "");
		}
		this.mContext = context;
		this.webView = webView;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		if(ignoreFirstUrl){
			ignoreFirstUrl = !ignoreFirstUrl;
			bAllowBrowserActivity = true;
		}
		
		if(childView != null){
			Handler mHandler = new Handler();
			// The child view is shown 250 ms after the page finishes, through mRunnable.
			mHandler.postDelayed(mRunnable, 250);
		}
		
		// Prefix the href of every target="_blank" link so it can be recognised as external
		String javascript = "javascript: ( function() { var elements = document.getElementsByTagName('a'); for(var i = 0; i < elements.length; i++) { "+
				"\t\tvar elem = elements[i]; "+
				"\t\tif(elem.target == '_blank' && elem.getAttribute('href') != undefined && elem.getAttribute('href').indexOf('"+EXTERNAL_LINK_PREFIX+"') != 0) { "+
				"\t\t\telem.href = '"+EXTERNAL_LINK_PREFIX+"' + elem.href; "+
				"\t\t} }"+
				" })();";
       

		// The link-marking script runs before the configured script and styles on every finished
		// page.
		view.loadUrl(javascript);
		
		// The configured script is passed to loadUrl as stored, and an empty value skips it.
		if(webview_js.length() > 0) view.loadUrl(webview_js);
		if(webview_css.length() > 0) injectCSS(view, webview_css);
		
		// The ml_hide rule is added on every page, whatever the configured CSS says.
		injectCSS(view, ".ml_hide { display: none; }");
	}
	
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if(childView != null) childView.setVisibility(View.VISIBLE);
		}
	};
	
	public void injectCSS(WebView view, String css)  {
		String injectStr = "javascript:(function() { var head = document.getElementsByTagName('head')[0]; var style = document.createElement('style');"+
			        "style.type = 'text/css'; style.innerHTML = "+JSONObject.quote(css)+"; head.appendChild(style); })()";		
	    view.loadUrl(injectStr);
	
	    // Each injection reports full progress. A finished page can report 100 more than once, and
	    // onPageStarted resets it to -1.
	    if(progressLoadListener != null) progressLoadListener.onProgressChanged(100);
	}
	
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(progressLoadListener != null) progressLoadListener.onProgressChanged(-1);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(progressLoadListener != null) progressLoadListener.onProgressChanged(100);
		// Returning true for the page already shown cancels a reload of the same address.
		if(url.equals(view.getUrl())){
			return true;
		}else
			return handleUrlLoad(url);
	}
		
	@Override
	public void onLoadResource(WebView view, String url) {
	}
	
	public void setIgnoreFirstUrl(boolean ignore){
		ignoreFirstUrl = ignore;
	}
	
	public void setProgressLoadListener(ProgressLoadListener progressLoadListener){
		this.progressLoadListener = progressLoadListener;
	}
	
	public void setChildView(View child){
		childView = child;
	}
	

	/**
	 * Returns true when the link was handled here or deliberately dropped, and false only when
	 * bAllowBrowserActivity is off, which leaves loading to the WebView. The branches that start
	 * an async task return true at once, so the real navigation happens later from onPostExecute.
	 */
	public boolean handleUrlLoad(String url) {
		Boolean retVal = false;
		
		if(bAllowBrowserActivity){
			String root_url = SettingsUtils.getRootUrl().replace("http://", "").replace("www.", "");
			
		
			
			// The WebView's own asset base URL is swallowed without any action.
			if(!url.equals("file:///android_asset/webkit/")){
				if(fromImagePager){
					fromImagePager = false;
					return true;
				}
				//if internal link open it in app, if external open in another browser
				boolean external = false;
				if(url.startsWith(EXTERNAL_LINK_PREFIX)){
					external = true;
					url = url.substring(EXTERNAL_LINK_PREFIX.length());
				}
				
				boolean detectInternal = SettingsUtils.willDetectInternalLink();
				
				if(!url.contains("mailto:")){
					if(detectInternal && url.contains(root_url)){
						// Because of the $ anchor, the ID must end the link. For example,
						// "?page_id=12" matches, but "?page_id=12&x=1" falls through to
						// ProcessUrl.
						if(url.toLowerCase().matches("(.*)page_id=[0-9]+$(.*)")){
							int number = CommonFunctions.getID(url);
							
							url = SettingsUtils.getPageUrl()+number;
							Intent i = new Intent(mContext, PageActivity.class);
							i.putExtra(PageActivity.EXTRA_ID, number);
							i.putExtra(PageActivity.EXTRA_IS_FROM_MENU, false);
							i.putExtra(PageActivity.EXTRA_URL, url);
							mContext.startActivity(i);
							// The page URL is also loaded into this WebView while PageActivity
							// starts.
							webView.loadUrl(url);
							return true;
						}else if(url.toLowerCase().matches("(.*)p=[0-9]+$(.*)")){
							int number = CommonFunctions.getID(url);
							
							url = SettingsUtils.getFullArticleUrl()+"?post_id="+number+"&fullcontent=true";;
							
							Intent i = new Intent(mContext, ArticleActivity.class);
							i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, number);
							mContext.startActivity(i);
							return true;
						}else if(url.toLowerCase().matches("(.*)cat=[0-9]+$(.*)")){
							int number = CommonFunctions.getID(url);
							
							url = SettingsUtils.getPostsUrl()+"?category_id="+number+"&fullcontent=true";;
							
							Intent i = new Intent(mContext, CategoryActivity.class);
							i.putExtra(CategoryActivity.EXTRA_ID, number);
							i.putExtra(CategoryActivity.EXTRA_URL, url);
							mContext.startActivity(i);
							return true;
						}
						else{	
							// When ProcessUrl returns the same link, it is shown in a browser
							// view. A rewritten page_id or p link re-enters
							// shouldOverrideUrlLoading, so it can reach the ID branches above.
							new ProcessUrl(mContext, new ProcessUrl.OnProcessUrlFinished() {
								
								@Override
								public void onProcessUrlFinish(boolean isTheSameUrl, String file_url) {
									if(isTheSameUrl){
										if(bAllowBrowserActivity == true){
											openUrlInBrowserActivity(file_url);
										}else{
											webView.loadUrl(file_url);
										}
									}else{
										shouldOverrideUrlLoading(webView, file_url);
									}
								}
							}).execute(url);
						}
						retVal = true;
					}else{
						// The content type is read off the main thread, and the link is then
						// handled here. A null result means a download prompt was shown, so the
						// navigation is dropped. PDFs come back rewritten to the Google Docs
						// viewer.
						final String link = url;
						final String site_url = root_url;
						final boolean isExternal = external;
						new AsyncTask<Void, Void, String>() {
							@Override
							protected String doInBackground(Void... params) {
								return checkContentTypeDownload(link);
							}

							@Override
							protected void onPostExecute(String file_url) {
								String url = link;
								if(file_url != null && !file_url.equals(url)){
									url = file_url;
								}else if(file_url == null){
									return;
								}				
								if(bAllowBrowserActivity){
									// A non-null list means an installed app can open the link,
									// and the first package in the list receives the intent.
									List<String> tmp = ShareUtils.isUrlOpenableWithExternalApp(mContext, url);
									if(tmp != null) {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										intent.setPackage(tmp.get(0));
										mContext.startActivity(intent);
										return;
									}
							
									// The system browser is used when the internal browser is
									// disabled. It is also used when configured, the link is off-
									// site, and the page marked the link as external.
									if(SettingsUtils.isInternalBrowserDisabled() || (mContext.getResources().getBoolean(R.bool.use_external_browser) && !url.contains(site_url) && isExternal )){
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										mContext.startActivity(intent);
									}else{
										openUrlInBrowserActivity(url);
									}
								}else{
									webView.loadUrl(url);
								}
							}
						}.execute();
						retVal = true;
					}
				}else{
					// Anything before "mailto:" is cut off, so a mailto embedded after other text
					// still parses.
					MailTo mt = MailTo.parse(url.replace(url.substring(0,url.indexOf("mailto:")),""));
					Intent i = ZalverelWebViewClient.newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					mContext.startActivity(i);
					retVal = true;
				}		
			}else{
				retVal = true;			
			}
		}
		
		return retVal;
	}


	
	private String checkContentTypeDownload(String url){
		String resUrl = url;
		String contentType = WordpressRequests.getContentType(url);
		// This runs on the background thread. A network failure or unknown type yields null here,
		// so the link passes through unchanged.
		if(contentType != null){
			if(contentType.startsWith("application")){
				if(contentType.startsWith("application/pdf")){
					resUrl = "http://docs.google.com/gview?embedded=true&url="+Uri.encode(url);
				}else{		
					final String downloadURL = url; 
					// The dialog must be built on the UI thread. The method returns null without
					// waiting for the answer, so the navigation is dropped either way.
					mContext.runOnUiThread(new Runnable() {
						 public void run() {
							 new AlertDialog.Builder(mContext)
						    .setTitle(R.string.app_name)
						    .setMessage(mContext.getString(R.string.will_download).replace("__X__", Utils.getFileName(downloadURL)))
						    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) { 
						        	ZalverelDownloadManager.getDownloadManager().downloadImage(downloadURL);
						        }

								
						     })
						     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						         public void onClick(DialogInterface dialog, int which) { 
						             // do nothing
						         }
						     })
						     .show();
						 }
					});
					resUrl = null;
				}
			}
		}
		return resUrl;

	}
	
	private void openUrlInBrowserActivity(String url){
        // A WebView that handles its own links loads the URL in place instead of starting
        // BrowserActivity.
        if(webView.canHandleOwnLinks){
        	webView.loadUrl(url);
        }else{
        	Intent i = new Intent(mContext, BrowserActivity.class);
        	i.putExtra("URL", url);
        	i.putExtra("OPENLINKS", true);
        	mContext.startActivity(i);
        }
	}
	
	public static Intent newEmailIntent(String address, String subject,
	      String body, String cc) {
	  Intent intent = new Intent(Intent.ACTION_SEND);
	  intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address});
	  intent.putExtra(Intent.EXTRA_TEXT, body);
	  intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	  // The CC extra is added only when the mailto link had one. The "message/rfc822" type limits
	  // the chooser to email apps.
	  if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[]{ cc });
	  intent.setType("message/rfc822");
	  return intent;
	}

	public void setFromImagePager(boolean fromImagePager) {
		this.fromImagePager = fromImagePager;
	}
	
	/**
	 * Setting false makes handleUrlLoad return false for every link, until onPageFinished turns it
	 * back on after an ignored first URL.
	 */
	public void setAllowOpenBrowserActivity(boolean bAllow){
		bAllowBrowserActivity = bAllow;
	}
}
