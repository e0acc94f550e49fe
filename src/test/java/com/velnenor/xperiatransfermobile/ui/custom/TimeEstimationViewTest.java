/*
 * Checks how TimeEstimationView.showTimeLeft writes a number of seconds after a shared prefix.
 * Under a minute it shows a fixed phrase; otherwise it shows hours and minutes, leaving out the
 * minute part when it is zero. Past a hundred hours the text is empty.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TimeEstimationViewTest {

    @Test
    public void timeLeftIsShownInHoursAndMinutesAndNotBeyondAHundredHours() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimeEstimationView view = new TimeEstimationView(activity, Robolectric.buildAttributeSet().build());
        String prefix = activity.getString(R.string.sender_receiver_transfer_time_left);

        view.showTimeLeft(59);
        assertEquals(prefix + " " + activity.getString(R.string.sender_receiver_transfer_time_left_less_than_minute),
                view.getText().toString());

        // 3725 s is 1 hour (3600 s) with 125 s left over, which shows as 2 minutes; the remaining
        // 5 seconds are dropped.
        view.showTimeLeft(3725);
        assertEquals(prefix + " " + activity.getString(R.string.sender_receiver_transfer_time_left_hour, 1)
                + " " + activity.getString(R.string.sender_receiver_transfer_time_left_min, 2), view.getText().toString());

        // 3600 s is exactly 1 hour and 0 minutes, so no minute part follows the hour.
        view.showTimeLeft(3600);
        assertEquals(prefix + " " + activity.getString(R.string.sender_receiver_transfer_time_left_hour, 1),
                view.getText().toString());

        // 101 hours is over the limit, so the text is cleared rather than written out.
        view.showTimeLeft(101 * 3600);
        assertEquals("", view.getText().toString());
    }
}
