/*
 * Fetches posts, categories, pages, comments and raw page content from the server over two HTTP
 * paths. The first path sends form-encoded POSTs through Apache DefaultHttpClient with a
 * persistent cookie store. The second is a Retrofit service whose Gson converter uses the lenient
 * number adapters defined here. Post-list requests build a parameter map from
 * getDefaultParamsHashMap and funnel it through getPosts. Category, page and URL menus are merged
 * into a caller-supplied CategoryPage by parseCategoryPage. Most failures are logged and sent to
 * Crashlytics instead of being thrown, so callers see null, an empty string or their input
 * unchanged.
 */
package com.zalverel.tools;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.loopj.android.http.PersistentCookieStore;
import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Comment;
import com.zalverel.object.DateDeserializer;
import com.zalverel.object.Image;
import com.zalverel.object.ImageDeserializer;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostsResponseObject;
import com.zalverel.object.Video;
import com.zalverel.object.VideoDeserializer;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * This class use Wordpress REST API
 *
 */
public class ZalverelAPI
{

	/**
	 * Top-level keys that the parsers below look up in the server's JSON responses.
	 */
	public static class JSON_FIELDS
	{
		public static String POSTS = "posts";
		public static String CATEGORIES = "categories";
		public static  String PAGES = "pages";
		public static  String APP_MENU = "app_menu";
		public static  String CHILDREN = "children";
		public static  String URLS = "urls";
	}

	/**
	 * Parameter names shared by the form-encoded POST bodies and the Retrofit parameter maps.
	 */
	public static class HTTP_PARAMS
	{
		public static  String PLATFORM = "platform";
		public static  String CATEGORY = "category";
		public static  String CATEGORY_ID = "category_id";
		public static  String SEARCH = "search";
		public static  String OFFSET = "offset";
		public static  String POST_ID = "post_id";
		public static  String COMMENT_POST_ID = "comment_post_ID";
		public static  String AUTHOR = "author";
		public static  String EMAIL = "email";
		public static  String COMMENT = "comment";
	}

	/**
	 * Connects only to read the Content-Type header, which makes this a blocking network call. On
	 * any exception it logs and returns null, and HTTP connections are disconnected afterwards.
	 */
	public String getContentType(String strURL)
	{
		String contentType = null;
		try {
			URLConnection conn =  new URL(strURL).openConnection();
			contentType = conn.getContentType();
			if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			Log.e("HTTP", "Error in http connection " + e.toString());
		}
		return contentType;
	}

