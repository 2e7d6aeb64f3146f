/*
 * Shows one billing page: onCreate reads the layout id, title and description from the arguments
 * built by BillingActivity.PagerAdapter, and onCreateView, which runs later, inflates that layout
 * and fills its title and info views.
 */
package com.alreren.spender.activity.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alreren.spender.R;

public class PageFragment extends Fragment {
    int layoutId;
    String title;
    String description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(layoutId, container, false /*attachToRoot*/);
        TextView titleTextView = page.findViewById(R.id.ab_page_title_text_view);
        titleTextView.setText(title);
        TextView infoTextView = page.findViewById(R.id.ab_page_info_text_view);
        infoTextView.setText(description);
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // A missing layout id reads as 0, while a missing title or description becomes empty text.
        layoutId = b.getInt("a");
        title = b.getString("b", "");
        description = b.getString("c", "");
    }
}
