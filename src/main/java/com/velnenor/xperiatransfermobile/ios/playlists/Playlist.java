/*
 * Describes one playlist by id, name and description, along with a list of DocumentFile items that
 * starts empty.
 */
package com.velnenor.xperiatransfermobile.ios.playlists;

import com.velnenor.xperiatransfermobile.ios.iossync.housearrest.DocumentFile;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private String id;
    private String name;
    private String description;
    private String iconUrl;
    private List<DocumentFile> items;

    public Playlist(String id, String name, String description) {
        this.items = new ArrayList();
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return this.id;
    }

    public String toString() {
        return "name = " + this.name + ", id = " + this.id + ", mIconUrl = " + this.iconUrl;
    }

    /**
     * Returns the stored list itself, so callers add or remove items through it; there is no
     * setter.
     */
    public List<DocumentFile> getItems() {
        return this.items;
    }
}
