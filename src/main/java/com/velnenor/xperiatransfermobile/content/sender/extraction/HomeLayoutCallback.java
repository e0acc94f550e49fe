/*
 * Receives the home screen layout from HomeTransferManager and stores its JSON on the layout item.
 * It then lets the service publish the items and start extraction.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction;

import com.velnenor.libxtadditionals.home.HomeLayoutListener;
import com.velnenor.xperiatransfermobile.content.ContentItem;

import java.util.List;

import org.json.JSONObject;

class HomeLayoutCallback implements HomeLayoutListener {

    final BaseExtractionService service;
    final ContentItem layout;
    final List<ContentItem> items;

    HomeLayoutCallback(BaseExtractionService service, ContentItem layout, List<ContentItem> items) {
        this.service = service;
        this.layout = layout;
        this.items = items;
    }

    @Override
    public void onHomeReceived(JSONObject layoutJson) {
        // A null layout leaves the item unchanged, but extraction still resumes.
        if (layoutJson != null) {
            layout.setLayoutJson(layoutJson.toString());
        }
        service.reportItems(items);
    }
}
