/*
 * Wraps the button_card layout and resolves its one required button into a field. Each inflate
 * path ends in bind, which throws at once if the button is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import cz.dornetix.reflex.R;

/**
 * Card with a single button (the login card of a discussion).
 */
public final class ButtonCardBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final Button button;

  private ButtonCardBinding(FrameLayout rootView, Button button) {
    this.rootView = rootView;
    this.button = button;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ButtonCardBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; attaching happens afterwards with
   * addView, so attachToParent true needs a non-null parent.
   */
  public static ButtonCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ButtonCardBinding bind(View rootView) {
    int id;
    // Breaking out of this block skips the constructor, and id still holds the failed lookup,
    // which the exception below names.
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }
      return new ButtonCardBinding((FrameLayout) rootView, button);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
