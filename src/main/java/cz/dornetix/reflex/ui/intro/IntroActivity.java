/*
 * Runs a six-page onboarding pager that moves only through buttons, then asks for the notification
 * permission, starts login and reports the outcome to the calling activity. Button clicks go
 * through onNextPage, which advances the pager, asks for the permission on the second-to-last
 * page, or starts login on the last page. Scroll callbacks drive selectPage, which animates the
 * dot indicator and swaps the button label. The loginStarted flag is kept across recreation and
 * links startLogin to onResume, so the login outcome is checked when the user comes back from the
 * login flow.
 */
package cz.dornetix.reflex.ui.intro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import data.AppSettings;
import app.download.Analytics;
import app.download.AppConfig;
import app.ui.binding.PagerBinding;

import cz.dornetix.login.LoginManager;

import app.ui.ViewHighlighter;

import host.IntroHost;

import base.BaseActivity;

import cz.dornetix.reflex.R;

import java.lang.reflect.Field;

/**
 * Intro screen
 */
public class IntroActivity extends BaseActivity implements IntroHost, ViewPager.OnPageChangeListener {

    /**
     * Request code the caller gets the result back under; finishWithResult sets RESULT_OK or
     * RESULT_CANCELED.
     */
    private static final int REQUEST_CODE = 7003;
    /**
     * Bundle key that carries loginStarted across activity recreation, so a login launched before
     * a restart is still checked in onResume.
     */
    private static final String KEY_LOGIN_STARTED = "lgn_srt";

    /**
     * Index of the page the dot indicator currently shows; it starts at -1 so the first
     * selectPage(0) always runs its animations.
     */
    private int currentPage;
    private IntroPagerAdapter pagerAdapter;

    private Animation defaultAnim;
    private Animation previousAnim;
    private Animation selectedAnim;

    private PagerBinding binding;
    /**
     * True from launching login until the next onLoginComplete; while it is set, startLogin will
     * not launch a second login.
     */
    private boolean loginStarted;

