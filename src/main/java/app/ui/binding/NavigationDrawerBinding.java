/*
 * Binds a navigation drawer layout that offers only bind and no inflate, so callers supply a view
 * already inflated or found. The FrameLayout root holds a LinearLayout, a NavigationView, a
 * NestedScrollView and three text views, each required by ID. The root is exposed both through
 * getRoot and as contentFrame.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.navigation.NavigationView;

import cz.dornetix.reflex.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class NavigationDrawerBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final FrameLayout contentFrame;

  public final LinearLayout drawerContent;

  public final NavigationView navigationView;

  public final NestedScrollView navigationViewScroll;

  public final TextView termsButton;

  public final TextView privacyButton;

  public final TextView paidContentTermsButton;

  private NavigationDrawerBinding(FrameLayout rootView, FrameLayout contentFrame,
      LinearLayout drawerContent, NavigationView navigationView,
      NestedScrollView navigationViewScroll, TextView termsButton,
      TextView privacyButton, TextView paidContentTermsButton) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.drawerContent = drawerContent;
    this.navigationView = navigationView;
    this.navigationViewScroll = navigationViewScroll;
    this.termsButton = termsButton;
    this.privacyButton = privacyButton;
    this.paidContentTermsButton = paidContentTermsButton;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Because this class has no inflate method, rootView must come from the caller, and its type
   * must be FrameLayout or the first cast throws.
   */
  public static NavigationDrawerBinding bind(View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a wrong root type is reported ahead of any missing
      // child.
      FrameLayout contentFrame = (FrameLayout) rootView;

      id = R.id.drawerContent;
      LinearLayout drawerContent = ViewBindings.findChildViewById(rootView, id);
      if (drawerContent == null) {
        break missingId;
      }

      id = R.id.navigationView;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.navigationViewScroll;
      NestedScrollView navigationViewScroll = ViewBindings.findChildViewById(rootView, id);
      if (navigationViewScroll == null) {
        break missingId;
      }

      // The footer links: terms, privacy, paid-content terms.
      id = R.id.termsButton;
      TextView termsButton = ViewBindings.findChildViewById(rootView, id);
      if (termsButton == null) {
        break missingId;
      }

      id = R.id.privacyButton;
      TextView privacyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyButton == null) {
        break missingId;
      }

      // This is the last lookup, so the constructor call below is reached only after all six
      // children have been found.
      id = R.id.paidContentTermsButton;
      TextView paidContentTermsButton = ViewBindings.findChildViewById(rootView, id);
      if (paidContentTermsButton == null) {
        break missingId;
      }

      // contentFrame and the rootView argument are the same object cast twice, so getRoot and
      // contentFrame always return the same view.
      return new NavigationDrawerBinding((FrameLayout) rootView, contentFrame, drawerContent,
          navigationView, navigationViewScroll, termsButton, privacyButton, paidContentTermsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
