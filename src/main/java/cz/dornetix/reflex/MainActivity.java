/*
 * Runs the app's main screen: a navigation drawer, a toolbar, and a tabbed pager with a home page
 * followed by one tab per visible section. On a fresh launch a startup gate keeps the splash up
 * while a worker thread reads a cached version status. That thread reaches the activity through
 * the static weak reference and posts onStartupReady, which either overlays an update fragment or
 * builds the tabs, refreshes access and may show the update or rating prompts. The drawer header
 * is redrawn from login and access state after every resume and every access refresh. Pause time
 * drives rechecks on resume, and a stored rating level spaces out the rating prompts.
 */
package cz.dornetix.reflex;

import widget.FragmentPagerBase;
import widget.IconFactory;
import widget.ProgressAnimation;

import startup.StartupGate;

import subscription.SubscriptionScreen;

import app.cnc.CncUtils;
import app.cnc.FragmentVisibility;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.login.LoginManager;
import cz.dornetix.login.UserInfo;
import cz.dornetix.reflex.ui.archive.ArchiveActivity;
import cz.dornetix.reflex.ui.article.ArticleActivity;
import cz.dornetix.reflex.ui.intro.IntroActivity;
import cz.dornetix.reflex.ui.issue.IssueListActivity;
import cz.dornetix.reflex.ui.issue.SpecialActivity;
import cz.dornetix.reflex.ui.main.CategoryFragment;
import cz.dornetix.reflex.ui.main.HomePageFragment;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;
import cz.dornetix.reflex.ui.saved.SavedActivity;
import cz.dornetix.reflex.ui.settings.SettingsActivity;

import app.data.DataManager;

import app.ui.binding.DrawerBinding;
import databinding.InitialRatingBinding;
import databinding.NegativeFeedbackBinding;
import databinding.PositiveRatingBinding;
import databinding.UpdateDialogBinding;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.article.Article;
import app.article.CommentListItem;
import app.article.IssueLoader;
import app.article.Section;

import app.download.AccessUtils;
import app.download.Analytics;
import app.download.AppConfig;
import app.download.AppSettings;
import app.download.VoucherDialogs;

import base.BaseActivity;

/**
 * Implements the voucher listener, which is registered only between onResume and onPause so
 * onUpdate fires only while visible. Also implements the home page listener, so a visible home
 * page can rebuild the tab list.
 */
public class MainActivity extends BaseActivity implements VoucherDialogs.UpdateListener, HomePageFragment.HomePageListener {

    /**
     * Inflated view binding for the drawer layout; after onCreate, most view access goes through
     * it.
     */
    private DrawerBinding binding;
    /**
     * Created in onCreate before the adapter is attached; refreshTabs replaces its item list.
     */
    private MainPagerAdapter pagerAdapter;
    /**
     * Layout cache from DataManager that supplies the tab categories and the extras passed to the
     * issue and archive screens.
     */
    private IssueLoader issueList;
    /**
     * Captured in onCreateOptionsMenu and kept here because onPrepareOptionsMenu detaches it from
     * the menu item and later reattaches it.
     */
    private ImageView actionIconView;
    /**
     * The menu icon tinted orange; it becomes the home indicator only while a newer promo is
     * available.
     */
    private Drawable toolbarIcon;
    /**
     * Holds the startup gate while false. It is set by onStartupReady, by a restore from saved
     * state, and by handleTaskRootIntent before it finishes.
     */
    private boolean startupDone = false;
    /**
     * Static and weak so worker threads can find the current live activity without keeping a
     * finished one in memory.
     */
    public static WeakReference activityRef;
    /**
     * Wall-clock milliseconds of the last pause; onResume measures elapsed time from it against
     * thresholds of 10 and 30 minutes.
     */
    private long lastPausedAt;

