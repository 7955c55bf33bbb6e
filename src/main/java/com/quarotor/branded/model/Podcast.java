/*
 * Plain immutable value, not stored in Realm; PodcastService plays its audio URL and shows its
 * title, which analytics events also log.
 */
package com.quarotor.branded.model;

/**
 * A podcast episode chosen for playback.
 */
public class Podcast {

    private String title;
    private String audioUrl;

    public Podcast(String title, String audioUrl) {
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
