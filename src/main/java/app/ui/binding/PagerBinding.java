/*
 * Holds the ViewPager, top, bottom and dots layouts and the next and skip buttons of the
 * activity_intro tree under a FrameLayout root. Both inflate overloads inflate that layout and
 * hand its root to bind. bind looks up the six required ids in a fixed order and builds the holder
 * only if all are found. Otherwise the id of the first failed lookup is turned into a resource
 * name in a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;
import cz.dornetix.reflex.R;

/**
 * Intro screen: page pager, dots and the next and skip buttons.
 */
public final class PagerBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * The androidx.viewpager widget; this binding only finds it and sets no adapter.
   */
  public final ViewPager viewPager;

  public final LinearLayout topLayout;

  public final LinearLayout bottomLayout;

  /**
   * Only the container is bound; any dot views inside it are not part of this binding.
   */
  public final LinearLayout dotsLayout;

  public final Button nextButton;

  public final Button skipButton;

  private PagerBinding(FrameLayout rootView, ViewPager viewPager, LinearLayout topLayout, LinearLayout bottomLayout, LinearLayout dotsLayout, Button nextButton, Button skipButton) {
    this.rootView = rootView;
    this.viewPager = viewPager;
    this.topLayout = topLayout;
    this.bottomLayout = bottomLayout;
    this.dotsLayout = dotsLayout;
    this.nextButton = nextButton;
    this.skipButton = skipButton;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static PagerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflates activity_intro. Binding another tree through bind works only if that tree has the
    // same six ids and a FrameLayout root.
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in declaration order, so when several ids are missing, the one reported is the
   * earliest in this sequence.
   */
  public static PagerBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.viewPager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }
      id = R.id.topLayout;
      LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }
      id = R.id.bottomLayout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }
      id = R.id.dotsLayout;
      LinearLayout dotsLayout = ViewBindings.findChildViewById(rootView, id);
      if (dotsLayout == null) {
        break missingId;
      }
      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }
      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }
      // The root cast comes after all lookups, so a wrong root type throws ClassCastException, not
      // the missing-id error.
      return new PagerBinding((FrameLayout) rootView, viewPager, topLayout, bottomLayout, dotsLayout, nextButton, skipButton);
    }
    // For example, with nextButton present and skipButton absent, id ends as the skipButton id and
    // the message ends in id/skipButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
