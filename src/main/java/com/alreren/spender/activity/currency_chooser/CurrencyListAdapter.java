/*
 * Shows a list of TagGroup currencies, drawing each row with its description, its code and a check
 * mark. The check mark appears only on the row whose id equals selectedCurrencyId, which callers
 * set before calling notifyDataSetChanged. Rows are recycled through a CurrencyRowHolder stored as
 * the view tag, so fonts and view lookups happen once per inflated row.
 */
package com.alreren.spender.activity.currency_chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alreren.spender.R;
import com.alreren.spender.utils.FontManager;

import app.model.TagGroup;

import java.util.ArrayList;

public class CurrencyListAdapter extends ArrayAdapter<TagGroup> {
    
    /**
     * Defaults to 0, which checks only an item whose id is 0.
     */
    int selectedCurrencyId;

    public CurrencyListAdapter(Context context, ArrayList<TagGroup>list) {
        // The adapter uses the caller's list, which callers change in place and then notify.
        super(context, R.layout.currency_list_item, list);
    }

    public void setSelectedCurrencyId(int currencyId) {
        selectedCurrencyId = currencyId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        CurrencyRowHolder holder;
        // A null convertView means a new row is inflated; otherwise its tag already holds the
        // holder.
        if (rowView == null) {
            // create new row
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.currency_list_item, null);

            // initialize row holder
            holder = new CurrencyRowHolder();
            holder.nameView = rowView.findViewById(R.id.cli_name_text_view);
            holder.checkView = rowView.findViewById(R.id.cli_check_image_view);
            holder.codeView = rowView.findViewById(R.id.cli_code_text_view);

            // apply fonts for views
            FontManager.applyLightFont(getContext(), holder.nameView);
            FontManager.applyLightFont(getContext(), holder.codeView);

            // attach to view
            rowView.setTag(holder);

        } else {
            // reuse existing view and its row holder
            holder = (CurrencyRowHolder)rowView.getTag();
        }

        // update values
        TagGroup item = getItem(position);

        // initialize currency name text view
        holder.nameView.setText(item.description);

        // show/hide check image view
        holder.checkView.setVisibility(
            (selectedCurrencyId == item.id) ? View.VISIBLE : View.INVISIBLE);

        // initialize currency code text view
        holder.codeView.setText(item.code);

        // return result
        return rowView;
    }
}