    /**
     * Only an ACTION_VIEW intent that carries data is passed on to AppSettings.openLink, and its
     * result decides the return. A false lets handleIntent go on to check the extras.
     */
    private boolean handleViewAction(Intent intent) {
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            return AppSettings.openLink(data, this);
        }
        return false;
    }

    /**
     * Adds weeks to the stored rating level, read from data.AppSettings, which is a different
     * class from the imported AppSettings. The sum is capped at 12, the level at which
     * showInitialRatingIfDue stops prompting. Example: level 10 plus 4 stores 12, and level 3 plus
     * 2 stores 5.
     */
    private void addRatingPromptDelay(int weeks) {
        int currentWeeks = data.AppSettings.getRatingLevel();
        int newWeeks;
        if(currentWeeks + weeks > 12) {
            newWeeks = 12;
        } else {
            newWeeks = currentWeeks + weeks;
        }
        data.AppSettings.setRatingLevel(newWeeks);
    }
    /**
     * The home tab comes first with key 2000 and value 0, then one key 2001 item per section with
     * the section id as value, in category order. MainPagerAdapter.getItem turns these keys into
     * fragments.
     */
    private void refreshTabs() {
        ArrayList tabs = new ArrayList<>();
        tabs.add(new CommentListItem(2000, 0, getString(R.string.title_tab_home)));
        for(Object item: issueList.getCategories()) {
            Section section = (Section) item;
            // Hidden sections get no tab, so tab n maps to visible category n-1, which is the
            // index trackCurrentPage uses.
            if(!section.isHidden()) {
                tabs.add(new CommentListItem(2001, section.getId(), section.getName()));
            }
        }
        pagerAdapter.setItems(tabs);
    }

    /**
     * The version status is read off the UI thread; the result comes back through
     * readStartupStatus and onStartupReady.
     */
    private void checkStartupInBackground() {
        // Each call runs on a new thread that ends with the check.
        new Thread(() -> {
            readStartupStatus();
        }).start();
    }


    /**
     * Static so other screens can call it; both targets receive the same issueList extras, and the
     * flag picks the archive or the issue list.
     */
    public static void openIssue(Activity activity, IssueLoader issueList, boolean showArchive) {
        if(showArchive) {
            ArchiveActivity.launch(issueList.getExtras(), activity);
        } else {
           IssueListActivity.start(issueList.getExtras(), activity);
        }
    }

    /**
     * Called by VoucherDialogs after a voucher change; access may have changed, so the drawer is
     * redrawn and every created page reloads.
     */
    @Override
    public void onUpdate() {
        updateNavigationHeader();
        refreshAllPages();
    }

    /**
     * Opens the store's subscription management for the product id when there is a subscription,
     * or when the state is 5, 4 or 7. These are the same states in which the drawer shows the
     * restore button. Otherwise the purchase screen opens.
     */
    private void openSubscription() {
        int vendorType = AccessUtils.getSubscriptionState();
        if(AccessUtils.hasSubscription(this) || vendorType == 5 || vendorType == 4 || vendorType == 7) {
            ScreenUtils.openSubscriptions("com.example.magazine", AccessUtils.getProductId(), this);
        } else {
            PurchaseActivity.openScreen(this);
        }
    }

    /**
     * Must run on the UI thread. It is called from setupViews, onResume, onUpdate and
     * finishSubscriptionUi, and each call rebuilds every drawer element from current state: sign
     * in and out items, user block, subscription block, promo item and indicator, and the issue
     * and archive items.
     */
    private void updateNavigationHeader() {
        UserInfo user = LoginManager.getUser();
        boolean userLoggedIn = LoginManager.isLoggedIn();

        // Looked up through findViewById rather than the binding, so it relies on the content view
        // having been set.
        NavigationView drawer = (NavigationView) findViewById(R.id.navigationView);
        Menu menu = drawer.getMenu();
        menu.findItem(R.id.nav_sign_in).setVisible(!userLoggedIn);
        menu.findItem(R.id.nav_sign_out).setVisible(userLoggedIn);

        View view = drawer.getHeaderView(0);

        View containerUser = view.findViewById(R.id.containerUser);
        TextView textName = (TextView) containerUser.findViewById(R.id.textName);
        TextView textEmail = (TextView) containerUser.findViewById(R.id.textEmail);
        TextView textPrefix = (TextView) containerUser.findViewById(R.id.textPrefix);
        ImageView imageUser = (ImageView) containerUser.findViewById(R.id.imageUser);
        // When no user is returned, the block is hidden and its texts and image are cleared so a
        // signed-out drawer shows no earlier user's data.
        if(user != null) {
            containerUser.setVisibility(View.VISIBLE);
            textName.setText(user.getFullName());
            textEmail.setText(user.getEmail());
            textPrefix.setText(LoginManager.getPrefix());
            ImageCache.request(user.getPicture()).into(imageUser);
            // Update content description
            if(TextUtils.isEmpty(user.getFullName())) {
                containerUser.setContentDescription(getString(R.string.accessibility_user_icon, user.getEmail()));
            } else {
                containerUser.setContentDescription(getString(R.string.accessibility_user_icon, user.getFullName()));
            }

        } else {
            containerUser.setVisibility(View.GONE);
            textName.setText(null);
            textEmail.setText(null);
            textPrefix.setText(null);
            imageUser.setImageBitmap(null);
        }

        View containerSubscription = view.findViewById(R.id.containerSubscription);
        TextView textValid = (TextView) view.findViewById(R.id.textValid);
        TextView textState = (TextView) view.findViewById(R.id.textState);
        Button subscribe = (Button) view.findViewById(R.id.subscribe);

        // Four outcomes. With a subscription and state 7: the expiry date in orange plus a restore
        // button. With a subscription and any other state: the valid-until text and no button.
        // Without a subscription and state 5 or 4: an ended text in red plus restore. Otherwise
        // the block is hidden and the subscribe button is shown.
        if(AccessUtils.hasSubscription(this)) {
            containerSubscription.setVisibility(View.VISIBLE);
            int vendorType = AccessUtils.getSubscriptionState();
            if(vendorType == 7) {
                textValid.setVisibility(View.GONE);
                textState.setVisibility(View.VISIBLE);
                textState.setText(getString(R.string.drawer_subscription_expired, AccessUtils.getExpiryDate()));
                textState.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.orange));
                subscribe.setVisibility(View.VISIBLE);
                subscribe.setText(R.string.subscription_restore);
            } else {
                textState.setVisibility(View.GONE);
                subscribe.setVisibility(View.GONE);
                textValid.setVisibility(View.VISIBLE);
                textValid.setText(getString(R.string.menu_subscription_data, AccessUtils.getExpiryDate()));
            }
        } else {
            textValid.setVisibility(View.GONE);
            textValid.setText(null);
            int vendorType = AccessUtils.getSubscriptionState();
            if(vendorType == 5 || vendorType == 4) {
                containerSubscription.setVisibility(View.VISIBLE);
                textState.setVisibility(View.VISIBLE);
                textState.setText(R.string.drawer_subscription_ended);
                textState.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.red));
                subscribe.setVisibility(View.VISIBLE);
                subscribe.setText(R.string.subscription_restore);
            } else {
                containerSubscription.setVisibility(View.GONE);
                textState.setVisibility(View.GONE);
                textState.setText(null);
                subscribe.setVisibility(View.VISIBLE);
                subscribe.setText(R.string.subscribe);
            }
        }

        // Promo item visibility and toolbar icon
        boolean promoAvailable = CncUtils.hasNewerPromo(96, getApplicationContext());
        // Replaces the indicator set in onCreate on every call, so the orange icon reverts to the
        // white one as soon as no promo is available.
        menu.findItem(R.id.nav_promo).setVisible(promoAvailable);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if(promoAvailable) {
                actionBar.setHomeAsUpIndicator(toolbarIcon);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            }
        }

        // Issue list and archive depend on access rights
        menu.findItem(R.id.nav_issues).setVisible(AccessUtils.canAccessArchive(this));
        menu.findItem(R.id.nav_archive).setVisible(AccessUtils.canAccessArchive(this));
    }

    /**
     * getFragment can return null for a page not yet created; the instanceof check also covers
     * that case.
     */
    public void refreshHomePage() {
        Fragment homeFragment = pagerAdapter.getFragment(0);
        if(homeFragment instanceof HomePageFragment) {
            ((HomePageFragment) homeFragment).reload();
        }
    }

    /**
     * Resets every created page without animation; pages not yet created need nothing.
     */
    private void scrollPagesToStart() {
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getFragment(i);
            if(fragment instanceof HomePageFragment) {
                ((HomePageFragment) fragment).scrollToStart(false);
            }
            if(fragment instanceof CategoryFragment) {
                ((CategoryFragment) fragment).scrollToTop(false);
            }
        }
    }

    /**
     * Rebuilds the tabs each time the home page becomes visible, so changes in the category list
     * show up.
     */
    @Override
    public void onHomeVisible() {
        refreshTabs();

    }

    /**
     * The scroll is posted so it runs after the pager has handled the switch to page 0.
     */
    private void returnToFirstPage() {
        binding.pager.setCurrentItem(0, false);
        binding.pager.post(() -> scrollPagesToStart());
    }

    /**
     * Position 0 logs the plain screen name. Position n logs visible category n-1, so position 2
     * logs the second visible section. If no section is returned, the plain name is logged.
     */
    private void trackCurrentPage() {
        int pos = binding.pager.getCurrentItem();
        Section section = null;
        if(pos > 0) {
            section = issueList.getVisibleCategory(pos - 1);
        }

        if(section != null) {
            Analytics.logScreen("HomePage: " + section.getName(), this);
        } else {
            Analytics.logScreen("HomePage", this);
        }
    }


    /**
     * Only category pages reload; for the home page or a page not yet created this does nothing.
     */
    public void refreshCategoryAt(int position) {
        Fragment fragment = pagerAdapter.getFragment(position);
        if(fragment instanceof CategoryFragment) {
            ((CategoryFragment) fragment).reload();
        }

    }

    /**
     * Runs when the toolbar icon text is clicked. The home page scrolls to its start with
     * animation and a category page scrolls to the top with animation. When scrollToTop returns
     * false, the pager jumps to the home page, which scrolls without animation.
     */
    public void selectCurrentTab() {
        // Scroll top
        int pos = binding.pager.getCurrentItem();
        Fragment fragment = pagerAdapter.getFragment(pos);
        if(fragment != null) {
            if (fragment instanceof HomePageFragment) {
                ((HomePageFragment) fragment).scrollToStart(true);
            } else if (fragment instanceof CategoryFragment) {
                if(!((CategoryFragment) fragment).scrollToTop(true)) {
                    binding.pager.setCurrentItem(0, false);
                    Fragment f = pagerAdapter.getFragment(0);
                    if (f instanceof HomePageFragment) {
                        ((HomePageFragment) f).scrollToStart(false);
                    }
                }
            }
        }

        // Select the tab of the current page
        TabLayout.Tab tab = binding.tabLayout.getTabAt(binding.pager.getCurrentItem());
        binding.tabLayout.selectTab(tab);
    }

    /**
     * Static, so it holds no reference to the activity; it builds fragments from the item list set
     * by refreshTabs.
     */
    private static class MainPagerAdapter extends FragmentPagerBase {

        MainPagerAdapter(androidx.appcompat.app.AppCompatActivity activity) {
            super(activity);
        }

        @Override
        public Fragment getItem(int position) {
            // Key 2000 makes the home page, key 2001 makes a category page for the section id in
            // value, and any other key gets an empty Fragment.
            CommentListItem data = (CommentListItem) items.get(position);
            Fragment fragment;
            switch (data.key) {
                case 2000:
                    fragment = new HomePageFragment();
                    break;
                case 2001:
                    fragment = CategoryFragment.newInstance(data.value);
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }
    }

    /**
     * Menu key events go straight to onKeyDown or onKeyUp according to the action, before default
     * dispatch; onKeyDown uses them to toggle the drawer.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (down) {
                return onKeyDown(keyCode, event);
            } else {
                return onKeyUp(keyCode, event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled result from request 7003 closes the main screen. Any other result builds the
        // tabs and refreshes access.
        if(requestCode == 7003) {
            if(resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else {
                refreshTabs();
                refreshAccessInBackground();
            }
        }

        // Voucher entry opens only when request 7002 comes back with RESULT_OK.
        if(requestCode == 7002 && resultCode == Activity.RESULT_OK) {
            VoucherDialogs.getInstance().showEntryDialog(this);
        }
    }

    /**
     * Must run after setContentView, because the legal links are found through findViewById. It
     * wires the drawer clicks, the promo badge and the footer links, then fills the header.
     */
    private void setupViews() {
        NavigationView nav = binding.includedLayout.navigationView;
        View statusBarView = nav.getChildAt(0);
        ViewCompat.setNestedScrollingEnabled(statusBarView, false);

        View view = nav.getHeaderView(0);
        nav.setNavigationItemSelectedListener(menuItem ->
                onDrawerItemSelected(menuItem)
        );

        // Badge next to the promo item
        MenuItem promoItem = nav.getMenu().findItem(R.id.nav_promo);
        // A badge with fixed text "1", centred vertically and set as the action view of the promo
        // item, so it shows whenever that item is visible.
        TextView noti = (TextView) getLayoutInflater().inflate(R.layout.notification_red_dot, nav, false);
        noti.setText("1");
        FrameLayout.LayoutParams notiParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        notiParams.gravity = Gravity.CENTER_VERTICAL;
        noti.setLayoutParams(notiParams);
        promoItem.setActionView(noti);

        // Underline the links
        TextView termsButton = (TextView) findViewById(R.id.termsButton);
        termsButton.setPaintFlags(termsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsButton.setOnClickListener(v -> onTermsClicked(v));

        TextView privacyButton = (TextView) findViewById(R.id.privacyButton);
        privacyButton.setPaintFlags(privacyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyButton.setOnClickListener(v -> onPrivacyClicked(v));

        TextView paidContentTermsButton = (TextView) findViewById(R.id.paidContentTermsButton);
        paidContentTermsButton.setPaintFlags(paidContentTermsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        paidContentTermsButton.setOnClickListener(v -> onPaidContentTermsClicked(v));

        // Subscribe button
        Button subscribe = (Button) view.findViewById(R.id.subscribe);
        subscribe.setOnClickListener(v -> onSubscribeClicked(v));

        // Open account screen when the user is clicked
        View containerUser = view.findViewById(R.id.containerUser);
        containerUser.setOnClickListener(v -> onAccountClicked(v));

        updateNavigationHeader();
    }

    /**
     * A launcher MAIN intent arriving when this activity is not the task root means a task already
     * holds the app. In that case this instance finishes and returns true so its callers stop.
     * Only the first intent category is checked.
     */
    private boolean handleTaskRootIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String category = null;

            // Get the first category if available
            if (intent.getCategories() != null && !intent.getCategories().isEmpty()) {
                category = intent.getCategories().iterator().next();
            }

            // Check if the action is MAIN and category is LAUNCHER but the task is not root
            if (!isTaskRoot() && Intent.ACTION_MAIN.equals(action) && Intent.CATEGORY_LAUNCHER.equals(category)) {
                // Set before finish so the startup gate condition stops holding and the splash is
                // released.
                startupDone = true;
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Shown only when CncUtils.isUpdateDue says so. Tapping outside does not close it, but back
     * cancels it; the confirm button dismisses it and opens the store page.
     */
    private void showUpdateDialog() {
        if(CncUtils.isUpdateDue(this)) {
            com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.DialogModalHoleStyle);
            UpdateDialogBinding dialogBinding = UpdateDialogBinding.inflate(getLayoutInflater(), binding.getRoot(), false);
            dialog.setContentView(dialogBinding.getRoot());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialogBinding.confirmButton.setOnClickListener(v -> onUpdateAccept(dialog, v));
            dialogBinding.cancelButton.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        }
    }

    private void onUpdateAccept(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        AppSettings.openStorePage(this);
    }

    /**
     * Added over R.id.container without a back stack entry. The flag is true for version status 3
     * and false for status 2.
     */
    private void showAppUpdateFragment(boolean update) {
        AppUpdateFragment fragment = AppUpdateFragment.newInstance(update);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    /**
     * The theme and settings are applied before super.onCreate so the views are inflated with
     * them. The binding is inflated before the task check, but the content is set only if the
     * activity stays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Main);
        AppSettings.applySettings(this);

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && this.isTaskRoot()) {
            // Only a fresh launch at task root gets the gate, which holds the splash until
            // startupDone becomes true.
            StartupGate.install(this).keepWhile(() -> isNotStarted());
        }

        binding = DrawerBinding.inflate(getLayoutInflater());
        // Returning here leaves the content unset, which is safe to skip because finish has
        // already been called.
        if(handleTaskRootIntent(getIntent())) {
            return;
        }
        setContentView(binding.getRoot());
        applyWindowInsets(binding.getRoot());
        // Background tasks reach the activity through this reference. It must be set before
        // checkStartupInBackground runs below.
        activityRef = new WeakReference(this);
        // Baseline for the pause-time comparisons.
        lastPausedAt = System.currentTimeMillis();

        issueList = DataManager.getInstance().getLayoutCache();

        // Setup app screen info
        App.getInstance().updateScreenInfo(this);

        // Register to FCM
        FCM.registerToken(getApplicationContext());

        // Must exist before setupViews, which calls updateNavigationHeader, which may set this
        // icon as the indicator.
        toolbarIcon = IconFactory.create(this , R.drawable.ic_menu_white_24dp, androidx.core.content.ContextCompat.getColor(this, R.color.orange));
        setSupportActionBar(binding.toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setHomeActionContentDescription(R.string.accessibility_navigation_drawer);
        }
        setTitle(R.string.app_name);

        // On devices that are not phones, the drawer content width comes from the drawer_width
        // dimension. The layout params are changed in place before the first layout.
        if(!ScreenUtils.isPhone(this)) {
            // Set the drawer size
            View content = binding.includedLayout.getRoot();
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.drawer_width);
        }

        // Back handling is enabled only while the drawer is open
        binding.drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                // backCallback comes from BaseActivity; it is enabled only while the drawer is
                // open so back closes the drawer first.
                MainActivity.this.backCallback.setEnabled(true);
            }
            @Override
            public void onDrawerClosed(View view) {
                MainActivity.this.backCallback.setEnabled(false);
            }
        });

        // Initialize pager tabs
        pagerAdapter = new MainPagerAdapter(this);
        // Keeps one page on each side alive; pages further away may be released, so getFragment
        // can return null for them.
        binding.pager.setOffscreenPageLimit(1);
        // Tabs take their titles from the pager's adapter once it is set below.
        binding.tabLayout.setupWithViewPager(binding.pager);
        binding.pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page switch logs a screen view for the new page.
                trackCurrentPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        binding.pager.setAdapter(pagerAdapter);

        // Load user info
        AccessUtils.loadUserInfo(getApplicationContext());

        // Setup drawer
        setupViews();
        // Starts the bar at zero before any download progress arrives.
        binding.progressBar.setProgress(0);

        // Gives the download notifier this activity so it can call updateDownloadProgress,
        // setDownloadProgress and onSyncFailed.
        DataManager.getNotifier().setActivity(this);

        binding.iconText.setOnClickListener(v -> onDrawerIconClicked(v));

        boolean newInstance = (savedInstanceState == null);
        if (newInstance) {
            // Activity loaded for the first time, check if intro required
            checkStartupInBackground();
        } else {
            // activity reloaded from saved state
            startupDone = true;
            refreshTabs();
            // Restores the pager position saved under "idx" in onSaveInstanceState, defaulting to
            // 0. Tabs are rebuilt first so that position exists.
            binding.pager.setCurrentItem(savedInstanceState.getInt("idx", 0), false);
            updateDownloadProgress();
            long pausedTime = System.currentTimeMillis() - lastPausedAt;
            if(pausedTime < (1000 * 60 * 10)) {
                refreshAccessInBackground();
            }
        }
    }

    /**
     * The startup gate's condition; true until startupDone is set.
     */
    private boolean isNotStarted() {
        return !startupDone;
    }

    private void onDrawerIconClicked(View view) {
        selectCurrentTab();
    }

    private void onMenuIconClicked(View v) {
        // Clicked when only menu icon is visible = download is in progress = stop it
        stopDownloadAndRefresh();
    }




    /**
     * The refresh item gets a custom action view whose drawable, if animatable, starts animating
     * once here. The view is kept in actionIconView so onPrepareOptionsMenu can attach and detach
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Setup dynamic menu
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setActionView(R.layout.layout_menu_action_view);

        actionIconView = (ImageView) item.getActionView();
        if(actionIconView != null) {
            actionIconView.setOnClickListener(v -> onMenuIconClicked(v));
            // Start animation
            Drawable iconDrawable = actionIconView.getDrawable();
            if (iconDrawable instanceof Animatable) {
                ((Animatable) iconDrawable).start();
            }
        }


        return true;
    }

    /**
     * The download stops only when the activity is finishing, not when it is recreated for a
     * configuration change.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop downloading on exit
        if(isFinishing()) {
            stopDownloadAndRefresh();
        }
    }

    /**
     * The menu key toggles the drawer on the start edge and consumes the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (binding.drawer.isDrawerOpen(Gravity.START)) {
                binding.drawer.closeDrawer(Gravity.START);
            } else {
                binding.drawer.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The intent is handled before super; handleIntent may finish this activity through
     * handleTaskRootIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * The home button opens the drawer; the refresh item runs the go-offline flow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            binding.drawer.openDrawer(Gravity.START);
            return true;
        }
        if (itemId == R.id.menu_refresh) {
            onGoOfflineClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when the intent was consumed: a task-root finish, a handled link, or extras
     * with "act" of "2", "3" or "5". A missing "act" defaults to "0" and returns false.
     * onStartupReady relies on false to schedule its delayed dialogs.
     */
    private boolean handleIntent(Intent intent) {
        if(handleTaskRootIntent(intent)) {
            return true;
        }

        if (intent != null) {

            if(handleViewAction(intent)) {
                return true;
            }

            Bundle metaData = intent.getExtras();
            if (metaData != null) {
                // "2" shows a message only if its text is non-empty, "3" opens an article only if
                // "aid" is above 0, and "5" opens "url" only if present. Each of them returns true
                // even when nothing was shown.
                switch (metaData.getString("act", "0")) {
                    case "2":
                        String title = metaData.getString("ttl");
                        String desc = metaData.getString("msg");
                        if (!TextUtils.isEmpty(desc)) {
                            AppSettings.showMessage(title, desc, this);
                        }
                        return true;

                    case "3":
                        int articleId = metaData.getInt("aid");
                        if (articleId > 0) {
                            Article article = new Article(articleId);
                            article.setTitle(metaData.getString("at"));
                            article.setImageUrl(metaData.getString("ai", ""));
                            // The article is stamped with the current time.
                            article.setTimestamp(System.currentTimeMillis());
                            ArticleActivity.openArticle(article, this);
                            Analytics.logArticle("notification", Integer.toString(articleId), article.getTitle());
                        }
                        return true;
                    case "5":
                        String url = metaData.getString("url");
                        if (url != null) {
                            AppSettings.openUrl(url, this);
                        }
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Each item starts its own screen or action. The method always returns false, so no item is
     * marked as selected, and it does not close the drawer.
     */
    private boolean onDrawerItemSelected(final MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();

        if (menuItemId == R.id.nav_sign_in) {
            AccessUtils.signIn(this);
        } else if (menuItemId == R.id.nav_sign_out) {
            AccessUtils.signOut(this);

        } else if (menuItemId == R.id.nav_subscription) {
            // The voucher entry dialog opens only after the connection check passes.
            if(AppSettings.checkConnection(this)) {
                VoucherDialogs.getInstance().showEntryDialog(this);
            }

        } else if (menuItemId == R.id.nav_issues) {
            openIssue(this, issueList,false);

        } else if (menuItemId == R.id.nav_archive) {
            openIssue(this, issueList, true);

        } else if (menuItemId == R.id.nav_special) {
            SpecialActivity.start(this);

        } else if (menuItemId == R.id.nav_saved) {
            SavedActivity.start(this);

        } else if (menuItemId == R.id.nav_rate) {
            AppSettings.openContact(this);
        } else if (menuItemId == R.id.nav_settings) {
            SettingsActivity.start(this);

        } else if (menuItemId == R.id.nav_feedback) {
            // The feedback item opens the intro when the intro is enabled, and the feedback screen
            // otherwise.
            if(data.AppSettings.isIntroEnabled()) {
                IntroActivity.start(this);
            } else {
                ScreenUtils.openFeedback(this);
            }

        } else if (menuItemId == R.id.nav_promo) {
            AppSettings.openStorePage(this);
        }
        return false;
    }

    /**
     * Each legal link opens only after the connection check passes.
     */
    private void onTermsClicked(View view) {
        if(AppSettings.checkConnection(this)) {
            AppSettings.openUrl("https://publisher.example/podminky-uzivani", this);
        }
    }

    private void onPrivacyClicked(View view) {
        if(AppSettings.checkConnection(this)) {
            AppSettings.openUrl("https://publisher.example/informace-o-zpracovani-aplikace", this);
        }
    }

    private void onPaidContentTermsClicked(View view) {
        if(AppSettings.checkConnection(this)) {
            AppSettings.openUrl("https://publisher.example/podminky-placeneho-obsahu", this);
        }
    }

    private void onSubscribeClicked(View view) {
        openSubscription();
    }

    private void onAccountClicked(View view) {
        AccessUtils.openAccount(this);
    }

    /**
     * Positive action of the offline notice: it marks the notice as shown so the next
     * onGoOfflineClicked skips it, then runs that method again to start the download.
     */
    private void onSignInRequested(View v) {
        data.AppSettings.setOfflineNoticeShown(true);
        onGoOfflineClicked();
    }

    /**
     * The drawer content is padded at the top and bottom, while the main content gets only top
     * padding.
     */
    @Override
    protected void onInsetsApplied(int top, int bottom) {
        super.onInsetsApplied(top, bottom);
        binding.includedLayout.drawerContent.setPadding(0, top, 0, bottom);
        binding.contentCoordinator.setPadding(0, top, 0, 0);
    }

    /**
     * Back closes an open drawer first; otherwise BaseActivity handles it.
     */
    @Override
    public void closeDrawerOrBack() {
        if(binding.drawer.isDrawerOpen(Gravity.START)) {
            binding.drawer.closeDrawer(Gravity.START);
        } else {
            super.closeDrawerOrBack();
        }
    }

    /**
     * The listener removed here is the one registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Remember when the screen was left
        lastPausedAt = System.currentTimeMillis();
        VoucherDialogs.getInstance().removeListener(this);
        DataManager.getNotifier().setActivityVisible(this, true);
    }

    /**
     * The animated icon is attached only while the notifier is running; invalidateOptionsMenu from
     * updateDownloadProgress triggers this method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        if (DataManager.getNotifier().isRunning()) {
            item.setActionView(actionIconView);
        } else {
            item.setActionView(null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * While the download runs, the bar is shown. When it stops, the bar is hidden, its animation
     * cleared and its progress reset to 0. Either way the menu is refreshed so the action icon
     * follows.
     */
    public void updateDownloadProgress() {

        if(DataManager.getNotifier().isRunning()) {
            binding.progressBar.setVisibility(View.VISIBLE);
        } else {
            binding.progressBar.setVisibility(View.GONE);
            binding.progressBar.clearAnimation();
            binding.progressBar.setProgress(0);
        }
        invalidateOptionsMenu();
    }

    /**
     * Called by the offline download when it ends with an error: the progress bar and menu follow.
     */
    public void onSyncFailed() {
        updateDownloadProgress();
    }

    /**
     * The animated path passes percentage multiplied by 100 to ProgressAnimation. The other path
     * first clears any running animation so it cannot overwrite the value set directly.
     */
    public void setDownloadProgress(int percentage, boolean animated) {
        if (animated) {
            binding.progressBar.startAnimation(new ProgressAnimation(binding.progressBar, percentage * 100));
        } else {
            binding.progressBar.clearAnimation();
            binding.progressBar.setProgress(percentage);
        }
    }

    /**
     * Only when connected: after a pause of at least 10 minutes, config is refreshed and the
     * version status is rechecked in the background; after at least 30 minutes, the pager also
     * returns to page 0. Example: 15 minutes away gives only the recheck, 45 minutes gives both.
     */
    @Override
    protected void onResume() {
        super.onResume();

        VoucherDialogs.getInstance().setListener(this);

        App.setCurrentActivityName(MainActivity.class.getName());
        updateNavigationHeader();

        refreshAppState();

        if (FragmentVisibility.isConnected(this)) {
            long pausedTime = System.currentTimeMillis() - lastPausedAt;
            if (pausedTime >= (1000 * 60 * 10)) {
                AppConfig.refresh();
                checkResumeInBackground();
            }

            if (pausedTime >= (1000 * 60 * 30)) {
                // Jump back to the first page after a long pause
                returnToFirstPage();
            }
        }

        // Track
        trackCurrentPage();

        // Sync notification subscriptions
        FCM.syncNotificationState(this);

        DataManager.getNotifier().setActivityVisible(this, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pager position stored under "idx", which onCreate reads back on restore.
        outState.putInt("idx", binding.pager.getCurrentItem());
    }

    /**
     * Same pattern as the startup check, with the result going to onResumeStatusReady.
     */
    private void checkResumeInBackground() {
        new Thread(() -> {
            readResumeStatus();
        }).start();
    }

    /**
     * Runs on a worker thread and posts to the UI only if the activity found through activityRef
     * is still alive.
     */
    private void readResumeStatus() {
        int versionStatus = CncUtils.getCachedVersionStatus(96, getApplicationContext());
        Activity activity = (Activity) activityRef.get();
        if(ScreenUtils.isAlive(activity)) {
            activity.runOnUiThread(() -> onResumeStatusReady(versionStatus));
        }
    }

    /**
     * Same status codes as onStartupReady, used on resume. The access refresh runs only when no
     * update fragment is shown.
     */
    private void onResumeStatusReady(int versionStatus) {
        if(versionStatus == 3) {
            showAppUpdateFragment(true);
        } else if (versionStatus == 2) {
            showAppUpdateFragment(false);
        } else {
            // Status 1 offers the update dialog; any other status of this branch tries the rating
            // prompt.
            if(versionStatus == 1) {
                showUpdateDialog();
            } else {
                showInitialRatingIfDue();
            }

            refreshAccessInBackground();
        }
    }

    /**
     * Stops for good once the level reaches 12. The first call, with no recorded time, only
     * records the current time. After that, the wait in days is 7 times the level plus 5; for
     * example, level 3 waits 26 days, which is 2,246,400,000 ms.
     */
    private void showInitialRatingIfDue() {
        // Calculate delay for next notification
        int weeks = data.AppSettings.getRatingLevel();
        if (weeks >= 12) return;

        long lastTime = data.AppSettings.getRatingShownAt();
        if(lastTime == 0) {
            data.AppSettings.setRatingShownAt(System.currentTimeMillis());
            return;
        }

        long now = System.currentTimeMillis();

        // Add adaptive delay (5, 12, 19, 26, ...)
        long timeDiff = now - lastTime;
        long allowedTimeDiff =
                (1000L * 60 * 60 * 24) * ((7L * weeks) + 5);

        if (timeDiff >= allowedTimeDiff) {
            // The time is reset when the prompt appears, so the next wait counts from now whatever
            // the user chooses.
            data.AppSettings.setRatingShownAt(System.currentTimeMillis());
            com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.DialogModalHoleStyle);
            InitialRatingBinding dialogBinding = InitialRatingBinding.inflate(getLayoutInflater(), binding.getRoot(), false);
            dialog.setContentView(dialogBinding.getRoot());
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            dialogBinding.yesButton.setOnClickListener(v -> onInitialRateYes(dialog, v));
            dialogBinding.noButton.setOnClickListener(v -> onInitialRateNo(dialog, v));
            dialogBinding.laterButton.setOnClickListener(v -> onInitialRateLater(dialog, v));
            // Cancelling by back leads to the same result as the Later button; only the analytics
            // "type" field differs.
            dialog.setOnCancelListener(d -> onInitialRateCancel(d));
            dialog.show();

            Bundle bundle = new Bundle();
            bundle.putString("type", "initial");
            Analytics.logEvent("app_rating_dialog", bundle);
        }
    }

    /**
     * Yes leads to the positive dialog, no to the negative one; neither changes the level yet.
     */
    private void onInitialRateYes(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showPositiveRatingDialog();
    }

    private void onInitialRateNo(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showNegativeFeedbackDialog();
    }

    private void onInitialRateLater(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        onLaterDialog(true);
    }

    private void onInitialRateCancel(DialogInterface d) {
        onLaterDialog(false);
    }

    /**
     * Adds one week to the wait; a button press also records type "button".
     */
    private void onLaterDialog(boolean clicked) {
        addRatingPromptDelay(1);

        Bundle bundle = new Bundle();
        bundle.putString("option", "later");
        if(clicked) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    /**
     * Tapping outside does not close it, but back cancels it, which counts as the negative later
     * choice.
     */
    private void showNegativeFeedbackDialog() {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.DialogModalHoleStyle);
        NegativeFeedbackBinding dialogBinding = NegativeFeedbackBinding.inflate(getLayoutInflater(), binding.getRoot(), false);
        dialog.setContentView(dialogBinding.getRoot());
        dialog.setCanceledOnTouchOutside(false);

        dialogBinding.laterButton.setOnClickListener(v -> onNegativeFeedbackAccept(dialog, v));
        dialogBinding.contactButton.setOnClickListener(v -> onNegativeFeedbackContact(dialog, v));
        dialog.setOnCancelListener(d -> onNegativeFeedbackCancel(d));
        dialog.show();

        Bundle bundle = new Bundle();
        bundle.putString("type", "negative");
        Analytics.logEvent("app_rating_dialog", bundle);
    }

    private void onNegativeFeedbackAccept(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        onNegativeLater(true);
    }

    /**
     * Contacting adds four weeks to the wait before opening the contact screen.
     */
    private void onNegativeFeedbackContact(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        addRatingPromptDelay(4);
        AppSettings.openContact(this);
        Bundle bundle = new Bundle();
        bundle.putString("option", "negative_contact");
        Analytics.logEvent("app_rating", bundle);
    }

    private void onNegativeFeedbackCancel(DialogInterface d) {
        onNegativeLater(false);
    }

    /**
     * Adds two weeks to the wait; a button press also records type "button".
     */
    private void onNegativeLater(boolean clicked) {
        addRatingPromptDelay(2);
        Bundle bundle = new Bundle();
        bundle.putString("option", "negative_later");
        if(clicked) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }

    private void showPositiveRatingDialog() {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this, R.style.DialogModalHoleStyle);
        PositiveRatingBinding dialogBinding = PositiveRatingBinding.inflate(getLayoutInflater(), binding.getRoot(), false);
        dialog.setContentView(dialogBinding.getRoot());
        dialog.setCanceledOnTouchOutside(false);

        dialogBinding.rateButton.setOnClickListener(v -> onPositiveRate(dialog, v));
        dialogBinding.laterButton.setOnClickListener(v -> onPositiveLater(dialog, v));
        dialog.setOnCancelListener(d -> onPositiveCancel(d));
        dialog.show();

        Bundle bundle = new Bundle();
        bundle.putString("type", "positive");
        Analytics.logEvent("app_rating_dialog", bundle);
    }

    /**
     * Setting the level to 12 stops all later rating prompts before the store listing opens.
     */
    private void onPositiveRate(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();

        data.AppSettings.setRatingLevel(12);
        ScreenUtils.openStoreListing(getPackageName(), this);
        Bundle bundle = new Bundle();
        bundle.putString("option", "positive_rate");
        Analytics.logEvent("app_rating", bundle);
    }

    private void onPositiveLater(com.google.android.material.bottomsheet.BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        onPositiveLaterDialog(true);
    }

    private void onPositiveCancel(DialogInterface d) {
        onPositiveLaterDialog(false);
    }

    /**
     * Adds one week to the wait; a button press also records type "button".
     */
    private void onPositiveLaterDialog(boolean clicked) {
        addRatingPromptDelay(1);
        Bundle bundle = new Bundle();
        bundle.putString("option", "positive_later");
        if(clicked) {
            bundle.putString("type", "button");
        }
        Analytics.logEvent("app_rating", bundle);
    }


    /**
     * Each call starts its own thread, so several refreshes can run at once.
     */
    private void refreshAccessInBackground() {
        new Thread(() -> {
            refreshAccess();
        }).start();
    }

    /**
     * Runs on a worker thread; the activity is taken from activityRef and used only if it is still
     * alive.
     */
    private void readStartupStatus() {
        int versionStatus = CncUtils.getCachedVersionStatus(96, getApplicationContext());
        Activity activity = (Activity)MainActivity.activityRef.get();
        if(ScreenUtils.isAlive(activity)) {
            activity.runOnUiThread(() -> onStartupReady(versionStatus, (MainActivity) activity));
        }
    }

    /**
     * Status 3 and 2 put an update fragment over the content and skip tabs and the access refresh. Any
     * other status continues normal startup. Status 1 also offers the optional update dialog.
     */
    private void onStartupReady(int versionStatus, MainActivity activity) {
        if(versionStatus == 3) {
            showAppUpdateFragment(true);
        } else if (versionStatus == 2) {
            showAppUpdateFragment(false);
        } else {
            // Stores the same value that was passed to getCachedVersionStatus.
            data.AppSettings.setLastVersion(96);
            // When the intro state is not 2, the intro starts and this method builds no tabs.
            if(data.AppSettings.getIntroState() != 2) {
                IntroActivity.start(activity);
            } else {
                refreshTabs();
                refreshAccessInBackground();
                trackCurrentPage();

                // Show the dialogs only when the intent did not open anything
                if(!handleIntent(activity.getIntent())) {
                    // Delay the dialogs until the layout is ready
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Delayed 800 ms on the main looper; showRatingIfDue checks again that the
                    // activity is alive.
                    mainHandler.postDelayed(() -> showRatingIfDue(versionStatus), 800);
                }
            }
        }
        // Set after every branch, including the update fragment, so the startup gate always lifts
        // once the status is handled.
        startupDone = true;
    }

    /**
     * AccessUtils.refresh runs on the calling worker thread; the drawer update is posted to the UI
     * thread only if the activity is still alive.
     */
    private void refreshAccess() {
        // Refresh access data, then update the drawer on the UI thread
        AccessUtils.refresh(getApplicationContext());

        MainActivity activity = (MainActivity)activityRef.get();

        if(ScreenUtils.isAlive(activity)) {
            activity.runOnUiThread(() -> finishSubscriptionUi( activity));
        }
    }

    /**
     * After the drawer is redrawn, a subscription screen is created, prepared and shown whenever
     * there is no subscription. This happens on every access refresh.
     */
    private void finishSubscriptionUi(MainActivity activity) {
        // Update navigation menu
        updateNavigationHeader();

        // Show subscription screen if necessary
        if(!AccessUtils.hasSubscription(getApplicationContext())) {
            SubscriptionScreen screen = SubscriptionScreen.create(activity);
            screen.prepare();
            screen.show();
        }
    }

    /**
     * Reloads every created page; pages not created yet are skipped because getFragment gives no
     * matching fragment.
     */
    public void refreshAllPages() {
        // Update all fragments
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = pagerAdapter.getFragment(i);
            if(fragment instanceof HomePageFragment) {
                ((HomePageFragment) fragment).reload();
            } else if(fragment instanceof CategoryFragment) {
                ((CategoryFragment) fragment).reload();
            }
        }
    }

    /**
     * After stopping, the progress bar and menu are updated at once.
     */
    public void stopDownloadAndRefresh() {
        // Stop offline download and update UI
        DataManager.getNotifier().stop();
        updateDownloadProgress();
    }

    /**
     * After the connection check, the first call shows a sign-in notice. Once the notice has been
     * shown, a call starts the download if it is idle and connected, shows a message if it is idle
     * and not connected, and stops it if it is running. A start logs the local hour and minute.
     */
    public void onGoOfflineClicked() {
        if(AppSettings.checkConnection(this)) {
            if (!data.AppSettings.isOfflineNoticeShown()) {
                AppSettings.showDialog(getString(R.string.dialog_sign_in_title), getString(R.string.dialog_sign_in_desc), getString(R.string.action_sign_in), view -> onSignInRequested(view), null, null, this);
            } else {
                if (!DataManager.getNotifier().isRunning()) {
                    if (FragmentVisibility.isConnected(this)) {
                        DataManager.getNotifier().start(this);
                        DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        Bundle bundle = new Bundle();
                        bundle.putString("daytime", dateFormat.format(new Date()));
                        Analytics.logEvent("go_offline", bundle);
                    } else {
                        AppSettings.showMessage(getString(R.string.toast_cannot_go_offline_title), getString(R.string.toast_go_offline_background), this);
                    }
                } else {
                    // Download is in progress, stop it
                    stopDownloadAndRefresh();
                }
            }
        }
    }


    /**
     * Runs 800 ms after startup, so it checks again that the activity is alive. Status 1 shows the
     * update dialog instead of the rating prompt.
     */
    private void showRatingIfDue(int versionStatus) {
        MainActivity activity = (MainActivity)activityRef.get();
        if(ScreenUtils.isAlive(activity)) {
            if(versionStatus == 1) {
                showUpdateDialog();
            } else {
                showInitialRatingIfDue();
            }
        }
    }

}
