/*
 * Lists StatisticPeriod choices as rows, marks the row that matches the type given to the
 * constructor as selected, and reports taps through OnTypeSelectedListener. selectedType has no
 * setter, so the highlight stays on the first type however the user taps.
 */
package com.alreren.spender.activity.statistic.category;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import app.model.report.StatisticPeriod;

import java.util.ArrayList;

public class PeriodTypeAdapter extends RecyclerView.Adapter<PeriodTypeAdapter.TypeViewHolder> {
    private StatisticPeriod selectedType;
    private ArrayList<StatisticPeriod> types;
    private Activity activity;
    private OnTypeSelectedListener listener;

    public PeriodTypeAdapter(Activity activity, ArrayList<StatisticPeriod> types, StatisticPeriod selectedType) {
        this.types = types;
        this.selectedType = selectedType;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return this.types != null ? this.types.size() : 0;
    }

    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PeriodTypeAdapter.TypeViewHolder holder, int position) {
        StatisticPeriod item = this.types.get(position);
        holder.nameTextView.setText(this.activity.getString(item.getNameRes()));
        // Matching uses isSamePeriod rather than reference equality, and a null selectedType is
        // passed to it as is.
        holder.itemView.setSelected(item.isSamePeriod(this.selectedType));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after binding still gets
                // taps, and taps with no listener are ignored.
                if (listener != null)
                    listener.onTypeSelected(item);
            }
        });
    }

    @Override
    public PeriodTypeAdapter.TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the account row layout, and the holder only reads its name text view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_item_account, parent, false);
        return new PeriodTypeAdapter.TypeViewHolder(view);
    }

    public interface OnTypeSelectedListener {
        void onTypeSelected(StatisticPeriod type);
    }

    class TypeViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;

        public TypeViewHolder(View itemView) {
            super(itemView);
            this.nameTextView = itemView.findViewById(R.id.sai_name_text_view);
        }
    }
}
