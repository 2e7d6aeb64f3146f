/*
 * Lists TrackedEntry categories for picking one, with a check mark on the row whose id matches
 * selectedCategory. The host supplies the list and the selection through setCategories and
 * setSelectedCategory, in either order; each call refreshes the adapter once it exists. The back
 * button reports to CategoryListener and always closes the fragment. Tapping a row reports the
 * chosen entry and closes the fragment only when a listener is set.
 */
package com.alreren.spender.activity.statistic.budget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;

import app.model.TrackedEntry;

import java.util.ArrayList;

public class CategoryFragment extends SlideTransitionFragment
  implements View.OnClickListener {
  private ImageButton backButton;
  private RecyclerView recyclerView;

  private CategoryAdapter adapter;
  private CategoryListener listener;

  /**
   * Held by reference; null means an empty list.
   */
  private ArrayList<TrackedEntry> categories;
  private TrackedEntry selectedCategory;

  public static CategoryFragment newInstance () {
    CategoryFragment fragment = new CategoryFragment();
    return fragment;
  }

  private void refreshAdapter() {
    // The adapter is null before onViewCreated, so earlier setters only store their values.
    RecyclerView.Adapter adapter = this.adapter;
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_statistic_budget_category, container, false);
    backButton = view.findViewById(R.id.fsbc_back_image_button);
    recyclerView = view.findViewById(R.id.fsbc_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    backButton.setOnClickListener(this);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    adapter = new CategoryAdapter();
    recyclerView.setAdapter(adapter);
    // Refreshes right after attaching, so data supplied before the view existed is shown.
    refreshAdapter();
  }

  public void setListener(CategoryListener listener) {
    this.listener = listener;
  }

  public void setSelectedCategory(TrackedEntry category) {
    selectedCategory = category;
    refreshAdapter();
  }

  public void setCategories(ArrayList<TrackedEntry> categories) {
    this.categories = categories;
    refreshAdapter();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fsbc_back_image_button:
        if (listener != null) listener.onBackClick(v);
        // Runs whether or not a listener is set, unlike a row tap.
        removeSelf();
        break;
    }
  }

  public interface CategoryListener {
    void onBackClick(View view);
    void onCategoryClick(TrackedEntry category);
  }

  class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    @Override
    public int getItemCount() {
      // A null list gives zero rows, so onBindViewHolder is never reached without data.
      return categories != null ? categories.size() : 0;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
      final TrackedEntry entry = categories.get(position);
      holder.nameText.setText(entry.getName());

      // Matches by id rather than by object identity, so a different instance of the same category
      // still gets the check mark; with no selection, every row's check mark is hidden.
      holder.checkedImage.setVisibility(selectedCategory != null ? (selectedCategory.getId() == entry.getId() ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Without a listener, a tap neither reports the choice nor closes the fragment.
          if (listener != null) {
            listener.onCategoryClick(entry);
            removeSelf();
          }
        }
      });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_budget_category_list, parent, false);
      return new CategoryViewHolder(view);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
      ImageView checkedImage;
      TextView nameText;

      public CategoryViewHolder(View view) {
        super(view);
        checkedImage = view.findViewById(R.id.sblc_checked_image_view);
        nameText = view.findViewById(R.id.sblc_name_text_view);
      }
    }
  }

}
