/*
 * Binds layout dialog_update to typed fields for its confirm and cancel buttons, used by the
 * update sheet. The inflate methods create the view tree and pass it to bind. bind resolves both
 * ids and throws a NullPointerException naming the missing id when either button is absent.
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
 * Optional app update sheet.
 */
public final class UpdateDialogBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button confirmButton;

  public final Button cancelButton;

  private UpdateDialogBinding(LinearLayout rootView, Button confirmButton, Button cancelButton) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form: no parent and no attachment.
   */
  public static UpdateDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The attach flag is applied by hand after inflating with attach false; a true flag with a null
   * parent throws NullPointerException from addView.
   */
  public static UpdateDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static UpdateDialogBinding bind(View rootView) {
    int id;
    // confirmButton is checked before cancelButton, so a layout lacking both reports
    // confirmButton.
    missingId: {
      id = R.id.confirmButton;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }
      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }
      // Requires a LinearLayout as the layout's root, since the cast would otherwise throw.
      return new UpdateDialogBinding((LinearLayout) rootView, confirmButton, cancelButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
