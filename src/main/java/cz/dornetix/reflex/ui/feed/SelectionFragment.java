/*
 * Shows a bottom sheet list of labels, with optional icons, and reports the tapped row's index to
 * an OnSelectionListener before dismissing. The factory methods turn categories (names with icons)
 * or tags (text only) into parallel string lists. They pass these to newInstance, which sets the
 * fields directly. Title, items and icon URLs go into the saved state and are read back in
 * onCreateView. The listener is not part of the saved state, so a sheet recreated by the framework
 * still dismisses on tap but reports nothing unless a listener is set again.
 */
package cz.dornetix.reflex.ui.feed;

import app.cnc.ImageCache;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dornetix.reflex.R;

import java.util.ArrayList;

import app.article.Feed;

import ui.cards.ViewHolderFactory;

/**
 * Bottom sheet that lists labels and reports the index the user picks; optional icons come from
 * iconUrls.
 */
public class SelectionFragment extends BottomSheetDialogFragment {
    private String title;
    /**
     * Starts empty so getItemCount works before newInstance fills it.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * May be null, as newSourcePicker passes no icons.
     */
    private ArrayList<String> iconUrls;
    private OnSelectionListener listener;

    private class SelectionAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_selection, parent, false);
            // The row is captured so its tag, the bound position, can be read on click.
            view.setOnClickListener(v ->
                    SelectionAdapter.this.onItemClick (view, v));
            return ViewHolderFactory.wrap(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void onItemClick (View parent, View view) {
            // The tag holds the adapter position set in onBindViewHolder.
            int index = (int) parent.getTag ();
            if (null != listener)
                listener.onSelected(index);

            // Dismisses after reporting, whether or not a listener was set.
            SelectionFragment.this.dismiss();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // Only rows wrapped by ViewHolderFactory are bound; others stay untouched.
            if (holder instanceof ViewHolderFactory) {
                View view = ((ViewHolderFactory) holder).getView();
                view.setTag (i);
                CardView cardView = view.findViewById(R.id.cardView);
                ImageView iconView = view.findViewById(R.id.iconView);
                TextView titleView = view.findViewById(R.id.titleView);
                titleView.setText(items.get(i));

                String iconUrl = null;
                // The icon URL list may be null or shorter than the items; rows without an icon
                // URL hide the icon card.
                if (null != iconUrls && i < iconUrls.size())
                    iconUrl = iconUrls.get(i);
                if (TextUtils.isEmpty(iconUrl)) {
                    cardView.setVisibility(View.GONE);
                } else {
                    cardView.setVisibility(View.VISIBLE);
                    ImageCache.request(iconUrl).into(iconView);
                }
            }
        }
    }

    /**
     * Builds parallel lists, so items[i] and iconUrls[i] both come from categories[i]. The index
     * reported back therefore indexes categories.
     */
    public static SelectionFragment newCategoryPicker(String title, ArrayList<Feed.Category> categories, OnSelectionListener listener) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> iconUrls = new ArrayList<>();
        for (Feed.Category category : categories) {
            items.add(category.getName ());
            iconUrls.add(category.getIcon ());
        }

        return newInstance(title, items, iconUrls, listener);
    }

    /**
     * Passes no icon list, so every row hides its icon card.
     */
    public static SelectionFragment newSourcePicker(String title, ArrayList<Feed.Tag> tags, OnSelectionListener listener) {
        ArrayList<String> names = new ArrayList<>();
        for (Feed.Tag tag : tags) {
            names.add(tag.getText ());
        }

        return newInstance(title, names, null, listener);
    }

    /**
     * Sets the fields directly instead of using fragment arguments.
     */
    public static SelectionFragment newInstance(String title, ArrayList<String> items, ArrayList<String> iconUrls, OnSelectionListener listener) {
        SelectionFragment fragment = new SelectionFragment();
        fragment.title = title;
        fragment.items = items;
        fragment.iconUrls = iconUrls;
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_selection, container, false);
        // Saved values replace the fields. getString falls back to the current title, and missing
        // items become an empty list.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("fttl", title);
            this.iconUrls = savedInstanceState.getStringArrayList("fdicns");
            ArrayList<String> temp = savedInstanceState.getStringArrayList("fditms");
            this.items = temp != null ? temp : new ArrayList<>();
        }

        TextView titleView = root.findViewById(R.id.titleView);
        titleView.setText(title);
        // A null or empty title hides the header.
        if (TextUtils.isEmpty(title))
            titleView.setVisibility(View.GONE);

        SelectionAdapter viewAdapter = new SelectionAdapter ();
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(viewAdapter);

        return root;
    }

    /**
     * iconUrls may be stored as null, and is then read back as null.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fttl", title);
        outState.putStringArrayList("fditms", items);
        outState.putStringArrayList("fdicns", iconUrls);
    }

    @Override
    public int getTheme() {
        return R.style.ThemeOverlay_Selection_BottomSheet;
    }

    /**
     * position is the row's index in items, matching the list passed to newInstance.
     */
    public interface OnSelectionListener {
        void onSelected(int position);
    }
}
