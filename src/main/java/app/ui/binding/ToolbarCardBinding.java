/*
 * Binds layout toolbar_card: a FrameLayout root and eighteen child views, all kept as final public
 * fields. These are a GroupedCardView, six text views, two image views, two image buttons, a
 * MaterialButton, a LinearLayout, two frames and three plain views. inflate builds the tree and
 * always ends in bind. bind looks up the eighteen ids one after another in field order and builds
 * the object only if every lookup succeeds. The first absent id ends the lookups and is reported
 * in a NullPointerException, so a missing view late in the list, such as view3, is found only
 * after seventeen successful searches.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;
import cz.dornetix.reflex.ui.common.GroupedCardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * Comment card of a discussion: avatar or initials, nick, date, text, notice, thread lines and the action row.
 */
public final class ToolbarCardBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; every other field is a view found under it.
   */
  private final FrameLayout rootView;

  public final GroupedCardView groupedCard;

  public final TextView title;

  public final TextView label1;

  public final TextView label2;

  public final TextView label3;

  public final TextView label4;

  public final TextView label5;

  public final ImageView image;

  public final ImageView image2;

  public final ImageButton imageButton1;

  public final ImageButton imageButton2;

  public final MaterialButton materialButton;

  public final LinearLayout container2;

  public final FrameLayout frame1;

  public final FrameLayout frame2;

  public final View view1;

  public final View view2;

  public final View view3;

  /**
   * Private: instances come only from bind, which passes a non-null view for every parameter.
   */
  private ToolbarCardBinding(FrameLayout rootView, GroupedCardView groupedCard, TextView title, TextView label1, TextView label2, TextView label3, TextView label4, TextView label5, ImageView image, ImageView image2, ImageButton imageButton1, ImageButton imageButton2, MaterialButton materialButton, LinearLayout container2, FrameLayout frame1, FrameLayout frame2, View view1, View view2, View view3) {
    this.rootView = rootView;
    this.groupedCard = groupedCard;
    this.title = title;
    this.label1 = label1;
    this.label2 = label2;
    this.label3 = label3;
    this.label4 = label4;
    this.label5 = label5;
    this.image = image;
    this.image2 = image2;
    this.imageButton1 = imageButton1;
    this.imageButton2 = imageButton2;
    this.materialButton = materialButton;
    this.container2 = container2;
    this.frame1 = frame1;
    this.frame2 = frame2;
    this.view1 = view1;
    this.view2 = view2;
    this.view3 = view3;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ToolbarCardBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ToolbarCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so parent only lends layout params. The addView below
    // attaches it, and throws if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.toolbar_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ToolbarCardBinding bind(View rootView) {
    int id;
    // Each step sets id before its lookup so a break carries the failing id out. If label3 is
    // absent, id is R.id.label3, and none of the thirteen later views are searched.
    missingId: {
      id = R.id.groupedCard;
      GroupedCardView groupedCard = ViewBindings.findChildViewById(rootView, id);
      if (groupedCard == null) {
        break missingId;
      }
      id = R.id.title;
      // findChildViewById is generic, so a view with this id that is not a TextView throws
      // ClassCastException at this assignment rather than reaching the missing-id path.
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }
      id = R.id.label1;
      TextView label1 = ViewBindings.findChildViewById(rootView, id);
      if (label1 == null) {
        break missingId;
      }
      id = R.id.label2;
      TextView label2 = ViewBindings.findChildViewById(rootView, id);
      if (label2 == null) {
        break missingId;
      }
      id = R.id.label3;
      TextView label3 = ViewBindings.findChildViewById(rootView, id);
      if (label3 == null) {
        break missingId;
      }
      id = R.id.label4;
      TextView label4 = ViewBindings.findChildViewById(rootView, id);
      if (label4 == null) {
        break missingId;
      }
      id = R.id.label5;
      TextView label5 = ViewBindings.findChildViewById(rootView, id);
      if (label5 == null) {
        break missingId;
      }
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }
      id = R.id.image2;
      ImageView image2 = ViewBindings.findChildViewById(rootView, id);
      if (image2 == null) {
        break missingId;
      }
      id = R.id.imageButton1;
      ImageButton imageButton1 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton1 == null) {
        break missingId;
      }
      id = R.id.imageButton2;
      ImageButton imageButton2 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton2 == null) {
        break missingId;
      }
      id = R.id.materialButton;
      MaterialButton materialButton = ViewBindings.findChildViewById(rootView, id);
      if (materialButton == null) {
        break missingId;
      }
      id = R.id.container2;
      LinearLayout container2 = ViewBindings.findChildViewById(rootView, id);
      if (container2 == null) {
        break missingId;
      }
      id = R.id.frame1;
      FrameLayout frame1 = ViewBindings.findChildViewById(rootView, id);
      if (frame1 == null) {
        break missingId;
      }
      id = R.id.frame2;
      FrameLayout frame2 = ViewBindings.findChildViewById(rootView, id);
      if (frame2 == null) {
        break missingId;
      }
      // view1 to view3 are typed as plain View, so a widget of any type with these ids satisfies
      // the lookup.
      id = R.id.view1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }
      id = R.id.view2;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }
      id = R.id.view3;
      View view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }
      // The cast assumes a FrameLayout root; any other root type throws ClassCastException after
      // all eighteen lookups passed.
      return new ToolbarCardBinding((FrameLayout) rootView, groupedCard, title, label1, label2, label3, label4, label5, image, image2, imageButton1, imageButton2, materialButton, container2, frame1, frame2, view1, view2, view3);
    }
    // getResourceName gives the id's package:type/entry name, which is appended to the fixed
    // message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
