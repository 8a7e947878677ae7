/*
 * Gives the rating dialog typed access to the three buttons of layout dialog_initial_rating. The
 * inflate methods build the view tree and pass it to bind, which looks up each button by id. A
 * binding comes back only when all three buttons are found; otherwise bind throws.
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
 * First app-rating question: yes, no, later.
 */
public final class InitialRatingBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button yesButton;

  public final Button noButton;

  public final Button laterButton;

  private InitialRatingBinding(LinearLayout rootView, Button yesButton, Button noButton, Button laterButton) {
    this.rootView = rootView;
    this.yesButton = yesButton;
    this.noButton = noButton;
    this.laterButton = laterButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the view stays detached and its root layout params are not
   * resolved against any container.
   */
  public static InitialRatingBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated unattached and then added by hand when attachToParent is true;
   * parent must then be non-null, or addView throws NullPointerException.
   */
  public static InitialRatingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_initial_rating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static InitialRatingBinding bind(View rootView) {
    int id;
    // Any missing button breaks out with id still set to the id that failed, so the message names
    // it; for example, a layout without noButton reports the resource name of R.id.noButton.
    missingId: {
      id = R.id.yesButton;
      Button yesButton = ViewBindings.findChildViewById(rootView, id);
      if (yesButton == null) {
        break missingId;
      }
      id = R.id.noButton;
      Button noButton = ViewBindings.findChildViewById(rootView, id);
      if (noButton == null) {
        break missingId;
      }
      id = R.id.laterButton;
      Button laterButton = ViewBindings.findChildViewById(rootView, id);
      if (laterButton == null) {
        break missingId;
      }
      // The cast requires the layout's root to be a LinearLayout; any other root throws
      // ClassCastException.
      return new InitialRatingBinding((LinearLayout) rootView, yesButton, noButton, laterButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
