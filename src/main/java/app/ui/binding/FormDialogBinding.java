/*
 * Holds typed references to the form_dialog tree under a FrameLayout root: a GroupedCardView, an
 * EditText with a counter, three labels, an image, a frame, negative and positive buttons, a
 * progress bar and four plain views. bind is the only path to an instance, and both inflate
 * overloads end in it. It checks fifteen ids one after another inside a labelled block. The first
 * null lookup leaves the block with that id still set, and the id is turned into a resource name
 * for the NullPointerException message.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import cz.dornetix.reflex.ui.common.GroupedCardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * Comment composer card: user avatar or initials and name, input with counter, error label, send and clear buttons.
 */
public final class FormDialogBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * A custom widget class; like the platform types, it is checked only by the cast at assignment.
   */
  public final GroupedCardView groupedCard;

  public final EditText input;

  public final TextView counter;

  public final TextView label1;

  public final TextView label2;

  public final TextView label3;

  public final ImageView image;

  public final FrameLayout frame;

  public final Button negativeButton;

  public final Button positiveButton;

  public final ProgressBar progress;

  /**
   * view1 through view4 are typed only as View, so callers can change visibility or layout on them
   * but need a cast for anything specific to a subclass.
   */
  public final View view1;

  public final View view2;

  public final View view3;

  public final View view4;

  /**
   * Private, so instances come only from bind after it has confirmed every view; none of the
   * fields can be null.
   */
  private FormDialogBinding(FrameLayout rootView, GroupedCardView groupedCard, EditText input, TextView counter, TextView label1, TextView label2, TextView label3, ImageView image, FrameLayout frame, Button negativeButton, Button positiveButton, ProgressBar progress, View view1, View view2, View view3, View view4) {
    this.rootView = rootView;
    this.groupedCard = groupedCard;
    this.input = input;
    this.counter = counter;
    this.label1 = label1;
    this.label2 = label2;
    this.label3 = label3;
    this.image = image;
    this.frame = frame;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.progress = progress;
    this.view1 = view1;
    this.view2 = view2;
    this.view3 = view3;
    this.view4 = view4;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static FormDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FormDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and returns the layout's root; attaching happens below only when
    // requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.form_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree that has these fifteen ids and a FrameLayout root, including one inflated
   * elsewhere.
   */
  public static FormDialogBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.groupedCard;
      // A view of another class under this id fails at this assignment with ClassCastException
      // before the next id is tried.
      GroupedCardView groupedCard = ViewBindings.findChildViewById(rootView, id);
      if (groupedCard == null) {
        break missingId;
      }
      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }
      id = R.id.counter;
      TextView counter = ViewBindings.findChildViewById(rootView, id);
      if (counter == null) {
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
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }
      id = R.id.frame;
      FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }
      id = R.id.negativeButton;
      Button negativeButton = ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }
      id = R.id.positiveButton;
      Button positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }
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
      id = R.id.view4;
      View view4 = ViewBindings.findChildViewById(rootView, id);
      if (view4 == null) {
        break missingId;
      }
      // The FrameLayout cast happens only after all fifteen lookups have succeeded.
      return new FormDialogBinding((FrameLayout) rootView, groupedCard, input, counter, label1, label2, label3, image, frame, negativeButton, positiveButton, progress, view1, view2, view3, view4);
    }
    // For example, if the three labels exist but image does not, the break leaves id set to the
    // image id and the message ends in id/image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
