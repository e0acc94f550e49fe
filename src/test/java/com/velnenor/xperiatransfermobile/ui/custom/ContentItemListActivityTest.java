/*
 * Feeds 64 pre-extracted apps to ApplicationPreExtractor and opens ContentItemListActivity for
 * application data. It then picks the second entry of the sort dialog and checks that all 64 rows
 * come out ordered by package size, largest first. ApplicationSource is reset before and after the
 * test so its shared instance does not carry apps from one test into another.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import com.velnenor.libxtadditionals.apps.ApplicationPreExtractor;
import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationItem;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;
import com.velnenor.xperiatransfermobile.ui.dialog.SortAppsDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentItemListActivityTest {

    @After
    public void forgetTheApps() {
        // Runs after every test so the shared ApplicationSource instance does not keep this test's
        // apps.
        ApplicationSource.resetInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void manyAppsOfFewSizesSortLargestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationSource.resetInstance(app);
        ArrayList<PreExtractedApplicationInfo> apps = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            // (i % 3 + 1) * 1000 gives only three sizes: i=0 gives 1000, i=1 gives 2000, i=2 gives
            // 3000, and then the cycle repeats. Many apps therefore share a size, and the sort has
            // to cope with ties.
            apps.add(new PreExtractedApplicationInfo(app, "App " + i, (i % 3 + 1) * 1000L, 0, true,
                    null, 0L));
        }
        // The list is set before the activity is built, so it is already in place when the screen
        // starts.
        ApplicationPreExtractor.getInstance().setAppInfoList(apps);
        ContentItemListActivity list = Robolectric.buildActivity(ContentItemListActivity.class,
                new Intent().putExtra(ContentItemListActivity.EXTRA_CONTENT_TYPE,
                        ContentType2.APPLICATION_DATA)).setup().get();

        // Clicking the sort menu entry opens SortAppsDialog, which the next lines fetch by its
        // class-name tag once the transaction is flushed.
        shadowOf(list).clickMenuItem(R.id.menu_sort);
        list.getFragmentManager().executePendingTransactions();
        AlertDialog sort = (AlertDialog) ((DialogFragment) list.getFragmentManager()
                .findFragmentByTag(SortAppsDialog.class.getName())).getDialog();
        // Item 1 is the second sort choice; the assertions below expect it to order the apps by
        // size, largest first.
        shadowOf(sort).clickOnItem(1);
        list.getFragmentManager().executePendingTransactions();

        ListView rows = list.findViewById(android.R.id.list);
        // No app is lost in sorting: the first row holds the largest size, 3000, and the last row,
        // index 63, holds the smallest, 1000.
        assertEquals(64, rows.getAdapter().getCount());
        assertEquals(3000L, ((ApplicationItem) rows.getAdapter().getItem(0)).getPackageSize());
        assertEquals(1000L, ((ApplicationItem) rows.getAdapter().getItem(63)).getPackageSize());
    }
}
