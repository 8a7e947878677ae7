/*
 * Shows a paged list of one category's articles mixed with banner and native ad rows, fed by
 * CategoryViewModel LiveData. onCreateView passes the category id from the arguments to the view
 * model before the base fragment builds the view. onViewCreated wires the list, a shimmer
 * placeholder and the observers. It builds the ad views only when the fields are still null, so
 * they outlive a view recreation: onDestroyView only detaches them, and onDestroy destroys them.
 * Each row is a CommentListItem whose key is its view type. Key 1 is an article, keys 100–102 are
 * banners, 103 is the native repeater ad, and 1001 is the trailing row that appendItems keeps
 * last.
 */
package cz.dornetix.reflex.ui.main;

import ads.nativeview.NativeAdFactory;
import cz.dornetix.ads.DefaultAdListener;
import views.ItemClickListener;
import helpers.DividerDecoration;
import com.google.android.gms.ads.AdSize;
import cz.dornetix.ads.AdParams;
import viewmodel.CategoryViewModel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.article.ArticleActivity;
import cz.dornetix.reflex.ui.base.RecyclerFragment;
import cz.dornetix.reflex.ui.common.ShimmerWrapper;

import ads.nativeview.NativeAdMobView;

import app.ui.binding.ShimmerPlaceholderBinding;

import app.article.Article;
import app.article.CommentListItem;

import app.download.AccessUtils;

import state.DiscussionState;

import base.PagingAdapter;

