/*
 * Shows the home page as a RecyclerView whose rows come from HomeViewModel, where each row's key
 * picks both its card holder and how it is bound, and ad rows are backed by AdMobView banners or
 * one native ad view. Three LiveData streams drive it: state controls the shimmer, list visibility
 * and errors; items replace the adapter's list; articles fill the image strip row in place. Ad
 * views are built once per fragment instance, detached from their parent in onDestroyView so the
 * next view can wrap them again, and destroyed only in onDestroy. Taps open an article, the issue
 * screen or an external page, depending on AccessUtils. The host context must implement
 * HomePageListener, which is told when the home content becomes visible.
 */
package cz.dornetix.reflex.ui.main;

import views.ItemClickListener;
import cz.dornetix.ads.DefaultAdListener;
import helpers.DividerDecoration;
import ads.nativeview.NativeAdFactory;

import app.cnc.ScreenUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.article.ArticleActivity;
import cz.dornetix.reflex.ui.base.RecyclerFragment;
import cz.dornetix.reflex.ui.common.ShimmerWrapper;

import ads.nativeview.NativeAdMobView;

import app.ui.binding.ShimmerCardBinding;

import java.util.ArrayList;
import java.util.List;

import app.article.Article;
import app.article.CommentListItem;
import app.article.Section;
import app.article.Banner;

import ui.cards.DualLayoutCardHolder;
import ui.cards.ImageStripHolder;
import ui.cards.ItemCardHolder;
import ui.cards.ImageRatioHolder;
import ui.cards.DualRowHolder;
import ui.cards.ViewHolderFactory;

import cz.dornetix.ads.AdParams;

import home.HomeViewModel;

import com.google.android.gms.ads.AdSize;

import state.DiscussionState;

import app.download.AccessUtils;

public class HomePageFragment extends RecyclerFragment {

    /**
     * Set from the host in onAttach and cleared in onDetach, so it is null whenever the fragment
     * is detached.
     */
    private HomePageListener listener;

    /**
     * Ad unit IDs.
     */
    private static final String[] adUnitIds = {"/YOUR_NETWORK_CODE/YOUR_AD_UNIT_PATH/mobile_rectangle_2/category/homepage",
            "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_PATH/under_article/category/homepage",
    };

    /**
     * Ad sizes; the first one is the default size.
     */
    private static final AdSize[] adSizes = {AdParams.RECTANGLE, AdParams.LARGE_BANNER};

    /**
     * One AdMobView per entry of adUnitIds, in the same order, so a row of type 100 uses the first
     * and 101 the second. It outlives the fragment's view and is released only in onDestroy.
     */
    private ArrayList<AdMobView> adViews;
    /**
     * Null when NativeAdFactory.create returns null; every use is null-checked, and view type
     * 103 then falls back to an empty holder.
     */
    private NativeAdMobView repeaterAd;

    /**
     * Created with the fragment, not its view, so the same adapter and its items are reattached to
     * each new RecyclerView.
     */
    private final HomeAdapter adapter = new HomeAdapter();

    /**
     * Scoped with ViewModelProvider(this), so it survives configuration changes; it is assigned in
     * onCreateView.
     */
    private HomeViewModel viewModel;
    /**
     * Created in addShimmer during onViewCreated; setLoadingState shows it and applyViewState
     * hides it.
     */
    private ShimmerWrapper shimmer;

