/*
 * Downloads an issue's page files into a freshly emptied subdirectory of the issue's storage, then
 * writes a small binary index of what was saved. start registers the downloader with the issue
 * cache, marks the issue active and queues a page-list task on a private pool. That task checks
 * the network, recreates the directory, sends a gateway request and then reads a JSON list of page
 * URLs. Its completion queues one fetch task per URL on the same pool, each saving its page under
 * its index number. The failed, pagesDone and pageCount fields are shared by these tasks: the last
 * successful fetch queues the index task, and finishTask unregisters, reports the result code and
 * shuts the pool down.
 */
package app.download;

import android.content.Context;

import app.article.Issue;
import app.cnc.BackgroundTask;
import app.cnc.ScreenUtils;
import app.data.DataManager;
import app.cnc.ApiRequest;
import app.cnc.HttpClientProvider;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssueDownloader
{
	private final Issue archive;
	/**
	 * Core and maximum size are equal and the queue is unbounded, so the pool never grows past the
	 * core size; every task of a run is queued here.
	 */
	private final ThreadPoolExecutor executor;
	private File directory;
	/**
	 * Set by the first fetch that returns neither 0 nor -1; later fetch tasks then return -1
	 * without downloading, and later successes are not counted.
	 */
	private boolean failed = false;
	/**
	 * Set from the JSON array length in the background, then set again from the stored URL list
	 * before any page task is queued; it is the divisor for progress.
	 */
	private int pageCount = 0;
	private int pagesDone = 0;
	private long startTime = 0;
	
	public IssueDownloader(Issue archive)
	{
		// initialization
		this.archive = archive;
		
		// thread pool executor
		int cpuCount = Runtime.getRuntime().availableProcessors();
		// With 4 processors this gives 12 threads.
		int poolSize = 3 * cpuCount;
		executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	}
	
	/**
	 * The result code is 0 for success, an HTTP status, or a negative local code: -3 no network,
	 * -4 exception while listing, -111 directory, empty list or index failure.
	 */
	private void finishTask(int response, Context context)
	{
		// report result
		archive.setActive(false, response);
		
		// deactivate
		DataManager.getIssueCache().removeProcessor(this);
		// The run has ended and nothing is queued after it, so the pool threads may end.
		executor.shutdown();
	}
	
	public void start(Context context)
	{
		// activate
		DataManager.getIssueCache().addProcessor(this);
		
		// time
		startTime = System.currentTimeMillis();
		
		// start
		archive.setActive(true, 0);
		// Reset before the first task is queued, so a failure or count from a previous run does
		// not carry into this one.
		failed = false;
		pagesDone = 0;
		PageListTask listTask = new PageListTask(this, context);
		listTask.executeOnExecutor(executor, new Void[0]);
	}
	
	public Issue getArchive()
	{
		return archive;
	}
	
	class IndexWriteTask extends BackgroundTask
	{
		private final Context context;
		
		IndexWriteTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected Object doInBackground(Object[] objects)
		{
			return writeIndex((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onIndexWritten((Integer) result);
		}
		
		protected Integer writeIndex(Void... params)
		{
			try
			{
				// sum up downloaded files
				long totalSize = 0;
				int fileCount = 0;
				// Only plain files are summed; the index file is created after this loop, so it is
				// not counted. If listFiles returns null, the loop throws and the catch returns
				// -111.
				for (File file : directory.listFiles())
				{
					if (!file.isDirectory())
					{
						totalSize += file.length();
						fileCount++;
					}
				}
				
				// write index file
				File cacheData = new File(directory, "a");
				// The record layout is file count (int), total bytes (long), page count (int),
				// issue date in milliseconds (long) and write time in milliseconds (long);
				// anything reading it must use this order.
				try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(cacheData)))
				{
					stream.writeInt(fileCount);
					stream.writeLong(totalSize);
					stream.writeInt(pageCount);
					stream.writeLong(archive.getDate().getTime());
					stream.writeLong(System.currentTimeMillis());
				}
			}
			catch (Exception e)
			{
				// On failure, verification is skipped and the -111 still reaches finishTask
				// through onIndexWritten.
				return -111;
			}
			
			// update
			archive.setVerified(DataManager.getIssueCache().verifyArticleFiles(archive));
			
			// done
			return 0;
		}
		
		protected void onIndexWritten(Integer result)
		{
			super.onPostExecute(result);
			archive.setDisplayProgressOnMain(100, context);
			// The index result ends the run, so a failed index write ends it with -111.
			finishTask(result, context);
		}
	}
	
	private class PageFetchTask extends BackgroundTask
	{
		final PageListTask pageList;
		final String url;
		final int page;
		
		PageFetchTask(PageListTask pageList, String url, int page)
		{
			this.pageList = pageList;
			this.url = url;
			this.page = page;
		}
		
		@Override
		protected Object doInBackground(Object[] objects)
		{
			return fetchPage((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onPageFetched((Integer) result);
		}
		
		protected Integer fetchPage(Void... params)
		{
			// Read when the task runs on the pool, so a failure recorded while this task waited in
			// the queue makes it skip the network.
			if (!failed)
			{
				// create file
				File page = new File(directory, Integer.toString(this.page));
				
				// download file
				return ApiRequest.request(url).downloadGzipFile(page).getStatusCode();
			}
			else
			{
				// skip this one
				return -1;
			}
		}
		
		protected void onPageFetched(Integer result)
		{
			super.onPostExecute(result);
			
			// deal with result
			if (result == -1)
			{
				// skipped
			}
			else if (result == 0)
			{
				// count
				if (!failed)
				{
					pagesDone++;
					
					// progress
					int prog = pagesDone * 95 / pageCount + 5;
					archive.setDisplayProgressOnMain(prog, pageList.context);
					
					// done?
					if (pagesDone == pageCount)
					{
						// all pages fetched
						archive.setDisplayProgressOnMain(99, pageList.context);
						
						// write index
						IndexWriteTask indexTask = new IndexWriteTask(pageList.context);
						indexTask.executeOnExecutor(executor, new Void[0]);
					}
				}
			}
			else
			{
				// failed
				boolean firstFailure = !failed;
				failed = true;
				// The first failure ends the run when the archive asks to stop on error; otherwise
				// the remaining pages skip and neither the index task nor finishTask runs.
				if (firstFailure && archive.shouldStopOnError())
				{
					finishTask(result, pageList.context);
				}
			}
		}
	}
	
	private class PageListTask extends BackgroundTask
	{
		final IssueDownloader downloader;
		final Context context;
		/**
		 * Filled with URL strings in the background and read by onPageListFetched once listing
		 * succeeds.
		 */
		final ArrayList pageUrls = new ArrayList();

		PageListTask(IssueDownloader downloader, Context context)
		{
			this.downloader = downloader;
			this.context = context;
		}
		
		@Override
		protected Object doInBackground(Object[] objects)
		{
			return fetchPageList((Void[]) objects);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			onPageListFetched((Integer) result);
		}
		
		protected Integer fetchPageList(Void... params)
		{
			if (ScreenUtils.isNetworkAvailable(context))
			{
				// prepare directory
				File dir = archive.getFile();
				// Deleting and recreating the directory removes pages from an earlier attempt, so
				// the index counts only this run's files.
				directory = new File(dir, "a");
				if (directory.exists())
				{
					ScreenUtils.deleteDirectory(directory);
				}
				directory.mkdirs();
				// mkdirs can fail without throwing, so the existence check turns that case into
				// -111.
				if (!directory.exists())
				{
					return -111;
				}
				
				// fetch page content as JSON
				archive.setDisplayProgressOnMain(0, context);
				archive.setDisplayProgressOnMain(2, context);
				try
				{
					// login page
					Request gateway = new Request.Builder().url("https://www.magazine.example/prihlaseni").build();
					Response gatewayResp = FirebasePerfOkHttpClient.execute(HttpClientProvider.getInstance().getClient().newCall(gateway));
					// Only the status is used afterwards, so the response is closed at once to
					// release the connection.
					gatewayResp.close();
					
					// content URL
					boolean valid = gatewayResp.isSuccessful();
					if (valid)
					{
						String base = "https://www.magazine.example/archiv-vydani/fpf/11/%y/%n/0?content&json";
						// The issue number replaces %y and the hash replaces %n; requested issues
						// use the second template, which differs from the first in one path
						// segment.
						String url = base.replace("%y", Integer.toString(archive.getNumber())).replace("%n", archive.getHash());
						if (archive.isRequested())
						{
							base = "https://www.magazine.example/archiv-vydani/fpf/12/%y/%n/0?content&json";
							url = base.replace("%y", Integer.toString(archive.getNumber())).replace("%n", archive.getHash());
						}
						
						// first request, response discarded
						Request contentRequest = new Request.Builder().url(url).build();
						Response contentResp = FirebasePerfOkHttpClient.execute(HttpClientProvider.getInstance().getClient().newCall(contentRequest));
						contentResp.close();
						
						// request again and read the body
						contentResp = FirebasePerfOkHttpClient.execute(HttpClientProvider.getInstance().getClient().newCall(contentRequest));
						ResponseBody body = contentResp.body();
						String json = null;
						if (body != null)
						{
							// The whole body is read into a string before the response is closed.
							json = body.string();
						}
						contentResp.close();
						archive.setDisplayProgressOnMain(5, context);
						
						// deal with it
						if (contentResp.isSuccessful())
						{
							// get urls
							JSONObject object = new JSONObject(json);
							JSONObject content = object.getJSONObject("content");
							JSONArray pages = content.getJSONArray("pages");
							// A missing content or pages key throws, and the catch below turns it
							// into -4.
							pageCount = pages.length();
							
							// read URLs
							if (pageCount != 0)
							{
								for (int i = 0; i < pageCount; i++)
								{
									String pageUrl = pages.getString(i);
									pageUrls.add(pageUrl);
								}
								
								// success
								return 0;
							}
							else
							{
								// no pages
								return -111;
							}
						}
						else
						{
							// failed retrieving issue
							return contentResp.code();
						}
					}
					else
					{
						// failed login
						return gatewayResp.code();
					}
				}
				catch (Exception e)
				{
					return -4;
				}
			}
			else
			{
				// no network available
				return -3;
			}
		}
		
		protected void onPageListFetched(Integer result)
		{
			super.onPostExecute(result);
			if (result == 0)
			{
				// prepare directory
				File dir = archive.getFile();
				directory = new File(dir, "a");
				
				// fetch pages
				pageCount = pageUrls.size();
				for (int i = 0; i < pageCount; i++)
				{
					// start download task
					String url = (String) pageUrls.get(i);
					// The loop index names the page file, so files are numbered 0, 1, 2 and so on
					// in list order, whatever order the downloads finish in.
					PageFetchTask pageTask = new PageFetchTask(this, url, i);
					pageTask.executeOnExecutor(downloader.executor, new Void[0]);
				}
			}
			else
			{
				// report error
				finishTask(result, context);
			}
		}
	}
}
