/*
 * Holds typed references to the views of one item_expandable tree: a card, icon, several texts,
 * two panels, two nested TextItemBinding sections and a ViewStub. Both inflate overloads build the
 * tree and return the result of bind. bind looks up each required child by id in a fixed order and
 * creates the holder only when every lookup succeeds. The int id carries the last id tried out of
 * the labelled block, so a missing view is reported by its resource name. All fields are final and
 * set once, so an instance reflects the tree as it was when bind ran.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * Article card: image with title (left panel) or, without an image, a text-only panel (right panel).
 */
public final class ExpandableItemBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Same object as the root view, because bind casts the root once and passes it both as the root
   * and as container.
   */
  public final LinearLayout container;

  public final FrameLayout card;

  public final ImageView icon;

  public final TextView label;

  public final TextView title;

  public final LinearLayout leftPanel;

  /**
   * A nested binding, not a view; its root is the view found under the headerSection id.
   */
  public final TextItemBinding headerSection;

  public final LinearLayout rightPanel;

  public final TextView value;

  public final TextView subtitle;

  public final TextItemBinding footerSection;

  /**
   * Found while it is still a stub; inflating a ViewStub removes it from its parent, so a later
   * bind on the same tree finds nothing under this id unless the inflated view reuses it.
   */
  public final ViewStub stub;

  private ExpandableItemBinding(LinearLayout rootView, LinearLayout container, FrameLayout card, ImageView icon, TextView label, TextView title, LinearLayout leftPanel, TextItemBinding headerSection, LinearLayout rightPanel, TextView value, TextView subtitle, TextItemBinding footerSection, ViewStub stub) {
    this.rootView = rootView;
    this.container = container;
    this.card = card;
    this.icon = icon;
    this.label = label;
    this.title = title;
    this.leftPanel = leftPanel;
    this.headerSection = headerSection;
    this.rightPanel = rightPanel;
    this.value = value;
    this.subtitle = subtitle;
    this.footerSection = footerSection;
    this.stub = stub;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and is not attached
   * anywhere.
   */
  public static ExpandableItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ExpandableItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater and attaches by hand, so the inflater returns the layout's own
    // root rather than the parent, while the parent still supplies layout params; with
    // attachToParent true and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_expandable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ExpandableItemBinding bind(View rootView) {
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException instead of the missing-id error.
      LinearLayout container = (LinearLayout) rootView;
      id = R.id.card;
      // findChildViewById returns null when no descendant carries the id; each null leaves the
      // block with id still naming the missing view.
      FrameLayout card = ViewBindings.findChildViewById(rootView, id);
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
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      id = R.id.leftPanel;
      LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }
      id = R.id.headerSection;
      View headerSectionView = ViewBindings.findChildViewById(rootView, id);
      if (headerSectionView == null) {
        break missingId;
      }
      // The section view has passed its presence check and is now handed to TextItemBinding.bind;
      // any exception that call throws propagates out of this bind.
      TextItemBinding headerSection = TextItemBinding.bind(headerSectionView);
      id = R.id.rightPanel;
      LinearLayout rightPanel = ViewBindings.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }
      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }
      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }
      id = R.id.footerSection;
      View footerSectionView = ViewBindings.findChildViewById(rootView, id);
      if (footerSectionView == null) {
        break missingId;
      }
      TextItemBinding footerSection = TextItemBinding.bind(footerSectionView);
      id = R.id.stub;
      ViewStub stub = ViewBindings.findChildViewById(rootView, id);
      if (stub == null) {
        break missingId;
      }
      return new ExpandableItemBinding((LinearLayout) rootView, container, card, icon, label, title, leftPanel, headerSection, rightPanel, value, subtitle, footerSection, stub);
    }
    // Reached only through a break. For example, if title is missing, the message reads Missing
    // required view with ID: followed by the resource name ending in id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