import ui.cards.DualLayoutCardHolder;
import ui.cards.ViewHolderFactory;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends RecyclerFragment {

    /**
     * One banner view is built per unit, in this order; a banner row with key k uses the view at
     * index k − 100.
     */
    private static final String[] AD_UNIT_IDS = {
            "/0000000000/example/app/mobile_rectangle_2/category/ostatni",
            "/0000000000/example/app/under_article/category/ostatni"
    };

    /**
     * Every banner offers both sizes, and the first one is also set as the extra size.
     */
    private static final AdSize[] AD_SIZES = new AdSize[]{
            AdParams.BANNER,
            AdParams.RECTANGLE
    };

    private final CategoryAdapter adapter = new CategoryAdapter();
    private CategoryViewModel viewModel;
    private ShimmerWrapper shimmerWrapper;
    /**
     * Built once, in onViewCreated, while null; destroyed and set to null in onDestroy.
     */
    private List<AdMobView> adViews;
    /**
     * May stay null when NativeAdFactory yields none; it has the same lifecycle as adViews.
     */
    private NativeAdMobView repeaterAd;

    public static CategoryFragment newInstance(int id) {
        Bundle args = new Bundle();
        // Read back in onCreateView; when the fragment has no arguments, the id becomes 0.
        args.putInt("kCatId", id);
        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void addShimmer(Context context, ViewGroup root) {
        // Inflated without attaching, then added by hand. It is hidden at once, so it appears only
        // after setLoadingState(true).
        ShimmerPlaceholderBinding shimmerBinding = ShimmerPlaceholderBinding.inflate(LayoutInflater.from(context), root, false);
        shimmerWrapper = shimmerBinding.getRoot();
        shimmerWrapper.hideImmediately();
        root.addView(shimmerWrapper);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int id = 0;
        if (getArguments() != null) {
            id = getArguments().getInt("kCatId");
        }
        // Saved state is restored into the view model before the category id is set.
        viewModel = new ViewModelProvider(this).get(CategoryViewModel.class);
        viewModel.restoreState(savedInstanceState);
        viewModel.setCategoryId(id);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adViews != null) {
            // Destroys every banner and the native ad, then clears the fields.
            for (AdMobView view : adViews) {
                view.onDestroy();
            }
        }
        adViews = null;

        if (repeaterAd != null) {
            repeaterAd.onDestroy();
        }
        repeaterAd = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (adViews != null) {
            // A View can have only one parent, so the kept ad views are detached here before the
            // next onViewCreated can wrap them again in a new list.
            for (View view : adViews) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        }

        if (repeaterAd != null) {
            ViewGroup parent = (ViewGroup) repeaterAd.getParent();
            if (parent != null) {
                parent.removeView(repeaterAd);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adViews != null) {
            // Only the banners get pause and resume; the native repeater ad is not forwarded
            // either call.
            for (AdMobView view : adViews) {
                view.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before data is loaded, the fragment compares whether offers may show with whether the
        // list holds banner rows. For example, if offers were turned off while type 100 rows are
        // present, hasAds is true and show is false, so the list reloads.
        if (!viewModel.isLoaded()) {
            boolean show = AccessUtils.canShowOffers(viewModel.getAppContext());
            if (show != adapter.hasAds()) {
                viewModel.reload();
            }
        }
        if (adViews != null) {
            for (AdMobView view : adViews) {
                view.onResume();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveState(outState);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        viewModel.isLoaded();
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // With PREVENT_WHEN_EMPTY, the saved scroll position is restored only once the adapter has
        // rows.
        adapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        binding.itemsRecycler.addItemDecoration(new DividerDecoration(root.getContext()) {
            @Override
            public boolean isSpanEnabled(int position) {
                int vt = adapter.getItemViewType(position);
                // The 1001 row gets no divider.
                if (vt == 1001) {
                    return false;
                }
                return super.isSpanEnabled(position);
            }
        });
        binding.itemsRecycler.setAdapter(adapter);
        addShimmer(root.getContext(), binding.getRoot());

        // Pull-to-refresh stays off unless a refresh is already running; the error state turns it
        // on again.
        if (!binding.swipeRefreshLayout.isRefreshing()) {
            setRefreshEnabled(false);
        }

        // The observers are bound to the view's lifecycle. Full lists replace the items, and
        // appended pages are inserted before the trailing row.
        viewModel.state.observe(getViewLifecycleOwner(), state -> applyViewState(state));
        viewModel.items.observe(getViewLifecycleOwner(), items -> adapter.setItems(items));
        viewModel.appendedItems.observe(getViewLifecycleOwner(), items -> adapter.appendItems(items));
        if (adViews == null) {
            adViews = new ArrayList<>();
            for (String adUnitId : AD_UNIT_IDS) {
                AdMobView adView = new AdMobView.Builder(root.getContext())
                        .setAdUnitId(adUnitId)
                        .setAdSizes(AD_SIZES)
                        .setExtraAdSize(AD_SIZES[0])
                        .setPlaceholderColor(R.color.base)
                        .setLabelColor(R.color.gray)
                        .setCustomParams(AdParams.customParams(adUnitId))
                        .setListener(new DefaultAdListener())
                        .build();
                adViews.add(adView);
            }
        }

        // NativeAdFactory may yield null. Type 103 then falls back to the base adapter's holder.
        if (repeaterAd == null) {
            repeaterAd = NativeAdFactory.create(
                    "/0000000000/example/app/mobile_rectangle_repeater/category/ostatni",
                    binding.getRoot(),
                    root.getContext()
            );
        }

        // The native ad is loaded each time a view is created, and again in onLoadData.
        if (repeaterAd != null) {
            repeaterAd.loadAd();
        }
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();
        viewModel.load();

        if (repeaterAd != null) {
            repeaterAd.loadAd();
        }
    }

    @Override
    public void setLoadingState(boolean enable) {
        super.setLoadingState(enable);
        // Any error view and its progress are hidden whenever the loading state changes; the
        // shimmer is shown only when loading starts, and applyViewState hides it.
        binding.errorState.getRoot().setVisibility(View.GONE);
        binding.errorState.stateProgress.setVisibility(View.GONE);
        if (enable) {
            shimmerWrapper.show();
        }
    }

    @Override
    protected void applyViewState(DiscussionState viewState) {
        super.applyViewState(viewState);
        // Loading keeps the list visible under the shimmer, Empty shows the list and fades the
        // shimmer out, and Busy hides the list. Error drops the shimmer at once. With a cache it
        // calls showError; without one it shows a message and turns refresh on so the user can
        // pull again.
        if (viewState instanceof DiscussionState.LoadingState) {
            binding.itemsRecycler.setVisibility(View.VISIBLE);
        } else if (viewState instanceof DiscussionState.EmptyState) {
            binding.itemsRecycler.setVisibility(View.VISIBLE);
            shimmerWrapper.hide();
        } else if (viewState instanceof DiscussionState.BusyState) {
            binding.itemsRecycler.setVisibility(View.GONE);
            shimmerWrapper.hide();
        } else if (viewState instanceof DiscussionState.ErrorState) {
            DiscussionState.ErrorState state = (DiscussionState.ErrorState) viewState;
            shimmerWrapper.hideImmediately();
            if (viewModel.hasCache()) {
                showError(state.errorCode);
            } else {
                showErrorMessage(state.errorCode);
                setRefreshEnabled(true);
            }
        }
    }

    public void reload() {
        viewModel.reload();
    }

    public boolean scrollToTop(boolean animate) {
        // There is nothing to scroll before the view exists or after it is destroyed.
        if (binding == null) {
            return false;
        }
        RecyclerView.LayoutManager lm = binding.itemsRecycler.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            // Returns true only when an animated scroll starts. Example: rows 20–25 visible, so
            // the list jumps to row 8 and then glides to 0, which keeps the animation short. With
            // row 0 already first, or with a scroll that is not animated, it returns false.
            if (animate) {
                int firstVisible = llm.findFirstVisibleItemPosition();
                if (firstVisible > 0) {
                    if (llm.findLastVisibleItemPosition() > 8) {
                        llm.scrollToPosition(8);
                    }
                    binding.itemsRecycler.smoothScrollToPosition(0);
                    return true;
                }
            } else {
                llm.scrollToPosition(0);
            }
        }
        return false;
    }

    private class CategoryAdapter extends PagingAdapter implements ItemClickListener {

        /**
         * Raw list of CommentListItem; setItems replaces it by reference.
         */
        private List items = new ArrayList();

        /**
         * Scans from the end for a banner key from 100 to 102; native rows with key 103 do not
         * count.
         */
        private boolean hasAds() {
            int i = items.size();
            while (--i >= 0) {
                CommentListItem li = (CommentListItem) items.get(i);
                int vt = li.key;
                if (vt >= 100 && vt <= 102) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((CommentListItem) items.get(position)).key;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int vt = getItemViewType(position);
            CommentListItem item = (CommentListItem) items.get(position);
            if (vt == 1) {
                // Rows with key 1 carry an Article payload.
                Article data = (Article) item.payload;
                DualLayoutCardHolder h = (DualLayoutCardHolder) holder;
                h.bindItem(data);
            } else if (vt >= 100 && vt <= 102) {
                // banner views are loaded only when bound
                ViewHolderFactory vh = (ViewHolderFactory) holder;
                AdMobView adView = (AdMobView) vh.getView();
                adView.loadAdIfNeeded();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            if (type == 1) {
                DualLayoutCardHolder h = DualLayoutCardHolder.create(li, parent);
                return h.setListener(this);
            } else if (type == 103 && repeaterAd != null) {
                // The single native view is wrapped whenever a 103 holder is created.
                return ViewHolderFactory.wrap(repeaterAd);
            } else if (type >= 100 && type <= 102 && adViews != null) {
                // Key 100 wraps adViews[0], and 101 wraps adViews[1].
                return ViewHolderFactory.wrap(adViews.get(type - 100));
            }
            // Every other key, including 1001 and 103 rows when there is no native ad, falls to
            // PagingAdapter.
            return super.onCreateViewHolder(parent, type);
        }

        @Override
        protected void onRefresh() {
            super.onRefresh();
            viewModel.refresh();
        }

        @Override
        public void onItemClick(Article item, ImageView ivPhoto) {
            if (getActivity() != null) {
                // Finds the clicked article's index in the view model's article list by id and
                // opens the reader there; if no id matches, nothing happens.
                List list = viewModel.getArticleData().getValue();
                for (int i = 0; i < list.size(); i++) {
                    if (((Article) list.get(i)).getArticleId() == item.getArticleId()) {
                        ArticleActivity.openArticleAt(i, list, getActivity());
                        return;
                    }
                }
            }
        }

        void setItems(List docs) {
            items = docs;
            // An empty page means no further pages.
            setHasMore(docs.isEmpty() == false);
            notifyDataSetChanged();
        }

        void appendItems(List docs) {
            boolean progressFound = false;
            // New items go before the last 1001 row, or at the end if there is none. Example: 10
            // items with 1001 at index 9 and 5 new docs, so the docs fill 9–13 and 1001 moves to
            // 14.
            int firstInsertedPosition = items.size();
            for (int i = items.size() - 1; i >= 0; i--) {
                if (((CommentListItem) items.get(i)).key == 1001) {
                    firstInsertedPosition = i;
                    progressFound = true;
                    break;
                }
            }

            items.addAll(firstInsertedPosition, docs);
            notifyItemRangeInserted(firstInsertedPosition, docs.size());

            setHasMore(docs.isEmpty() == false);
            setLoading(false);

            //klicove je, aby progress byl vzdy poslednim
            if (hasMore() == false && progressFound) {
                // After the insertion, the 1001 row sits at firstInsertedPosition + docs.size().
                // An empty page, for example, removes it from index 9.
                items.remove(firstInsertedPosition + docs.size());
                notifyItemRemoved(firstInsertedPosition + docs.size());
            }
        }
    }
}
