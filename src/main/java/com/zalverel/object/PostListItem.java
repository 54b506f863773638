/*
 * Copies from a Post the fields that a list row needs. The first image is reduced to one URL and
 * size taken from getMediumLarge, which falls back to medium and then to thumbnail. With no
 * images, or none of those sizes, the image fields stay null and 0.
 */
package com.zalverel.object;

import java.util.Date;

/**
 * What a row of a post list shows.
 */
public class PostListItem {
    public int id;
    public String title;
    public String image_url;
    public int image_width;
    public int image_height;
    public String excerpt;
    public Date date;
    public int comments_count;
    public String custom1;

    public PostListItem(Post post) {
        id = post.id;
        title = post.title;
        excerpt = post.excerpt;
        date = post.date;
        comments_count = post.comments_count;
        custom1 = post.custom1;
        // Both a null list and an empty list are guarded against before the first image is taken.
        if (post.getList_images() != null && !post.getList_images().isEmpty()) {
            Image.ImageStructure image = post.getList_images().get(0).getMediumLarge();
            if (image != null) {
                image_url = image.url;
                image_width = image.width;
                image_height = image.height;
            }
        }
    }
}
