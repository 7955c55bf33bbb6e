package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The live stream the station's feed names.
 */
public class StreamingPlayer extends RealmObject {

    /**
     * Each homepage load deletes the old row and writes one with the feed's hlsUrl.
     */
    private String hlsUrl;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
