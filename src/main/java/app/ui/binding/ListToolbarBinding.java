/*
 * Holds the toolbar, title text, RecyclerView and progress bar of one list_toolbar tree under a
 * LinearLayout root. inflate builds the tree and bind resolves these four ids in that order. The
 * first missing id ends the labelled block and is reported in a NullPointerException by its
 * resource name. The root is cast only after all four lookups succeed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dornetix.reflex.R;

/**
 * Issue list screen (list_toolbar.xml): toolbar, footer text, horizontal list and loading indicator.
 */
public final class ListToolbarBinding implements ViewBinding {
  /**
   * Returned by getRoot and cast from the view passed to bind.
   */
  private final LinearLayout rootView;

  public final Toolbar toolbar;

  public final TextView titleView;

  /**
   * Only presence and type are checked here; no adapter or layout manager is set by this binding.
   */
  public final RecyclerView recyclerView;

  public final ProgressBar progressIndicator;

  private ListToolbarBinding(LinearLayout rootView, Toolbar toolbar, TextView titleView, RecyclerView recyclerView, ProgressBar progressIndicator) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.titleView = titleView;
    this.recyclerView = recyclerView;
    this.progressIndicator = progressIndicator;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ListToolbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null or addView throws NullPointerException.
   */
  public static ListToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ListToolbarBinding bind(View rootView) {
    int id;
    missingId: {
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

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      ProgressBar progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // Casting the root last means a tree with the right ids but another root type fails with
      // ClassCastException here.
      return new ListToolbarBinding((LinearLayout) rootView, toolbar, titleView, recyclerView, progressIndicator);
    }
    // id still holds the lookup that failed. For example, if recyclerView is missing, the message
    // ends in id/recyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
