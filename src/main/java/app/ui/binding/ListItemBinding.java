/*
 * Holds the six required child views of one list_item tree under a FrameLayout root. Both inflate
 * overloads produce the tree and return the result of bind. bind finds the children by id in the
 * order container, card, icon, label, subtitle, title. It stops at the first missing id and throws
 * a NullPointerException carrying that id's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dornetix.reflex.R;

/**
 * Article row of an issue's table of contents (list_item.xml).
 */
public final class ListItemBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * container and card are typed as plain View, so the binding accepts any view class under those
   * ids.
   */
  public final View container;

  public final View card;

  public final ImageView icon;

  public final TextView label;

  public final TextView subtitle;

  public final TextView title;

  private ListItemBinding(FrameLayout rootView, View container, View card, ImageView icon, TextView label, TextView subtitle, TextView title) {
    this.rootView = rootView;
    this.container = container;
    this.card = card;
    this.icon = icon;
    this.label = label;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ListItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done here with addView rather than by the inflater, so the returned binding
   * always wraps the layout's own root.
   */
  public static ListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also be called on a tree inflated elsewhere; only the six ids matter, plus a FrameLayout
   * root for the final cast.
   */
  public static ListItemBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.container;
      View container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.card;
      View card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null views, so none of the fields is null.
      return new ListItemBinding((FrameLayout) rootView, container, card, icon, label, subtitle, title);
    }
    // For example, if icon is missing, the earlier container and card checks pass, the break
    // leaves id set to the icon id, and the message ends in id/icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
