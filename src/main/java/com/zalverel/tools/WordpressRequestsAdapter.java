package com.zalverel.tools;

import com.zalverel.object.PostsResponseObject;

import java.util.Map;

import retrofit.Call;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The site's posts endpoint, relative to the plugin URL.
 */
public interface WordpressRequestsAdapter {
    @FormUrlEncoded
    @POST("posts.php")
    Call<PostsResponseObject> postsList(@FieldMap Map<String, String> params);
}
