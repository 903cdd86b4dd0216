/*
 * Plain mutable holder of one advertisement's fields: each getter returns what its setter last
 * stored, and every field is null until set. It holds no logic and checks nothing.
 */
package com.veldeno.model;

/**
 * One advertisement of a slider, as the advertisements reply gives it.
 */
public class AdvertiseModel {
    /**
     * Kept as a String, so the id is never parsed or checked as a number here.
     */
    private String id;
    private String image;
    private String title;
    private String content;
    /**
     * Named in snake_case, as are its accessors getExternal_url and setExternal_url.
     */
    private String external_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExternal_url() {
        return external_url;
    }

    public void setExternal_url(String external_url) {
        this.external_url = external_url;
    }
}
