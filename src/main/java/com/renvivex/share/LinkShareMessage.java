/*
 * Holds a link as three strings set through setters that return the object for chaining; each is
 * null until set.
 */
package com.renvivex.share;

/**
 * A link with its title and a preview image url.
 */
public class LinkShareMessage extends ShareMessage {

    /**
     * IntentShareService uses this as the subject, and puts it, a space, then the url into the
     * shared text.
     */
    private String title;
    private String url;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public LinkShareMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public LinkShareMessage setUrl(String url) {
        this.url = url;
        return this;
    }

    public LinkShareMessage setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }
}
