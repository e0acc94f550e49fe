/*
 * Holds a JSONArray together with a long offset that starts at 0. isValid returns false whatever
 * the fields hold, so every instance reports itself invalid.
 */
package com.velnenor.xperiatransfermobile.content;

import org.json.JSONArray;

public class JsonPayload implements Validatable {

    private long offset = 0L;
    private JSONArray json;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public JSONArray getJson() {
        return json;
    }

    public void setJson(JSONArray json) {
        this.json = json;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
