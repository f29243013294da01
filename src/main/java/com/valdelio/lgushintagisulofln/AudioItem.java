/*
 * Holds one playlist track's path, title, description and type in final fields set once by the
 * constructor.
 */
package com.valdelio.lgushintagisulofln;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
