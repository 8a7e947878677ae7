/*
 * Shows a downloaded issue as zoomable page images in a ViewPager: one page per position, or, when
 * ScreenUtils reports double-page mode, a lone first page followed by two-page spreads. onCreate
 * checks access, restores the saved page, measures page 0, and wires up the pager, seek bar and
 * inset padding. Each pager position loads its gzip-compressed page images through loadPageInto
 * and decodeBitmap in a BackgroundTask, and destroyItem recycles them. currentPage holds a
 * zero-based page index while pager positions are spread indices in double mode, so
 * updatePageText, the seek listener and onConfigurationChanged convert between them; onPause
 * writes currentPage back to the issue cache.
 */
package cz.dornetix.reflex.ui.issue;

import app.article.Issue;
import app.cnc.BackgroundTask;
import app.cnc.ScreenUtils;
import data.AppSettings;
import app.data.DataManager;
import app.download.AccessUtils;
import app.download.Analytics;
import app.download.VoucherDialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import cz.dornetix.reflex.App;
import cz.dornetix.reflex.R;

import host.IntroHost;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class PrintActivity extends AppCompatActivity implements IntroHost, ViewPager.OnPageChangeListener {
    /**
     * Static, so shared by every instance; onCreate overwrites both with the size of page 0, and
     * loadPageInto uses them to size the two-page canvas.
     */
    private static int pageHeight = 1604;
    private static int pageWidth = 1200;
    private ViewPager pager;
    private View topBar;
    private View bottomBar;
    private TextView pageNumberText;
    private SeekBar pageSeekBar;
    private View seekTooltip;
    private TextView progressLabel;

    private PageAdapter pageAdapter;
    private Issue issue;
    /**
     * Recomputed from ScreenUtils in onCreate and onConfigurationChanged; it changes getCount, the
     * page-to-position mapping and how loadPageInto builds a page.
     */
    private boolean doublePage = false;
    /**
     * Pager position being jumped to, or -1 when no jump is pending; set just before setAdapter so
     * that instantiateItem skips loading unrelated pages.
     */
    private int pendingPosition = -1;
    /**
     * Zero-based page number of the first visible page, so in double mode it is the left page of
     * the spread; this is what gets saved and shown on the seek bar.
     */
    private int currentPage = 0;

    /**
     * Toggles the bottom bar: it slides in from its own height below only when it is GONE and not
     * already animating, and otherwise slides out.
     */
    private void animateBottomBar() {
        if (bottomBar.getVisibility() == View.GONE && bottomBar.getAnimation() == null) {
            // The bar becomes VISIBLE in onAnimationStart, so it is not drawn at its final place
            // before the slide begins.
            Animation animation = new TranslateAnimation(0, 0, bottomBar.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    bottomBar.clearAnimation();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            });

            bottomBar.startAnimation(animation);
        } else {
            Animation animation = new TranslateAnimation(0, 0, 0, bottomBar.getHeight());
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only at the end so the bar stays drawn while it slides away;
                    // clearAnimation then makes getAnimation null, which the show branch checks.
                    bottomBar.setVisibility(View.GONE);
                    bottomBar.clearAnimation();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            bottomBar.startAnimation(animation);

        }
    }

    /**
     * Same toggle as animateBottomBar, mirrored: the bar moves by minus its height, so it enters
     * from and leaves through the top edge.
     */
    private void animateTopBar() {
        if (topBar.getVisibility() == View.GONE && topBar.getAnimation() == null) {
            Animation animation = new TranslateAnimation(0, 0, -topBar.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    topBar.clearAnimation();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    topBar.setVisibility(View.VISIBLE);
                }
            });

            topBar.startAnimation(animation);
        } else {
            Animation animation = new TranslateAnimation(0, 0, 0, -topBar.getHeight());
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    topBar.setVisibility(View.GONE);
                    topBar.clearAnimation();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });

            topBar.startAnimation(animation);
        }
    }

    @Override
    public void onBackNavigation() {
        finish();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Insets listener for the root view; it returns the insets unchanged, so they are not consumed
     * here.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        applyInsetPadding(insets);
        return insets;
    }

    /**
     * The pager recognises pages by identity, because instantiateItem returns the view itself as
     * the key object.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View v, Object object) {
            return v==object;
        }

        @Override
        public int getCount() {
            // Position 0 is page 0 alone and each later position holds two pages. For 10 pages
            // this gives 10/2+1 = 6 positions, the last being page 9 alone; for 11 pages it also
            // gives 6, the last being pages 9 and 10.
            if (doublePage) {
                return issue.getPageCount() / 2 + 1;
            } else {
                return issue.getPageCount();
            }
        }

        /**
         * Builds a PhotoView for a position and starts its image load; the view is added at full
         * size and returned before the bitmap arrives.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // While a jump is pending, pages other than the target and the one before it stay empty
            if (pendingPosition != -1 && pendingPosition != position && position != pendingPosition - 1) {
                return new View(PrintActivity.this);
            }
            // Reaching the target or the position before it ends the pending jump, so later
            // positions load normally.
            pendingPosition = -1;

            PhotoView photoView = new PhotoView(container.getContext());

            photoView.setId(R.id.page);
            // Minimum, medium and maximum zoom; the double-tap handler switches between 1 and the
            // medium level of 4.
            photoView.setScaleLevels(1.f, 4.f, 5.f);
            photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                public boolean onDoubleTap(MotionEvent e) {
                    // Double tap zooms out to 1 if zoomed in, otherwise zooms to 4, in both cases
                    // around the tap point.
                    if (photoView.getScale() > 1.0f){
                        photoView.setScale(1.0f, e.getX(), e.getY(), true);
                    } else {
                        photoView.setScale(4.f, e.getX(), e.getY(), true);

                    }
                    return true;
                }
                public boolean onDoubleTapEvent(MotionEvent e) {return false;}
                // A confirmed single tap toggles both bars together.
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    animateTopBar();
                    animateBottomBar();

                    return true;
                }
            });

            if (doublePage) {
                // The first page stands alone, every later spread starts at an odd page
                int compensated = position>0 ? position*2-1 : position;
                loadPageInto( compensated, photoView);
            } else {
                loadPageInto(position, photoView);
            }

            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        /**
         * Frees the page bitmap with the view so that offscreen pages do not keep large images in
         * memory.
         */
        @Override
        public void destroyItem(ViewGroup container, int index, Object view) {
            if (view instanceof PhotoView) {
                PhotoView pv = (PhotoView) view;
                Drawable d = pv.getDrawable();
                // The image is detached before recycling, so the view never draws a recycled
                // bitmap.
                pv.setImageBitmap(null);
                if (d != null) {
                    Bitmap bmp = ((BitmapDrawable)d).getBitmap();
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
            container.removeView((View) view);
        }
    }

    /**
     * Decodes one gzip-compressed page image at full resolution; any exception or OutOfMemoryError
     * yields null, and the streams close either way.
     */
    private Bitmap decodeBitmap(File gz) {
        try (FileInputStream in = new FileInputStream(gz); GZIPInputStream gis = new GZIPInputStream(in)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel, half of ARGB_8888; inScaled false keeps density
            // scaling out, so the pixel size matches the file.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inScaled = false;
            options.inSampleSize = 1;

            return BitmapFactory.decodeStream(gis, new Rect(), options);

        } catch (Exception | OutOfMemoryError ignored) {
        }
        return null;
    }

    /**
     * Pads the bars away from the display cutout's safe insets; without a cutout all four values
     * stay 0.
     */
    private void applyInsetPadding(WindowInsetsCompat insets) {
        int topCut = 0;
        int leftCut = 0;
        int rightCut = 0;
        int bottomCut = 0;

        DisplayCutoutCompat dc = insets.getDisplayCutout();
        if (dc != null) {
            leftCut = dc.getSafeInsetLeft();
            topCut = dc.getSafeInsetTop();
            rightCut = dc.getSafeInsetRight();
            bottomCut = dc.getSafeInsetBottom();
        }

        // The larger side inset is used on both sides so the bar content stays centred. For
        // example, a left cutout of 80 px and a right of 0 pads both sides of each bar by 80.
        int maxCut = Math.max(leftCut, rightCut);
        topBar.setPadding(maxCut, topCut, maxCut, 0);
        bottomBar.setPadding(maxCut, 0, maxCut, bottomCut);
        
        int spacing = (int)getResources().getDimension(R.dimen.spacing);
        // The tooltip gets only left and bottom padding: the horizontal cutout plus the spacing
        // dimension, so its label clears the cutout.
        seekTooltip.setPadding(maxCut + spacing, 0, 0, bottomCut);
    }

    /**
     * Starts the reader only if app.download.AppSettings.canStart allows it; the issue travels as
     * a Parcelable extra under "iss", the key onCreate reads.
     */
    public static void launch(Issue issue, Activity parent) {
        if (app.download.AppSettings.canStart(parent)) {
            Intent intent = new Intent(parent, PrintActivity.class);
            intent.putExtra("iss", issue);
            parent.startActivity(intent);
        }
    }

    /**
     * Loads page images for one pager item and sets the result on the view in onPostExecute; a
     * null result leaves the view empty.
     */
    private void loadPageInto(final int page, final PhotoView view) {
        new BackgroundTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    File dir = issue.getFile();
                    // Page images live in the issue directory's "a" subdirectory, one file per
                    // zero-based page number.
                    File content = new File(dir, "a");
                    if (content.exists()) {
                        // Only inner pages are combined: page 0 and the last page are decoded
                        // alone. For 10 pages, page 9 is single, while page 5 draws files 5 and 6
                        // side by side.
                        if (doublePage && page > 0 && page < issue.getPageCount() - 1) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inScaled = false;
                            options.inSampleSize = 1;

                            try {
                                // The canvas is two stored page widths wide. At the default
                                // 1200×1604 that is 2400×1604 in RGB_565, about 7.7 MB; if this
                                // allocation fails, the method falls through to return null.
                                Bitmap dbl = Bitmap.createBitmap(2 * pageWidth, pageHeight, Bitmap.Config.RGB_565);
                                Canvas canvas = new Canvas(dbl);
                                Paint paint = new Paint();

                                File source = new File(content, Integer.toString(page));
                                if (source.exists()) {
                                    Bitmap bmp = decodeBitmap(source);
                                    if (bmp != null) {
                                        canvas.drawBitmap(bmp, 0, 0, paint);
                                        bmp.recycle();
                                    }
                                }
                                source = new File(content, Integer.toString(page + 1));
                                if (source.exists()) {
                                    Bitmap bmp = decodeBitmap(source);
                                    if (bmp != null) {
                                        // The right page is drawn at x = pageWidth. A missing or
                                        // undecodable file leaves its half of the canvas without a
                                        // page.
                                        canvas.drawBitmap(bmp, pageWidth, 0, paint);
                                        bmp.recycle();
                                    }
                                }

                                return dbl;

                            } catch (OutOfMemoryError ignored) {

                            }

                        } else {
                            File source = new File(content, Integer.toString(page));
                            if (source.exists()) {
                                return decodeBitmap(source);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // A failed load returns null and is skipped; otherwise the bitmap fades in on the
                // view it was started for.
                if (result != null) {
                    view.setImageBitmap(result);
                    view.startAnimation(AnimationUtils.loadAnimation(PrintActivity.this, android.R.anim.fade_in));
                }
            }
        }.executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    private class SeekChangeListener implements  SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags move the tooltip, so setProgress calls from onPageSelected leave it
            // hidden.
            if (fromUser) {
                progressLabel.setText(String.format(Locale.getDefault(),"%d", seekBar.getProgress() + 1));
                Rect r = seekBar.getThumb().getBounds();
                // centerX minus half the width is the thumb's left edge. Bounds at left 100 with
                // width 40 give 120 − 20 = 100, the x the tooltip is placed at.
                int px = r.centerX() - r.width()/2;
                seekTooltip.setX(px);
                seekTooltip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Converts the chosen zero-based page to a pager position on release. In double mode
         * (p+1)/2 maps page 5 and page 6 both to spread 3, and page 0 stays at 0.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (doublePage && progress > 0) {
                progress = (progress + 1) / 2;
            }

            pager.setCurrentItem(progress, false);

            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(200);
            seekTooltip.startAnimation(anim);
            // The view is set GONE right after the fade is started.
            seekTooltip.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a pager position into currentPage and the one-based label. In double mode, position 3
     * gives currentPage 5.
     */
    private void updatePageText(int page) {
        if (doublePage) {
            if (page > 0) {
                currentPage = page*2-1;
            } else {
                currentPage = page;
            }
            if (page == 0) {
                pageNumberText.setText(getString(R.string.page_indicator, page+1, issue.getPageCount()));
            } else if (page == issue.getPageCount()/2 && issue.getPageCount() % 2 == 0) {
                // With an even page count the position at pageCount/2 is the last page alone and
                // shows a single page number. Labels are one-based: position 3 shows "6–7", which
                // is pages 5 and 6 zero-based.
                pageNumberText.setText(getString(R.string.page_indicator, page*2, issue.getPageCount()));
            } else {
                // Inner spreads show two one-based numbers: position 2 shows "4–5", which are
                // zero-based pages 3 and 4.
                pageNumberText.setText(getString(R.string.page_indicator_double, page*2, page*2+1, issue.getPageCount()));
            }
        } else {
            currentPage = page;
            pageNumberText.setText(getString(R.string.page_indicator, page + 1, issue.getPageCount()));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Runs on every page change and from onCreate; the seek bar shows the zero-based first page of
     * the spread, matching its 0..pageCount−1 range.
     */
    @Override
    public void onPageSelected(int position) {
        updatePageText(position);
        pageSeekBar.setProgress(currentPage);
        pageSeekBar.setSecondaryProgress(currentPage);
    }

    /**
     * Handles the change in place: the mode is recomputed and the same adapter is set again so
     * that the pager rebuilds its pages with the new count and mapping.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // (p+1)/2 maps the saved page to its spread, e.g. currentPage 6 → position 3 (pages 5 and
        // 6). Going back to single mode uses the page number directly.
        doublePage = ScreenUtils.isDoublePage(this);
        int newPage = currentPage;
        if (doublePage && newPage>0) {
            newPage++;
            newPage = newPage / 2;
        }
        pendingPosition = newPage;
        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(newPage, false);
    }

    /**
     * Sets up the window and views, then either opens the issue or finishes when no issue was
     * passed or the user has neither full access nor a purchase of it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();

        // EdgeToEdge runs before super.onCreate and setContentView, so the layout is drawn behind
        // the system bars from the start.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_print);
        View printRoot = findViewById(R.id.root_print);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ) ;
        if (AppSettings.keepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        pager = findViewById(R.id.page_pager);
        topBar = findViewById(R.id.page_top);
        bottomBar = findViewById(R.id.page_bottom);
        pageNumberText = findViewById(R.id.page_number);
        pageSeekBar = findViewById(R.id.page_seek);
        seekTooltip = findViewById(R.id.seek_tooltip);
        progressLabel = findViewById(R.id.seek_tooltip_label);

        findViewById(R.id.button_close).setOnClickListener(this::onCloseClicked);
        seekTooltip.setVisibility(View.GONE);

        issue = getIntent().getParcelableExtra("iss");
        if (issue != null && (AccessUtils.hasFullAccess(this) || VoucherDialogs.hasPurchase(issue, this))) {
            // Resumes at the zero-based page stored by onPause.
            currentPage = DataManager.getIssueCache().readIssueCounter(issue);

            doublePage = ScreenUtils.isDoublePage(this);
            pageAdapter = new PageAdapter();
            try {
                // Read the size of the first page to size the double-page bitmaps
                File dir = issue.getFile();
                File content = new File(dir, "a");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inScaled = false;
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                File source = new File(content, Integer.toString(0));
                try (FileInputStream in = new FileInputStream(source); GZIPInputStream gis = new GZIPInputStream(in)) {
                    BitmapFactory.decodeStream(gis, new Rect(), options);
                }
                // These values are read only when the bounds decode succeeds; if opening the file
                // throws, the previous values stay.
                pageWidth = options.outWidth;
                pageHeight = options.outHeight;
            } catch (Exception ignored) {
            }

            // Same page-to-spread conversion as onConfigurationChanged; pendingPosition keeps
            // positions other than the target and the one before it from loading during the jump.
            int newPage = currentPage;
            if (doublePage && newPage>0) {
                newPage++;
                newPage = newPage / 2;
            }
            pendingPosition = newPage;
            pager.setAdapter(pageAdapter);
            pager.setOffscreenPageLimit(1);
            pager.addOnPageChangeListener(this);

            // One seek step per page, zero-based; the tooltip adds 1 for display.
            pageSeekBar.setMax(issue.getPageCount() - 1);
            pageSeekBar.setOnSeekBarChangeListener(new SeekChangeListener());


            pager.setCurrentItem(newPage, false);
            // Called directly because setCurrentItem does not report a selection when the item
            // does not change, as with position 0, so the label and seek bar would otherwise stay
            // unset.
            onPageSelected(newPage);

            ViewCompat.setOnApplyWindowInsetsListener(printRoot, this::applyWindowInsets);

            // The issue event is sent only on a fresh start, not when the activity is recreated
            // from saved state.
            if (savedInstanceState == null) {
                Analytics.trackEvent("issue", issue.getKey(), issue.getHashAndNumber());
            }
        } else {
            finish();
        }
    }

    /**
     * Saves the reading position on every pause, so the next open resumes at the same page; issue
     * is null if onCreate finished early.
     */
    @Override
    protected void onPause() {
        if (issue != null) {
            DataManager.getIssueCache().writeIssueCounter(issue, currentPage);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setCurrentActivityName(PrintActivity.class.getName());
        Analytics.trackScreen("Issue", this);
    }

}