    /**
     * Launches the intro for a result without the window transition animation.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public IntroActivity() {
        currentPage = -1;
        loginStarted = false;
    }

    /**
     * Apply window insets
     */
    @Override
    protected void onInsetsApplied(int top, int bottom) {
        // The top inset pads the top bar and the bottom inset pads the button bar, so the pager
        // itself runs edge to edge.
        super.onInsetsApplied(top, bottom);
        binding.topLayout.setPadding(0, top, 0, 0);
        binding.bottomLayout.setPadding(0, 0, 0, bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = PagerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if(savedInstanceState != null) {
            loginStarted = savedInstanceState.getBoolean(KEY_LOGIN_STARTED, false);
        }

        backPressedCallback.setEnabled(true);
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        /*
        Hack how to change animation duration and transition interpolator in ViewPager
         */
        try {
            Field scrollerField;
            // Replaces ViewPager's private scroller by reflection, so page changes use
            // SlowScroller's fixed duration and a decelerating curve; if the field cannot be found
            // or set, the catches leave the default scroller in place.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");

            scrollerField.setAccessible(true);

            Interpolator interpolator = new DecelerateInterpolator();
            SlowScroller scroller = new SlowScroller(IntroActivity.this,
                    interpolator);
            scrollerField.set(binding.viewPager, scroller);

        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.setOffscreenPageLimit(2);
        binding.viewPager.setCurrentItem(0);
        binding.viewPager.addOnPageChangeListener(this);
        // Consumes every touch so swiping never changes the page; every page change goes through
        // the buttons and onNextPage.
        binding.viewPager.setOnTouchListener((v, e) -> true);
        binding.nextButton.setOnClickListener(this::onNextClicked);
        binding.skipButton.setOnClickListener(this::onSkipClicked);
        // Skip stays hidden until selectPage reaches the last page and the config enables it.
        binding.skipButton.setVisibility(View.INVISIBLE);

        setupInsets(binding.getRoot());
        selectedAnim = AnimationUtils.loadAnimation(this, R.anim.intro_dot_selected);
        previousAnim = AnimationUtils.loadAnimation(this, R.anim.intro_dot_previous);
        defaultAnim = AnimationUtils.loadAnimation(this, R.anim.intro_dot_default);

        // Because currentPage is still -1, this animates dot 0 as selected and every other dot to
        // the default state.
        selectPage(0);

        // Records onboarding state 1; only finishWithResult(true) later moves it to 2.
        AppSettings.setOnboardingState(1);

        Analytics.logScreen("Onboarding", this);
    }

    /**
     * Bind next button
     */
    private void onNextClicked(View v) {
        onNextPage();
    }

    /**
     * Bind skip button
     */
    private void onSkipClicked(View v) {
        onSkip();
    }

    /**
     * Finishes the intro with the given result
     */
    private void finishWithResult(boolean completed) {
        // A completed intro records state 2 and RESULT_OK; back navigation takes the cancelled
        // branch and leaves the state at 1.
        if(completed) {
            AppSettings.setOnboardingState(2);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Display done button in place of the next button
     */
    private void showFinishButton() {
        TransitionManager.beginDelayedTransition(binding.bottomLayout);
        binding.nextButton.setText(R.string.intro_finish);
    }

    private void logIntroEvent(String eventId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("skip_available", AppConfig.isSkipEnabled());
        Analytics.logEvent(eventId, bundle);
    }

    /**
     * Finishes the intro if the user is logged in
     */
    private void onLoginComplete() {
        // The flag is cleared before the check. If the user returns without logging in, the intro
        // stays open, and the next tap on the last page can launch login again.
        loginStarted = false;
        if(LoginManager.isLoggedIn()) {
            logIntroEvent("login_intro_completed");
            finishWithResult(true);
        }
    }

    /**
     * Called when next button is clicked
     */
    private void onNextPage() {
        // With 6 pages, index 5 starts login. Index 4 asks for the notification permission, and
        // the pager advances once that is answered or not needed. Indexes 0 to 3 move straight to
        // the next page.
        final int currentPage = binding.viewPager.getCurrentItem();
        int numPages = pagerAdapter.getCount();
        if(currentPage == numPages - 1) {
            startLogin();
        } else if (currentPage == numPages - 2) {
            requestNotificationPermission();
        } else {
            binding.viewPager.setCurrentItem(currentPage + 1, true);
        }
    }

    private void goToNextPage() {
        binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() + 1, true);
    }

    /**
     * Called when skip is clicked
     */
    private void onSkip() {
        // Skipping counts as completion, so the caller gets RESULT_OK and onboarding state 2 just
        // as after a login.
        logIntroEvent("login_intro_skip");
        finishWithResult(true);
    }

    /**
     * Called when login is clicked
     */
    private void startLogin() {
        if(!loginStarted) {
            loginStarted = true;
            logIntroEvent("login_intro_login");
            // A user who is already logged in finishes at once; otherwise the login flow opens and
            // onResume checks the outcome on return.
            if(LoginManager.isLoggedIn()) {
                onLoginComplete();
            } else {
                LoginManager.startLogin(this);
            }
        }
    }

    /**
     * Moves on to the next page whatever the permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Advances whatever was granted and whatever request code arrives, so a denial does not
        // stop the intro.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        goToNextPage();
    }

    private void requestNotificationPermission() {
        // The runtime notification permission applies only from API 33; older versions, or a
        // permission already granted, advance without a dialog.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
            } else {
                goToNextPage();
            }
        } else {
            goToNextPage();
        }
    }

    @Override
    public void onBackNavigation() {
        // Back on any page cancels the whole intro instead of returning to the previous page.
        finishWithResult(false);
    }

    /**
     * Updates the page indicator while scrolling
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The indicator follows whichever page covers more of the screen. At position 2 with
        // offset 0.6 it selects 3; with offset 0.4 it stays at 2.
        selectPage(positionOffset >= 0.5f ? position + 1 : position);
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Select page
     * Animates page selector
     */
    private void selectPage(int position) {
        // Repeats are ignored, which matters because onPageScrolled calls this on every scroll
        // frame.
        if (position != currentPage) {

            // Every dot is re-animated: the new page gets the selected animation, the page being
            // left gets the previous one, and all others get the default.
            for (int i = 0; i < binding.dotsLayout.getChildCount(); i++) {
                View dotView = binding.dotsLayout.getChildAt(i);
                if (i == position) {
                    dotView.startAnimation(selectedAnim);
                } else if (i == currentPage) {
                    dotView.startAnimation(previousAnim);
                } else {
                    dotView.startAnimation(defaultAnim);
                }
            }

            // Any page but the last restores the next label. The last page posts the finish label
            // for after the current frame, reveals skip when enabled, and logs that it was shown.
            if(position != pagerAdapter.getCount() - 1) {
                binding.nextButton.setText(R.string.intro_next);
            } else {
                binding.bottomLayout.post(this::showFinishButton);
                if(AppConfig.isSkipEnabled()) {
                    ViewHighlighter.reveal(binding.skipButton);
                }
                logIntroEvent("login_intro_displayed");
            }
            // Assigned only after the loop, so the loop can still tell which dot was the previous
            // one.
            currentPage = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Page adapter
     */
    private static class IntroPagerAdapter extends FragmentPagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return IntroFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Fixed at 6; the last and second-to-last checks in onNextPage and the layout choice
            // in IntroFragment rely on this count.
            return 6;
        }
    }

    /**
     * Scroller whose every scroll lasts 500 ms, whatever duration ViewPager passes in.
     */
    private static class SlowScroller extends Scroller {

        private final int duration;

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        public SlowScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);

            this.duration = 500;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOGIN_STARTED, loginStarted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume after a login was launched checks the login state; ordinary resumes do
        // nothing here.
        if(loginStarted) {
            onLoginComplete();
        }
    }
}
