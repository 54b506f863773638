package com.zalverel.tools;

/**
 * What a tap and a long press on an image in a web view do.
 */
public interface ImageClickListener {
    void launchImages(String url);

    void saveImage(String imageUrl);
}
