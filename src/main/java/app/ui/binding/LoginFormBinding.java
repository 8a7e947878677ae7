/*
 * Binds the login form: cancel and OK buttons, a title, one text input, a hint line, a circular
 * progress indicator and another text view under a LinearLayout root. inflate hands the new root
 * to bind, which checks seven child IDs in order and stops at the first one missing. Four views
 * are stored under field names that differ from their lookup IDs, and the constructor does that
 * mapping.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import cz.dornetix.reflex.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LoginFormBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button cancelButton;

  public final Button dialogOkButton;

  public final TextView titleText;

  public final EditText inputField;

  public final TextView subtitleText;

  public final CircularProgressIndicator progressIndicator;

  public final TextView textView;

  /**
   * Parameters map to fields as follows: dialogTitle to titleText, editText to inputField,
   * hintText to subtitleText and progress to progressIndicator. The other parameters keep their
   * names.
   */
  private LoginFormBinding(LinearLayout rootView, Button cancelButton,
      Button dialogOkButton, TextView dialogTitle, EditText editText,
      TextView hintText, CircularProgressIndicator progress,
      TextView textView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.dialogOkButton = dialogOkButton;
    this.titleText = dialogTitle;
    this.inputField = editText;
    this.subtitleText = hintText;
    this.progressIndicator = progress;
    this.textView = textView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The root is inflated unattached and added to parent only when attachToParent is true, so
   * parent must be non-null in that case.
   */
  public static LoginFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.login_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A failed lookup breaks out of missingId with id set to the ID just tried. Example: with every
   * view present except hintText, the first four lookups pass, and the message names the hintText
   * resource.
   */
  public static LoginFormBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.dialogOkButton;
      Button dialogOkButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogOkButton == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.editText;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      // The CircularProgressIndicator field progressIndicator is looked up under the shared ID
      // R.id.progressIndicator.
      id = R.id.progressIndicator;
      CircularProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root cast happens last, so a missing child ID is reported before a wrong root type can
      // throw ClassCastException.
      return new LoginFormBinding((LinearLayout) rootView, cancelButton, dialogOkButton, dialogTitle, editText, hintText, progress, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
