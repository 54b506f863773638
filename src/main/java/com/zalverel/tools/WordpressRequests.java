/*
 * Fetches WordPress-backed content for the app over HTTP: categories, pages and link entries,
 * posts (by category, search, id or permalink), full article HTML, comments and a plugin version
 * string. Two transport paths coexist: form-encoded POSTs through Apache's DefaultHttpClient with
 * a persistent cookie store built from the application context, and a Retrofit service whose Gson
 * converter carries custom date, image and video deserializers. When subscriptions are enabled,
 * both paths send the username and password held on the application instance. Failures are
 * reported to Crashlytics and logged instead of thrown, so callers get an empty string, null, or a
 * partly filled object.
 */
package com.zalverel.tools;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.PersistentCookieStore;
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

public class WordpressRequests {

    /**
     * Opening the connection and asking for the content type makes the connection fetch the
     * response headers. Returns null when the header is absent or when any exception occurs (bad
     * URL, no network). Only HTTP connections have a disconnect call, hence the instanceof check.
     */
    public static String getContentType(String strURL) {
        String type = null;
        URL url = null;
        try {
            url = new URL(strURL);
            URLConnection uc = url.openConnection();
            type = uc.getContentType();
            if (uc instanceof HttpURLConnection) ((HttpURLConnection) uc).disconnect();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("HTTP", "Error in http connection " + e.toString());
        }
        return type;
    }

    /**
     * Sends a form-encoded POST and returns the body decoded as UTF-8. Returns an empty string,
     * not null, when the request fails or the response has no entity. Callers such as
     * getPostFromUrl feed that empty string to the JSON parser, whose exception then becomes their
     * own failure path.
     */
    public static String httpRequest(String strURL, ArrayList<NameValuePair> nameValuePairs) {

        PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance().getApplicationContext());
        String result = "";
        try {
            /* sends the request and receives the response */
            HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            DefaultHttpClient client = new DefaultHttpClient();

            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

            HttpPost httppost = new HttpPost(strURL);
            httppost.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; SM-N900T Build/JSS15J) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

