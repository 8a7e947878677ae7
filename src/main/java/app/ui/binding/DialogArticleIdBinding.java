/*
 * Wraps dialog_article_id and gives dialog code direct access to its one EditText. The input is
 * resolved once in bind, so a layout without it throws there rather than later when the input is
 * read.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * Dialog content with one input for an article id.
 */
public final class DialogArticleIdBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final EditText input;

  private DialogArticleIdBinding(FrameLayout rootView, EditText input) {
    this.rootView = rootView;
    this.input = input;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static DialogArticleIdBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only lends layout parameters; attaching is done afterwards with addView, so
   * attachToParent true needs a non-null parent.
   */
  public static DialogArticleIdBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_article_id, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogArticleIdBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }
      // The cast requires the layout's root to be a FrameLayout; any other root type ends in a
      // ClassCastException.
      return new DialogArticleIdBinding((FrameLayout) rootView, input);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
