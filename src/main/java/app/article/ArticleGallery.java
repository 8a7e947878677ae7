/*
 * Holds a named gallery with its directory, an int of flags and an in-memory list of Picture
 * entries, and can travel through an Android Parcel. Entries are appended with addEntry and read
 * back by position, and getEntry returns null for any position outside 0 to count-1.
 */
package app.article;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

public class ArticleGallery implements Parcelable
{
  private final String name;
  private final File dir;
  private final ArrayList parts=new ArrayList();
  private final int flags;

  /**
   * Reads the values in the order writeToParcel writes them: name, directory path, then flags. The
   * entry list starts empty here.
   */
  private ArticleGallery(Parcel in)
  {
    name=in.readString();
    dir=new File(in.readString());
    flags=in.readInt();
  }

  public ArticleGallery(String name, File dir, int flags)
  {
    this.name=name;
    this.dir=dir;
    this.flags=flags;
  }

  /**
   * Each Picture gets zero for both trailing int arguments.
   */
  public void addEntry(String fname, String url, String desc)
  {
    parts.add(new Picture(fname,url,desc,0,0));
  }

  public Picture getEntry(int pos)
  {
    if (pos>=0 && pos<parts.size()) return (Picture)parts.get(pos);
    else return null;
  }

  public int getEntryCount()
  {
    return parts.size();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int i)
  {
    out.writeString(name);
    // The directory travels as its absolute path, which the Parcel constructor turns back into a
    // File.
    out.writeString(dir.getAbsolutePath());
    out.writeInt(flags);
  }

  public static final Creator<ArticleGallery> CREATOR=new Creator<ArticleGallery>()
  {
    @Override
    public ArticleGallery createFromParcel(Parcel in)
    {
      return new ArticleGallery(in);
    }

    @Override
    public ArticleGallery[] newArray(int size)
    {
      return new ArticleGallery[size];
    }
  };
}
