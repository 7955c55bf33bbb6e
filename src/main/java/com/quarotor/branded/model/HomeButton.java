/*
 * Realm record of one home screen link, its text and target, rebuilt from the feed's
 * widget_buttons entries on every homepage save.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A link button of the home screen.
 */
public class HomeButton extends RealmObject {

    private String link_text;
    private String link_url;

    public String getLink_text() {
        return link_text;
    }

    public void setLink_text(String link_text) {
        this.link_text = link_text;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }
}
