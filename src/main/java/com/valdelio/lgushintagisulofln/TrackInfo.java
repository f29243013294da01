/*
 * Immutable value of four tag strings; TrackLoader.loadInfo builds one only when at least one tag
 * is non-empty.
 */
package com.valdelio.lgushintagisulofln;

/**
 * The tags read from a track; a missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