    /**
     * Does nothing once the fragment is detached, because getActivity() then returns null.
     */
    private void openIssue() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            MainActivity.openIssue(activity, viewModel.getHomeData(), false);
        }
    }

    private void notifyListenerIfStarted() {
        // This runs from a posted callback, so the fragment may already be detached or its view
        // gone. getView() is checked before getViewLifecycleOwner(), which throws when no view
        // exists.
        if (this.isAdded() && listener != null && this.getView() != null && this.getViewLifecycleOwner().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            listener.onHomeVisible();
        }
    }

    private void postNotifyListener() {
        // Posting delays the callback until the current state change has been applied; the
        // conditions are checked again when it runs.
        new Handler(Looper.getMainLooper()).post(this::notifyListenerIfStarted);
    }

    private void applyArticles(ArrayList<Article> articles) {
        // The strip row reads getExtras() when it binds, so the articles are stored first and then
        // only that row is rebound.
        viewModel.getHomeData().setExtras(articles);
        // Najdem offset a zavolam notifyItemChanged, aby se obrazovka nerefreshovala, jen dotahla data.
        int offset = CommentListItem.indexOfKey(adapter.items, 6);
        // A negative offset means there is no row with key 6. The stored extras are still used
        // whenever such a row is bound later.
        if (offset >= 0) {
            adapter.notifyItemChanged(offset);
        }
    }

    private void addShimmer(Context context, ViewGroup container) {
        // Inflated without attaching, then added after the root's existing children so it is drawn
        // over the list.
        shimmer = ShimmerCardBinding.inflate(LayoutInflater.from(context), container, false).getRoot();
        // Starts hidden; only setLoadingState(true) reveals it.
        shimmer.hideImmediately();
        container.addView(shimmer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        // State is restored before loading, so loadData runs after the saved values have been
        // applied.
        viewModel.restoreState(savedInstanceState);
        viewModel.loadData();
        // The base class creates the binding that onViewCreated uses.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ads are torn down here rather than in onDestroyView, because they are reused across
        // views. Setting the fields to null makes onViewCreated build new ones if this instance
        // gets another view.
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onDestroy();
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
        // The same ad view objects are wrapped in holders of the next view. Android refuses to add
        // a view that still has a parent, so each one is detached here.
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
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
    public void onDetach() {
        super.onDetach();
        // Stops a pending postNotifyListener callback from reaching a host that has gone.
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the banners are paused and resumed; the native ad is not.
        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list holds ad rows only without full-version access. When both are true or both
        // false, for example access bought or expired while paused, the data is reloaded.
        if (!viewModel.isLoaded()) {
            // Example: full version bought while paused gives access true while the list still has
            // a banner row, so containsAds is true too and the data reloads without ads. This
            // check runs only while isLoaded() returns false.
            boolean access = AccessUtils.isFullVersion(viewModel.getCurrentIssue());
            boolean containsAds = adapter.containsAds();
            if (access == containsAds) {
                // neco se zmenilo
                viewModel.reload();
            }
        }

        if (adViews != null) {
            for (AdMobView adView : adViews) {
                adView.onResume();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved here and read back by restoreState in onCreateView.
        viewModel.saveState(outState);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        viewModel.isLoaded();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The RecyclerView waits until the adapter has items before restoring its scroll position,
        // so a list that is still loading does not lose the position.
        adapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        // The item count is read at draw time, so the row with no divider follows changes to the
        // list.
        binding.itemsRecycler.addItemDecoration(new DividerDecoration(view.getContext()) {
            @Override
            public boolean shouldDecorate(int position) {
                // za poslednim prvkem se nic nekresli
                if (position == adapter.getItemCount() - 1) {
                    return false;
                }
                return super.shouldDecorate(position);
            }
        });
        binding.itemsRecycler.setAdapter(adapter);
        // Swipe refresh stays off until setItems receives a non-empty list. A refresh that is
        // already running keeps it on.
        if (!binding.swipeRefreshLayout.isRefreshing()) {
            setRefreshEnabled(false);
        }
        addShimmer(view.getContext(), binding.getRoot());

        // Observers are bound to the view lifecycle, so they are removed in onDestroyView and
        // registered again for the next view, where they receive the latest values.
        viewModel.state.observe(getViewLifecycleOwner(), this::applyViewState);
        viewModel.items.observe(getViewLifecycleOwner(), adapter::setItems);
        viewModel.articles.observe(getViewLifecycleOwner(), this::applyArticles);

        // Only the first view builds the banners; later views reuse the ones detached in
        // onDestroyView.
        if (adViews == null) {
            adViews = new ArrayList<>();
            for (String adUnitId : adUnitIds) {
                // Each unit may use RECTANGLE or LARGE_BANNER and starts at RECTANGLE. Its custom
                // targeting params are derived from its own unit ID.
                AdMobView adView = new AdMobView.Builder(view.getContext())
                        .setAdUnitId(adUnitId)
                        .setAdSizes(adSizes)
                        .setDefaultAdSize(adSizes[0])
                        .setPlaceholderColor(R.color.placeholder)
                        .setLabelColor(R.color.ad_label)
                        .setCustomParams(AdParams.customParams(adUnitId))
                        .setListener(new DefaultAdListener())
                        .build();
                adViews.add(adView);
            }
        }

        // Created once, but a new ad is requested every time a view is created, including when the
        // instance is reused.
        if (repeaterAd == null) {
            repeaterAd = NativeAdFactory.create("/YOUR_NETWORK_CODE/YOUR_AD_UNIT_PATH/mobile_rectangle_repeater/category/homepage", binding.getRoot(), view.getContext());
        }
        if (repeaterAd != null) {
            repeaterAd.loadAd();
        }
    }


    @Override
    protected void onLoadData() {
        super.onLoadData();
        // A refresh reloads the data and the native ad. Banners load again when their rows are
        // rebound.
        viewModel.refresh();
        if (repeaterAd != null) {
            repeaterAd.loadAd();
        }
    }

    @Override
    public void setLoadingState(boolean loadingState) {
        super.setLoadingState(loadingState);
        // Any error overlay is cleared at each state change. The shimmer is only shown here;
        // applyViewState hides it.
        binding.errorState.getRoot().setVisibility(View.GONE);
        binding.errorState.stateProgress.setVisibility(View.GONE);
        if (loadingState) {
            shimmer.show();
        }
    }

    @Override
    protected void applyViewState(DiscussionState newState) {
        super.applyViewState(newState);
        // RefreshLoadingState keeps the list visible without hiding the shimmer.
        if (newState instanceof DiscussionState.RefreshLoadingState) {
            binding.itemsRecycler.setVisibility(View.VISIBLE);
        }
        else if (newState instanceof DiscussionState.EmptyState) {
            // Shows the list, fades out the shimmer, then notifies the listener once this state
            // has been applied.
            binding.itemsRecycler.setVisibility(View.VISIBLE);
            shimmer.hide();
            postNotifyListener();
        }
        else if (newState instanceof DiscussionState.BusyState) {
            // The list is hidden while the shimmer fades out.
            binding.itemsRecycler.setVisibility(View.GONE);
            shimmer.hide();
        }
        else if (newState instanceof DiscussionState.ErrorState) {
            DiscussionState.ErrorState errorState = (DiscussionState.ErrorState) newState;
            // The shimmer is removed without animation so the error is visible at once.
            shimmer.hideImmediately();
            // With cached data, showError is used and the refresh setting is left as it was.
            // Without cached data, showErrorMessage is used and swipe refresh is enabled so the
            // user can retry.
            if (viewModel.hasCachedData()) {
                showError(errorState.error);
            }
            else {
                showErrorMessage(errorState.error);
                setRefreshEnabled(true);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so the listener is never a wrong type.
        if (context instanceof HomePageListener) {
            listener = (HomePageListener) context;
        }
        else {
            throw new ClassCastException(context + " must implement HomePageListener!");
        }
    }

    public void reload() {
        viewModel.reload();
    }

    /**
     * @param animate Pokud true, mela by se skrolovat s animaci k horni casti
     */
    public void scrollToStart(boolean animate) {
        // binding is null while the fragment has no view, so the call is ignored then.
        if (binding == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = binding.itemsRecycler.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
            if (animate) {
                // Nothing happens when row 0 is already the first visible row. Example: viewing
                // rows 40 to 46 jumps to row 5 first, so the animated scroll only covers the last
                // few rows instead of forty.
                if (lm.findFirstVisibleItemPosition() > 0) {
                    if (lm.findLastVisibleItemPosition() > 5) {
                        lm.scrollToPosition(5);
                    }
                    binding.itemsRecycler.smoothScrollToPosition(0);
                }
            }
            else {
                // Without animation it jumps straight to the top.
                lm.scrollToPosition(0);
            }
        }
    }

    public interface HomePageListener {
        void onHomeVisible();
    }

    /**
     * The adapter is raw and implements all three click interfaces, so every clickable holder is
     * given this adapter as its listener. Each row's key is its view type.
     */
    private class HomeAdapter extends RecyclerView.Adapter implements ItemClickListener, ImageRatioHolder.ImageClickListener, ImageStripHolder.ClickListener {

        /**
         * Replaced by reference in setItems, never copied or edited in place.
         */
        private List<CommentListItem> items = new ArrayList<>();

        /**
         * Vraci true, pokud seznam obsahuje nejakou reklamu (typy 100 az 104).
         */
        private boolean containsAds() {
            // Scans from the end and returns at the first ad key found.
            for (int i = items.size(); --i >= 0; ) {
                int type = items.get(i).key;
                if (type == 100 || type == 101 || type == 102 || type == 103 || type == 104)
                    return true;
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int i) {
            // onCreateViewHolder and onBindViewHolder both switch on this key, so a row's holder
            // and payload type must agree with it.
            return items.get(i).key;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // item.data must match the view type: Article for 1 and 8, Article[] of at least two
            // for 2, Banner for 0, 5 and 7.
            CommentListItem item = items.get(position);
            if (viewType == 1) {
                Article a = (Article) item.payload;
                ((DualLayoutCardHolder) holder).bindItem(a);
            }
            else if (viewType == 8) {
                Article a = (Article) item.payload;
                ((ItemCardHolder) holder).bindItem(a);
            }
            else if (viewType == 2) {
                DualRowHolder p = (DualRowHolder) holder;
                Article[] articles = (Article[]) item.payload;
                p.bind(articles[0], articles[1]);
            }
            else if (viewType == 0 || viewType == 5 || viewType == 7) {
                Banner v = (Banner) item.payload;
                ((ImageRatioHolder) holder).bindItem(v);
            }
            else if (viewType == 6) {
                ((ImageStripHolder) holder).bind(viewModel.getHomeData().getExtras());
            }
            else if (viewType >= 100 && viewType <= 102) {
                // Banner rows request a new ad on every bind. Type 103 is loaded in onViewCreated
                // and onLoadData instead, and types 104 and unknown keys bind nothing.
                AdMobView adView = (AdMobView) ((ViewHolderFactory) holder).getView();
                adView.loadAd();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                return DualLayoutCardHolder.create(inflater, parent).setListener(this);
            }
            else if (viewType == 8) {
                return ItemCardHolder.create(inflater, parent).setListener(this);
            }
            else if (viewType == 2) {
                return DualRowHolder.create(inflater, parent).setListener(this);
            }
            else if (viewType == 0) {
                // A type 0 banner gets no listener, so tapping it does nothing, while types 5 and
                // 7 route to onItemClick(Banner).
                return ImageRatioHolder.create(inflater, parent);
            }
            else if (viewType == 5) {
                return ImageRatioHolder.create(inflater, parent).setListener(this);
            }
            else if (viewType == 7) {
                return ImageRatioHolder.create(inflater, parent).setListener(this);
            }
            else if (viewType == 6) {
                return ImageStripHolder.create(inflater, parent).setListener(this);
            }
            else if (viewType == 103) {
                if (repeaterAd != null) {
                    // The native ad view itself becomes the row, so it must have no parent, which
                    // onDestroyView ensures.
                    return ViewHolderFactory.wrap(repeaterAd);
                }
            }
            else if ((viewType >= 100 && viewType <= 102)) {
                if (adViews != null) {
                    // Example: viewType 101 maps to index 1, the second ad unit.
                    return ViewHolderFactory.wrap(adViews.get(viewType - 100));
                }
            }
            // An empty holder is used for type 104, for unknown types, and for ad rows whose view
            // is missing.
            return ViewHolderFactory.createFor(parent);
        }

        @Override
        public void onItemClick() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // With access the issue opens; without it an external page opens in the browser.
                boolean access = AccessUtils.hasAccess(activity);
                if (access) {
                    openIssue();
                }
                else {
                    String url = "https://www.newsstand.example/vydani/vydani/PUBLICATION_ID";
                    ScreenUtils.openUrl(url, activity);
                }
            }
        }

        void setItems(List<CommentListItem> items) {
            // The whole list is redrawn. Refresh is enabled only when the list is non-empty,
            // matching the check in onViewCreated.
            this.items = items;
            notifyDataSetChanged();
            setRefreshEnabled(!items.isEmpty());
        }

        @Override
        public void onItemClick(Article article, ImageView imageView) {
            // Clanek hledam nejdriv v hlavnim seznamu, potom v sekcich.
            if (getActivity() != null) {
                // Featured articles are searched first, using Article.equals. The article opens at
                // its index within the list it was found in, so the article screen can page
                // through that list.
                List<Article> featured = viewModel.getHomeData().getArticles();
                if (featured != null) {
                    int idx = featured.indexOf(article);
                    if (idx >= 0) {
                        ArticleActivity.openArticleAt(idx, featured, getActivity());
                        return;
                    }
                }
                List<Section> sections = viewModel.getHomeData().getCategories();

                // The first section containing the article wins. If none contains it, the tap is
                // ignored.
                for (int i = 0; i < sections.size(); i++) {
                    List<Article> articles = sections.get(i).getArticles();
                    int idx = articles.indexOf(article);
                    if (idx >= 0) {
                        ArticleActivity.openArticleAt(idx, articles, getActivity());
                        break;
                    }
                }
            }
        }

        @Override
        public void onItemClick(Banner entry) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Only banners whose note is "issue" react to a tap; others are ignored.
                if (entry.getNote().equals("issue")) {
                    boolean access = AccessUtils.hasAccess(activity);
                    if (access) {
                        openIssue();
                    }
                    else {
                        String url = "https://www.newsstand.example/magazine";
                        ScreenUtils.openUrl(url, activity);
                    }
                }
            }
        }
    }
}
