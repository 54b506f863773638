/*
 * Holds one image in up to six named sizes, any of which may be null, and picks among them.
 * getMedium falls back to thumbnail, and getMediumLarge falls back to getMedium.
 * getLargestImageUrl takes the first non-empty URL from full down to thumbnail. matchesUrl checks
 * all six sizes.
 */
package com.zalverel.object;

import java.io.Serializable;

/**
 * One image of a post in the sizes the site offers.
 */
public class Image implements Serializable {

    public static class ImageStructure implements Serializable {
        public String url;
        public int width;
        public int height;
    }

    private ImageStructure full;
    private ImageStructure large;
    private ImageStructure medium_large;
    private ImageStructure medium;
    private ImageStructure thumbnail;
    private ImageStructure big_thumb;

    public ImageStructure getBig_thumb() {
        return big_thumb;
    }

    public ImageStructure getMediumLarge() {
        return medium_large != null ? medium_large : getMedium();
    }

    public ImageStructure getMedium() {
        return medium != null ? medium : thumbnail;
    }

    public String getLargestImageUrl() {
        // big_thumb is left out here, so an image that has only big_thumb gives null.
        for (ImageStructure size : new ImageStructure[]{full, large, medium_large, medium, thumbnail}) {
            if (size != null && size.url != null && size.url.length() > 0) {
                return size.url;
            }
        }
        return null;
    }

    /** Whether any size of this image has the given URL. */
    public boolean matchesUrl(String url) {
        for (ImageStructure size : new ImageStructure[]{full, large, medium_large, medium, thumbnail, big_thumb}) {
            // The comparison uses equals on the stored URL, so a null argument matches nothing.
            if (size != null && size.url != null && size.url.equals(url)) {
                return true;
            }
        }
        return false;
    }
}
