package com.velnenor.xperiatransfermobile.ui.about;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * About screen: a list of terms of use, open-source licences and, where it applies, the CA privacy
 * notice. The rows are handled by AboutItemClickListener in this order.
 */
public class AboutActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        List<String> rows = new ArrayList<>();
        rows.add(getString(R.string.terms_of_use));
        rows.add(getString(R.string.label_open_source_label));
        if (DeviceManager.isUsVariant()) {
            rows.add(getString(R.string.ca_privacy_notice));
        }
        ListView list = (ListView) findViewById(R.id.about_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AboutItemClickListener(this));
    }

    /**
     * Opens the url in an app that views it; without such an app nothing happens.
     */
    public static void openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
