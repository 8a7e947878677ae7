/*
 * Pairs a fixed int key with an optional int value and payload object, and offers static linear
 * searches over a raw List of such items. findByKey and indexOfKey scan from the front, and
 * lastIndexOfKey scans from the back. All three cast every element they visit, so a list that
 * holds other types throws ClassCastException.
 */
package app.article;

import java.util.List;

public class CommentListItem
{
  public final int key;
  public Object payload;
  public int value;

  public CommentListItem(int key)
  {
    this.key = key;
  }

  public CommentListItem(int key, int value) {
    this.key=key;
    this.value =value;
  }

  public CommentListItem(int key, Object payload) {
    this.key=key;
    this.payload=payload;
  }

  public CommentListItem(int key, int value, Object payload) {
    this.key=key;
    this.value =value;
    this.payload=payload;
  }

  /**
   * Returns null when no item has the key, which includes an empty list.
   */
  public static CommentListItem findByKey(List data, int key)
  {
    for (Object item:data)
    {
      CommentListItem comment=(CommentListItem)item;
      if (comment.key==key) return comment;
    }
    return null;
  }

  public static int indexOfKey(List data, int key)
  {
    int pos=0;
    for (Object item:data)
    {
      CommentListItem comment=(CommentListItem)item;
      if (comment.key==key) return pos;
      else pos++;
    }
    return -1;
  }

  /**
   * Walks backward from size-1, so for keys [3,5,3] and key 3 it returns 2 while indexOfKey
   * returns 0.
   */
  public static int lastIndexOfKey(List data, int key)
  {
    int pos = data.size()-1;
    while (pos >= 0) {
      CommentListItem comment = (CommentListItem)data.get(pos);
      if (comment.key==key) return pos;
      pos--;
    }
    return -1;
  }
}
