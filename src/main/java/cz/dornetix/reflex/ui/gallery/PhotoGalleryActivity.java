/*
 * Shows a gallery's pictures full screen in a swipeable pager, with optional ad pages between
 * photos and an optional login prompt, and logs viewing analytics. launch starts it; onCreate
 * takes the gallery from the intent or saved state and then either builds the pager with
 * setupPager or first fetches the picture list with GalleryLoadTask, which calls setupPager on
 * success. The pager works in slot positions: wrapIndex reduces a position to one cycle,
 * getSlotKind marks it as a photo, ad or end slot, and toPhotoIndex turns a photo slot into a
 * picture index. The adapter, updatePosition and state saving all use that mapping. Viewing time
 * is summed across resume/pause and reported on close with the count of photos viewed.
 */
package cz.dornetix.reflex.ui.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ads.AdView;
import app.article.Gallery;
import app.article.Picture;
import app.cnc.ApiRequest;
import app.cnc.BackgroundTask;
import app.cnc.CncUtils;
import app.cnc.ScreenUtils;
import app.cnc.FragmentVisibility;
import app.data.ArticleLoader;
import app.download.AccessUtils;
import app.download.Analytics;
import app.download.AppConfig;
import app.download.AppSettings;
import app.data.DataManager;

import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.R;
import cz.dornetix.ui.HackViewPager;

