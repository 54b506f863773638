package com.zalverel.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the site's posts.php reply.
 */
public class PostsResponseObject {
    @SerializedName("posts")
    public List<Post> postList;
}