	/**
	 * Get data from the server
	 * @param strURL the URL of the request.
	 * @param nameValuePairs the POST parameters (may be null).
	 * @return the response body, or an empty string on error.
	 */
	public String httpRequest(String strURL, ArrayList<NameValuePair> nameValuePairs)
	{
		// The store saves cookies persistently, so a session cookie set by one request is sent
		// with later ones, including those from getUrlContent, which builds the same kind of
		// store.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance().getApplicationContext());

		// Stays empty on any exception or when the response has no entity, so callers parsing JSON
		// get a JSONException instead of a null.
		String result = "";
		try{
			HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

			// This first client only supplies default HttpParams for the connection manager and
			// for the client that actually sends the request.
			DefaultHttpClient client = new DefaultHttpClient();

			// Maps http to port 80 with plain sockets and https to port 443 with the SSL factory
			// that carries the browser-compatible hostname verifier.
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", socketFactory, 443));
			SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

			HttpPost http_post = new HttpPost(strURL);
			// android user agent
			http_post.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; SM-N900T Build/JSS15J) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

			// Credentials are added only when a parameter list is passed. A null list sends
			// neither credentials nor a body. The caller's list is modified, so passing the same
			// list twice adds the pair twice.
			if (CommonFunctions.getSubscriptionsEnable()) {
				String username = BaseApplication.getInstance().subscriptionUsername;
				String password = BaseApplication.getInstance().subscriptionPassword;
				if (nameValuePairs != null) {
					nameValuePairs.add(new BasicNameValuePair("username", username));
					nameValuePairs.add(new BasicNameValuePair("password", password));
				}
			}

			if (nameValuePairs!=null)
			{
				http_post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			}

			// maintain the cookies by adding the cookie store
			httpClient.setCookieStore(myCookieStore);
			HttpResponse response = httpClient.execute(http_post);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The body is decoded as UTF-8 only when the response declares no charset of its
				// own.
				result = EntityUtils.toString(entity, "utf-8");
			}
			mgr.shutdown();
		}
		catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
			Log.e("HTTP", "Error in http connection "+e.toString());
		}

		return result;
	}

	/**
	 * Result of a permalink lookup: every parsed post plus the raw JSON, with ID and type copied
	 * from the last post in the array.
	 */
	public static class permalinkResponse {
		int ID;
		List<Post> posts;
		JSONObject result;
		String type;
	}

	/**
	 * Posts the permalink with lazy loading off and returns null when the reply is not JSON or
	 * lacks "posts". With an empty posts array, the result holds an empty list, ID 0 and a null
	 * type.
	 */
	public permalinkResponse getPostFromUrl(String url) {

		String strURL = SettingsUtils.getPostsUrl();

		List<Post> list_posts = new ArrayList<Post>();
		permalinkResponse ret = new permalinkResponse();
		Post _tmp_post;

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.PLATFORM,"android"));
		nameValuePairs.add(new BasicNameValuePair("permalink", url));
		nameValuePairs.add(new BasicNameValuePair("allow_lazy", "false"));
		// A failed request returns "", which makes the JSONObject constructor throw, so the method
		// then returns null.
		String result = httpRequest(strURL, nameValuePairs);
		if(Config.LOG_API_RESPONSES) Log.i("RESPONSE: ", result);
		try{
			//parse the json response
			JSONObject json_data = new JSONObject(result);
			JSONArray jArray_posts = json_data.getJSONArray(JSON_FIELDS.POSTS);
			Log.i("PARSING", "Start to parse data for " + (jArray_posts.length()+1) + " posts");
			for(int i=0; i<jArray_posts.length();i++){
				_tmp_post = new Post(jArray_posts.getJSONObject(i));
				list_posts.add(_tmp_post);
				Log.i("PARSING", "Post parsed #" + (i+1));
				// Overwritten on each iteration, so with posts [A, B] the response carries B's id
				// and type.
				ret.ID = _tmp_post.id;
				ret.type = _tmp_post.type;
			}
			ret.result =  json_data;
			ret.posts = list_posts;
		}
		catch(JSONException e){
			Crashlytics.logException(e);
			Log.e("PARSING", "Error parsing data "+e.toString());
			ret = null;
		}

		return ret;
	}

	/**
	 * A set category filter is sent as the category, so only the filter's posts are listed.
	 */
	public List<Post> getAllPosts(Context context, Integer offset) {
		// The filter comes from a string resource and is sent only when isCategoryFilterSet is
		// true. The offset is omitted entirely when null.
		Map<String, String> paramsMap = getDefaultParamsHashMap();
		String filter = CommonFunctions.isCategoryFilterSet(context) ? context.getResources().getString(R.string.category_filter) : null;
		if (filter != null) {
			paramsMap.put(HTTP_PARAMS.CATEGORY, filter);
		}
		if (offset != null) {
			paramsMap.put(HTTP_PARAMS.OFFSET, offset.toString());
		}
		return getPosts(paramsMap);
	}

	/**
	 * The parameters go in the POST body, while zalverel=true goes in the query string. Only the
	 * first element of "posts" is parsed as a category page. On failure the passed-in page is
	 * returned unchanged.
	 */
	public com.zalverel.object.CategoryPage getCategory(Context context, int categoryId, CategoryPage list_cat_pages) {
		String content = null;
		String strURL = SettingsUtils.getPostsUrl() + "?zalverel=true";
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.CATEGORY_ID, ""+categoryId));
		nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.PLATFORM,"android"));
		nameValuePairs.add(new BasicNameValuePair("allow_lazy", "false"));
		String result = httpRequest(strURL, nameValuePairs);
		try {
			JSONObject jsonObject =  new JSONObject(result);
			// get(0) throws JSONException on an empty posts array, which leaves the page
			// unchanged. parseCategoryPage catches its own parse errors, so this catch sees only
			// envelope errors.
			content = jsonObject.getJSONArray(JSON_FIELDS.POSTS).get(0).toString();
			list_cat_pages = parseCategoryPage(context, content, list_cat_pages);
		} catch (JSONException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			Log.e("PARSING", "Error parsing data ", e);
		}
		return list_cat_pages;
	}

	/**
	 * Same as the fetching overload, but it takes an already-downloaded response body instead of
	 * making a request.
	 */
	public com.zalverel.object.CategoryPage getCategory(Context context, String content, CategoryPage list_cat_pages) {
		try {
			JSONObject jsonObject =  new JSONObject(content);
			content = jsonObject.getJSONArray(JSON_FIELDS.POSTS).get(0).toString();
			list_cat_pages = parseCategoryPage(context, content, list_cat_pages);
		} catch (JSONException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			Log.e("PARSING", "Error parsing data ", e);
		}
		return list_cat_pages;
	}

	public CategoryPage getAllCategoriesPages(Context context, CategoryPage list_cat_pages)
	{
		Log.i("log_tag", "Retrieving categories and pages from Wordpress");

		// The request has no body and no credentials. If it fails, the "" result makes
		// parseCategoryPage return the page unchanged.
		String	strURL = SettingsUtils.getCategoriesUrl()+ "?zalverel=true";

		String result = httpRequest(strURL, null);
		list_cat_pages = this.parseCategoryPage(context, result, list_cat_pages);
		return list_cat_pages;
	}

	/**
	 * Appends to and returns the same CategoryPage object it is given. Each entry is parsed
	 * separately, so one malformed category, page or URL is skipped without losing the rest. A
	 * missing "categories" or "pages" key stops the remaining sections, but entries already
	 * appended stay.
	 */
	private CategoryPage parseCategoryPage(Context context, String content,
										   CategoryPage list_cat_pages) {

		com.zalverel.object.Category _tmp_cat;
		Page _tmp_page;
		try{
			//parse the json response
			JSONObject json_data = new JSONObject(content);
			//parse categories
			Log.i("PARSING", "Start to parse data for categories");
			JSONArray jArray_cats = json_data.getJSONArray(JSON_FIELDS.CATEGORIES);
			for(int i=0; i<jArray_cats.length();i++){
				try {
					_tmp_cat = new com.zalverel.object.Category(jArray_cats.getJSONObject(i));
				}
				catch(JSONException e){
					Crashlytics.logException(e);
					e.printStackTrace();
					Log.e("PARSING CATEGORY", "Error parsing data for category "+e.toString());
					_tmp_cat = null;
				}

				if (_tmp_cat !=null) {
					// Check for category in filter
					if (CommonFunctions.isCategoryInFilter(context, _tmp_cat)) {
						_tmp_cat.setList_type(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
						list_cat_pages.getList_categories().add(_tmp_cat);
					}
				}

			}
			//parse pages
			Log.i("PARSING", "Start to parse data for pages");
			JSONArray jArray_pages = json_data.getJSONArray(JSON_FIELDS.PAGES);
			// insert position for the next accepted page; skipped pages leave no gap
			int pageIndex = 0;
			for(int i=0; i<jArray_pages.length();i++){
				try {
					_tmp_page = new Page(jArray_pages.getJSONObject(i));
				}
				catch(JSONException e){
					Crashlytics.logException(e);
					e.printStackTrace();
					Log.e("PARSING PAGE", "Error parsing data for page "+e.toString());
					_tmp_page = null;
				}
				// Pages with a null title, an empty title or the literal text "null" are dropped.
				if (_tmp_page !=null && _tmp_page.getTitle()!=null && !_tmp_page.getTitle().equals("") && !_tmp_page.getTitle().equals("null")) {
					_tmp_page.setList_type(Page.POST_FIELDS.LIST_TYPE_MENU);
					// Inserting at an index puts the accepted pages in front of those the list
					// already held, in server order. For example, a list holding [X] and server
					// pages A and B ends up as [A, B, X].
					list_cat_pages.getList_pages().add(pageIndex++, _tmp_page);
				}
			}
			// optJSONArray returns null when the key is absent, so the URLs section is optional,
			// unlike categories and pages.
			JSONArray jArray_urls = json_data.optJSONArray(JSON_FIELDS.URLS);
			if (jArray_urls!=null) {
				com.zalverel.object.URL _tmp_url = null;
				for(int i=0; i<jArray_urls.length();i++) {
					try {
						_tmp_url = new com.zalverel.object.URL(jArray_urls.getJSONObject(i));
					}
					catch(JSONException e){
						Crashlytics.logException(e);
						e.printStackTrace();
						Log.e("PARSING CATEGORY", "Error parsing data for url "+e.toString());
						_tmp_url = null;
					}
					if (_tmp_url != null) {
						list_cat_pages.getList_urls().add(_tmp_url);
					}
				}
			}

		}
		catch(JSONException e){
			Crashlytics.logException(e);
			e.printStackTrace();
			Log.e("PARSING", "Error parsing data "+e.toString());
		}

		return list_cat_pages;
	}

	public List<Post> getPostsByCategoryId(int catId, Integer offset) {
		Map<String, String> paramsMap = getDefaultParamsHashMap();
		if (offset != null) {
			paramsMap.put(HTTP_PARAMS.OFFSET, offset.toString());
		}
		paramsMap.put(HTTP_PARAMS.CATEGORY_ID, Integer.toString(catId));
		return getPosts(paramsMap);
	}

	/**
	 * A missing offset is sent as "0". A null slug or the slug "allposts" sends no category, so
	 * all posts are listed. For example, ("news", null) sends category=news and offset=0.
	 */
	public List<Post> getPostsByCategorySlug(String slug, Integer offset) {
		Map<String, String> paramsMap  = getDefaultParamsHashMap();
		if (offset != null) {
			paramsMap.put(HTTP_PARAMS.OFFSET, offset.toString());
		} else {
			paramsMap.put(HTTP_PARAMS.OFFSET, "0");
		}
		if (slug != null && !slug.equals("allposts")) {
			paramsMap.put(HTTP_PARAMS.CATEGORY, slug);
		}
		return getPosts(paramsMap);
	}

	@NonNull
	private HashMap<String, String> getDefaultParamsHashMap() {
		HashMap<String, String> paramsMap = new HashMap<>();
		if (CommonFunctions.getSubscriptionsEnable()) {
			String username = BaseApplication.getInstance().subscriptionUsername;
			String password = BaseApplication.getInstance().subscriptionPassword;
			paramsMap.put("username", username);
			paramsMap.put("password", password);
		}
		return paramsMap;
	}

	public List<Post> getPostsBySearch(String search, Integer offset) {
		Log.i("log_tag", "Retrieving posts from Wordpress for search = " + search);

		Map<String, String> paramsMap = getDefaultParamsHashMap();

		if (offset != null) {
			paramsMap.put(HTTP_PARAMS.OFFSET, offset.toString());
		}
		// The search text is sent as given. With no offset, only the credentials and the search
		// parameter are sent.
		paramsMap.put(HTTP_PARAMS.SEARCH, search);

		return getPosts(paramsMap);
	}

	/**
	 * These are instance fields, built on every ZalverelAPI construction. The base URL is read
	 * from settings at that moment.
	 */
	GsonBuilder gsonBuilder = new GsonBuilder();
	/**
	 * Hierarchy adapters also apply to subclasses of Date, ImageStructure and Video, while the
	 * Integer and Double adapters match only those exact types. getPosts reuses this Gson for
	 * error bodies, so both paths parse with the same rules.
	 */
	Gson postsGsonDeserializer = gsonBuilder
		.registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
		.registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
		.registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
		.registerTypeAdapter(Integer.class, new IntegerTypeAdapter())
		.registerTypeAdapter(Double.class, new DoubleTypeAdapter())
		.create();
	/**
	 * The trailing slash makes relative endpoint paths resolve beneath the plugins URL instead of
	 * replacing its last segment.
	 */
	Retrofit retrofit_2 = new Retrofit.Builder().baseUrl(SettingsUtils.getPluginsUrl() + "/")
		.addConverterFactory(GsonConverterFactory.create(postsGsonDeserializer))
		.build();
	WordpressRequestsAdapter service = retrofit_2.create(WordpressRequestsAdapter.class);

	/**
	 * Reads through nextString, which also accepts numeric tokens, so both 5 and "5" give 5. An
	 * empty string gives 0 and JSON null gives null. "5.0" or "abc" fails parseInt and is rethrown
	 * as JsonSyntaxException, which aborts the whole response.
	 */
	public class IntegerTypeAdapter extends TypeAdapter<Number> {
		@Override
		public void write(JsonWriter jsonWriter, Number number) throws IOException {
			if (number == null) {
				jsonWriter.nullValue();
				return;
			}
			jsonWriter.value(number);
		}

		@Override
		public Number read(JsonReader jsonReader) throws IOException {
			if (jsonReader.peek() == JsonToken.NULL) {
				jsonReader.nextNull();
				return null;
			}
			try {
				String stringValue = jsonReader.nextString();
				if ("".equals(stringValue)) {
					return 0;
				}
				return Integer.parseInt(stringValue);
			} catch (NumberFormatException e) {
				throw new JsonSyntaxException(e);
			}
		}
	}

	/**
	 * Same rules as IntegerTypeAdapter: "" gives 0.0, "1e3" gives 1000.0 and a non-numeric string
	 * raises JsonSyntaxException.
	 */
	public class DoubleTypeAdapter extends TypeAdapter<Double> {
		@Override
		public void write(JsonWriter jsonWriter, Double number) throws IOException {
			if (number == null) {
				jsonWriter.nullValue();
				return;
			}
			jsonWriter.value(number);
		}

		@Override
		public Double read(JsonReader jsonReader) throws IOException {
			if (jsonReader.peek() == JsonToken.NULL) {
				jsonReader.nextNull();
				return null;
			}
			try {
				String stringValue = jsonReader.nextString();
				if ("".equals(stringValue)) {
					return 0.;
				}
				return Double.parseDouble(stringValue);
			} catch (NumberFormatException e) {
				throw new JsonSyntaxException(e);
			}
		}
	}

	/**
	 * The anonymous TypeToken subclass keeps the generic ArrayList<Post> type, which a plain class
	 * literal would erase.
	 */
	Type postListType = new TypeToken<ArrayList<Post>>(){}.getType();

	@Nullable
	private List<Post> getPosts(Map<String, String> paramsMap) {
		Call<PostsResponseObject> posts = service.postsList(paramsMap);
		try {
			Response<PostsResponseObject> response = posts.execute();
			if (response == null) {
				return null;
			}
			PostsResponseObject responseObject = response.body();
			List<Post> postList;
			if (responseObject != null) {
				postList = responseObject.postList;
			} else {
				ResponseBody responseBody = response.errorBody();
				if (responseBody == null) {
					return null;
				}
				String responseString = responseBody.string();
				responseObject = postsGsonDeserializer.fromJson(responseString, PostsResponseObject.class);
				postList = responseObject.postList;
			}
			return postList;
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The response may hold more than the requested post, so the list is scanned for a matching
	 * id. It returns null when no post matches or the request fails.
	 */
	public Post getPost(int post_id) {
		Map<String, String> paramsMap = getDefaultParamsHashMap();
		paramsMap.put(HTTP_PARAMS.POST_ID, Integer.toString(post_id));
		List<Post> postsList = getPosts(paramsMap);
		if (postsList != null) {
			for (Post post : postsList) {
				if (post.id == post_id) {
					return post;
				}
			}
		}
		return null;
	}

	public String getPostContent(Post post) {
		// Sends the post id and the full-content flag in the query string of a POST with no body.
		String strURL = SettingsUtils.getFullArticleUrl() + "?post_id="+post.id+"&fullcontent=true&zalverel=true";
		return getUrlContent(strURL);

	}

	/**
	 * Sends a bare POST with the default client, no user agent and no credentials, but with the
	 * shared persistent cookies. Unlike httpRequest, it returns null on failure.
	 */
	public String getUrlContent(String strURL) {
		String content = null;
		try {

			PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance().getApplicationContext());
			DefaultHttpClient http_client = new DefaultHttpClient();

			// maintain the cookies by adding the cookie store
			http_client.setCookieStore(myCookieStore);

			HttpPost http_post = new HttpPost(strURL);
			HttpResponse response = http_client.execute(http_post);
			content = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Returns the "version" string from the JSON reply. It returns null if the fetch fails, the
	 * reply is not JSON or the key is missing.
	 */
	public String getPluginVersion(String strURL) {
		String version = null;
		String content = getUrlContent(strURL);
		if (content != null) {
			try {
				JSONObject jsonObject =  new JSONObject(content);
				version = jsonObject.getString("version");
			} catch (JSONException e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
		return version;
	}

	public String getCommentsByPost(int post_id) {
		Log.i("log_tag", "Retrieving comments from Wordpress");

		// The post id is appended directly to the comments URL and followed by &zalverel=true, so
		// that URL must end exactly where the id value belongs.
		String strURL = SettingsUtils.getCommentsUrl() + post_id+"&zalverel=true";

		String result = httpRequest(strURL, null);
		Log.e("INTERNET", result);
		return result;

	}

	/**
	 * Sends the comment's post id, author name, email and text as form fields. The comment must
	 * carry a post and an author, since both are dereferenced here.
	 */
	public List<Post> addComment(Comment comment) {
		Log.i("log_tag", "Add a comment");

		String strURL = SettingsUtils.getAddCommentUrl() + "?zalverel=true";
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.COMMENT_POST_ID, Integer.toString(comment.getPost().getId())));
		nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.AUTHOR, comment.getAuthor().getName()));
		nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.EMAIL, comment.getAuthor().getEmail()));
		nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.COMMENT, comment.getContent()));

		String result = httpRequest(strURL, nameValuePairs);
		return null;
	}

}