import host.IntroHost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class PhotoGalleryActivity extends AppCompatActivity
    implements IntroHost, ViewPager.OnPageChangeListener, GalleryPage.PageListener,
               FragmentVisibility.VisibilityListener {
	/**
	 * Keys for intent extras and saved state: GALLERY_INFO_KEY is used in both, the next three
	 * only in the intent, and the last three only in saved state.
	 */
	private static final String GALLERY_INFO_KEY = "gal";
	private static final String ARTICLE_INFO_KEY = "aid";
	private static final String INITIAL_PIX_KEY = "pix";
	private static final String INITIAL_INFO_LOAD = "ild";
	private static final String INTERNAL_PIX_KEY = "iix";
	private static final String DURATION_KEY = "drt";
	private static final String PHOTOS_VIEWED_KEY = "phv";

	// request codes
	private static final int ACCESS_REQ = 7001;

	/**
	 * Fetches the full picture list for a gallery off the main thread. The constructor runs on the
	 * caller's thread and at once swaps the pager for the progress bar, so the activity's views
	 * must already be bound. The activity is held weakly, so a pending task does not keep a closed
	 * screen reachable.
	 */
	private static class GalleryLoadTask extends BackgroundTask<Void, Void, Integer> {
		private final WeakReference<PhotoGalleryActivity> activityRef;
		private final Gallery gallery;
		/**
		 * Set in doInBackground and handed to the activity only when the result code is 0.
		 */
		private Gallery loaded;

		GalleryLoadTask(Gallery gallery, PhotoGalleryActivity activity) {
			activityRef = new WeakReference<>(activity);
			this.gallery = gallery;
			activity.viewPager.setVisibility(View.GONE);
			activity.progressBar.setVisibility(View.VISIBLE);
			activity.errorView.setVisibility(View.GONE);
		}

		/**
		 * A gallery is its article's: the pictures come from the article's summary on the content
		 * server, read as ArticleLoader reads them.
		 */
		@Override protected Integer doInBackground(Void... params) {
			PhotoGalleryActivity activity = activityRef.get();
			// -1 is the single failure code; onPostExecute answers it with the retry view.
			if (!ScreenUtils.isActive(activity))
				return -1;
			try {
				String summaryUrl = "https://www.magazine.example/app_export/difflayout/mobilapp2/clanek/" + gallery.getId();
				JSONObject root = ApiRequest.request(summaryUrl)
						.withHeaders(CncUtils.getAuthHeaders(activity))
						.fetchJsonObject().getJsonObject();
				// A missing root or missing "gallery" array is passed on as null, and the id, name
				// and position of the gallery that was asked for are carried over to the loaded
				// one.
				loaded = ArticleLoader.readGallery(root != null ? root.optJSONArray("gallery") : null, gallery.getId(), gallery.getName(), gallery.getPosition());
				return loaded != null ? 0 : -1;
			} catch (Exception e) {
				// Network and JSON errors end up here as the same -1 failure, so the user always
				// gets the retry view, never a crash.
				return -1;
			}
		}

		@Override protected void onPostExecute(Integer errCode) {
			super.onPostExecute(errCode);
			PhotoGalleryActivity activity = activityRef.get();
			if (ScreenUtils.isActive(activity)) {
				// Cleared so onDestroy does not cancel a task that has already finished.
				activity.loadTask = null;
				activity.progressBar.setVisibility(View.GONE);
				if (errCode == 0) {
					activity.gallery = loaded;
					activity.setupPager();
				} else {
					activity.errorView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Loads one picture by index for a page whose picture has no URL yet, then shows it on that
	 * page. The page is held weakly as well, so a page the pager has already dropped is skipped.
	 */
	private static class PhotoLoadTask extends BackgroundTask<Void, Void, Picture> {
		private final Gallery gallery;
		private final int photoIndex;
		private final WeakReference<PhotoGalleryActivity> activityRef;
		private final WeakReference<GalleryPage> pageRef;

		PhotoLoadTask(Gallery gallery, int photoIndex, GalleryPage page, PhotoGalleryActivity activity) {
			activityRef = new WeakReference<>(activity);
			this.pageRef = new WeakReference<>(page);
			this.gallery = gallery;
			this.photoIndex = photoIndex;
		}

		@Override protected Picture doInBackground(Void... params) {
			PhotoGalleryActivity activity = activityRef.get();
			GalleryPage page = pageRef.get();
			if (ScreenUtils.isActive(activity) && page != null) {
				return DataManager.getIssueCache().loadGalleryImage(gallery, photoIndex);
			}
			return null;
		}

		@Override protected void onPostExecute(Picture picture) {
			super.onPostExecute(picture);
			PhotoGalleryActivity activity = activityRef.get();
			GalleryPage page = pageRef.get();
			if (ScreenUtils.isActive(activity) && page != null) {
				// barsVisible is read when loading ends, not when it starts, so a tap that toggled
				// the bars in the meantime is respected.
				page.showPage(picture, activity.barsVisible);
			}
		}
	}

	/** Slot kinds returned by {@link #getSlotKind(int)}. Photo slots return zero. */
	private static final int SLOT_PHOTO = 0;
	private static final int SLOT_AD = -1;
	private static final int SLOT_END = -2;

	// data
	private Gallery gallery;
	private String articleId = null;
	/**
	 * Last cutout insets from applyInsets, passed to each new page in instantiateItem so pages
	 * created after an inset pass get the same padding.
	 */
	private final int[] winInsets = new int[4]; // l, t, r, b

	// children
	private HackViewPager viewPager;
	private ProgressBar progressBar;
	private View topBar;
	private TextView pageCounter;
	private View errorView;
	private View loginPromptView;

	// utils
	private ArrayList pageViews = new ArrayList();
	/**
	 * Made once per setupPager and set on the pager again when failed pages are rebuilt in
	 * onVisibilityChanged.
	 */
	private GalleryPagerAdapter pagerAdapter;

	// running vars
	private GalleryLoadTask loadTask = null;
	private int pageCount = 0;   // number of photos, or pages when paginated
	private int slotCount = 0;   // number of slots (photos and ads) in one cycle
	/**
	 * Returned by the adapter's getCount: one cycle, or 200 cycles when the pager loops.
	 */
	private int renderedCount = 0; // slots actually rendered, virtual window in infinite mode
	private int adInterval = 0;
	/**
	 * 1-based photo number from which the prompt appears; 0 turns it off. With 5, the prompt comes
	 * up on the fifth photo (index 4) and any later one.
	 */
	private int loginPromptIndex = 0; // from AppConfig
	/**
	 * Photo index the gallery opens on, taken from the intent.
	 */
	private int initialIndex = -1;
	private int lastViewedPosition = -1;
	/**
	 * A slot within one cycle restored from saved state, or the current photo index after premium
	 * access is gained. -1 means nothing to resume.
	 */
	private int resumeIndex = -1;
	/**
	 * durationMillis holds the time of earlier resumed spans; the span running now is measured
	 * from resumeTimeMillis.
	 */
	private long resumeTimeMillis;
	private int photosViewedCount = 0;
	private int currentPosition = 0;
	private boolean barsVisible = true;
	private boolean pendingRefresh = false;
	private boolean scrollEffectEnabled;
	private long durationMillis = 0;
	/**
	 * Pager item a drag started from; onPageScrolled uses it to tell which page is leaving and
	 * which is arriving.
	 */
	private int settledPosition = -1;

	/**
	 * Same as launch with no article id and no forced reload.
	 */
	public static void open(Gallery gallery, int photoIndex, Activity callingActivity) {
		launch(gallery, photoIndex, false, null, callingActivity);
	}
	public static void openWithArticle(Gallery gallery, int photoIndex, String articleId, Activity callingActivity) {
		launch(gallery, photoIndex, false, articleId, callingActivity);
	}
	/**
	 * Does nothing when offline. The request code is checked again in onActivityResult to pick up
	 * premium access gained on the way.
	 */
	public static void launch(Gallery gallery, int photoIndex, boolean photosUpdated, String articleId, Activity callingActivity) {
		if (AppSettings.isOnline(callingActivity)) {
			Intent gIntent = new Intent(callingActivity, PhotoGalleryActivity.class);
			// A gallery with more than 300 pictures is sent as gallery.copy() and always flagged
			// for reload, so the new activity fetches the picture list itself; onSaveInstanceState
			// uses a similar limit.
			if (gallery.getCount() > 300) {
				gIntent.putExtra(GALLERY_INFO_KEY, gallery.copy());
				gIntent.putExtra(INITIAL_INFO_LOAD, true);
			} else {
				gIntent.putExtra(GALLERY_INFO_KEY, gallery);
				gIntent.putExtra(INITIAL_INFO_LOAD, photosUpdated);
			}
			gIntent.putExtra(INITIAL_PIX_KEY, photoIndex);
			gIntent.putExtra(ARTICLE_INFO_KEY, articleId);
			callingActivity.startActivityForResult(gIntent, ACCESS_REQ);
			callingActivity.overridePendingTransition(R.anim.slide_up_long, android.R.anim.fade_out);
		}
	}

	/**
	 * Each call creates a new task and stores it in loadTask; the result reaches the screen
	 * through onPostExecute.
	 */
	private void loadGalleryInfo() {
		loadTask = new GalleryLoadTask(gallery, this);
		loadTask.executeOnExecutor(BackgroundTask.executor);
	}

	/**
	 * Builds the slot layout and the adapter from the current gallery. adInterval and slotCount
	 * must be set before the mapping loop, because getSlotKind reads them. updatePosition is
	 * called by hand because setCurrentItem runs before the listener is added.
	 */
	private void setupPager() {
		int photoCount = gallery.getCount();
		pageCount = gallery.isPaginated() ?
							gallery.getCount() : // paginated galleries are indexed by page
							photoCount;
		// A paginated gallery with no start index opens on its first page.
		if (gallery.isPaginated() && initialIndex < 0) {
			initialIndex = 0;
		}
		// A start index beyond the last page is clamped to it, e.g. 12 with 10 pages becomes 9.
		if (gallery.isPaginated() && initialIndex >= pageCount && pageCount > 0) {
			initialIndex = pageCount - 1;
		}
		adInterval = AppConfig.getAdInterval();
		loginPromptIndex = AppConfig.getLoginPromptIndex();
		// Ads are turned off when offline, for one page or fewer, for paginated galleries, with
		// premium access and in restricted mode.
		if (!FragmentVisibility.isOnline(this) || pageCount <= 1 || gallery.isPaginated() ||
			AccessUtils.hasPremiumAccess(this) || ScreenUtils.isRestricted(this)) {
			adInterval = 0;
		}
		// no login prompt for paginated or paywalled galleries, logged-in users or restricted mode
		if (gallery.isPaginated() || gallery.getPaywall() != null || LoginManager.isLoggedIn() ||
			ScreenUtils.isRestricted(this)) {
			loginPromptIndex = 0;
		}
		// pool of ad pages reused by the pager
		if (adInterval > 0) {
			// Pool of three ad views. With an offscreen limit of one, the pager keeps the current
			// page and one neighbour on each side.
			for (int i = 0; i < 3; i++) {
				AdView adPage = new AdView(this);
				adPage.setOnClickListener(this::onBarsClick);
				pageViews.add(adPage);
			}
		}
		// one cycle holds all photos plus the ad slots between them
		slotCount = pageCount;
		if (adInterval > 0) {
			// One ad per adInterval - 1 photos. With 10 photos and interval 4: 10 / 3 = 3 ads, 13
			// slots, with ads at slots 3, 7 and 11. Math.max keeps an interval of 1 from dividing
			// by zero.
			slotCount += pageCount / Math.max(1, adInterval - 1);
			// A cycle too short for a regular ad gets one trailing ad slot. With 2 photos and
			// interval 4, slotCount becomes 3 and getSlotKind marks slot 2 as an ad.
			if (pageCount < adInterval - 1) {
				slotCount++;
			}
		}
		renderedCount = slotCount;
		int slotIndex = initialIndex;
		// A resumed slot takes the place of the photo index from the intent.
		if (resumeIndex >= 0) {
			slotIndex = resumeIndex;
		}
		// With ads, the photo index has to be mapped to its slot. If no slot matches, slot 0 is
		// used. A resumed slot is already a slot of this layout.
		if (adInterval > 0 && resumeIndex < 0) {
			// find the slot of the photo the gallery starts on, first slot if none
			slotIndex = 0;
			// Walks the slots and counts photo slots until it reaches photo initialIndex. With
			// interval 4 and initialIndex 3, slots 0–2 hold photos 0–2, slot 3 is an ad, and slot
			// 4 is the answer.
			int slot = 0;
			int photo = 0;
			while (slot < slotCount) {
				if (getSlotKind(slot) == SLOT_PHOTO) {
					if (photo == initialIndex) {
						slotIndex = slot;
						break;
					}
					photo++;
				}
				slot++;
			}
		}
		// With 13 slots and a start at 4: slotIndex becomes 4 + 1300 = 1304 and renderedCount
		// becomes 2600, leaving 100 cycles on each side. wrapIndex(1304) is 4 again.
		if (!gallery.isPaginated() && renderedCount > 1) {
			// repeat the cycle so the pager can be swiped endlessly in both directions
			slotIndex += renderedCount * 100;
			renderedCount *= 200;
		}
		// Starting currentPosition at the start slot means the first updatePosition logs neither
		// next nor previous.
		currentPosition = slotIndex;
		pagerAdapter = new GalleryPagerAdapter();
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(slotIndex);
		viewPager.addOnPageChangeListener(this);
		viewPager.setVisibility(View.VISIBLE);
		updatePosition(slotIndex); // initial pageselected event won't get triggered
		settledPosition = slotIndex;
	}

	/**
	 * Updates the counter and analytics for a selected pager position. Only photo slots count as
	 * views, move currentPosition and can show the login prompt, so a step past an ad is compared
	 * with the last photo slot.
	 */
	private void updatePosition(int slot) {
		if (gallery != null) {
			// Holds the slot within one cycle until the photo branch turns it into a picture
			// index.
			int photoIndex = wrapIndex(slot);
			int slotKind = getSlotKind(photoIndex);
			if (slotKind == SLOT_END) {
				pageCounter.setText(null);
				pageCounter.setContentDescription(null);
			} else if (slotKind == SLOT_AD) {
				// hide position for ads
				pageCounter.setText(R.string.advertisement);
				pageCounter.setContentDescription(null);
			} else {
				// From here on the value is the 0-based photo index; the counter shows it 1-based,
				// e.g. slot 5 with interval 4 gives photo 4, shown as "5 / total".
				photoIndex = toPhotoIndex(photoIndex);
				pageCounter.setText(getString(R.string._slash_, photoIndex + 1, gallery.getCount()));
				pageCounter.setContentDescription(getString(R.string.position, photoIndex + 1, gallery.getCount()));
				trackPhotoView(photoIndex);
				// Direction comes from comparing raw pager positions, so it stays right across
				// cycle borders in looping mode.
				if (currentPosition < slot) {
					trackNext(photoIndex);
				} else if (currentPosition > slot) {
					trackPrevious(photoIndex);
				}
				currentPosition = slot;
				// Shown again on every later photo until the user logs in; showLoginPrompt ignores
				// repeat calls while the prompt is visible.
				if (loginPromptIndex > 0 && photoIndex >= loginPromptIndex - 1 && !LoginManager.isLoggedIn()) {
					showLoginPrompt();
				}
			}
		}
	}

	// --- position mapping -----------------------------------------------
	// The pager works with sequential slot indexes; unless the gallery is
	// paginated, the slots repeat one cycle of photos and ads many times.
	// A slot kind is SLOT_PHOTO for photo slots, SLOT_AD for ad slots and
	// SLOT_END for the last page of a paginated gallery.
	private int wrapIndex(int slot) {
		// position within one cycle
		return slot - slot / slotCount * slotCount;
	}
	/**
	 * Takes only positions within one cycle (0 to slotCount - 1). With ads, slot 0 is always a
	 * photo. SLOT_END can only come from the branch without ads; e.g. a paginated gallery of 5
	 * gives END at slot 4.
	 */
	private int getSlotKind(int wrappedSlot) {
		if (adInterval > 0) {
			// ad after a photo, plus a trailing ghost ad if the cycle needs filler
			return (wrappedSlot != 0 && (wrappedSlot + 1) % adInterval == 0 ||
						wrappedSlot != 0 && wrappedSlot == slotCount - 1 && slotCount < adInterval)
					? SLOT_AD : SLOT_PHOTO;
		}
		// indicate end only for paginated galleries
		boolean end = gallery.isPaginated() && wrappedSlot == gallery.getCount() - 1;
		return end ? SLOT_END : SLOT_PHOTO;
	}

	/**
	 * Subtracts the ad slots before the given slot; only valid for photo slots. With interval 4,
	 * slot 5 gives 5 - 1 = 4 and slot 12 gives 12 - 3 = 9.
	 */
	private int toPhotoIndex(int slot) {
		if (adInterval > 0) {
			return slot - slot / adInterval;
		}
		return slot;
	}

	// --- ads handling ---------------------------------------------------

	private AdView findDetachedPage() {
		// find a loaded ad view not currently attached to the view pager
		AdView foundPage = null;
		// First pass: a detached view whose ad is already loaded. Second pass: any detached view.
		// Null when all pooled views are attached, and the adapter then uses a blank page.
		for (Object pageView : pageViews) {
			foundPage = (AdView) pageView;
			if (foundPage.getParent() == null && foundPage.isLoaded()) {
				break;
			}
			// Reset so that a first pass with no match leaves null and the second pass runs.
			foundPage = null;
		}
		if (foundPage == null) {
			// no loaded one, take any detached ad view
			for (Object pageView : pageViews) {
				AdView adPage = (AdView) pageView;
				if (adPage.getParent() == null) {
					return adPage;
				}
			}
		}
		return foundPage;
	}

	// --- analytics ------------------------------------------------------

	private Bundle buildAnalyticsBundle(int i) {
		// Positions are logged 1-based; article_id is added only when the gallery was opened with
		// one.
		Bundle eventData = new Bundle();
		eventData.putString("gallery_id", gallery.getIdText());
		if (articleId != null) {
			eventData.putString("article_id", articleId);
		}
		eventData.putString("gallery_position", Integer.toString(i + 1));
		return eventData;
	}

	private void trackOpen(int i) {
		Bundle eventData = buildAnalyticsBundle(i);
		eventData.putString("title", AppSettings.formatTitle(gallery.getName()));
		Analytics.logEvent("gallery_open", eventData);
	}

	private void trackClose(String action) {
		// Total time on screen, rounded to whole seconds: time since the last resume plus what
		// earlier pauses stored. For example, 61,500 ms gives 62.
		int duration = Math.round((System.currentTimeMillis() - resumeTimeMillis + durationMillis) / 1000f);
		// The position reported is the photo the gallery opened on, not the photo on screen when
		// it closed.
		Bundle eventData = buildAnalyticsBundle(initialIndex);
		eventData.putString("duration_ms", Integer.toString(duration));
		eventData.putString("photos_viewed", Integer.toString(photosViewedCount));
		eventData.putString("photos_count", Integer.toString(gallery.getCount()));
		eventData.putString("type", action);
		Analytics.logEvent("gallery_close", eventData);
	}

	/**
	 * Logs the previous photo 1-based if there was one. photosViewedCount counts every selection
	 * of a photo slot, repeats included.
	 */
	private void trackPhotoView(int i) {
		Bundle eventData = buildAnalyticsBundle(i);
		if (lastViewedPosition >= 0) {
			eventData.putString("previous", Integer.toString(lastViewedPosition + 1));
		}
		Analytics.logEvent("gallery_photo_view", eventData);
		lastViewedPosition = i;
		photosViewedCount++;
	}

	private void trackNext(int i) {
		Analytics.logEvent("gallery_next", buildAnalyticsBundle(i));
	}

	private void trackPrevious(int i) {
		Analytics.logEvent("gallery_previous", buildAnalyticsBundle(i));
	}

	// --- login prompt ---------------------------------------------------

	private void showLoginPrompt() {
		// The guard keeps the listeners and the displayed event to once per showing of the prompt.
		if (loginPromptView.getVisibility() != View.VISIBLE) {
			loginPromptView.setVisibility(View.VISIBLE);
			Animation fadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			loginPromptView.startAnimation(fadeInAnim);
			Button cancel = loginPromptView.findViewById(R.id.cancel);
			Button login = loginPromptView.findViewById(R.id.login);
			cancel.setOnClickListener(this::onLoginCancelClick);
			login.setOnClickListener(this::onLoginClick);
			Analytics.logEvent("login_gallery_displayed", null);
		}
	}

	private void onLoginCancelClick(View buttonView) {
		Analytics.logEvent("login_gallery_cancel", null);
		closePressed();
	}

	/**
	 * If login already happened, only hides the prompt. Otherwise onResume hides it once login has
	 * finished.
	 */
	private void onLoginClick(View buttonView) {
		if (!LoginManager.isLoggedIn()) {
			Analytics.logEvent("login_gallery_login", null);
			LoginManager.startLogin(this);
		} else {
			loginPromptView.setVisibility(View.GONE);
		}
	}

	/**
	 * Close button and login cancel both report "close".
	 */
	private void closePressed() {
		trackClose("close");
		finish();
	}

	// --- listeners --------------------------------------------------------

	@Override public void onPageUnavailable(GalleryPage page, Picture failedPicture) {
		// The failed pages are rebuilt when the network comes back, in onVisibilityChanged.
		pendingRefresh = true;
	}
	/**
	 * Swipe-down dismissal is reported as "swipe".
	 */
	@Override public void onSwipeDown() {
		trackClose("swipe");
		finish();
	}
	/**
	 * Registered only between onResume and onPause. With no adapter yet, the gallery load is
	 * started; otherwise setting the same adapter again makes ViewPager drop and re-create its
	 * pages, and the current item is then restored.
	 */
	@Override public void onVisibilityChanged(boolean available) {
		if (available) {
			if (viewPager.getAdapter() == null) {
				loadGalleryInfo();
				return;
			}
			if (pendingRefresh) {
				// recreate the pages that failed to load
				pendingRefresh = false;
				int currentItem = viewPager.getCurrentItem();
				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(currentItem);
			}
		}
	}
	// OnPageChangeListener from pager
	@Override public void onPageScrollStateChanged(int state) {
		// remember the page a scroll starts from
		if (state == HackViewPager.SCROLL_STATE_IDLE || state == HackViewPager.SCROLL_STATE_SETTLING) {
			// Set when the pager is idle or settling, so the value in use during a drag is the
			// page the drag started from.
			settledPosition = viewPager.getCurrentItem();
		}
	}
	/**
	 * Shifts photo pages for a scroll effect; pages are tagged with their position in
	 * instantiateItem. From settled 10 to 11 (index 10), page 10 goes from offset 0 to 1 and page
	 * 11 from -1 to 0. From 10 to 9 (index 9), page 10 goes from 0 to -1 and page 9 from 1 to 0.
	 */
	@Override public void onPageScrolled(int index, float offset, int pixels) {
		if (scrollEffectEnabled) {
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				if (!(viewPager.getChildAt(i) instanceof GalleryPage)) {
					continue;
				}
				GalleryPage child = (GalleryPage) viewPager.getChildAt(i);
				// Only GalleryPage children reach this point, and they were tagged with an Integer
				// position.
				if ((int) child.getTag() != settledPosition) {
					if (settledPosition == index) {
						child.setScrollOffsetX(offset - 1);
					} else {
						child.setScrollOffsetX(offset);
					}
				} else {
					if (index < settledPosition) {
						child.setScrollOffsetX(offset - 1);
					} else {
						child.setScrollOffsetX(offset);
					}
				}
			}
		}
	}
	@Override public void onPageSelected(int index) {
		updatePosition(index);
	}
	/**
	 * Toggles the overlays on all attached photo pages and slides the top bar by its measured
	 * height. Ignored in restricted mode. barsVisible is flipped at the end, and new pages and
	 * finished photo loads read it.
	 */
	@Override public void onSingleTap() {
		if (!ScreenUtils.isRestricted(this)) {
			boolean visible = !barsVisible;
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				View child = viewPager.getChildAt(i);
				if (child instanceof GalleryPage) {
					((GalleryPage) child).setBarsVisible(visible);
				}
			}
			TranslateAnimation animation;
			if (barsVisible) {
				animation = new TranslateAnimation(0, 0, 0, -topBar.getMeasuredHeight());
			} else {
				animation = new TranslateAnimation(0, 0, -topBar.getMeasuredHeight(), 0);
			}
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setDuration(250);
			animation.setFillAfter(false);
			topBar.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationEnd(Animation a) {
					topBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}
				@Override public void onAnimationRepeat(Animation a) {}
				@Override public void onAnimationStart(Animation a) {
					// The bar is made visible at the start so the slide-in can be seen; fill-after
					// is off, and onAnimationEnd sets the final visibility.
					topBar.setVisibility(View.VISIBLE);
				}
			});
			barsVisible = visible;
		}
	}
	// listeners
	private void onBarsClick(View view) {
		// Pooled ad pages send their clicks here, so tapping an ad toggles the bars like tapping a
		// photo.
		onSingleTap();
	}

	private void onCloseClick(View closeButton) {
		closePressed();
	}
	private void onRetryClick(View retryButton) {
		// Retry after a failed gallery load.
		loadGalleryInfo();
	}
	/**
	 * Returns the insets unconsumed so child views get them too.
	 */
	private WindowInsetsCompat onWindowInsets(View view, WindowInsetsCompat insets) {
		applyInsets(insets);
		return insets;
	}

	// activity override
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACCESS_REQ && resultCode == RESULT_OK &&
			AccessUtils.hasPremiumAccess(this)) {
			// The photo shown is kept so the reloaded gallery, which has no ads with premium
			// access, can resume there. RESULT_OK is passed on to the caller after premium access
			// is gained.
			resumeIndex = toPhotoIndex(wrapIndex(viewPager.getCurrentItem()));
			// The reload ends in setupPager, which takes resumeIndex as the start slot.
			loadGalleryInfo();
			setResult(RESULT_OK);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * All pooled ad views are told, attached or not.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (Object pageView : pageViews) {
			AdView adView = (AdView) pageView;
			adView.onConfigChanged();
		}
	}
	/**
	 * EdgeToEdge is enabled before super.onCreate. The picture list is reloaded when the intent
	 * asks for it, unless restored state already holds a gallery whose first picture has a URL.
	 * Without a gallery no view is bound and the activity finishes.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		getWindow().getDecorView();
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		//
		// init view and behaviour
		//
		View coordinator = findViewById(R.id.coordinator);
		ViewCompat.setOnApplyWindowInsetsListener(coordinator, this::onWindowInsets);
		getOnBackPressedDispatcher().addCallback(
				this,
				new OnBackPressedCallback(true) {
					@Override public void handleOnBackPressed() {
						PhotoGalleryActivity.this.goBack();
					}
				});
		// Read once; onPageScrolled checks this flag on every scroll callback.
		scrollEffectEnabled = data.AppSettings.isScrollEffectEnabled();
		final Intent startIntent = getIntent();
		// Defaults to the first photo.
		initialIndex = startIntent.getIntExtra(INITIAL_PIX_KEY, 0);
		gallery = startIntent.getParcelableExtra(GALLERY_INFO_KEY);
		articleId = startIntent.getStringExtra(ARTICLE_INFO_KEY);
		boolean loadGalleryInfo = startIntent.getBooleanExtra(INITIAL_INFO_LOAD, false);
		if (savedInstanceState != null) {
			// Slot within one cycle written by onSaveInstanceState, or -1.
			resumeIndex = savedInstanceState.getInt(INTERNAL_PIX_KEY, -1);
			if (savedInstanceState.containsKey(GALLERY_INFO_KEY)) {
				gallery = savedInstanceState.getParcelable(GALLERY_INFO_KEY);
			}
			if (gallery != null && loadGalleryInfo) {
				// no reload when the saved gallery already has picture URLs
				Picture firstPicture = gallery.getItem(0);
				if (firstPicture != null && !TextUtils.isEmpty(firstPicture.getUrl())) {
					loadGalleryInfo = false;
				}
			}
		}
		if (gallery != null) {
			topBar = findViewById(R.id.top_bar);
			pageCounter = findViewById(R.id.page_counter);
			viewPager = findViewById(R.id.pager);
			progressBar = findViewById(R.id.loading);
			errorView = findViewById(R.id.error);
			errorView.findViewById(R.id.retry).setOnClickListener(this::onRetryClick);
			// login prompt view
			loginPromptView = findViewById(R.id.login_prompt);
			loginPromptView.setVisibility(View.GONE);
			// Per-key texts from the config JSON replace the layout texts; a missing key keeps the
			// layout text, and JSON that cannot be parsed leaves all of them as they are.
			try {
				JSONObject json = new JSONObject(AppConfig.getLoginPrompt());
				TextView title = loginPromptView.findViewById(R.id.login_prompt_title);
				title.setText(json.optString("title", title.getText().toString()));
				TextView text = loginPromptView.findViewById(R.id.login_prompt_text);
				text.setText(json.optString("text", text.getText().toString()));
				Button button = loginPromptView.findViewById(R.id.login);
				button.setText(json.optString("button", button.getText().toString()));
				Button cancel = loginPromptView.findViewById(R.id.cancel);
				cancel.setText(json.optString("cancel", cancel.getText().toString()));
			} catch (Exception ignore) {}
			findViewById(R.id.button_close).setOnClickListener(this::onCloseClick);
			// Open events are logged only on first creation; a re-created activity carries on with
			// the saved duration and view count.
			if (savedInstanceState == null) {
				Analytics.logView("gallery", gallery.getIdText(),
								  AppSettings.formatTitle(gallery.getName()));
				trackOpen(initialIndex);
			} else {
				durationMillis = savedInstanceState.getLong(DURATION_KEY, 0L);
				photosViewedCount = savedInstanceState.getInt(PHOTOS_VIEWED_KEY, 0);
			}
			if (loadGalleryInfo) {
				loadGalleryInfo();
			} else {
				setupPager();
			}
		} else {
			// bad argument
			finish();
		}
	}
	/**
	 * Cancels a gallery load still running and destroys the ad pool; pageViews is unusable
	 * afterwards.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		for (Object pageView : pageViews) {
			AdView adView = (AdView) pageView;
			adView.destroy();
		}
		pageViews = null;
	}
	/**
	 * Adds the span just ended to durationMillis. The visibility listener is removed so network
	 * changes while paused do not rebuild the pager.
	 */
	@Override protected void onPause() {
		super.onPause();
		durationMillis += System.currentTimeMillis() - resumeTimeMillis;
		for (Object pageView : pageViews) {
			AdView adView = (AdView) pageView;
			adView.pause();
		}
		FragmentVisibility.getInstance(this).removeListener(this);
	}
	@Override protected void onResume() {
		super.onResume();
		resumeTimeMillis = System.currentTimeMillis();
		// Immersive full screen is skipped in multi-window mode.
		if (!isInMultiWindowMode()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		for (Object pageView : pageViews) {
			AdView adView = (AdView) pageView;
			adView.resume();
		}
		FragmentVisibility.getInstance(this).addListener(this);
		Analytics.trackScreen("Gallery", this);
		// the login may have been completed while the prompt was shown
		if (loginPromptView.getVisibility() == View.VISIBLE && LoginManager.isLoggedIn()) {
			loginPromptView.setVisibility(View.GONE);
			Analytics.logEvent("login_gallery_completed", null);
		}
	}
	/**
	 * Galleries of 300 pictures or more are left out, so onCreate falls back to the intent and
	 * reloads. The slot is saved within one cycle so a rebuilt pager lands on the same slot; -1
	 * means the pager was never built.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gallery != null && gallery.getCount() < 300) {
			savedInstanceState.putParcelable(GALLERY_INFO_KEY, gallery);
		}
		if (pageCount > 0) {
			savedInstanceState.putInt(INTERNAL_PIX_KEY, wrapIndex(viewPager.getCurrentItem()));
		} else {
			savedInstanceState.putInt(INTERNAL_PIX_KEY, -1);
		}
		savedInstanceState.putInt(PHOTOS_VIEWED_KEY, photosViewedCount);
		savedInstanceState.putLong(DURATION_KEY, durationMillis);
	}
	/**
	 * Exit animation that mirrors the slide-up entrance from launch.
	 */
	@Override public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down_long);
	}

	/**
	 * Host back navigation follows the same path as the system back button.
	 */
	@Override public void onBackNavigation() {
		goBack();
	}

	/**
	 * Leaving while the login prompt is shown also counts as a login cancel.
	 */
	public void goBack() {
		if (loginPromptView.getVisibility() == View.VISIBLE) {
			Analytics.logEvent("login_gallery_cancel", null);
		}
		trackClose("back");
		finish();
	}

	/**
	 * Serves renderedCount positions and maps each one through wrapIndex, so looping mode reuses
	 * the same cycle layout.
	 */
	private class GalleryPagerAdapter extends PagerAdapter {
		/**
		 * Recycles photo pages and releases ad views. Removing the view detaches it, which lets
		 * findDetachedPage hand the ad view out again.
		 */
		@Override public void destroyItem(ViewGroup container, int position, Object view) {
			if (view instanceof GalleryPage) {
				((GalleryPage) view).recycle();
			} else if (view instanceof AdView) {
				((AdView) view).release();
			}
			container.removeView((View) view);
		}
		@Override public int getCount() {
			return renderedCount;
		}
		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override public View instantiateItem(ViewGroup container, int position) {
			int wrappedIndex = wrapIndex(position);
			int slotKind = getSlotKind(wrappedIndex);
			if (slotKind == SLOT_PHOTO) {
				int photoIndex = toPhotoIndex(wrappedIndex);
				GalleryPage page = (GalleryPage) getLayoutInflater()
						.inflate(R.layout.view_page, container, false);
				page.bind(PhotoGalleryActivity.this, winInsets);
				// This tag is the position onPageScrolled compares with settledPosition.
				page.setTag(position);
				Picture picture = gallery.getItem(photoIndex);
				// A missing picture still gets an empty page, so the counter and positions stay in
				// step.
				if (picture != null) {
					// A picture with a URL is shown at once; one without a URL is fetched by index
					// first.
					if (picture.getUrl() != null) {
						page.showPage(picture, barsVisible);
					} else {
						new PhotoLoadTask(gallery, photoIndex, page, PhotoGalleryActivity.this)
								.executeOnExecutor(BackgroundTask.executor);
					}
				}
				container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return page;
			} else if (slotKind == SLOT_AD) {
				AdView detachedPage = findDetachedPage();// find ad ready to be displayed
				if (detachedPage != null) {
					// The borrowed ad view is refreshed before it is attached again.
					detachedPage.refresh();
					container.addView(detachedPage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					return detachedPage;
				}
			}
			// end page or no free ad view -- empty placeholder
			View blank = new View(PhotoGalleryActivity.this);
			container.addView(blank, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return blank;
		}
	}

	/**
	 * Pads the top bar and the captions by the cutout insets, or by 0 when there is no cutout, and
	 * stores them for pages created later.
	 */
	private void applyInsets(WindowInsetsCompat insets) {
		// safe insets of the display cutout
		DisplayCutoutCompat displayCutout = insets.getDisplayCutout();
		int left, top, right, bottom;
		if (displayCutout != null) {
			left = displayCutout.getSafeInsetLeft();
			top = displayCutout.getSafeInsetTop();
			right = displayCutout.getSafeInsetRight();
			bottom = displayCutout.getSafeInsetBottom();
		} else {
			bottom = right = top = left = 0;
		}
		// The bar gets the larger side inset on both sides so its content stays centred, e.g. left
		// 0 and right 80 pad both sides by 80.
		int barInsets = Math.max(left, right);
		topBar.setPadding(barInsets, top, barInsets, 0);
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			View child = viewPager.getChildAt(i);
			if (child instanceof GalleryPage) {
				((GalleryPage) child).setCaptionPadding(left, top, right, bottom);
			}
		}
		winInsets[0] = left;
		winInsets[1] = top;
		winInsets[2] = right;
		winInsets[3] = bottom;
	}
}
