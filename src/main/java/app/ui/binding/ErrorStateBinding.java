/*
 * Holds typed references to the retry button, icon, progress bar and message text of an
 * error-state layout whose root is a LinearLayout. Instances come only from bind, which looks up
 * each child by ID in a fixed order. It either returns an instance with every field filled or
 * throws at the first ID it cannot find. ListScreenBinding and ListWithToolbarBinding call bind on
 * the error-state view they find, so a change here affects both screens.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dornetix.reflex.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ErrorStateBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button retryButton;

  public final LinearLayout stateLayout;

  public final ImageView stateIcon;

  public final ProgressBar stateProgress;

  public final TextView stateText;

  private ErrorStateBinding(LinearLayout rootView, Button retryButton,
      LinearLayout stateLayout, ImageView stateIcon,
      ProgressBar stateProgress, TextView stateText) {
    this.rootView = rootView;
    this.retryButton = retryButton;
    this.stateLayout = stateLayout;
    this.stateIcon = stateIcon;
    this.stateProgress = stateProgress;
    this.stateText = stateText;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Each lookup runs inside the labeled block missingId, and a failed lookup breaks out while id
   * still holds the ID just tried, so the exception names the first missing view. Example: if
   * retryButton is found but stateIcon is not, id equals R.id.stateIcon at the break, and the
   * message ends with that ID's resource name.
   */
  public static ErrorStateBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.retryButton;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // stateLayout is the root itself, not a child, so a root that is not a LinearLayout fails
      // here with ClassCastException before the remaining lookups run.
      LinearLayout stateLayout = (LinearLayout) rootView;

      id = R.id.stateIcon;
      ImageView stateIcon = ViewBindings.findChildViewById(rootView, id);
      if (stateIcon == null) {
        break missingId;
      }

      // The progress field is named stateProgress, but it is looked up under R.id.progressIndicator.
      // Renaming that ID in the layout will break this bind.
      id = R.id.progressIndicator;
      ProgressBar stateProgress = ViewBindings.findChildViewById(rootView, id);
      if (stateProgress == null) {
        break missingId;
      }

      id = R.id.stateText;
      TextView stateText = ViewBindings.findChildViewById(rootView, id);
      if (stateText == null) {
        break missingId;
      }

      return new ErrorStateBinding((LinearLayout) rootView, retryButton, stateLayout, stateIcon,
          stateProgress, stateText);
    }
    // getResourceName turns the numeric ID into its readable resource name, so the message shows a
    // name rather than an int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
