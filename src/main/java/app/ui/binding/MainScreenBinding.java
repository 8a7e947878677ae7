/*
 * Binds the main screen: a FrameLayout root containing an app bar with a toolbar, a tab strip, a
 * HackViewPager, a circular progress indicator and a text view. Both inflate overloads end in
 * bind. bind requires all six child IDs and exposes the root both through getRoot and as
 * contentFrame.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import cz.dornetix.reflex.R;
import cz.dornetix.ui.HackViewPager;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MainScreenBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout contentFrame;

  public final AppBarLayout appBar;

  public final TextView iconText;

  public final CircularProgressIndicator progressIndicator;

  public final TabLayout tabLayout;

  public final MaterialToolbar toolbar;

  public final HackViewPager viewPager;

  private MainScreenBinding(FrameLayout rootView, FrameLayout contentFrame,
      AppBarLayout appBar, TextView iconText,
      CircularProgressIndicator progressIndicator, TabLayout tabLayout,
      MaterialToolbar toolbar, HackViewPager viewPager) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.appBar = appBar;
    this.iconText = iconText;
    this.progressIndicator = progressIndicator;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * This overload never adds the root to a parent, so the caller must attach getRoot.
   */
  public static MainScreenBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MainScreenBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached first so that bind can run on it whatever attachToParent is,
    // and addView attaches it only on request.
    View root = inflater.inflate(R.layout.main_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MainScreenBinding bind(View rootView) {
    int id;
    missingId: {
      // Casting before any lookup makes a root that is not a FrameLayout fail with
      // ClassCastException ahead of every ID check.
      FrameLayout contentFrame = (FrameLayout) rootView;

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // The ID here is R.id.iconText, while ListWithToolbarBinding fills its field of the same
      // name from R.id.textView.
      id = R.id.iconText;
      TextView iconText = ViewBindings.findChildViewById(rootView, id);
      if (iconText == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // findChildViewById is generic, so the cast to HackViewPager happens at this assignment. A
      // view of another class under this ID fails here with ClassCastException rather than with
      // the missing-view message.
      id = R.id.viewPager;
      HackViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new MainScreenBinding((FrameLayout) rootView, contentFrame, appBar, iconText,
          progressIndicator, tabLayout, toolbar, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