            // Credentials are appended to the caller's own list, so they go out only when a list
            // is passed. Callers that pass null, such as getAllCategoriesPages and
            // getCommentsByPost, send no body and no credentials.
            if (CommonFunctions.getSubscriptionsEnable()) {
                String username = BaseApplication.getInstance().subscriptionUsername;
                String password = BaseApplication.getInstance().subscriptionPassword;
                if (nameValuePairs != null) {
                    nameValuePairs.add(new BasicNameValuePair("username", username));
                    nameValuePairs.add(new BasicNameValuePair("password", password));
                }
            }
            if (nameValuePairs != null)
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));

            // The store is built from the application context, so cookies set by one response are
            // sent on later calls, including those made through getUrlContent.
            httpClient.setCookieStore(myCookieStore);

            HttpResponse response = httpClient.execute(httppost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                result = EntityUtils.toString(entity, "utf-8");
            }
            mgr.shutdown();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("HTTP", "Error in http connection " + e.toString());
        }
        return result;
    }

    /**
     * Result of a permalink lookup. ID and type come from the last post parsed, result keeps the
     * whole JSON response, and posts holds every post that parsed.
     */
    public static class permalinkResponse {
        public int ID;
        public String type;
        public JSONObject result;
        public List<Post> posts;
    }

    /**
     * Posts the permalink to the posts endpoint and parses the "posts" array by hand with
     * org.json. Example: a response with posts 5 then 9 leaves ID at 9 and posts at [5, 9]. Any
     * JSONException, including the one thrown when httpRequest returned "", makes the method
     * return null instead of a partial object.
     */
    public static permalinkResponse getPostFromUrl(String url) {
        permalinkResponse ret = new permalinkResponse();
        String strURL = SettingsUtils.getPostsUrl();

        JSONArray jArray_posts;
        List<Post> list_posts = new ArrayList<Post>();

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.PLATFORM, "android"));
        nameValuePairs.add(new BasicNameValuePair("permalink", url));
        nameValuePairs.add(new BasicNameValuePair("allow_lazy", "false"));
        String result = httpRequest(strURL, nameValuePairs);

        if (Config.LOG_API_RESPONSES)
            Log.i("RESPONSE: ", result);
        try {
            JSONObject json_data = new JSONObject(result);
            jArray_posts = json_data.getJSONArray(JSON_FIELDS.POSTS);
            Log.i("PARSING", "Start to parse data for " + (jArray_posts.length() + 1) + " posts");
            for (int index = 0; index < jArray_posts.length(); index++) {
                Post post = new Post(jArray_posts.getJSONObject(index));
                if (post != null) {
                    list_posts.add(post);
                    Log.i("PARSING", "Post parsed #" + (index + 1));
                    ret.ID = post.id;
                    ret.type = post.type;
                }
            }
            ret.result = json_data;
            ret.posts = list_posts;
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("PARSING", "Error parsing data " + e.toString());
            ret = null;
        }
        return ret;
    }

    /**
     * Fills the caller's CategoryPage in place and returns that same instance. After a failed
     * request or bad JSON it comes back unchanged or only partly filled, never null.
     */
    public static CategoryPage getAllCategoriesPages(Context context, CategoryPage list_cat_pages) {
        Log.i("log_tag", "Retrieving categories and pages from Wordpress");
        String strURL = SettingsUtils.getCategoriesUrl() + "?zalverel=true";
        String result = httpRequest(strURL, null);

        parseCategoryPage(context, result, list_cat_pages);

        return list_cat_pages;
    }

    /**
     * Parses three sections in order. "categories" and "pages" are required, because getJSONArray
     * throws when they are missing and the outer catch then skips everything after that point.
     * "urls" is optional because optJSONArray returns null. A single bad entry inside any array is
     * logged and skipped without stopping the loop.
     */
    private static void parseCategoryPage(Context context, String result, CategoryPage list_cat_pages) {
        JSONArray jArray_cats;

        try{
            JSONObject json_data = new JSONObject(result);
            Log.i("PARSING","Start to parse data for categories");
            jArray_cats = json_data.getJSONArray(JSON_FIELDS.CATEGORIES);
            for (int index = 0; index < jArray_cats.length(); index++) {
                Category c = null;
                try {
                    c = new Category(jArray_cats.getJSONObject(index));
                }catch(JSONException e){
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Log.e("PARSING CATEGORY", "Error parsing data for category " + e.toString());
                }
                // A category is kept only if it parsed and passes the app's category filter, and
                // it is marked as a menu item before it is added.
                if (c != null && CommonFunctions.isCategoryInFilter(context, c)) {
                    c.setList_type(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
                    list_cat_pages.getList_categories().add(c);
                }
            }

            Log.i("PARSING","Start to parse data for pages");
            JSONArray jArray_pages = json_data.getJSONArray(JSON_FIELDS.PAGES);
            // insert position for the next accepted page; skipped pages leave no gap
            int pageIndex = 0;
            for (int index = 0; index < jArray_pages.length(); index++) {
                Page p = null;
                try {
                    p = new Page(jArray_pages.getJSONObject(index));
                }catch(JSONException e){
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Log.e("PARSING PAGE", "Error parsing data for page " + e.toString());
                }
                if (p != null) {
                    // A page needs a title that is non-null, non-empty and not the literal text
                    // "null". Otherwise it is dropped without being logged.
                    if (p.getTitle() != null && !p.getTitle().equals("") && !p.getTitle().equals("null")) {
                        p.setList_type(Page.POST_FIELDS.LIST_TYPE_MENU);
                        // The counter puts accepted pages at the front of the list in response
                        // order, ahead of anything already there. Example: the list holds [X] and
                        // pages A and B are accepted, giving [A, X] and then [A, B, X].
                        list_cat_pages.getList_pages().add(pageIndex++, p);
                    }
                }
            }

            // When the key is absent, no link entries are added and no error is logged.
            JSONArray jArray_urls = json_data.optJSONArray(JSON_FIELDS.URLS);
            com.zalverel.object.URL u = null;
            if (jArray_urls != null) {
                for (int index = 0; index < jArray_urls.length(); index++) {
                    u = null;
                    try {
                        u = new com.zalverel.object.URL(jArray_urls.getJSONObject(index));
                    }catch(JSONException e){
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        Log.e("PARSING CATEGORY", "Error parsing data for url " + e.toString());
                    }
                    if (u != null) {
                        list_cat_pages.getList_urls().add(u);
                    }
                }
            }

        }
        catch(JSONException e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("PARSING", "Error parsing data " + e.toString());
        }
    }

    /**
     * A null offset leaves the parameter out, so the server's default starting point applies.
     */
    public static List<Post> getPostsByCategoryId(int catId, Integer offset) {
        HashMap<String, String> params = getDefaultParamsHashMap();
        if (offset != null) {
            params.put(HTTP_PARAMS.OFFSET, offset.toString());
        }
        params.put(HTTP_PARAMS.CATEGORY_ID, Integer.toString(catId));
        return getPosts(params);
    }

    @NonNull
    private static HashMap<String, String> getDefaultParamsHashMap() {
        HashMap<String, String> params = new HashMap<>();
        params.put(HTTP_PARAMS.PLATFORM,"android");
        params.put("allow_lazy","false");
        params.put("zalverel","true");
        params.put("app_version", "1.0");

        if (CommonFunctions.getSubscriptionsEnable()) {
            String username = BaseApplication.getInstance().subscriptionUsername;
            String password = BaseApplication.getInstance().subscriptionPassword;
            params.put("username", username);
            params.put("password", password);
        }
        return params;
    }

    public static List<Post> getPostsBySearch(String search, Integer offset) {
        Log.i("log_tag", "Retrieving posts from Wordpress for search = " + search);

        HashMap<String, String> params = getDefaultParamsHashMap();
        if (offset != null) {
            params.put(HTTP_PARAMS.OFFSET, offset.toString());
        }
        params.put(HTTP_PARAMS.SEARCH, search);
        return getPosts(params);
    }

    /**
     * Type hierarchy adapters apply to subclasses too, so any Date subtype goes through
     * DateDeserializer. The same Gson instance serves the Retrofit converter and the error-body
     * fallback in getPosts, so both parse posts the same way.
     */
    static GsonBuilder gsonBuilder = new GsonBuilder();
     static Gson postsGsonDeserializer = gsonBuilder
            .registerTypeHierarchyAdapter(Date.class, new DateDeserializer())
            .registerTypeHierarchyAdapter(Image.ImageStructure.class, new ImageDeserializer())
            .registerTypeHierarchyAdapter(Video.class, new VideoDeserializer())
            .create();

    /**
     * The base URL is read from SettingsUtils once, when the class is initialized, and gets a
     * trailing slash because Retrofit resolves relative endpoint paths against it. A plugins URL
     * changed later is not seen by this service.
     */
    static Retrofit retrofit_2 = new Retrofit.Builder().
            baseUrl(SettingsUtils.getPluginsUrl() + "/").
            addConverterFactory(GsonConverterFactory.create(postsGsonDeserializer))
            .build();
    static WordpressRequestsAdapter service = retrofit_2.create(WordpressRequestsAdapter.class);
    static Type postListType = new TypeToken<ArrayList<Post>>(){}.getType();

    @Nullable
    private static List<Post> getPosts(Map<String, String> params)  {
        Call<PostsResponseObject> posts =
                service.postsList(params);
        try {
            Response<PostsResponseObject> response = posts.execute();
            if (response != null) {
                PostsResponseObject responseObject = response.body();
                if (responseObject != null) {
                    return responseObject.postList;
                } else {
                    ResponseBody responseBody = response.errorBody();
                    if (responseBody != null) {
                        String responseString = responseBody.string();
                        Log.d("PostsResponse", responseString);
                        return postsGsonDeserializer.fromJson(
                                responseString, PostsResponseObject.class).postList;
                    }
                }
            }
        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("PARSING", "Error parsing data " + e.toString());
        }
        return null;
    }

    /**
     * Requests by post_id, then scans the returned list for an exact id match. Returns null when
     * the request fails or no returned post has that id.
     */
    public static Post getPost(int post_id) {
        HashMap<String, String> params = getDefaultParamsHashMap();
        params.put(HTTP_PARAMS.POST_ID, Integer.toString(post_id));
        List<Post> posts = getPosts(params);
        if (posts != null) {
            for (Post post : posts) {
                if (post.id == post_id) {
                    return post;
                }
            }
        }
        return null;
    }

    /**
     * The post must be non-null, since its id is read straight into the query string. The query
     * parameters are sent on a POST with no body.
     */
    public static String getPostContent(Post post) {
        String url = SettingsUtils.getFullArticleUrl()+"?post_id="+post.id+"&fullcontent=true&zalverel=true";
        return getUrlContent(url);
    }

    /**
     * Uses a plain DefaultHttpClient without the custom scheme registry of httpRequest, but shares
     * the same persistent cookie store. Returns null, not an empty string, on any failure.
     */
    public static String getUrlContent(String url){
        String result = null;
        try{
            PersistentCookieStore myCookieStore = new PersistentCookieStore(BaseApplication.getInstance().getApplicationContext());
            DefaultHttpClient http_client = new DefaultHttpClient();
            http_client.setCookieStore(myCookieStore);
            HttpPost http_post = new HttpPost(url);

            HttpResponse response = http_client.execute(http_post);
            result = EntityUtils.toString(response.getEntity(),"UTF-8");
        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the whole response stream and expects a JSON object with a "version" key. A missing
     * key throws JSONException, and the method returns null. Only JSON and IO errors are caught
     * here; other runtime exceptions reach the caller.
     */
    public static String getPluginVersion(String url) {
        String version = null;
        try {
            URL _url = new URL(url);
            URLConnection conn = _url.openConnection();
            String str = CommonFunctions.readStream(conn.getInputStream());
            JSONObject object = new JSONObject(str);
            version = object.getString("version");
        } catch (JSONException | IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return version;
    }

    public static String getCommentsByPost(int post_id) {
        Log.i("log_tag", "Retrieving comments from Wordpress");
        // The post id is appended directly after the comments URL and the flag is joined with "&",
        // so that base URL must already end inside a query string.
        String strURL = SettingsUtils.getCommentsUrl()+post_id+"&zalverel=true";
        String result = httpRequest(strURL, null);
        Log.e("INTERNET", result);

        // Returns the raw response text, which is an empty string when the request failed.
        return result;
    }

    /**
     * Posts the comment's post id, author name, author email and content as form fields. When
     * subscriptions are enabled, httpRequest also adds credentials, because a list is passed. The
     * server response is discarded and the method returns null in every case.
     */
    public static List<Post> addComment(Comment comment) {
        Log.i("log_tag", "Add a comment");
        String strURL = SettingsUtils.getAddCommentUrl()+"?zalverel=true";

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.COMMENT_POST_ID, Integer.toString(comment.getPost().getId())));
        nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.AUTHOR, comment.getAuthor().getName()));
        nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.EMAIL, comment.getAuthor().getEmail()));
        nameValuePairs.add(new BasicNameValuePair(HTTP_PARAMS.COMMENT, comment.getContent()));

        httpRequest(strURL, nameValuePairs);

        return null;
    }

    /**
     * Request parameter names, used both in the form pairs of httpRequest callers and in the
     * Retrofit parameter maps.
     */
    public static class HTTP_PARAMS {
        public static String PLATFORM = "platform";
        public static String CATEGORY = "category";
        public static String CATEGORY_ID = "category_id";
        public static String SEARCH = "search";
        public static String OFFSET = "offset";
        public static String POST_ID = "post_id";
        public static String COMMENT_POST_ID = "comment_post_ID";
        public static String AUTHOR = "author";
        public static String EMAIL = "email";
        public static String COMMENT = "comment";
    }

    /**
     * JSON keys read by the hand-written org.json parsing. The posts, categories, pages and urls
     * keys are read in this class.
     */
    public static class JSON_FIELDS {
        public static String POSTS = "posts";
        public static String CATEGORIES = "categories";
        public static String PAGES = "pages";
        public static String APP_MENU = "app_menu";
        public static String CHILDREN = "children";
        public static String URLS = "urls";
    }

}
