/*
 * Binds the filter form layout: two buttons, a title, a FilterChip, two text inputs, a label, a
 * circular progress indicator, a detail text, a checkbox and a plain text view, held in public
 * final fields under a LinearLayout root. inflate builds the view tree and hands it to bind. bind
 * finds each child by ID and builds the instance only when all eleven are present. Several fields
 * have names that differ from both their constructor parameters and their lookup IDs, so read the
 * field-to-ID mapping from bind and the constructor together.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.common.FilterChip;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FilterFormBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button cancelButton;

  public final Button dialogOkButton;

  public final TextView titleText;

  public final FilterChip filterChip;

  public final EditText emailInput;

  public final EditText inputValue;

  public final TextView labelText;

  public final CircularProgressIndicator progressIndicator;

  public final TextView detailText;

  public final CheckBox checkBox;

  public final TextView textView;

  /**
   * Parameters are named after the lookups in bind, not after the fields they fill: filterTitle
   * goes to titleText, filterTypeChip to filterChip, idEditText to emailInput, loadingIndicator to
   * progressIndicator, showAllText to detailText and showAllWorkplacesCheckbox to checkBox. Keep
   * the argument order in bind's call in step with this list, because several parameters share the
   * type TextView or EditText and a swap would still compile.
   */
  private FilterFormBinding(LinearLayout rootView, Button cancelButton,
      Button dialogOkButton, TextView filterTitle,
      FilterChip filterTypeChip, EditText idEditText, EditText inputValue,
      TextView labelText, CircularProgressIndicator loadingIndicator,
      TextView showAllText, CheckBox showAllWorkplacesCheckbox,
      TextView textView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.dialogOkButton = dialogOkButton;
    this.titleText = filterTitle;
    this.filterChip = filterTypeChip;
    this.emailInput = idEditText;
    this.inputValue = inputValue;
    this.labelText = labelText;
    this.progressIndicator = loadingIndicator;
    this.detailText = showAllText;
    this.checkBox = showAllWorkplacesCheckbox;
    this.textView = textView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The view is inflated against parent but not attached, so parent only supplies layout
   * parameters. It is added afterwards with addView when attachToParent is true, which needs a
   * non-null parent. bind then runs on the new root either way.
   */
  public static FilterFormBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.filter_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Several fields use IDs from other layouts rather than their own names. titleText uses
   * dialogTitle, labelText uses hintText, emailInput idEditText, detailText showAllText and
   * checkBox showAllWorkplacesCheckbox. The layout must keep those IDs.
   */
  public static FilterFormBinding bind(View rootView) {
    // id is declared outside the labeled block so that it still holds the last ID tried when a
    // lookup fails and control jumps to the exception below.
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
      TextView filterTitle = ViewBindings.findChildViewById(rootView, id);
      if (filterTitle == null) {
        break missingId;
      }

      id = R.id.filterTypeChip;
      FilterChip filterTypeChip = ViewBindings.findChildViewById(rootView, id);
      if (filterTypeChip == null) {
        break missingId;
      }

      id = R.id.idEditText;
      EditText idEditText = ViewBindings.findChildViewById(rootView, id);
      if (idEditText == null) {
        break missingId;
      }

      id = R.id.inputValue;
      EditText inputValue = ViewBindings.findChildViewById(rootView, id);
      if (inputValue == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // This uses R.id.progressIndicator, the same ID that ErrorStateBinding, LoginFormBinding and
      // MainScreenBinding look up, so any layout any of them binds must keep a view under that
      // exact ID.
      id = R.id.progressIndicator;
      CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.showAllText;
      TextView showAllText = ViewBindings.findChildViewById(rootView, id);
      if (showAllText == null) {
        break missingId;
      }

      id = R.id.showAllWorkplacesCheckbox;
      CheckBox showAllWorkplacesCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (showAllWorkplacesCheckbox == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after every child is found, so a layout
      // missing a child reports the missing ID before a wrong root type can surface as
      // ClassCastException.
      return new FilterFormBinding((LinearLayout) rootView, cancelButton, dialogOkButton, filterTitle,
          filterTypeChip, idEditText, inputValue, labelText, loadingIndicator, showAllText,
          showAllWorkplacesCheckbox, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
