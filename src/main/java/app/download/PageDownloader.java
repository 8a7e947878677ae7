/*
 * Downloads every part of an issue through the issue cache, tracking overall progress and each
 * part's state, then has the cache write the issue index. start does nothing while the issue is
 * already active; otherwise it registers the loader, marks the issue running and queues a setup
 * task that makes the issue directory. Setup completion queues one task per non-null part. The
 * shared failed, pagesDone and pageCount fields decide when the last success queues the cleanup
 * task, whose result goes to finishTask, which unregisters the loader, reports the result and
 * shuts down the pool.
 */
package app.download;

import android.content.Context;

import app.article.Article;
import app.article.Issue;
import app.cnc.BackgroundTask;
import app.data.DataManager;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PageDownloader
{
	private final Issue archive;
	private final ThreadPoolExecutor executor;
	private File directory;
	/**
	 * Set by the first part that returns neither 0 nor -1; later tasks then skip their download
	 * and return -1.
	 */
	private boolean failed = false;
	private int pageCount = 0;
	private int pagesDone = 0;
	private long startTime = 0;
	
	public PageDownloader(Issue archive)
	{
		// initialization
		this.archive = archive;
		
		// thread pool executor
		int cpuCount = Runtime.getRuntime().availableProcessors();
		int poolSize = 3 * cpuCount;
		executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
	}
	
	/**
	 * The code is -105 when there are no parts, -111 when the directory can't be made, and
	 * otherwise the index code from the cache.
	 */
	private void finishTask(int response, Context context)
	{
		// report result
		archive.setRunningOnMain(false, response, context);
		
		// deactivate
		DataManager.getIssueCache().removeLoader(this);
		// The run has ended and nothing is queued after it, so the pool threads may end.
		executor.shutdown();
	}
	
	public void start(Context context)
	{
		// time
		startTime = System.currentTimeMillis();
		
		// start
		if (!archive.isActive())
		{
			// activate
			DataManager.getIssueCache().addLoader(this);
			
			// prepare
			archive.setRunningOnMain(true, 0, context);
			failed = false;
			pagesDone = 0;
			
			// start
			new SetupTask(context).executeOnExecutor(executor, new Void[0]);
		}
	}
	
	public Issue getArchive()
	{
		return archive;
	}
	
	private class CleanupTask extends BackgroundTask
	{
		private final Context context;
		
		private CleanupTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			return verifyCache((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			onVerified((Integer) result);
		}
		
		protected Integer verifyCache(Void... params)
		{
			// Uses the directory set by the setup task, which runs before any part task.
			Integer result = DataManager.getIssueCache().writeIssueIndex(archive, directory);
			
			// hold on
			try
			{
				// Waits one second before reporting; an interruption only cuts the wait short.
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
				// ignore
			}
			
			// report
			return result;
		}
		
		protected void onVerified(Integer result)
		{
			super.onPostExecute(result);
			
			// done :-)
			finishTask(result, context);
		}
	}
	
	private class SetupTask extends BackgroundTask
	{
		private final Context context;
		
		SetupTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			return prepareDirectory((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onPrepared((Integer) result);
		}
		
		protected Integer prepareDirectory(Void... params)
		{
			// progress
			archive.setProgressOnMain(2, context);
			
			// create download directory
			directory = archive.getFile();
			// mkdir creates only the last level of the path, so a missing parent also ends in
			// -111.
			if (!directory.exists() && !directory.mkdir())
			{
				return -111;
			}
			archive.setProgressOnMain(5, context);
			
			// done :-)
			return 0;
		}
		
		protected void onPrepared(Integer result)
		{
			super.onPostExecute(result);
			if (result == 0)
			{
				// initialize
				pageCount = archive.getPartCount();
				// With no parts, the loop would queue nothing and no task would end the run, so
				// the run is finished here with -105.
				if (pageCount == 0)
				{
					// no pages
					finishTask(-105, context);
					return;
				}
				
				// fetch pages
				for (int i = 0; i < pageCount; i++)
				{
					// start download task
					Article page = archive.getPart(i);
					if (page != null)
					{
						new PageTask(page, context).executeOnExecutor(executor, new Void[0]);
					}
				}
			}
			else
			{
				// report error
				finishTask(result, context);
			}
		}
	}
	
	private class PageTask extends BackgroundTask
	{
		private final Article page;
		private final Context context;
		
		PageTask(Article page, Context context)
		{
			this.page = page;
			this.context = context;
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			return downloadPage((Void[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			onPageDownloaded((Integer) result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (!failed)
			{
				// Marks the part 2 when its task begins; onPageDownloaded later sets 3 on success,
				// 1 on failure or 0 when skipped.
				page.setPosition(2);
			}
		}
		
		protected Integer downloadPage(Void... params)
		{
			if (!failed)
			{
				// download page
				return DataManager.getIssueCache().downloadArticle(page, archive, directory);
			}
			else
			{
				// skip this one
				return -1;
			}
		}
		
		protected void onPageDownloaded(Integer result)
		{
			super.onPostExecute(result);
			
			// deal with result
			if (result == -1)
			{
				// skipped
				page.setPosition(0);
			}
			else if (result == 0)
			{
				// count
				if (!failed)
				{
					pagesDone++;
					
					// progress
					int prog = pagesDone * 95 / pageCount + 5;
					archive.setProgressOnMain(prog, context);
					page.setPosition(3);
					
					// done?
					if (pagesDone == pageCount)
					{
						// finished :-)
						archive.setProgressOnMain(100, context);
						
						// clean up cache
						new CleanupTask(context).executeOnExecutor(executor, new Void[0]);
					}
				}
			}
			else
			{
				// failed
				boolean firstFailure = !failed;
				failed = true;
				page.setPosition(1);
				// The first failure runs finishTask for retryable archives; otherwise the run
				// stays registered and the remaining pages return -1.
				if (firstFailure && archive.shouldStopOnError())
				{
					finishTask(result, context);
				}
			}
		}
	}
}
