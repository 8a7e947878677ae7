/*
 * Loads images by URL into ImageViews through three tiers: an in-memory LruCache of bitmaps, files
 * on disk indexed in SharedPreferences under the URL, and a network download that fills both.
 * Request.into hands work to displayRequest, which answers from memory at once or starts a disk or
 * network task on the loader pool; each task checks that the view's tag still equals the URL
 * before showing its result. A singleton built through init holds the caches and options, and init
 * must run before any other static call because getInstance throws otherwise. When the last
 * started activity stops, a cleanup pass drops expired and missing index entries and deletes files
 * that no entry or running download refers to.
 */
package app.cnc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registered as lifecycle callbacks only when the options ask for it, so that stopping the last
 * started activity triggers disk cleanup.
 */
public class ImageCache implements Application.ActivityLifecycleCallbacks {

	/**
	 * SharedPreferences file mapping each URL to a "path timestamp" string, as written by
	 * DiskEntry.toString.
	 */
	private static final String DISK_INDEX_NAME = "diskindex";
	/**
	 * Subdirectory holding downloaded files under random 32-character hex names.
	 */
	private static final String DISK_DIR_NAME = "diskcache";

	private final File diskCacheDir;
	private final LruCache<String,Bitmap> memoryCache;
	/**
	 * Runs the disk and network tasks started by displayRequest.
	 */
	private final ThreadPoolExecutor loaderPool;
	private final SharedPreferences indexPrefs;

	/**
	 * volatile so the double-checked lock in getInstance publishes a fully built instance.
	 */
	private static volatile ImageCache instance;
	/**
	 * Set by init; getInstance refuses to build the singleton until both this and initialized are
	 * set.
	 */
	private static Context appContext;
	private static boolean initialized;

	private long maxAgeMillis = 432000000L; // 5 Days
	private boolean expireEntries = true;
	private boolean useCacheDir = true;
	private boolean registerLifecycle = true;
	/**
	 * Passed to BitmapFactory as inSampleSize: 1 decodes at full size, 2 halves width and height,
	 * so a 4000×3000 photo decodes as 2000×1500.
	 */
	private int sampleSize = 1;
	
	private int liveActivityCount = 0;
	/**
	 * Started minus stopped activities; reaching zero in onActivityStopped means no activity is
	 * started and cleanup begins.
	 */
	private int startedActivityCount = 0;

	private ExecutorService cleanupExecutor;
	/**
	 * Absolute paths of files being downloaded, synchronized because loader threads add and remove
	 * them while a cleanup thread reads them; deleteOrphanFiles keeps these files.
	 */
	private final Set<String> downloadingFiles = Collections.synchronizedSet(new HashSet<String>());
	
