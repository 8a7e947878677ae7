/*
 * Wraps layout dialog_positive_rating, the follow-up after a "yes", exposing its rate and later
 * buttons as fields. The inflate methods produce the views and hand them to bind. bind returns a
 * binding only if both buttons are found and throws naming the first absent one otherwise.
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
 * App-rating follow-up after "yes": rate in the store or later.
 */
public final class PositiveRatingBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button rateButton;

  public final Button laterButton;

  private PositiveRatingBinding(LinearLayout rootView, Button rateButton, Button laterButton) {
    this.rootView = rootView;
    this.rateButton = rateButton;
    this.laterButton = laterButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attach false, leaving the caller to place the root view.
   */
  public static PositiveRatingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent adds the new root to parent after inflation; parent cannot be null when it is
   * true.
   */
  public static PositiveRatingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_positive_rating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PositiveRatingBinding bind(View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it holds exactly the id that was not
    // found, e.g. R.id.laterButton when only the rate button exists.
    missingId: {
      id = R.id.rateButton;
      Button rateButton = ViewBindings.findChildViewById(rootView, id);
      if (rateButton == null) {
        break missingId;
      }
      id = R.id.laterButton;
      Button laterButton = ViewBindings.findChildViewById(rootView, id);
      if (laterButton == null) {
        break missingId;
      }
      // Fails with ClassCastException if the layout's root is not a LinearLayout.
      return new PositiveRatingBinding((LinearLayout) rootView, rateButton, laterButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
