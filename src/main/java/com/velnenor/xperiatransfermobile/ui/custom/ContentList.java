package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile.R;

/**
 * Layout for content lists with a footer including a button.
 */
public class ContentList extends FrameLayout {

    ListView listView;

    /**
     * Constructor
     *
     * @param context the activity context for the list
     * @param attrs the attributes from the XML file
     */
    public ContentList(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.content_list, this, true);
        listView = (ListView) findViewById(R.id.content_list_view);
        // Inflated without a parent and added as a list footer. It scrolls with the rows and is
        // counted by getCount.
        View footerView = inflater.inflate(R.layout.content_list_footer, null);
        listView.addFooterView(footerView);
    }

    /**
     * Adds a button with text and a click listener
     * @param buttonTextResId the text res id
     * @param clickListener the click listener
     */
    public void addFooterButton(int buttonTextResId, OnClickListener clickListener) {
        addFooterButtonVisible(buttonTextResId, clickListener, true);
    }

    /**
     * Adds a button with text and a click listener and
     * adds visibility property
     *
     * @param buttonTextResId the text res id
     * @param clickListener the click listener
     * @param isVisible the Visibility of the button
     */
    public void addFooterButtonVisible(int buttonTextResId,
                                     OnClickListener clickListener, boolean isVisible) {
        // Posted to the list's message queue, so the button is updated later on the UI thread
        // rather than in this call.
        listView.post(new FooterButtonUpdater(this, buttonTextResId,
                clickListener, isVisible));
    }

    /**
     * Set button enabled or disabled (button will be gray when disabled)
     *
     * @param enabled boolean value for enabling or disabling button (true - enabled)
     */
    public void setFooterButtonEnabled(boolean enabled) {
        // The button is found through the list, where the footer lives. The button layout is found
        // in this frame.
        listView.findViewById(R.id.content_list_footer_button).setEnabled(enabled);
        findViewById(R.id.content_list_footer_button_layout).setEnabled(enabled);
    }

    /**
     * Runs a delayed call to scroll to bottom for the list view.
     */
    public void scrollToBottom() {
        listView.post(new FooterRefreshRunnable(this));
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Checks if the items don't fit on the screen by their dp size.
     *
     * @return true if the items need more height than the list view has, otherwise false
     */
    final boolean hasOverflow() {
        // An empty list never overflows.
        if (listView.getCount() < 1) {
            return false;
        } else {
            // The height is estimated from the first row alone, times the number of rows up to the
            // last visible one. E.g. 60 px rows with last visible position 9 give 600 px, compared
            // with the list height.
            ListAdapter adapter = listView.getAdapter();
            // item size
            View listItem = adapter.getView(0, null, listView);
            listItem.measure(MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            // get our distance to the latest item
            int distance = listItem.getMeasuredHeight()
                    * (listView.getLastVisiblePosition() + 1);
            return distance > listView.getHeight();
        }
    }

    /**
     * Checks if the list view can be scrolled down
     *
     * @return true if more items are visible if we scroll down, otherwise false.
     */
    final boolean canScrollDown() {
        // getCount includes the footer, so count minus last visible minus 2 is the number of rows
        // below the last visible one. E.g. count 10 with last visible 7 gives 1, which is true.
        return (listView.getLastVisiblePosition() > 1)
                && (listView.getCount() - listView.getLastVisiblePosition() - 2) > 0;
    }

    final void showScrollArrow() {
        ImageView arrow = (ImageView) findViewById(R.id.arrow);
        arrow.setColorFilter(getResources().
                getColor(R.color.receiver_main_color), PorterDuff.Mode.MULTIPLY);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
        arrow.setAnimation(animation);
        arrow.setVisibility(View.VISIBLE);

        // The listener removes itself on the first scroll, so the arrow hides only once.
        listView.setOnScrollListener(new ScrollListener());
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // only remove the arrow on scroll
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                ImageView arrow = (ImageView) findViewById(R.id.arrow);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                arrow.setAnimation(animation);
                arrow.setVisibility(View.GONE);
                listView.setOnScrollListener(null);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    }
}
