/*
 * Realm record of one feed article, written by MainActivity.saveHomepage and read by the home
 * adapters; the whole table is cleared and refilled on each save, so rows keep no lasting
 * identity.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * An article as the homepage feed lists it, kept under the feed widget it came from.
 */
public class ArticleSummary extends RealmObject {

    /**
     * Holds widget_grid or widget_latest; queries filter on the field name "widget", so renaming
     * it breaks them.
     */
    private String widget;
    private String id;
    private String title;
    private String thumbnail;
    private String url;
    private String date;
    /**
     * From optBoolean, so false when the feed leaves it out.
     */
    private boolean updatedDate;

    public void setWidget(String widget) {
        this.widget = widget;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(boolean updatedDate) {
        this.updatedDate = updatedDate;
    }
}