	private ImageCache(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Budget is one eighth of the app's memory class, in bytes: a memory class of 256 MB gives
		// 256 × 1024 × 1024 / 8 = 33554432 bytes.
		int memCacheSize = 1024 * 1024 * activityManager.getMemoryClass() / 8;

		memoryCache = new LruCache<String,Bitmap>(memCacheSize) {

			// Weighs each entry by its bitmap byte count, so the budget above counts bytes, not
			// entries.
			@Override
			protected int sizeOf(String k,
			                           Bitmap v) {
				return bitmapSize(k, v);
			}

			protected int bitmapSize(String key, Bitmap value) {
				return value.getByteCount();
			}
		};

		int cores = Runtime.getRuntime().availableProcessors();
		loaderPool = new ThreadPoolExecutor(cores * 2, cores * 4, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

		indexPrefs = context.getSharedPreferences(DISK_INDEX_NAME, Context.MODE_PRIVATE);
		File base = useCacheDir ? context.getCacheDir() : context.getFilesDir();
		diskCacheDir = new File(base, DISK_DIR_NAME);
		// Created up front; downloadAndDecode calls ensureDir again in case clearAll removed the
		// directory.
		ensureDir(diskCacheDir);
	}

	/**
	 * Builds one deletion task per listed name; each task rebuilds the absolute path and deletes
	 * the file only when that exact string is absent from referencedFiles, so both must use the
	 * same absolute path form.
	 */
	private static List buildDeleteTasks(File dirToClear, List referencedFiles, String[] stored) {
		List tasks = new ArrayList();
		for (String name : stored) {
			tasks.add((Runnable) () -> {
				String fullPath = dirToClear.getAbsolutePath() + File.separator + name;
				if (!referencedFiles.contains(fullPath)) {
					File file = new File(fullPath);
					file.delete();
				}
			});
		}
		return tasks;
	}

	/**
	 * Returns null for a null or empty key or a URL with no index entry; it does not check that
	 * the file still exists.
	 */
	private DiskEntry readEntry(String key) {
		DiskEntry entry = null;
		if (key != null && !key.isEmpty()) {
			String raw = indexPrefs.getString(key, null);
			if (raw != null) {
				entry = new DiskEntry(key, raw);
			}
		}
		return entry;
	}

	/**
	 * Settings copied into the singleton by init; each field starts at the same default as the
	 * singleton's.
	 */
	public static class CacheOptions {
		private boolean registerLifecycle = true;
		private long maxAge = 432000000L; // 5 Days
		private boolean expireEntries = true;
		private boolean useCacheDir = true;
		private int sampleSize = 1;


		public CacheOptions setRegisterLifecycle(boolean registerLifecycle) {
			this.registerLifecycle = registerLifecycle;
			return this;
		}

	}

	/**
	 * Package-level readers that init uses to copy each option.
	 */
	static boolean getRegisterLifecycle(CacheOptions options) { return options.registerLifecycle; }
	static long getMaxAge(CacheOptions options) { return options.maxAge; }
	static int getSampleSize(CacheOptions options) { return options.sampleSize; }
	static boolean getUseCacheDir(CacheOptions options) { return options.useCacheDir; }
	static boolean getExpireEntries(CacheOptions options) { return options.expireEntries; }

	/**
	 * Synchronous lookup: memory under the unscaled key, then the indexed file, then a download,
	 * each tried only when the step before gave no bitmap. Decoding and any download are waited
	 * for on the calling thread.
	 */
	private Bitmap loadBitmap(String key) {

		if (!TextUtils.isEmpty(key)) {
			Bitmap bitmap = getFromMemory(key);
			if (bitmap == null) {
				DiskEntry diskEntry = readEntry(key);

				if (diskEntry != null) {
					bitmap = decodeDiskEntry(diskEntry, null);
				}

				if (bitmap == null) {
					bitmap = fetchBitmapScaled(key, null);
				}
			}
			return bitmap;
		}
		return null;
	}

	/**
	 * The unsynchronized check skips the lock once the instance exists; the second check stops two
	 * threads that both saw null from each building one.
	 */
	public static ImageCache getInstance() {

		if (instance == null) {
			checkInitialized();

			synchronized (ImageCache.class) {
				if (instance == null) {
					instance = new ImageCache(appContext);
				}
			}
		}
		return instance;
	}

	/**
	 * Memory key for a scaled copy: the URL plus the target size, so "a.png" with a 100×50 Rect
	 * gives "a.png;(100x50)"; a null size returns the URL unchanged.
	 */
	private static String buildKey(String key, Rect targetSize) {

		StringBuilder sb = new StringBuilder(key);
		if (targetSize != null) {
			sb.append(";(");
			sb.append(targetSize.width());
			sb.append("x");
			sb.append(targetSize.height());
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * appContext and initialized are set before getInstance because it checks them; the options
	 * are copied only after the singleton exists.
	 */
	public static void init(Application application, CacheOptions options) {
		ApiRequest.init(application);

		appContext = application.getApplicationContext();
		initialized = true;

		ImageCache cache = getInstance();
		cache.maxAgeMillis = getMaxAge(options);
		cache.expireEntries = getExpireEntries(options);
		cache.useCacheDir = getUseCacheDir(options);
		cache.registerLifecycle = getRegisterLifecycle(options);
		cache.sampleSize = getSampleSize(options);

		if (cache.registerLifecycle) {
			application.registerActivityLifecycleCallbacks(cache);
		}
	}

	public static boolean isCached(String imageUrl) {
		return getInstance().checkCached(imageUrl);
	}

	public static boolean hasDiskEntry(String imageUrl) {

		return getInstance().checkDiskEntry(imageUrl);
	}

	/**
	 * True when the unscaled bitmap is in memory or the URL has an index entry; a scaled copy in
	 * memory alone doesn't count, and the file is not checked.
	 */
	private boolean checkCached(String imageUrl) {
		if (imageUrl != null && !imageUrl.isEmpty()) {
			if (getFromMemory(imageUrl) == null) {
				return readEntry(imageUrl) != null;
			} else {
				return true;
			}
		}
		return false;
	}

	private boolean checkDiskEntry(String imageUrl) {
		return readEntry(imageUrl) != null;
	}

	public static synchronized boolean isInitialized() {
		return initialized && appContext != null;
	}

	public static Bitmap getBitmap(String key) {
		return getInstance().loadBitmap(key);
	}

	/**
	 * With no target size the full bitmap is cached under the URL; otherwise a scaled copy is
	 * cached under the size key and the full one recycled. Any exception or out-of-memory error
	 * gives null, which LoadFromDiskTask treats as a broken entry.
	 */
	private Bitmap decodeDiskEntry(DiskEntry diskEntry, Rect targetSize) {
		try {
			System.currentTimeMillis();
			Bitmap original = decodeFile(diskEntry.getPath());

			if (original != null) {
				diskEntry.setTimestamp(System.currentTimeMillis());

				if (targetSize == null) {
					putInMemory(diskEntry.getKey(), original);
					return original;
				}

				float ratio = computeScale(original, targetSize);
				Bitmap scaled = scaleBitmap(original, ratio);
				// scaleBitmap returns its input when computeScale gives 0, and recycling it then
				// would destroy the result.
				if (original != scaled) {
					original.recycle();
				}

				putInMemory(buildKey(diskEntry.getKey(), targetSize), scaled);
				return scaled;
			} else {
				return null;
			}
		} catch (Exception | OutOfMemoryError ex) {
			return null;
		}
	}

	/**
	 * Clearing the tag lets a later into with the same URL start again instead of being skipped by
	 * displayRequest.
	 */
	private void notifyFailed(ImageView img, Listener callback) {
		img.setTag(null);

		if (callback != null) {
			callback.onFailed(img);
		}
	}

	public static void clearMemory() {
		getInstance().clearMemoryCache();
	}

	private void clearMemoryCache() {
		memoryCache.evictAll();
	}

	/**
	 * A scale of zero or less returns the same bitmap; otherwise a new filtered bitmap, e.g. 0.25
	 * turns 400×300 into 100×75.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		if (scale > 0) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	public static Request request(String imageUrl) {
		return new Request(imageUrl);
	}

	/**
	 * Clears the tag like notifyFailed and, when animate is set, fades in from transparent over
	 * 500 ms; the callback runs after the view is updated.
	 */
	private void showBitmap(ImageView img, Bitmap bitmap, boolean animate, Listener callback) {

		img.setImageBitmap(bitmap);
		img.setTag(null);
		if (animate) {
			Animation animation = new AlphaAnimation(0f, 1f);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(500);
			img.startAnimation(animation);
		}

		if (callback != null) {
			callback.onLoaded(bitmap, img);
		}
	}

	/**
	 * Callers get an unchecked NullPointerException when init has not run.
	 */
	static void checkInitialized() {
		if (!isInitialized()) {
			throw new NullPointerException("Image not initialized, make sure to call Image.initApp first!");
		}
	}

	/**
	 * Starts a cleanup pass unless one is still running; called when the last started activity
	 * stops.
	 */
	public static void startCleanup() {
		getInstance().ensureCleanupExecutor();
	}

	/**
	 * Deletes every file in the directory whose absolute path is not in referencedFiles, is not
	 * being downloaded and was not indexed when the directory was listed; nothing happens if the
	 * directory is missing or empty or the cleanup executor is gone.
	 */
	private void deleteOrphanFiles(File dirToClear, List referencedFiles) {
		if (!dirToClear.exists()) { return; }

		String[] stored = dirToClear.list();
		if (stored == null || stored.length == 0) { return; }
		// Adds to the caller's list, so the pruneIndex result grows by the downloading paths and
		// every indexed path.
		referencedFiles.addAll(downloadingFiles);
		// Reads the index again rather than trusting the pruned list, so entries written by
		// downloads since pruneIndex are kept too; apply has already updated the in-memory map, so
		// entries pruneIndex removed are absent.
		for (Map.Entry<String, ?> it : indexPrefs.getAll().entrySet()) {
			referencedFiles.add(DiskEntry.readPath(new DiskEntry(it.getKey(), it.getValue().toString())));
		}

		boolean stopAll = false;
		// A null or shut-down pool means the pass has been stopped, and nothing is deleted.
		if (cleanupExecutor == null || cleanupExecutor.isShutdown()) { return; }

		List tasks = buildDeleteTasks(dirToClear, referencedFiles, stored);
		if (tasks.isEmpty()) { return; }

		ArrayList futures = new ArrayList();
		for (Runnable r : (List<Runnable>) tasks) {
			futures.add(cleanupExecutor.submit(r));
		}

		// Waits on each deletion in order; after an interrupt or a failed task the pool is shut
		// down and the remaining unfinished futures are cancelled instead of waited on.
		for (Iterator it = futures.iterator();
		     it.hasNext();
		     ) {

			Future<?> f = (Future<?>) it.next();
			try {
				if (stopAll && !f.isDone()) {
					f.cancel(true);
					continue;
				}

				f.get();
			} catch (InterruptedException ie) {
				stopAll = true;
				// Restores the interrupt flag, which get cleared when it threw.
				Thread.currentThread().interrupt();
				cleanupExecutor.shutdownNow();
			} catch (ExecutionException ee) {
				stopAll = true;
				cleanupExecutor.shutdownNow();
			}
		}
	}

	/**
	 * Walks every index entry: an entry whose file is gone is dropped; an entry is kept when
	 * expiry is off, its timestamp is 0 or -1, or its age is within maxAgeMillis; otherwise its
	 * file is deleted and it is dropped. With the 5-day limit, an entry stamped 6 days ago is
	 * removed. Returns the paths of kept entries.
	 */
	private List pruneIndex(long now) {
		List referenced = new ArrayList();
		Map<String, ?> all = indexPrefs.getAll();
		SharedPreferences.Editor editor = indexPrefs.edit();
		for (Map.Entry<String, ?> it : all.entrySet()) {
			String key = it.getKey();
			String raw = it.getValue().toString();
			DiskEntry diskEntry = new DiskEntry(key, raw);
			File file = new File(diskEntry.getPath());

			if (!file.exists()) {
				editor.remove(key);
				continue;
			}

			if (!expireEntries || diskEntry.getTimestamp() == -1 || diskEntry.getTimestamp() == 0 || (now - diskEntry.getTimestamp() <= maxAgeMillis)) {
				referenced.add(DiskEntry.readPath(diskEntry));
				continue;
			}

			// The entry is dropped whether or not the delete succeeds; a file left behind is no
			// longer indexed, so deleteOrphanFiles removes it.
			if (!file.exists() || file.delete()) {
				editor.remove(key);
				continue;
			}

			diskEntry.getPath();
			diskEntry.getKey();
			editor.remove(key);
		}

		// apply updates the in-memory preferences at once and writes to disk asynchronously.
		editor.apply();
		return referenced;
	}

	/**
	 * synchronized with the terminated check so overlapping calls start no second pass while one
	 * runs. The pass takes one of the pool's 5 threads and feeds deletions to the other four, then
	 * shuts the pool down and nulls the field so the next call builds a fresh one.
	 */
	private synchronized void ensureCleanupExecutor() {
		if (cleanupExecutor != null && !cleanupExecutor.isTerminated()) {
			return;
		}

		cleanupExecutor = Executors.newFixedThreadPool(5);
		cleanupExecutor.execute(() -> {
			try {
				List referenced = pruneIndex(System.currentTimeMillis());
				deleteOrphanFiles(diskCacheDir, referenced);

				ExecutorService exec = cleanupExecutor;
				if (exec != null) {
					exec.shutdownNow();
					cleanupExecutor = null;
				}
			} catch (Exception ex) {

			}
		});
	}


	/**
	 * Returns the factor that fits the bitmap inside the target while keeping its aspect ratio, or
	 * 0 (no scaling) for missing input, non-positive sizes, or when either side already fits. A
	 * 400×300 bitmap and a 100×100 target give min(0.25, 0.333) = 0.25; an 80×300 bitmap gives 0
	 * because its width fits.
	 */
	private static float computeScale(Bitmap bmp, Rect target) {
		if (bmp == null || target == null) {
			return 0;
		}

		int tw = target.width();
		int th = target.height();

		if (tw <= 0 || th <= 0) {
			return 0;
		}

		if (bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
			return 0;
		}

		if (bmp.getWidth() <= tw || bmp.getHeight() <= th) {
			return 0;
		}

		float rw = (float) tw / (float) bmp.getWidth();
		float rh = (float) th / (float) bmp.getHeight();
		return Math.min(rw, rh);
	}

	/**
	 * Reads the EXIF orientation before decoding; RGB_565 uses 2 bytes per pixel with no alpha,
	 * and inScaled false turns density scaling off. Only the 90, 180 and 270 orientations are
	 * applied; mirrored ones stay as decoded. An IOException opening the file reaches the caller.
	 */
	private Bitmap decodeFile(String path) throws IOException {
		ExifInterface ex = new ExifInterface(path);
		int orientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inSampleSize = sampleSize;
		opts.inScaled = false;
		Bitmap decoded = BitmapFactory.decodeFile(path, opts);
		int rotate = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			rotate = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			rotate = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			rotate = 270;
		}
		if (rotate != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
		}
		return decoded;
	}

	public static void removeImage(String imageUrl) {
		getInstance().removeEntry(imageUrl);
	}

	/**
	 * Empties the index and deletes the directory, then starts cleanup; the next download
	 * recreates the directory.
	 */
	public static void clearAll() {
		getInstance().clearDisk();
		getInstance().ensureCleanupExecutor();
	}

	/**
	 * Failures are swallowed, so the index may be cleared while files remain; the following
	 * cleanup pass removes them as unindexed.
	 */
	private void clearDisk() {
		try {
			System.currentTimeMillis();
			indexPrefs.edit().clear().apply();
			ScreenUtils.deleteDir(diskCacheDir);
		} catch (Exception ignored) { }
	}

	/**
	 * Deletes the file, the index entry and the unscaled memory copy; scaled copies under size
	 * keys stay in memory. Does nothing when the URL has no index entry.
	 */
	private void removeEntry(String key) {
		DiskEntry diskEntry = readEntry(key);

		if (diskEntry != null) {
			File file = new File(diskEntry.getPath());

			if (file.exists()) {
				file.delete();
			}

			indexPrefs.edit().remove(key).apply();
			memoryCache.remove(key);
		}
	}

	public static Bitmap fetchBitmap(String url) {
		return getInstance().fetchBitmapScaled(url, null);
	}

	/**
	 * The path sits in downloadingFiles for the whole call so a concurrent cleanup won't delete a
	 * half-written file; finally rebuilds the same path to remove it. The index entry is written
	 * only after a successful decode, so an undecodable download stays unindexed and a later
	 * cleanup deletes it.
	 */
	private Bitmap downloadAndDecode(String url, String generatedFileName, Rect targetSize) {

		System.currentTimeMillis();
		if (url == null || url.isEmpty()) { return null; }

		try {
			if (!ensureDir(diskCacheDir)) { return null; }
			File file = new File(diskCacheDir, generatedFileName);
			downloadingFiles.add(file.getAbsolutePath());
			boolean downloaded = ApiRequest.request(url).downloadFile(file).isSuccess();
			if (!downloaded) {
				if (file.exists()) {
					file.delete();
				}
				return null;
			}

			Bitmap decoded = decodeFile(file.getAbsolutePath());

			if (decoded != null) {

				decoded.getWidth();
				decoded.getHeight();

				if (targetSize == null) {
					putInMemory(url, decoded);
				} else {
					float ratio = computeScale(decoded, targetSize);
					Bitmap scaled = scaleBitmap(decoded, ratio);
					if (decoded != scaled) {
						decoded.recycle();
					}
					putInMemory(buildKey(url, targetSize), scaled);
					decoded = scaled;
				}

				// The index points at the full-size file, stamped now, even when only a scaled
				// copy went to memory.
				DiskEntry diskEntry = new DiskEntry(url, file.getAbsolutePath(), System.currentTimeMillis());
				indexPrefs.edit().putString(url, diskEntry.toString()).apply();
			}

			return decoded;
		} catch (Exception | OutOfMemoryError e) {
			return null;
		} finally {
			downloadingFiles.remove(new File(diskCacheDir, generatedFileName).getAbsolutePath());
		}
	}

	/**
	 * Each call downloads to a new 32-character hex name, so two downloads of the same URL write
	 * separate files; the later index write wins and the other file is left for cleanup.
	 */
	public Bitmap fetchBitmapScaled(String imageUrl, Rect targetSize) {
		final String fileName = UUID.randomUUID().toString().replace("-", "");
		return downloadAndDecode(imageUrl, fileName, targetSize);
	}

	private boolean ensureDir(File dir) {
		if (dir.exists()) {
			return true;
		}
		return dir.mkdirs();
	}

	/**
	 * A null or empty URL clears the view and reports failure. Otherwise the view's tag is set to
	 * the URL: a repeat call while it is still set is ignored, and tasks check it before showing a
	 * result.
	 */
	private void displayRequest(Request request) {
		String key = Request.getKey(request);

		if (key == null || key.isEmpty()) {
			ImageView img = Request.getTargetView(request);

			if (img != null) {
				img.setImageBitmap(null);
				notifyFailed(img, Request.getCallback(request));
			}
			return;
		}

		ImageView img = Request.getTargetView(request);
		if (img == null) { return; }

		Object tag = img.getTag();
		if (tag != null && tag.toString().equals(key)) { return; }
		img.setTag(key);

		// With a target size, a cached scaled copy is preferred; failing that, the unscaled bitmap
		// is scaled here and cached under the size key.
		Bitmap bitmap = getFromMemory(key);

		if (Request.getTargetSize(request) != null) {
			Bitmap scaledBitmap = getFromMemory(buildKey(key, Request.getTargetSize(request)));

			if (scaledBitmap != null) {

				bitmap = scaledBitmap;

			} else if (bitmap != null) {

				float ratio = computeScale(bitmap, Request.getTargetSize(request));
				bitmap = scaleBitmap(bitmap, ratio);
				putInMemory(buildKey(key, Request.getTargetSize(request)), bitmap);

			}
		}

		if (bitmap != null) {
			// Memory hits fade in only under CachePolicy.Always.
			showBitmap(img, bitmap, Request.getCachePolicy(request) == CachePolicy.Always, Request.getCallback(request));
			return;
		}

		// An index entry leads to a disk task, no entry to a download task, both on loaderPool.
		DiskEntry diskEntry = readEntry(key);

		try {
			if (diskEntry != null) {
				LoadFromDiskTask diskTask = new LoadFromDiskTask(request, diskEntry);
				diskTask.executeOnExecutor(loaderPool, new String[0]);
			} else {
				LoadFromNetworkTask networkTask = new LoadFromNetworkTask(request);
				networkTask.executeOnExecutor(loaderPool, new String[0]);
			}
		} catch (RejectedExecutionException ignored) {
		}
	}

	public Bitmap getFromMemory(String key) {
		return memoryCache.get(key);
	}

	public String getDiskPath(String key) {
		DiskEntry diskEntry = readEntry(key);
		if (diskEntry != null) {
			return diskEntry.getPath();
		}

		return null;
	}

	/**
	 * Keeps the first bitmap stored under a key: returns false without replacing when one is
	 * present.
	 */
	public boolean putInMemory(String key, Bitmap value) {
		Bitmap existing = getFromMemory(key);
		if (existing != null) { return false; }
		memoryCache.put(key, value);
		return true;
	}


	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		liveActivityCount += 1;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		liveActivityCount -= 1;
	}

	@Override
	public void onActivityPaused(Activity activity) { }

	@Override
	public void onActivityResumed(Activity activity) { }

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivityCount += 1;
	}

