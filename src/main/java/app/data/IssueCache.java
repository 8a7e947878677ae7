/*
 * Keeps issue lists, article lists, article bodies and gallery images in storage on the device so
 * they can be read back without the network. Network fetches go through ApiRequest. Results are
 * written as gzip-compressed DataOutputStream records in per-issue folders under an "is"
 * directory, in external or internal app storage, and read back into Issue, Article, Gallery and
 * Picture objects. Small uncompressed meta files record file counts, sizes and flags, so a folder
 * can later be checked for completeness, and folders older than the expiry window can be pruned
 * unless a registered loader or processor is still using that issue. Most methods return an int: 0
 * for success, a negative code for a kind of failure, or the status code of a failed response.
 */
package app.data;

import app.cnc.ApiResponse;
import app.cnc.CncUtils;
import app.cnc.ApiRequest;
import app.cnc.FragmentVisibility;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.article.Article;
import app.article.ArticleGallery;
import app.article.Gallery;
import app.article.Issue;
import app.article.Picture;

import app.download.IssueDownloader;
import app.download.PageDownloader;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class IssueCache {

	/**
	 * Registered PageDownloader objects, added by addLoader and removed by removeLoader;
	 * findLoader searches them from the end, and deleteOldIssues consults them to spare issues
	 * still in use. processors plays the same role for IssueDownloader.
	 */
	private final ArrayList loaders = new ArrayList<>();
	private final ArrayList processors = new ArrayList<>();
	private final Context context;

	public IssueCache(Context context) {
		// Only the application context is kept, so this object never holds on to a shorter-lived
		// context such as an Activity; methods that take their own Context parameter use that one
		// instead.
		this.context = context.getApplicationContext();
	}

	//////////////

	private int loadIssuesFromFile(File file, ArrayList target) {
		// target is cleared before anything else, so a fallback call on another file never mixes
		// its entries with a failed earlier parse. Returns -102 when the file is missing, -111
		// when no JSON array can be read, and -4 on any exception; in that case target may hold
		// the entries parsed before the failure. Entries that parseIssue rejects (null) are
		// skipped rather than failing the whole list.
		try {
			target.clear();
			if (!file.exists()) return -102;
			JSONArray jsonArray = ApiRequest.localFile(file).readAsJsonArray().getJsonArray();
			if (jsonArray == null) return -111;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Issue issue = parseIssue(jsonObject);
				if (issue != null)
					target.add(issue);
			}
			return 0;
		} catch (Exception e) {
			return -4;
		}
	}

	/**
	 * Rates how complete an article's cached files are; the result is used directly as the
	 * article's position. 0 means the ".1" body file is absent. 1 means it is stale, unreadable,
	 * or a gallery file is missing. 3 means the body matches the app version and every ".aN"
	 * gallery file it announces exists.
	 */
	private int checkArticleCache(Article article) {
		File articleDir = article.getCacheFile();
		if (!articleDir.exists()) return 0;
		File articleFile = new File(articleDir, article.getArticleId() + ".1");
		if (!articleFile.exists()) return 0;
		try {
			FileInputStream fileInputStream = new FileInputStream(articleFile);
			GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
			DataInputStream dataInputStream = new DataInputStream(gzipInputStream);
			String fileVersion = dataInputStream.readUTF();
			String appVersion = ScreenUtils.getAppVersion(context);
			if (!fileVersion.equals(appVersion)) {
				dataInputStream.close();
				return 1;
			}
			// The unsigned short can only be 0 or more, so the check below means an article with
			// no gallery counts as fully cached. With a count of 2, both ".a0" and ".a1" must
			// exist for 3 to be returned.
			int galleryCount = dataInputStream.readUnsignedShort();
			dataInputStream.close();
			gzipInputStream.close();
			if (galleryCount <= 0) return 3;
			for (int i = 0; i < galleryCount; i++) {
				File galleryFile = new File(articleDir, article.getArticleId() + ".a" + i);
				if (!galleryFile.exists()) return 1;
			}
			return 3;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Reads each issue folder's "1" meta file, whose layout is the one writeIssueIndex writes: an
	 * int count, a long size, a long release date, then the long time the index was written.
	 * Folders without that file, and any read error, are skipped, so a broken folder is never
	 * deleted here.
	 */
	private void deleteOldIssues(File[] dirList, Date expirationDate) {
		for (File dir : dirList) {
			if (!dir.isDirectory())
				continue;
			try {
				File metaFile = new File(dir, "1");
				if (!metaFile.exists()) continue;
				FileInputStream fileInputStream = new FileInputStream(metaFile);
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);
				dataInputStream.readInt(); // article count
				dataInputStream.readLong(); // combined file size
				dataInputStream.readLong(); // release date
				long updatedTime = dataInputStream.readLong(); // last update
				dataInputStream.close();
				// Only the last-update time decides expiry. With a cutoff 30 days back, a folder
				// indexed 31 days ago is deleted and one indexed 29 days ago is kept.
				if (new Date(updatedTime).before(expirationDate)) {
					// issue directories are named by the issue id
					Issue issue = new Issue(dir.getName());
					PageDownloader loader = findLoader(issue);
					if (loader != null)
						issue = loader.getArchive();
					IssueDownloader processor = findProcessor(issue);
					if (processor != null)
						issue = processor.getArchive();
					// A loader's or processor's own Issue replaces the placeholder built from the
					// folder name, so its running and active flags are the ones checked. The
					// folder survives while either flag is set.
					if (!issue.isRunning() && !issue.isActive())
						ScreenUtils.deleteRecursively(dir);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Rebuilds an issue's article list from the network and stores it as the "0" index file. The
	 * directory is deleted and recreated first, so any articles already cached for this issue are
	 * lost. mkdir only creates one level, so the parent "is" folder must already exist. Returns -3
	 * without network, -4 on a fetch or parse failure, -111 if the folder or file cannot be
	 * written.
	 */
	private int downloadArticleList(Issue issue, File directory) {
		if (!FragmentVisibility.isNetworkAvailable(context))
			return -3;

		if (directory.exists())
			ScreenUtils.deleteRecursively(directory);

		if (!directory.mkdir())
			return -111;

		File indexFile = new File(directory, "0");
		try {
			// The two placeholders are filled with the issue number and the issue hash, in that
			// order.
			String articleListUrl = "https://www.magazine.example/kategorie/6751?mode=detail&idtitul=11&rok=%1&cislo=%2"
					.replace("%1", Integer.toString(issue.getNumber()))
					.replace("%2", issue.getHash());
			JSONObject json = ApiRequest.request(articleListUrl).withHeaders(CncUtils.getAuthHeaders(context)).fetchJsonObject().getJsonObject();
			if (json == null) {
				if (!FragmentVisibility.isNetworkAvailable(context))
					return -3;
				else
					return -4;
			} else {
				// pre-parse article entries
				JSONArray jsonArray = json.getJSONArray("articles");
				issue.clearParts();
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int articleId = jsonObject.getInt("id");
					String title = jsonObject.getString("title");
					String imageUrl = jsonObject.optString("image");
					String authors = jsonObject.optString("author");
					String category = jsonObject.optString("supertitle").toUpperCase(Locale.getDefault());
					String timestampString = jsonObject.getString("updated");
					// The "updated" text must match the yyyy-MM-dd HH:mm:ss pattern; a parse
					// failure aborts the whole list with -4, leaving the freshly created folder
					// empty, so the next loadIssueIndex call will try the download again.
					long timestamp = dateFormat.parse(timestampString).getTime();
					int layout = jsonObject.optInt("type", 0);
					Article article = new Article(articleId, layout, directory, timestamp, title, authors, imageUrl, category);
					issue.addPart(article);
				}
				// Marking the local copy as current here is what lets later comparisons of local
				// and remote update times treat this issue as up to date.
				issue.setLocalUpdate(issue.getLastUpdate());
			}
		} catch (Exception e) {
			return -4;
		}
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(indexFile);
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
			DataOutputStream dataOutputStream = new DataOutputStream(gzipOutputStream);
			// Index layout read back by the reserved-byte branch of loadIssueIndex: a zero byte,
			// the app version, the last-update time, a short article count, then per article a
			// layout byte, id text, timestamp, and title, author, image URL and category as UTF
			// strings. The field order must match that reader exactly.
			dataOutputStream.writeByte(0); // reserved
			dataOutputStream.writeUTF(ScreenUtils.getAppVersion(context));
			dataOutputStream.writeLong(issue.getLastUpdate());
			dataOutputStream.writeShort(issue.getPartCount());
			for (int i = 0; i < issue.getPartCount(); i++) {
				Article article = issue.getPart(i);
				if (article == null) continue;
				dataOutputStream.writeByte(article.getLayout());
				dataOutputStream.writeUTF(article.getIdText());
				dataOutputStream.writeLong(article.getTimestamp());
				dataOutputStream.writeUTF(article.getTitle());
				dataOutputStream.writeUTF(article.getAuthor());
				dataOutputStream.writeUTF(article.getImageUrl());
				dataOutputStream.writeUTF(article.getCategory());

			}
			dataOutputStream.close();
			gzipOutputStream.close();
			return 0;
		} catch (Exception e) {
			return -111;
		}
	}

	//////////////

	public void removeLoader(PageDownloader loader) {
		loaders.remove(loader);
	}

	public void removeProcessor(IssueDownloader processor) {
		processors.remove(processor);
	}

	/**
	 * Stores a single int in "a/b". Nothing is written unless the "a" subfolder already exists,
	 * and failures are silently ignored; readIssueCounter returns 0 in both cases.
	 */
	public void writeIssueCounter(Issue issue, int counter) {
		File dir = issue.getFile();
		File dir2 = new File(dir, "a");
		if (!dir2.exists())
			return;
		try {
			File file = new File(dir2, "b");
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
			dataOutputStream.writeInt(counter);
			dataOutputStream.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Writes the "2" flags file as a short state and a one-byte complete flag (1 or 0).
	 * loadIssueDex restores these with readUnsignedShort and read() == 1, so states above 65535 do
	 * not survive the round trip.
	 */
	public void writeIssueFlags(Issue issue) {
		try {
			File metaFile = new File(issue.getFile(), "2");
			FileOutputStream fileOutputStream = new FileOutputStream(metaFile);
			DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
			dataOutputStream.writeShort(issue.getState());
			dataOutputStream.writeByte(issue.isComplete() ? 1 : 0);
			dataOutputStream.close();
		} catch (Exception ignored) {
		}
	}

	//////////////

	public void addLoader(PageDownloader loader) {
		loaders.add(loader);
	}

	public void addProcessor(IssueDownloader processor) {
		processors.add(processor);
	}

	//////////////

	public boolean verifyIssueFiles(Issue issue) {
		// Checks an issue folder against the count and size recorded in its "1" file by
		// writeIssueIndex. It returns true only if both match, and it also stores the measured
		// size on the issue.
		File indexDir = issue.getFile();
		File indexFile = new File(indexDir, "1");
		if (!indexDir.exists() || !indexFile.exists())
			return false;
		try {
			int articleCount = 0;
			long totalSize = 0;
			File[] fileList = indexDir.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					// This is the same selection writeIssueIndex uses: every plain file except "1"
					// and "2", which includes the "0" index. Any difference in the selection would
					// make every folder fail verification.
					if (file.isDirectory() || file.getName().equals("1") || file.getName().equals("2"))
						continue;
					totalSize += file.length();
					articleCount++;
				}
				FileInputStream fileInputStream = new FileInputStream(indexFile);
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);
				int validArticleCount = dataInputStream.readInt();
				long validTotalSize = dataInputStream.readLong();
				dataInputStream.close();
				issue.setSize((int) totalSize);
				// For example, if the files measure 100, 200 and 50 bytes when indexed, the record
				// is 3 files and 350 bytes. If one of them later shrinks to 40, the total becomes
				// 340 and the result is false.
				return ((articleCount == validArticleCount) && (totalSize == validTotalSize));
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	public boolean verifyArticleFiles(Issue issue) {
		// Same check as verifyIssueFiles, but for the "a" subfolder. There, "a" holds the expected
		// count, the expected size and the total page count, and "b" holds the counter; both are
		// left out of the measurement. The measured size and page count are stored on the issue
		// even when the counts disagree.
		File indexDir = issue.getFile();
		File indexDir2 = new File(indexDir, "a");
		if (!indexDir2.exists())
			return false;
		try {
			int articleCount = 0;
			long totalSize = 0;
			File[] fileList = indexDir2.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					if (file.isDirectory() || file.getName().equals("a") || file.getName().equals("b"))
						continue;
					totalSize += file.length();
					articleCount++;
				}
				File indexFile = new File(indexDir2, "a");
				if (!indexFile.exists())
					return false;
				FileInputStream fileInputStream = new FileInputStream(indexFile);
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);
				int validArticleCount = dataInputStream.readInt();
				long validTotalSize = dataInputStream.readLong();
				int allArticlesCount = dataInputStream.readInt();
				dataInputStream.close();
				issue.setReplicaSize((int) totalSize);
				issue.setPageCount(allArticlesCount);
				return ((articleCount == validArticleCount) && (totalSize == validTotalSize));
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	public void deleteExpiredFiles(Context context) {

		long nowTime = System.currentTimeMillis();

		// The cutoff is 30 days before the current moment in the device's default time zone;
		// deleteOldIssues compares each folder's last index time against it.
		Calendar expirationTime = Calendar.getInstance();
		expirationTime.add(Calendar.DAY_OF_YEAR, -30);

		Date expirationDate = expirationTime.getTime();

		File internalAppDir = context.getFilesDir();
		File internalIssuesDir = new File(internalAppDir, "is");
		if (internalIssuesDir.exists()) {
			File[] dirList = internalIssuesDir.listFiles();
			if (dirList != null)
				deleteOldIssues(dirList, expirationDate);
		}

		// External storage can be unavailable, in which case getExternalFilesDir returns null and
		// only the internal folders are pruned.
		File externalAppDir = context.getExternalFilesDir(null);
		if (externalAppDir != null) {
			File externalIssuesDir = new File(externalAppDir, "is");
			if (externalIssuesDir.exists()) {
				File[] dirList = externalIssuesDir.listFiles();
				if (dirList != null)
					deleteOldIssues(dirList, expirationDate);
			}
		}
	}

	//////////////

	public long getCacheSize() {
		// The total of the internal and the external "is" trees; either part counts as zero when
		// its folder or the external storage is absent.
		long totalCacheSize = 0;
		File internalAppDir = context.getFilesDir();
		if (internalAppDir != null) {
			File internalIssuesDir = new File(internalAppDir, "is");
			if (internalIssuesDir.exists())
				totalCacheSize = ScreenUtils.getDirSize(internalIssuesDir);
		}
		File externalAppDir = context.getExternalFilesDir(null);
		if (externalAppDir != null) {
			File externalIssuesDir = new File(externalAppDir, "is");
			if (externalIssuesDir.exists())
				totalCacheSize += ScreenUtils.getDirSize(externalIssuesDir);
		}
		return totalCacheSize;
	}

	public void clearCache() {
		// Removes every entry under both "is" folders but keeps the "is" folders themselves. The
		// explicit delete after deleteRecursively also covers plain files sitting directly in
		// "is". Unlike deleteOldIssues, it does not check loaders or processors.
		File internalAppDir = context.getFilesDir();
		File internalIssuesDir = new File(internalAppDir, "is");
		File[] dirList = internalIssuesDir.listFiles();
		if (dirList != null) {
			for (File file : dirList) {
				ScreenUtils.deleteRecursively(file);
				file.delete();
			}
		}
		File externalAppDir = context.getExternalFilesDir(null);
		if (externalAppDir != null) {
			File externalIssuesDir = new File(externalAppDir, "is");
			dirList = externalIssuesDir.listFiles();
			if (dirList != null) {
				for (File file : dirList) {
					ScreenUtils.deleteRecursively(file);
					file.delete();
				}
			}
		}
	}

	//////////////

	public int downloadArticle(Article article, Issue issue, File cacheDir) {
		// Fetches the article body and gallery through downloadArticleBody, then stores the list
		// image as "<id>.0". The position becomes 3 and the article is posted as soon as the body
		// succeeds, so a later failure to get the image still returns -2 while the body stays
		// cached.
		if (!FragmentVisibility.isNetworkAvailable(context))
			return -3;

		int loadingStatus = downloadArticleBody(article.getIdText(), cacheDir, context);
		if (loadingStatus != 0) {
			article.setPosition(0);
			return loadingStatus;
		} else {
			article.setPosition(3);
			issue.postPartOnMain(article, context);
		}
		// An image already held in ImageCache is copied with a channel transfer and then evicted
		// from that cache, avoiding a second download; otherwise it is fetched straight into the
		// file.
		try {
			if (!TextUtils.isEmpty(article.getImageUrl())) {
				File articleFile = new File(cacheDir, article.getArticleId() + ".0");
				String cacheFileName = ImageCache.getInstance().getDiskPath(article.getImageUrl());
				if (cacheFileName != null && new File(cacheFileName).exists()) {
					// copy the image from the image cache
					FileInputStream fileInputStream = new FileInputStream(cacheFileName);
					FileOutputStream fileOutputStream = new FileOutputStream(articleFile);
					FileChannel sourceChannel = fileInputStream.getChannel();
					FileChannel destinationChannel = fileOutputStream.getChannel();
					sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
					fileInputStream.close();
					fileOutputStream.close();
					ImageCache.removeImage(article.getImageUrl());
				} else {
					ApiRequest.request(article.getImageUrl())
							.withHeaders(CncUtils.getAuthHeaders(context))
							.downloadFile(articleFile);
				}
			}
		} catch (Exception e) {
			return -2;
		}
		return 0;
	}

	/**
	 * Downloads one article as JSON and writes "<id>.1" plus one "<id>.aN" file per gallery entry.
	 * The return code is -3 without network or on a fetch exception, the response's status code
	 * for an unsuccessful response, -104 for missing or too-short data, -112 for a body that
	 * starts with "No access", -4 for a parse problem and -111 for a write problem.
	 */
	public int downloadArticleBody(String articleId, File cacheDir, Context context) {
		if (!FragmentVisibility.isNetworkAvailable(context))
			return -3;
		String jsonData;
		try {
			ApiResponse response = ApiRequest
					.request("https://www.magazine.example/app_export/difflayout/mobilappprint/clanek/" + articleId)
					.withHeaders(CncUtils.getAuthHeaders(context))
					.fetchString();
			jsonData = response.getStringData();
			if (!response.isSuccess())
				return response.getStatusCode();
			// Any reply shorter than 9 characters is rejected before JSON parsing.
			if (jsonData == null || jsonData.length() < 9) {
				return -104;
			} else if (jsonData.startsWith("No access")) {
				return -112;
			}
		} catch (Exception e) {
			return -3;
		}
		String perex;
		String body;
		ArticleGallery gallery = null;
		// An empty array means an article without an image still gets a valid ".1" file; its
		// stream then simply ends after the body.
		byte[] imageBytes = new byte[0];
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			String articleTitle = jsonObject.getString("title");
			perex = jsonObject.optString("perex");
			body = jsonObject.optString("body");
			String imageUrl = jsonObject.optString("image");
			JSONArray jsonArray = jsonObject.optJSONArray("gallery");
			if (jsonArray != null) {
				gallery = new ArticleGallery(articleId, cacheDir, jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject imgDef = jsonArray.getJSONObject(i);
					String picurl = imgDef.getString("image");
					String desc = imgDef.getString("desc");
					String thumb = imgDef.getString("thumb");
					gallery.addEntry(thumb, picurl, desc);
				}
			}
			if (!TextUtils.isEmpty(imageUrl)) {
				ApiResponse response = ApiRequest
						.request(imageUrl)
						.withHeaders(CncUtils.getAuthHeaders(context))
						.fetchBytes();
				imageBytes = response.getBytes();
				if (!response.isSuccess())
					return response.getStatusCode();
				if (imageBytes == null) {
					return -104;
				}
			}
		} catch (Exception e) {
			return -4;
		}
		try {
			// Body layout: the app version, an unsigned short gallery count, the perex, the body,
			// then the raw image bytes to the end of the stream, which loadArticleContent decodes
			// last. A perex or body longer than 65535 encoded bytes makes writeUTF throw, giving
			// -111.
			File articleFile = new File(cacheDir, articleId + ".1");
			FileOutputStream fileOutputStream = new FileOutputStream(articleFile);
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
			DataOutputStream dataOutputStream = new DataOutputStream(gzipOutputStream);
			dataOutputStream.writeUTF(ScreenUtils.getAppVersion(context));
			dataOutputStream.writeShort((gallery != null) ? gallery.getEntryCount() : 0);
			dataOutputStream.writeUTF(perex);
			dataOutputStream.writeUTF(body);
			dataOutputStream.write(imageBytes);
			dataOutputStream.close();
			gzipOutputStream.close();
		} catch (Exception e) {
			return -111;
		}
		// Each gallery file holds the app version, the label, then two length-prefixed images: the
		// first fetched from getName() and the second from getUrl(). loadGalleryImage skips the
		// first and decodes the second. A failure partway leaves earlier ".aN" files in place, and
		// checkArticleCache then reports 1 because of the missing ones.
		if (gallery != null) {
			try {
				int galleryImageCount = gallery.getEntryCount();
				for (int i = 0; i < galleryImageCount; i++) {
					Picture picture = gallery.getEntry(i);
					if (picture == null)
						return -4;
					File articleFile = new File(cacheDir, articleId + ".a" + i);
					FileOutputStream fileOutputStream = new FileOutputStream(articleFile);
					GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream);
					DataOutputStream dataOutputStream = new DataOutputStream(gzipOutputStream);
					dataOutputStream.writeUTF(ScreenUtils.getAppVersion(context));
					dataOutputStream.writeUTF(picture.getLabel());
					ApiResponse imageResponse = ApiRequest
							.request(picture.getName())
							.withHeaders(CncUtils.getAuthHeaders(context))
							.fetchBytes();
					byte[] imageData = imageResponse.getBytes();
					if (!imageResponse.isSuccess())
						return imageResponse.getStatusCode();
					if (imageData == null) {
						return -104;
					}
					dataOutputStream.writeInt(imageData.length);
					dataOutputStream.write(imageData);
					ApiResponse thumbResponse = ApiRequest
							.request(picture.getUrl())
							.withHeaders(CncUtils.getAuthHeaders(context))
							.fetchBytes();
					byte[] thumbData = thumbResponse.getBytes();
					if (!thumbResponse.isSuccess())
						return thumbResponse.getStatusCode();
					if (thumbData == null) {
						return -104;
					}
					dataOutputStream.writeInt(thumbData.length);
					dataOutputStream.write(thumbData);
					dataOutputStream.close();
					gzipOutputStream.close();
				}
			} catch (Exception e) {
				return -111;
			}
		}
		return 0;
	}

	/**
	 * Records the current file count and size of the folder in "1", together with the issue date
	 * and the current time. It then re-verifies, so the issue is marked ready only when the folder
	 * still matches what was just written. deleteOldIssues later uses the stored time to decide
	 * expiry.
	 */
	public int writeIssueIndex(Issue issue, File indexDir) {
		try {
			File[] fileList = indexDir.listFiles();
			if (fileList == null)
				return -104;
			int articleCount = 0;
			long totalSize = 0;
			for (File file : fileList) {
				if (file.isDirectory() || file.getName().equals("1") || file.getName().equals("2"))
					continue;
				totalSize += file.length();
				articleCount++;
			}
			File indexFile = new File(indexDir, "1");
			FileOutputStream fileOutputStream = new FileOutputStream(indexFile);
			DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
			dataOutputStream.writeInt(articleCount);
			dataOutputStream.writeLong(totalSize);
			dataOutputStream.writeLong(issue.getDate().getTime());
			dataOutputStream.writeLong(System.currentTimeMillis());
			dataOutputStream.close();
		} catch (Exception ignored) {
			return -111;
		}
		// Verification reads the same "1" file back, so under normal conditions this sets ready to
		// true right after the index is written.
		issue.setReady(verifyIssueFiles(issue));
		return 0;
	}

	//////////////

	public Bitmap loadThumbnail(Article article) {

		// Decodes "<id>.0" at full size in RGB_565. It returns null when the folder or file is
		// absent, on an exception, or when memory runs out.
		File articleDir = article.getCacheFile();

		if (!articleDir.exists())
			return null;

		File articleFile = new File(articleDir, article.getArticleId() + ".0");
		if (!articleFile.exists())
			return null;

		Bitmap thumbBitmap;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inScaled = false;
			options.inSampleSize = 1;
			FileInputStream fileInputStream = new FileInputStream(articleFile);
			thumbBitmap = BitmapFactory.decodeStream(fileInputStream, new Rect(), options);
			fileInputStream.close();
		} catch (OutOfMemoryError | Exception e) {
			return null;
		}
		return thumbBitmap;
	}

	public Picture loadGalleryImage(Gallery gallery, int index) {

		// Reads a single "<id>.aN" file for a gallery page. It returns null when the version does
		// not match the running app or any read fails.
		File articleDir = gallery.getFile();

		if (!articleDir.exists())
			return null;

		Bitmap thumbBitmap;
		Picture picture;

		try {
			File galleryFile = new File(articleDir, gallery.getId() + ".a" + index);
			FileInputStream fileInputStream = new FileInputStream(galleryFile);
			GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
			DataInputStream dataInputStream = new DataInputStream(gzipInputStream);
			String fileVersion = dataInputStream.readUTF();
			String appVersion = ScreenUtils.getAppVersion(context);
			if (!fileVersion.equals(appVersion)) {
				dataInputStream.close();
				return null;
			}
			// The Picture carries only the stored label; the full-size image is skipped by its
			// length prefix, and the second length int is read past before the second image is
			// decoded.
			picture = new Picture(null, null, dataInputStream.readUTF(), 0, 0);
			// skip the full-size image, decode the second one
			int fullImageLength = dataInputStream.readInt();
			dataInputStream.skipBytes(fullImageLength);
			dataInputStream.readInt();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inScaled = false;
			options.inSampleSize = 1;
			thumbBitmap = BitmapFactory.decodeStream(dataInputStream, new Rect(), options);
			dataInputStream.close();
			gzipInputStream.close();
		} catch (OutOfMemoryError | Exception e) {
			return null;
		}

		picture.setBitmap(thumbBitmap);
		return picture;
	}

	//////////////

	public File getIssueDir(Issue issue) {
		// Where an issue's folder already exists, that folder is returned, and a new issue goes to
		// external storage when it is available. The "is" parent is created if needed, but the
		// issue folder itself is not; loadIssueIndex creates it with mkdir.
		File externalIssuesDir;
		// an existing issue directory is used first, external storage before internal
		File externalAppDir = context.getExternalFilesDir(null);
		if (externalAppDir != null) {
			externalIssuesDir = new File(externalAppDir, "is");
			if (externalIssuesDir.exists()) {
				File externalIssueDir = new File(externalIssuesDir, issue.getKey());
				if (externalIssueDir.exists() && externalIssueDir.isDirectory())
					return externalIssueDir;
			}
		}
		File internalAppDir = context.getFilesDir();
		File internalIssuesDir = new File(internalAppDir, "is");
		if (internalIssuesDir.exists()) {
			File internalIssueDir = new File(internalIssuesDir, issue.getKey());
			if (internalIssueDir.exists() && internalIssueDir.isDirectory())
				return internalIssueDir;
		}
		// External storage is queried again here, and internal storage is used only when none is
		// available.
		externalAppDir = context.getExternalFilesDir(null);
		if (externalAppDir == null) {
			// external storage missing
			externalAppDir = context.getFilesDir();
		}
		externalIssuesDir = new File(externalAppDir, "is");
		if (!externalIssuesDir.exists()) {
			if (!externalIssuesDir.mkdir()) {
				externalIssuesDir.toString();
			}
		}
		return new File(externalIssuesDir, issue.getKey());
	}

	public PageDownloader findLoader(Issue issue) {
		// Searching from the end returns the most recently added loader when several share the
		// issue key.
		for (int i = loaders.size() - 1; i >= 0; i--) {
			PageDownloader loader = (PageDownloader) loaders.get(i);
			if (loader.getArchive().getKey().equals(issue.getKey()))
				return loader;
		}
		return null;
	}

	/**
	 * Appends the issues for one year to target without clearing it, so calls for several years
	 * build one combined list. Returns -3 without network, -2 when no array comes back, -4 on an
	 * exception.
	 */
	public int fetchIssueList(ArrayList target, int year) {

		if (!FragmentVisibility.isNetworkAvailable(context))
			return -3;

		String listUrl = "https://www.magazine.example/kategorie/6751?mode=list&idtitul=11&last_date&rok=" + year;
		try {
			JSONArray jsonArray = ApiRequest.request(listUrl).withHeaders(CncUtils.getAuthHeaders(context)).fetchJsonArray().getJsonArray();
			if (jsonArray == null) {
				return -2;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Issue issue = parseIssue(jsonObject);
				if (issue != null)
					target.add(issue);
			}
			return 0;
		} catch (Exception e) {
			return -4;
		}
	}

	/**
	 * As in findLoader, the newest matching processor wins.
	 */
	public IssueDownloader findProcessor(Issue issue) {
		for (int i = processors.size() - 1; i >= 0; i--) {
			IssueDownloader processor = (IssueDownloader) processors.get(i);
			if (processor.getArchive().getKey().equals(issue.getKey()))
				return processor;
		}
		return null;
	}

	public int loadSectionList(ArrayList target, boolean isOnline) {

		// Downloads the list into the temporary "sl2" file. On a successful parse it copies that
		// file over "sl", the last good copy; otherwise it parses "sl". Being offline, or passing
		// isOnline false, goes straight to the stored copy. The temporary file is deleted in every
		// case.
		long relTime = System.currentTimeMillis();
		String listUrl = "https://www.magazine.example/kategorie/6751?mode=list&idtitul=11&last_date&limit=7";
		File internalFile = new File(context.getFilesDir(), "sl");
		File internalFile2 = new File(context.getFilesDir(), "sl2");
		int resultCode;
		if (isOnline && FragmentVisibility.isNetworkAvailable(context)) {
			ApiRequest.request(listUrl).withHeaders(CncUtils.getAuthHeaders(context)).downloadGzipFile(internalFile2);
			resultCode = loadIssuesFromFile(internalFile2, target);
		} else {
			resultCode = -2;
		}
		// The result code is the one from whichever file was finally parsed, so a failed download
		// followed by a good stored copy still returns 0.
		if (resultCode != 0) {
			resultCode = loadIssuesFromFile(internalFile, target);
		} else {
			try {
				FileInputStream fileInputStream = new FileInputStream(internalFile2);
				FileOutputStream fileOutputStream = new FileOutputStream(internalFile);
				FileChannel sourceChannel = fileInputStream.getChannel();
				FileChannel destinationChannel = fileOutputStream.getChannel();
				sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
				fileInputStream.close();
				fileOutputStream.close();
			} catch (Exception ignored) {
			}
		}
		if (internalFile2.exists())
			internalFile2.delete();
		return resultCode;
	}

	public int loadPaperSections(ArrayList target, boolean isOnline) {

		// Works like loadSectionList with the "sp"/"sp2" files. The difference: when online
		// loading was asked for but no network is found, the stored list is still loaded into
		// target, yet -3 is returned.
		long relTime = System.currentTimeMillis();
		String listUrl = "https://www.magazine.example/kategorie/6751/?mode=list&idtitul=12";
		File internalFile = new File(context.getFilesDir(), "sp");
		File internalFile2 = new File(context.getFilesDir(), "sp2");
		int resultCode = -2;
		if (isOnline) {
			if (FragmentVisibility.isNetworkAvailable(context)) {
				ApiRequest.request(listUrl).withHeaders(CncUtils.getAuthHeaders(context)).downloadGzipFile(internalFile2);
				resultCode = loadIssuesFromFile(internalFile2, target);
			} else {
				resultCode = -3;
			}
		}
		// The network is checked again after the fallback read, so losing the connection during
		// the download also reports -3.
		if (resultCode != 0) {
			resultCode = loadIssuesFromFile(internalFile, target);
			if (isOnline && !FragmentVisibility.isNetworkAvailable(context))
				resultCode = -3;
		} else {
			try {
				FileInputStream fileInputStream = new FileInputStream(internalFile2);
				FileOutputStream fileOutputStream = new FileOutputStream(internalFile);
				FileChannel sourceChannel = fileInputStream.getChannel();
				FileChannel destinationChannel = fileOutputStream.getChannel();
				sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
				fileInputStream.close();
				fileOutputStream.close();
			} catch (Exception ignored) {
			}
		}
		if (internalFile2.exists())
			internalFile2.delete();
		// Every issue in target is flagged as requested, including issues that came from the
		// stored copy.
		for (int i = 0, n = target.size(); i < n; i++)
			((Issue) target.get(i)).setRequested(true);
		return resultCode;
	}

	//////////////

	public int loadArticleContent(Article article) {

		// Fills an article from its ".1" file: perex, body, the main image decoded from the rest
		// of the stream, and a Gallery built from the ".aN" files. It returns -111 if the folder
		// is missing, -2 if the body file is missing or memory runs out, -112 on a version
		// mismatch, and -104 on other read errors. loadIssueArticle treats any non-zero result as
		// a reason to download again.
		File articleDir = article.getCacheFile();
		if (!articleDir.exists())
			return -111;
		File articleFile = new File(articleDir, article.getArticleId() + ".1");
		if (!articleFile.exists())
			return -2;

		try {
			FileInputStream fileInputStream = new FileInputStream(articleFile);
			GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
			DataInputStream dataInputStream = new DataInputStream(gzipInputStream);
			String fileVersion = dataInputStream.readUTF();
			String appVersion = ScreenUtils.getAppVersion(context);
			if (!fileVersion.equals(appVersion)) {
				dataInputStream.close();
				return -112;
			}
			// The stored gallery count is kept on the article with setLikeCount, and the gallery
			// loop below uses it as its length.
			int galleryCount = dataInputStream.readUnsignedShort();
			article.setLikeCount(galleryCount);
			String perex = dataInputStream.readUTF();
			article.setPerex(perex);
			String body = dataInputStream.readUTF();
			article.setContent(body);
			Bitmap articleImage;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inScaled = false;
			options.inSampleSize = 1;
			// The main image is whatever bytes follow the body; for an article without an image
			// this decode finds no data.
			articleImage = BitmapFactory.decodeStream(dataInputStream, new Rect(), options);
			article.setImage(articleImage);
			dataInputStream.close();
			gzipInputStream.close();

			if (article.getLikeCount() <= 0)
				return 0;

			// A missing ".aN" file throws inside the loop and the whole call returns -104, even
			// though perex, body and image were already set on the article.
			Gallery gallery = new Gallery(article.getArticleId(), article.getTitle(),
					article.getCacheFile(), article.getLikeCount());

			for (int i = 0; i < article.getLikeCount(); i++) {
				File galleryFile = new File(articleDir, article.getArticleId() + ".a" + i);
				GZIPInputStream gzipInputStream2;
				DataInputStream dataInputStream2;
				FileInputStream fileInputStream2 = new FileInputStream(galleryFile);
				gzipInputStream2 = new GZIPInputStream(fileInputStream2);
				dataInputStream2 = new DataInputStream(gzipInputStream2);
				String fileVersion2 = dataInputStream2.readUTF();
				if (!fileVersion2.equals(ScreenUtils.getAppVersion(context))) {
					dataInputStream2.close();
					return -112;
				}
				Picture picture = new Picture(null, null, dataInputStream2.readUTF(), 0, 0);
				gallery.addEntry(picture);
				// only the first two pictures get their bitmap decoded here
				if (i >= 2) {
					dataInputStream2.close();
					continue;
				}
				Bitmap navigationThumb;
				dataInputStream2.readInt();
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inPreferredConfig = Bitmap.Config.RGB_565;
				options2.inScaled = false;
				options2.inSampleSize = 1;
				navigationThumb = BitmapFactory.decodeStream(dataInputStream2, new Rect(), options2);
				dataInputStream2.close();
				gzipInputStream2.close();
				picture.setBitmap(navigationThumb);
			}

			article.attachPoll(gallery);
		} catch (OutOfMemoryError e) {
			return -2;
		} catch (Exception e) {
			return -104;
		}
		return 0;
	}

	/**
	 * Shows the issue's finished article, downloading it when the cached copy cannot be loaded.
	 * The position is 2 while downloading, then 3 on success, or 0 on failure. After a successful
	 * download the content is read again, so the returned code reflects that second read.
	 */
	public int loadIssueArticle(Issue issue) {

		Article article = issue.getFinishedPart();
		if (article == null)
			return -2;

		int resultCode = loadArticleContent(article);
		if (resultCode != 0) {
			article.setPosition(2);
			resultCode = downloadArticleBody(article.getIdText(), issue.getFile(), context);
			if (resultCode == 0) {
				article.setPosition(3);
				resultCode = loadArticleContent(article);
			} else {
				article.setPosition(0);
			}
		}
		return resultCode;
	}

	/**
	 * Loads an issue's article list from the "0" index file, creating the folder first and
	 * downloading the list when the file is absent. Each article's position comes from
	 * checkArticleCache, and state and completion are restored from the "2" flags file when it
	 * exists.
	 */
	public int loadIssueIndex(Issue issue) {

		File indexDir = issue.getFile();
		if (!indexDir.exists()) {
			if (!indexDir.mkdir()) {
				return -111;
			}
		}
		File indexFile = new File(indexDir, "0");
		if (!indexFile.exists()) {
			return downloadArticleList(issue, indexDir);
		}

		// The first pass only tests whether the file opens with a UTF string equal to the app
		// version. That decides which of the two layouts to parse.
		boolean fileValid = false;

		try {
			FileInputStream fileInputStream = new FileInputStream(indexFile);
			GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
			DataInputStream dataInputStream = new DataInputStream(gzipInputStream);

			String fileVersion = dataInputStream.readUTF();
			String appVersion = ScreenUtils.getAppVersion(context);
			fileValid = fileVersion.equals(appVersion);
			dataInputStream.close();
		} catch (Exception ignored) {
		}

		// The file is opened a second time because the compressed stream from the first pass
		// cannot be rewound.
		try {
			FileInputStream fileInputStream = new FileInputStream(indexFile);
			GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
			DataInputStream dataInputStream = new DataInputStream(gzipInputStream);

			if (!fileValid) {
				// format written by downloadArticleList, starting with a reserved byte
				dataInputStream.readUnsignedByte(); // reserved byte
				String fileVersion = dataInputStream.readUTF();
				String appVersion = ScreenUtils.getAppVersion(context);
				if (!fileVersion.equals(appVersion)) {
					dataInputStream.close();
					return -104;
				}
				long updateTime = dataInputStream.readLong();
				issue.setLocalUpdate(updateTime);
				issue.clearParts();
				int articleCount = dataInputStream.readUnsignedShort();

				for (int i = 0; i < articleCount; i++) {
					int layout = dataInputStream.readUnsignedByte();
					String articleIdText = dataInputStream.readUTF();
					long articleTimestamp = dataInputStream.readLong();
					String articleTitle = dataInputStream.readUTF();
					String articleAuthors = dataInputStream.readUTF();
					String articleImageUrl = dataInputStream.readUTF();
					String articleCategory = dataInputStream.readUTF();
					Article article = new Article(Integer.decode(articleIdText), layout, indexDir, articleTimestamp, articleTitle, articleAuthors, articleImageUrl, articleCategory);
					article.setPosition(checkArticleCache(article));
					issue.addPart(article);
				}
			} else {
				// format without the reserved byte
				String fileVersion = dataInputStream.readUTF();
				String appVersion = ScreenUtils.getAppVersion(context);
				if (!fileVersion.equals(appVersion)) {
					dataInputStream.close();
					return -104;
				}
				issue.clearParts();
				int articleCount = dataInputStream.readUnsignedShort();

				for (int i = 0; i < articleCount; i++) {
					int layout = dataInputStream.readUnsignedByte();
					String articleIdText = dataInputStream.readUTF();
					String articleUrl = dataInputStream.readUTF();
					String articleIssueName = dataInputStream.readUTF();
					String articleTitle = dataInputStream.readUTF();
					String articleAuthors = dataInputStream.readUTF();
					String articleImageUrl = dataInputStream.readUTF();
					String articleCategory = dataInputStream.readUTF();
					// In this layout the stored URL and issue name are read only to advance the
					// stream, and every article gets the current time as its timestamp.
					Article article = new Article(Integer.decode(articleIdText), layout, indexDir, System.currentTimeMillis(), articleTitle, articleAuthors, articleImageUrl, articleCategory);
					article.setPosition(checkArticleCache(article));
					issue.addPart(article);
				}
			}
			dataInputStream.close();
			gzipInputStream.close();
			// Flags are optional: a missing or unreadable "2" file leaves the issue's state and
			// completion unchanged.
			try {
				File flagsFile = new File(indexDir, "2");
				if (flagsFile.exists()) {
					DataInputStream flagsStream = new DataInputStream(new FileInputStream(flagsFile));
					issue.setState(flagsStream.readUnsignedShort());
					issue.setComplete(flagsStream.read() == 1);
					flagsStream.close();
				}
			} catch (Exception ignored) {
			}
			// An index with no articles is treated as invalid. The folder is removed and the
			// method calls itself; the index file is then gone, so that call creates the folder
			// and downloads a fresh list, and it does not recurse further.
			if (issue.getPartCount() == 0) {
				ScreenUtils.deleteRecursively(indexDir);
				return loadIssueIndex(issue);
			}
		} catch (Exception e) {
			return -104;
		}
		return 0;
	}

	/**
	 * Returns the int stored by writeIssueCounter, or 0 when the file is missing or unreadable.
	 */
	public int readIssueCounter(Issue issue) {
		File indexDir = issue.getFile();
		File indexDir2 = new File(indexDir, "a");
		File indexFile = new File(indexDir2, "b");
		if (!indexFile.exists())
			return 0;
		try {
			FileInputStream fileInputStream = new FileInputStream(indexFile);
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			int viewCount = dataInputStream.readInt();
			dataInputStream.close();
			return viewCount;
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * Builds an Issue from one list entry. A missing required field or a date that does not fit
	 * yyyy-MM-dd HH:mm:ss makes it return null, which callers skip.
	 */
	public Issue parseIssue(JSONObject issueObject) {
		try {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			Date date;
			String issueId;
			issueId = issueObject.getString("id");
			String dateString = issueObject.getString("date");
			String updateTimeString = issueObject.optString("updated", null);
			String issueName = issueObject.getString("number");
			String issueUrl = issueObject.getString("image");
			String issueThumbUrl = issueObject.getString("thumb");
			int issueYear = issueObject.getInt("year");
			int articleCount = issueObject.optInt("articles_count");
			date = dateFormat.parse(dateString);
			calendar.setTime(date);
			// Calendar months start at 0, so a date in March gives 2. A year of 0 in the data is
			// replaced by the year of the parsed date.
			int issueMonth = calendar.get(Calendar.MONTH);
			if (issueYear == 0) issueYear = calendar.get(Calendar.YEAR);
			long updateTime = 0;
			if (!TextUtils.isEmpty(updateTimeString)) {
				updateTime = dateFormat.parse(updateTimeString).getTime();
			}
			Issue issue = new Issue(issueId, date, updateTime, issueName, issueYear, issueMonth, issueUrl, issueThumbUrl, articleCount);
			// Both checks read the issue's local folders, so every parsed issue immediately
			// reflects what is already stored on the device.
			issue.setReady(verifyIssueFiles(issue));
			issue.setVerified(verifyArticleFiles(issue));
			return issue;
		} catch (Exception e) {
			return null;
		}
	}
}
