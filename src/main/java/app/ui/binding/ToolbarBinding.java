/*
 * Binds layout toolbar_screen: a FrameLayout root whose app bar, toolbar and title text are looked
 * up by id and kept as final public fields. inflate builds the tree and passes it to bind. bind
 * checks the three ids in order and throws a NullPointerException carrying the resource name of
 * the first one that is missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import cz.dornetix.reflex.R;

/**
 * Binding of layout/toolbar_screen: an app bar with a toolbar and its title over a fragment
 * container (R.id.container).
 */
public final class ToolbarBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final AppBarLayout appBar;

  public final Toolbar toolbar;

  public final TextView titleView;

  private ToolbarBinding(FrameLayout rootView, AppBarLayout appBar, Toolbar toolbar, TextView titleView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.toolbar = toolbar;
    this.titleView = titleView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ToolbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. Attaching happens next, and is skipped when
    // attachToParent is false.
    View root = inflater.inflate(R.layout.toolbar_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ToolbarBinding bind(View rootView) {
    int id;
    // A break skips the return, and id then holds the id that failed. For example, it is
    // R.id.toolbar when appBar exists but toolbar does not.
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // Casting the root fails with ClassCastException unless it is a FrameLayout.
      return new ToolbarBinding((FrameLayout) rootView, appBar, toolbar, titleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
