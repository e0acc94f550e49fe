/*
 * Builds a list view by inflating content_list into this frame, hides that layout's divider line,
 * and puts a header and a footer around the list. Callers reach the list through getListView to
 * set its adapter. The header's voucher container is made visible only when
 * ConnectionUtils.showVoucher allows it for this context.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.ConnectionUtils;

public class AppMatchList extends FrameLayout
{

    private ListView listView;

    public AppMatchList(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.content_list, this, true);
        listView = (ListView) findViewById(R.id.content_list_view);

        // Hide divider
        View divider = findViewById(R.id.line_divider);
        divider.setVisibility(View.GONE);

        View headerView = inflater.inflate(R.layout.app_matching_voucher_and_app_info, null);
        // The null check guards the header before findViewById is called on it. When showVoucher
        // is false, the voucher container keeps whatever visibility the layout gives it.
        if (ConnectionUtils.showVoucher(context) && headerView != null) {
            headerView.findViewById(R.id.voucher_container).setVisibility(VISIBLE);
        }

        // Passing false for isSelectable means taps on the header row are not treated as list item
        // clicks. The footer is added with the default, selectable form.
        listView.addHeaderView(headerView, null, false);
        View footerView = inflater.inflate(R.layout.app_matching_list_footer, null);
        listView.addFooterView(footerView);
    }

    public ListView getListView() {
        return listView;
    }

}