	/**
	 * Two started activities give a count of 2, and only when both stop does it reach 0 and start
	 * cleanup; moving between activities starts the next before stopping the last, so it doesn't
	 * trigger cleanup.
	 */
	@Override
	public void onActivityStopped(Activity activity) {
		startedActivityCount -= 1;
		if (startedActivityCount == 0) {
			startCleanup();
		}
	}

	/**
	 * In-memory form of one index value: "path timestamp", split at the first space.
	 */
	private static class DiskEntry {
		private String path;
		private long timestamp;
		private final String key;

		/**
		 * A value with no space leaves timestamp 0, which pruneIndex treats as never expiring; an
		 * unparseable timestamp becomes the current time.
		 */
		public DiskEntry(String key, String combined) {
			this.key = key;
			String[] parts = combined.split(" ", 2);
			if (parts.length > 0) {
				path = parts[0];
			}
			if (parts.length > 1) {
				try {
					timestamp = Long.parseLong(parts[1]);
				} catch (Exception e) {
					timestamp = System.currentTimeMillis();
				}
			}
		}

		public DiskEntry(String key, String path, long timestamp) {
			this.key = key;
			this.path = path;
			this.timestamp = timestamp;
		}

		public String getPath() {
			return path;
		}

		static String readPath(DiskEntry de) {
			return de.path;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getKey() {
			return key;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public String toString() {
			return path + " " + timestamp;
		}
	}

	/**
	 * Loads an indexed file for a request; if decoding fails, the entry is removed and the image
	 * downloaded again, then fading in under Default because it came from the network.
	 */
	private static class LoadFromDiskTask extends BackgroundTask<String, Void, Bitmap> {

		private final DiskEntry entry;
		private final Request request;

		private boolean animate;

		public LoadFromDiskTask(Request request, DiskEntry entry) {
			this.request = request;
			this.entry = entry;

			animate = Request.getCachePolicy(request) == CachePolicy.Always;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Blanks the view only while it still waits for this URL, so the old image isn't shown
			// during the load.
			ImageView img = Request.getValidTargetView(request);
			if (img != null) {
				img.setImageBitmap(null);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			// A view that was collected or re-tagged for another URL cancels the task before any
			// work.
			if (Request.getValidTargetView(request) != null) {
				Bitmap bitmap = getInstance().decodeDiskEntry(entry, Request.getTargetSize(request));

				if (bitmap == null) {

					getInstance().removeEntry(Request.getKey(request));
					bitmap = getInstance().fetchBitmapScaled(Request.getKey(request), Request.getTargetSize(request));

					if (Request.getCachePolicy(request) == CachePolicy.Default) {
						animate = true;
					}
				}

				return bitmap;
			}

			cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			applyResult(bitmap);
		}

		/**
		 * A cancelled task reports failure if the view is still waiting; a view now waiting for
		 * another URL is left alone.
		 */
		protected void applyResult(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}
			ImageView img = Request.getValidTargetView(request);
			if (img != null) {
				if (bitmap == null) {
					getInstance().notifyFailed(img, Request.getCallback(request));
				} else {
					getInstance().showBitmap(img, bitmap, animate, Request.getCallback(request));
				}
			}
		}
	}

	/**
	 * Downloads a request's URL into a file name chosen at construction; its result fades in under
	 * Default or Always.
	 */
	private static class LoadFromNetworkTask extends BackgroundTask<String, Void, Bitmap> {

		private final Request request;
		private final String fileName;
		private final boolean animate;

		private LoadFromNetworkTask(Request request) {
			this.request = request;
			fileName = UUID.randomUUID().toString().replace("-", "");
			animate = Request.getCachePolicy(request) == CachePolicy.Default || Request.getCachePolicy(request) == CachePolicy.Always;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ImageView img = Request.getValidTargetView(request);
			if (img != null) {
				img.setImageBitmap(null);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			if (Request.getValidTargetView(request) != null) {
				return getInstance().downloadAndDecode(Request.getKey(request), fileName, Request.getTargetSize(request));
			} else {
				cancel(true);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			applyResult(bitmap);
		}

		protected void applyResult(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			ImageView img = Request.getValidTargetView(request);
			if (img != null) {
				if (bitmap == null) {
					getInstance().notifyFailed(img, Request.getCallback(request));
				} else {
					getInstance().showBitmap(img, bitmap, animate, Request.getCallback(request));
				}
			}
		}
	}

	/**
	 * One load; the view and callback are held by WeakReference so a pending load doesn't keep
	 * them alive, and the caller must keep its own reference to the listener for it to be called.
	 */
	public static class Request {
		private final String key;
		private Rect targetSize = null;

		private WeakReference targetView;
		private WeakReference callback;

		private CachePolicy cachePolicy = CachePolicy.Default;

		Request(String key) {
			this.key = key;
		}

		static String getKey(Request r) {
			return r.key;
		}

		static CachePolicy getCachePolicy(Request r) {
			return r.cachePolicy;
		}

		static Rect getTargetSize(Request r) {
			return r.targetSize;
		}

		static ImageView getTargetView(Request r) {
			return r.resolveTargetView();
		}

		static Listener getCallback(Request r) {
			return r.resolveCallback();
		}

		static ImageView getValidTargetView(Request r) {
			return r.resolveValidTargetView();
		}

		private ImageView resolveTargetView() {
			Reference ref = targetView;
			return ref != null ? (ImageView) ref.get() : null;
		}

		private Listener resolveCallback() {
			Reference ref = callback;
			return ref != null ? (Listener) ref.get() : null;
		}

		/**
		 * Returns the view only while its tag still equals this URL, which is how stale results
		 * are dropped after a view is reused.
		 */
		private ImageView resolveValidTargetView() {
			ImageView img = resolveTargetView();
			if (img != null) {
				Object tag = img.getTag();
				if (tag != null && tag.toString().equals(key)) {
					return img;
				}
			}
			return null;
		}

		/**
		 * Loading starts here, so settings made after into don't affect this load.
		 */
		public void into(ImageView img) {
			targetView = new WeakReference(img);

			getInstance().displayRequest(this);
		}

		public Request setCachePolicy(CachePolicy cachePolicy) {
			this.cachePolicy = cachePolicy;
			return this;
		}

		public Request setCallback(Listener callback) {
			this.callback = new WeakReference(callback);
			return this;
		}

	}

	public static enum CachePolicy {
		/** Fades in only images that had to be downloaded */
		Default,
		/** Always fades in */
		Always,
		/** Never fades in */
		None,
	}

	/**
	 * onLoaded follows showBitmap and onFailed follows notifyFailed; neither is called once the
	 * listener has been collected.
	 */
	public static interface Listener {
		public void onLoaded(Bitmap bitmap, ImageView img);
		public void onFailed(ImageView img);
	}

}
