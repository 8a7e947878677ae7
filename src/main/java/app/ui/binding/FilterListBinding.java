/*
 * Holds typed references to the filter_list tree: a coordinator root, a content frame, a header, a
 * toolbar, title and subtitle texts, two FilterChip filters, a RecyclerView, a SwipeRefreshLayout,
 * a progress bar and an empty-state text. Both inflate overloads end in bind. bind resolves eleven
 * required children in a fixed order and stops at the first one that is missing, throwing a
 * NullPointerException that names its resource. The root itself is never looked up by id; it is
 * cast to CoordinatorLayout only when the constructor is called, after every lookup has succeeded.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.common.FilterChip;

/** Binding of layout filter_list (the online-feed screen). */
public final class FilterListBinding implements ViewBinding {
  /**
   * Returned by getRoot; the coordinator field refers to the same instance.
   */
  private final CoordinatorLayout rootView;

  /**
   * Alias of the root, set from the same constructor argument rather than found by id.
   */
  public final CoordinatorLayout coordinator;

  public final FrameLayout contentFrame;

  public final LinearLayout headerLayout;

  public final Toolbar toolbar;

  public final TextView titleView;

  public final TextView subtitleView;

  /**
   * The lookup's generic return is cast at the assignment, so a view of another class under this
   * id fails there with ClassCastException.
   */
  public final FilterChip firstFilter;

  public final FilterChip secondFilter;

  public final RecyclerView recyclerView;

  public final SwipeRefreshLayout refreshLayout;

  public final ProgressBar progressIndicator;

  public final TextView emptyView;

  private FilterListBinding(CoordinatorLayout rootView, FrameLayout contentFrame,
      LinearLayout headerLayout, Toolbar toolbar, TextView titleView, TextView subtitleView,
      FilterChip firstFilter, FilterChip secondFilter, RecyclerView recyclerView,
      SwipeRefreshLayout refreshLayout, ProgressBar progressIndicator, TextView emptyView) {
    this.rootView = rootView;
    // Assigned from rootView so that the two fields cannot refer to different views.
    this.coordinator = rootView;
    this.contentFrame = contentFrame;
    this.headerLayout = headerLayout;
    this.toolbar = toolbar;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.firstFilter = firstFilter;
    this.secondFilter = secondFilter;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.progressIndicator = progressIndicator;
    this.emptyView = emptyView;
  }

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static FilterListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FilterListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the view itself; attaching is done below only on request, and in
    // that case parent must be non-null.
    View root = inflater.inflate(R.layout.filter_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every listed id must exist below rootView. When several are missing, the one checked first in
   * this order is the one reported.
   */
  public static FilterListBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.contentFrame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }
      id = R.id.headerLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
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
      id = R.id.subtitleView;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }
      id = R.id.firstFilter;
      FilterChip firstFilter = ViewBindings.findChildViewById(rootView, id);
      if (firstFilter == null) {
        break missingId;
      }
      id = R.id.secondFilter;
      FilterChip secondFilter = ViewBindings.findChildViewById(rootView, id);
      if (secondFilter == null) {
        break missingId;
      }
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }
      id = R.id.refreshLayout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }
      id = R.id.progressIndicator;
      ProgressBar progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }
      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }
      // The root is cast only here, so a root of another type passes every lookup and then fails
      // with ClassCastException.
      return new FilterListBinding((CoordinatorLayout) rootView, contentFrame, headerLayout,
          toolbar, titleView, subtitleView, firstFilter, secondFilter, recyclerView,
          refreshLayout, progressIndicator, emptyView);
    }
    // id holds the last id attempted. For example, if toolbar is present but titleView is not, the
    // message names id/titleView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
