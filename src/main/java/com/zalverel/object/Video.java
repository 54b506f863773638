package com.zalverel.object;

import java.io.Serializable;

/**
 * A video embedded in a post.
 */
public class Video implements Serializable {
    public String url;
}
