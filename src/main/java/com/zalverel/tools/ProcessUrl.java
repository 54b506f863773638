/*
 * Resolves a link on a background thread before the app decides how to open it. The content type
 * is checked first: a PDF is rewritten to the Google Docs viewer, and any other "application" type
 * yields null, which stops the flow. Otherwise the link is looked up as a WordPress permalink. A
 * single page or post becomes a page_id or p query on the site root, while several posts open
 * CategoryActivity directly. onPostExecute passes the result to the caller's callback, with a flag
 * saying whether the link came back unchanged.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalverel.activity.CategoryActivity;

public class ProcessUrl extends AsyncTask<String, String, String> {

	private Context mContext;
	private String mUrlStart;
	private OnProcessUrlFinished onProcessUrlFinished;
	
	public ProcessUrl(Context context,OnProcessUrlFinished onProcessUrlFinished){
		mContext = context;
		this.onProcessUrlFinished = onProcessUrlFinished;
	}
	
	@Override
	protected String doInBackground(String... f_url) {
		try {
		    String url = f_url[0];
		    // Saved so onPostExecute, which runs after this method, can tell whether the link was
		    // rewritten. If f_url is empty, the read above throws first, this stays null, and the
		    // task ends with no callback.
		    mUrlStart = url;
		    String file_url = url;
		    String type = WordpressRequests.getContentType(url);
		    if(type != null){
		    	if(type.startsWith("application")){
					if(type.startsWith("application/pdf")){
						file_url = "http://docs.google.com/gview?embedded=true&url="+Uri.encode(url);
					}else
						file_url = null;
		    	}
		    }
		    
			
	    	// Only a link left untouched by the content-type check is looked up. A PDF rewrite no
	    	// longer equals url, and a non-PDF download is null, so both skip the lookup.
	    	if(file_url != null && file_url.equals(url)){
	    		WordpressRequests.permalinkResponse response;
				response = WordpressRequests.getPostFromUrl(url);	
				if(response != null){
					String root_url =  SettingsUtils.getRootUrl().replace("http://", "").replace("https://", "").replace("www.", "").replace("//", "");
					
					if(response.type.equals("page")){
						file_url = root_url+"/?page_id="+response.ID;
						
					}else if(response.posts != null && response.posts.size() > 1){
						Intent i = new Intent(mContext, CategoryActivity.class);
						i.putExtra(CategoryActivity.EXTRA_CONTENT, response.result.toString());
						if(response.result.has("request_parameters") && response.result.getJSONObject("request_parameters").has("term_name"))
							i.putExtra(CategoryActivity.EXTRA_TITLE, response.result.getJSONObject("request_parameters").getString("term_name"));
						mContext.startActivity(i);
						// Null ends the flow, because onPostExecute ignores null results and the
						// category screen has already been started.
						file_url = null;
						
					}else{
						file_url = root_url+"/?p="+response.ID;
					}
				}else{
					// No permalink match, so the original link is returned and the callback
					// reports isTheSameUrl as true.
					file_url = url;
				}
	    	}
	    				
    		return file_url;
	    } catch (Exception e) {
			Crashlytics.logException(e);
	       e.printStackTrace();
	       Log.e("Error: ", String.valueOf(e.getMessage()));
	    }

		// A failed lookup hands the link back unchanged, as when no post matches it.
		return mUrlStart;
	}
	
	
	protected void onPostExecute(String file_url) {
		// Nothing is reported for null, which covers non-PDF downloads, the multi-post case and a
		// missing argument.
		if(file_url != null && onProcessUrlFinished != null)
			onProcessUrlFinished.onProcessUrlFinish(file_url.equals(mUrlStart), file_url);
	}
	
	public interface OnProcessUrlFinished{
		public void onProcessUrlFinish(boolean isTheSameUrl, String file_url);
	}
}
