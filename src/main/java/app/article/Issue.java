/*
 * Models one downloadable issue: its identifying data, download state flags, progress and list of
 * Article parts, all of which travel through an Android Parcel. Download code changes state
 * through the setters. The ...OnMain methods store the new value at once on the calling thread and
 * post the listener callbacks to the main looper through a Handler. setActive calls the progress
 * bar and the listeners directly on the caller's thread. Listeners and the bar are held as weak
 * references, so each dispatch checks that the referent is still alive and skips it otherwise.
 */
package app.article;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;

import widget.ProgressAnimation;
import app.data.DataManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class Issue implements Parcelable, Comparable
{
  private final String key;
  private String hash;
  private int number;
  private int month;
  private String imageUrl;
  private String thumbnailUrl;
  private Date date;
  private long localUpdate;
  private long lastUpdate;
  private File file;
  /**
   * Last raw progress. It is reset to 0 by setRunningOnMain and by setActive(false).
   */
  private int progress=0;
  private int displayProgress=0;
  private boolean running=false;
  private int state=0;
  private boolean complete=false;
  private boolean requested=false;
  private boolean ready=false;
  private boolean active=false;
  private boolean verified=false;
  private int errorCode;
  private int size;
  private int replicaSize;

  private ArrayList parts=new ArrayList();

  private int articleCount;
  private int pageCount;

  /**
   * The primary listener receives progress, active-change and error callbacks, but never
   * onPartChanged.
   */
  private WeakReference listenerRef;
  /**
   * The secondary listener also receives onPartChanged. It becomes null when setSecondaryListener
   * is passed null.
   */
  private WeakReference secondaryListenerRef;
  /**
   * Used only for issues with articles, where animateProgress drives the bar instead of calling
   * onProgress.
   */
  private WeakReference progressBarRef;

  /**
   * interface through which download progression and completion is reported
   */
  public interface DownloadListener
  {
    public void onProgress(Issue issue, int progress);
    public void onActiveChanged(Issue issue, boolean is_active);
    public void onErrorCode(Issue issue, int code);
    public void onPartChanged(Issue issue, Article part);
  }

  /**
   * minimal constructor that creates a non-functional Issue object
   */
  public Issue(String key)
  {
    this.key=key;
  }

  /**
   * file stays unset here and is resolved lazily by getFile. Progress, sizes and flags start at
   * zero or false.
   */
  public Issue(String key, Date date, long lastUpdate, String hash, int num, int month, String imageUrl, String thumbnailUrl, int articleCount)
  {
    this.key=key;
    this.hash=hash;
    this.number=num;
    this.month=month;
    this.imageUrl=imageUrl;
    this.thumbnailUrl=thumbnailUrl;
    this.date=date;
    this.lastUpdate=lastUpdate;
    this.articleCount=articleCount;
  }

  /**
   * Create an Issue from Parcel
   * @param in parcel
   */
  public Issue(Parcel in)
  {
    key=in.readString();
    // The date travels as epoch milliseconds. Every field must be read in exactly the order
    // writeToParcel writes it.
    date=new Date(in.readLong());
    hash=in.readString();
    number=in.readInt();
    month=in.readInt();
    lastUpdate=in.readLong();
    localUpdate=in.readLong();
    imageUrl=in.readString();
    thumbnailUrl=in.readString();
    // A path is always present because writeToParcel resolves file through getFile before writing
    // it.
    file=new File(in.readString());
    state=in.readInt();
    complete=in.readByte()==1;
    ready=in.readByte()==1;
    verified=in.readByte()==1;
    size=in.readInt();
    replicaSize=in.readInt();
    running=in.readByte()==1;
    active=in.readByte()==1;
    errorCode=in.readInt();
    articleCount=in.readInt();

    // Fills the already-created parts list using Article.CREATOR.
    in.readTypedList(parts, Article.CREATOR);
    pageCount=in.readInt();
  }

  public long getLocalUpdate()
  {
    return localUpdate;
  }

  public int getMonth()
  {
    return month;
  }

  public String getHash()
  {
    return hash;
  }

  public int getState()
  {
    return state;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public int getReplicaSize()
  {
    return replicaSize;
  }

  public String getCacheName()
  {
    // Drops one leading '0' from the hash. Number 12 with hash "0ab" gives "rx_sp_12_ab", hash
    // "1ab" gives "rx_sp_12_1ab", and "00ab" keeps one zero: "rx_sp_12_0ab". A null hash throws
    // NullPointerException.
    String cache = "rx_sp_" + number + "_";
    if (hash.startsWith("0")) cache += hash.substring(1);
    else cache += hash;
    return cache;
  }

  public int getProgress()
  {
    return progress;
  }

  public long getLastUpdate()
  {
    return lastUpdate;
  }

  public String getHashAndNumber()
  {
    return hash+"/"+number;
  }

  public int getNumber()
  {
    return number;
  }

  public boolean isStandard()
  {
    // When articleCount is 0, animateProgress reports through the primary listener rather than the
    // progress bar.
    return articleCount==0;
  }

  public boolean isReady()
  {
    return ready;
  }

  public boolean isRunning()
  {
    return running;
  }

  public boolean isActive()
  {
    return active;
  }

  public boolean isComplete()
  {
    return complete;
  }

  public boolean isVerified()
  {
    return verified;
  }

  public boolean isRequested()
  {
    return requested;
  }

  private void dispatchPart(Article part)
  {
    if (secondaryListenerRef!=null && secondaryListenerRef.get()!=null)
      ((DownloadListener)secondaryListenerRef.get()).onPartChanged(this,part);
  }

  /**
   * The context supplies the main looper, so a worker thread can call this and the secondary
   * listener still hears of the part on the main thread.
   */
  public void postPartOnMain(Article article, Context context)
  {
    new Handler(context.getMainLooper()).post(()->dispatchPart(article));
  }

  public void setSecondaryListener(DownloadListener listener)
  {
    // Passing null removes the secondary listener entirely, so dispatches skip it.
    if(listener!=null) secondaryListenerRef=new WeakReference(listener);
    else secondaryListenerRef=null;
  }

  public void setReady(boolean status)
  {
    ready=status;
  }

  /**
   * Each live listener gets onActiveChanged first. When the state turns off, it then also gets
   * onErrorCode with code.
   */
  private void dispatchRunning(boolean is_on, int code)
  {
    if (listenerRef!=null && listenerRef.get()!=null)
    {
      ((DownloadListener) listenerRef.get()).onActiveChanged(this, is_on);
      if (!is_on) ((DownloadListener) listenerRef.get()).onErrorCode(this, code);
    }
    if (secondaryListenerRef!=null && secondaryListenerRef.get()!=null)
    {
      ((DownloadListener) secondaryListenerRef.get()).onActiveChanged(this, is_on);
      if (!is_on) ((DownloadListener) secondaryListenerRef.get()).onErrorCode(this, code);
    }
  }

  public void setRunningOnMain(boolean is_running, int code, Context context)
  {
    // running and progress change immediately on the caller's thread, while listeners only hear of
    // it once the main looper runs the posted task.
    running=is_running;
    progress=0;

    new Handler(context.getMainLooper()).post(()->dispatchRunning(is_running, code));
  }

  /**
   * Touches the ProgressBar and calls the listeners directly, so it needs to run on the main
   * thread, unlike the ...OnMain methods.
   */
  public void setActive(boolean is_active, int code)
  {
    active=is_active;
    // Going inactive resets progress and the bar to 0 before the listeners are told, and code is
    // then passed to onErrorCode.
    if (!active)
    {
      progress=0;
      if (progressBarRef !=null && progressBarRef.get()!=null)
      {
        ((ProgressBar) progressBarRef.get()).clearAnimation();
        ((ProgressBar) progressBarRef.get()).setProgress(0);
      }
    }
    if (listenerRef!=null && listenerRef.get()!=null)
    {
      ((DownloadListener) listenerRef.get()).onActiveChanged(this, is_active);
      if (!is_active) ((DownloadListener) listenerRef.get()).onErrorCode(this, code);
    }
    if (secondaryListenerRef!=null && secondaryListenerRef.get()!=null)
    {
      ((DownloadListener) secondaryListenerRef.get()).onActiveChanged(this, is_active);
      if (!is_active) ((DownloadListener) secondaryListenerRef.get()).onErrorCode(this, code);
    }
  }

  public void setSize(int size)
  {
    this.size=size;
  }

  public void setLocalUpdate(long localUpdate)
  {
    this.localUpdate=localUpdate;
  }

  @Override
  public int compareTo(Object o)
  {
    // Casts the argument to Issue, so comparing with another type throws ClassCastException.
    return compareByDate((Issue)o);
  }

  public void setComplete(boolean complete)
  {
    this.complete=complete;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public void setState(int state)
  {
    this.state=state;
  }

  public void setVerified(boolean verified)
  {
    this.verified=verified;
  }

  public void setErrorCode(int code)
  {
    errorCode=code;
  }

  /**
   * Standard issues forward progress to the primary listener, and only while active. Other issues
   * animate the bar toward progress*100, so 42 targets 4200. At 100 or more the bar jumps straight
   * to its max without animation.
   */
  private void animateProgress(int progress)
  {
    if (isStandard())
    {
      if (listenerRef!=null && listenerRef.get()!=null)
      {
        if (isActive()) ((DownloadListener) listenerRef.get()).onProgress(this, progress);
      }
    }
    else
    {
      if (progressBarRef !=null && progressBarRef.get()!=null )
      {
        ProgressBar bar=(ProgressBar) progressBarRef.get();
        if (bar!=null)
        {
          if (progress<100)
          {
            bar.startAnimation(new ProgressAnimation(bar, progress * 100));
          }
          else bar.setProgress(bar.getMax());
        }
      }

    }
  }

  public void setDisplayProgressOnMain(int progress, Context context)
  {
    displayProgress=progress;
    // Posting moves the bar or listener work onto the UI thread. displayProgress is stored on the
    // caller's thread before that.
    new Handler(context.getMainLooper()).post(()->animateProgress(progress));
  }

  public void addPart(Article part)
  {
    parts.add(part);
  }

  public void setProgressBar(ProgressBar progressBar)
  {
    progressBarRef =new WeakReference<ProgressBar>(progressBar);
  }

  public void clearParts()
  {
    parts.clear();
  }

  public void setReplicaSize(int replicaSize)
  {
    this.replicaSize=replicaSize;
  }

  /** The page count of the downloaded print replica, read from its page index (IssueCache). */
  public void setPageCount(int count)
  {
    pageCount=count;
  }

  public int compareByDate(Issue other)
  {
    // Compares epoch milliseconds with Long.compare, so an earlier date sorts first. A null date
    // on either issue throws NullPointerException.
    long date1 = getDate().getTime();
    long date2 = other.getDate().getTime();

    return Long.compare(date1, date2);
  }

  private void dispatchProgress(int progress)
  {
    if (listenerRef!=null && listenerRef.get()!=null) ((DownloadListener)listenerRef.get()).onProgress(this,progress);
    if (secondaryListenerRef!=null && secondaryListenerRef.get()!=null) ((DownloadListener)secondaryListenerRef.get()).onProgress(this,progress);
  }

  public void setProgressOnMain(int progress, Context context)
  {
    // progress is always stored, but listeners are posted an update only while running. After
    // setRunningOnMain(false), updates are recorded silently.
    this.progress=progress;
    if (isRunning()) new Handler(context.getMainLooper()).post(()->dispatchProgress(progress));
  }

  public void setRequested(boolean is_requested)
  {
    this.requested=is_requested;
  }

  public void setListener(DownloadListener listener)
  {
    // Unlike setSecondaryListener, null still creates a WeakReference, whose empty referent makes
    // every dispatch skip the primary slot.
    listenerRef=new WeakReference<DownloadListener>(listener);
  }

  public Article getPart(int position)
  {
    if (position>=0 && position<parts.size()) return (Article)parts.get(position);
    else return null;
  }

  public ArrayList getParts()
  {
    // Returns the live list, so a caller's changes affect this issue and what writeToParcel
    // writes.
    return parts;
  }

  public int getPartCount()
  {
    return parts.size();
  }

  public Date getDate()
  {
    return date;
  }

  public File getFile()
  {
    // Resolved once through the issue cache and then kept. Issues rebuilt from a Parcel already
    // have it set.
    if (file==null) file=DataManager.getIssueCache().getIssueDir(this);
    return file;
  }

  /**
   * Returns the first part whose getLayout() is 2, or null when no part matches or the list is
   * empty.
   */
  public Article getFinishedPart()
  {
    for (Object item:parts)
    {
      Article part=(Article)item;
      if (part.getLayout()==2) return part;
    }
    return null;
  }

  public String getKey()
  {
    return key;
  }

  @Override
  public void writeToParcel(Parcel out, int i)
  {
    out.writeString(key);
    // date must be non-null here because getTime is called on it.
    out.writeLong(date.getTime());
    out.writeString(hash);
    out.writeInt(number);
    out.writeInt(month);
    out.writeLong(lastUpdate);
    out.writeLong(localUpdate);
    out.writeString(imageUrl);
    out.writeString(thumbnailUrl);
    // Order must mirror Issue(Parcel). file is resolved if still unset and written as its
    // absolute path.
    out.writeString(getFile().getAbsolutePath());
    out.writeInt(state);
    out.writeByte((byte)(complete?1:0));
    out.writeByte((byte)(ready?1:0));
    out.writeByte((byte)(verified?1:0));
    out.writeInt(size);
    out.writeInt(replicaSize);
    out.writeByte((byte)(running?1:0));
    out.writeByte((byte)(active?1:0));
    out.writeInt(errorCode);
    out.writeInt(articleCount);
    // The parts list comes just before pageCount, matching the read order in Issue(Parcel).
    out.writeTypedList(parts);
    out.writeInt(pageCount);
  }

  public static final Creator<Issue> CREATOR = new Creator<Issue>()
  {
    @Override
    public Issue createFromParcel(Parcel in)
    {
      return new Issue(in);
    }

    @Override
    public Issue[] newArray(int size)
    {
      return new Issue[size];
    }
  };

  public String getThumbnailUrl()
  {
    return thumbnailUrl;
  }

  public String getImageUrl()
  {
    return imageUrl;
  }

  public int getSize()
  {
    return size;
  }

  /**
   * Page count of the print replica (PrintActivity): the count IssueCache.verifyArticleFiles reads
   * from the page index a/a and stores with setPageCount.
   */
  public int getPageCount()
  {
    return pageCount;
  }

  /**
   * A failed page ends the download run (IssueDownloader, PageDownloader), so the issue leaves the
   * running state and can be downloaded again.
   */
  public boolean shouldStopOnError()
  {
    return true;
  }
}
