/*
 * Gives the follow-up shown after a "no" answer typed access to the contact and later buttons of
 * layout dialog_negative_feedback. The inflate methods create the views and pass them to bind,
 * which returns a binding only when both buttons are present.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * App-rating follow-up after "no": contact us or later.
 */
public final class NegativeFeedbackBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button contactButton;

  public final Button laterButton;

  private NegativeFeedbackBinding(LinearLayout rootView, Button contactButton, Button laterButton) {
    this.rootView = rootView;
    this.contactButton = contactButton;
    this.laterButton = laterButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the inflated root is neither attached nor given layout params from a container.
   */
  public static NegativeFeedbackBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is added to parent only after inflation, and only when attachToParent is true; a null
   * parent in that case fails in addView.
   */
  public static NegativeFeedbackBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_negative_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static NegativeFeedbackBinding bind(View rootView) {
    int id;
    // The lookups run in order, so when both buttons are missing the exception names
    // contactButton, the first one checked.
    missingId: {
      id = R.id.contactButton;
      Button contactButton = ViewBindings.findChildViewById(rootView, id);
      if (contactButton == null) {
        break missingId;
      }
      id = R.id.laterButton;
      Button laterButton = ViewBindings.findChildViewById(rootView, id);
      if (laterButton == null) {
        break missingId;
      }
      // The root view must be a LinearLayout, or the cast throws.
      return new NegativeFeedbackBinding((LinearLayout) rootView, contactButton, laterButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
