/*
 * Runs an overlay menu for an article. A panel animates in and out, with buttons for subscribing,
 * signing in, text size and saving that pass taps to a MenuListener, plus a row of font-size steps
 * and a save icon and label. initViews must run first: it hides the overlay, measures it once to
 * fix the buttons panel size, and binds the views the other methods use. showMenu and hideMenu set
 * the overlay's visibility around their animations and notify an OpenListener. Both share the
 * animating flag, which keeps isMenuShown false while any animation runs.
 */
package cz.dornetix.reflex.ui.article;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dornetix.reflex.R;

public class ArticleMenu extends RelativeLayout {
    private MenuListener menuListener;
    private OpenListener openListener;
    private LinearLayout fontSizeContainer;
    private TextView saveLabel;
    private ImageView saveIcon;
    private View menuPanel;
    private View toggleButton;
    /**
     * True from an animation's start to its end. While it is set, isMenuShown returns false, so a
     * toggle tap during an animation is ignored.
     */
    private boolean animating = false;

    public ArticleMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The toggle only closes the menu, and only when the menu is fully shown and not animating.
     */
    private void handleToggleClick(View v) {
        if (isMenuShown()) {
            hideMenu();
        }
    }

    private void handleSubscribeClick(View v) {
        if (menuListener != null) {
            menuListener.onSubscribeClick();
        }
    }

    private void handleSignInClick(View v) {
        if (menuListener != null) {
            menuListener.onSignInClick();
        }
    }

    private void handleTextSizeClick(View v) {
        if (menuListener != null) {
            menuListener.onTextSizeClick();
        }
    }

    private void handleSaveClick(View v) {
        if (menuListener != null) {
            menuListener.onSaveClick();
        }
    }

    /**
     * The OpenListener gets false straight away, while the overlay stays visible until the hide
     * animation ends.
     */
    public void hideMenu() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_article_menu_hide);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                animating = true;
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
            @Override public void onAnimationEnd(Animation animation) {
                // The overlay is hidden only here, after the panel's animation has finished
                // playing.
                setVisibility(GONE);
                animating = false;
            }
        });
        menuPanel.startAnimation(anim);

        if (openListener != null) {
            openListener.onOpenChanged(false);
        }
    }

    public void initViews() {
        // Default just skip menu in beginning.
        setVisibility(GONE);
        // Measuring with 0 specs (UNSPECIFIED) lets the children take their wanted size even while
        // the overlay is GONE, so the buttons panel has a measured size before any layout pass.
        measure(0, 0);
        toggleButton = findViewById(R.id.toggle_menu);
        toggleButton.setOnClickListener(this::handleToggleClick);

        menuPanel = findViewById(R.id.article_menu_panel);
        View buttonsPanel = menuPanel.findViewById(R.id.buttons_wrapper);

        // Writes the measured size back as a fixed width and height, pinning the buttons panel to
        // the size found by the measure above.
        int menuWidth = buttonsPanel.getMeasuredWidth();
        int menuHeight = buttonsPanel.getMeasuredHeight();
        buttonsPanel.getLayoutParams().width = menuWidth;
        buttonsPanel.getLayoutParams().height = menuHeight;

        // Size the containers to the measured menu size.
        buttonsPanel.findViewById(R.id.buttons_main_wrapper).getLayoutParams().width = LayoutParams.MATCH_PARENT;
        buttonsPanel.findViewById(R.id.buttons_secondary_wrapper).getLayoutParams().height = LayoutParams.MATCH_PARENT;
        // The text scroll and the bottom hide strip get the same measured width as the buttons
        // panel.
        findViewById(R.id.articlemenu_text_scroll).getLayoutParams().width = menuWidth;
        RelativeLayout.LayoutParams scrollbarParams = (LayoutParams) findViewById(R.id.article_menu_scrollbar_wrapper).getLayoutParams();
        // Pins the scrollbar wrapper to its parent's right edge.
        scrollbarParams.addRule(ALIGN_PARENT_RIGHT);
        findViewById(R.id.article_menu_panel_hide_bottom).getLayoutParams().width = menuWidth;

        fontSizeContainer = findViewById(R.id.article_menu_font_size_container);
        saveIcon = findViewById(R.id.article_menu_save_icon);
        saveLabel = findViewById(R.id.menu_added_label);

        findViewById(R.id.article_menu_user_get_level).setOnClickListener(this::handleSubscribeClick);
        findViewById(R.id.article_menu_user_signin).setOnClickListener(this::handleSignInClick);
        findViewById(R.id.article_menu_user_changes).setOnClickListener(this::handleTextSizeClick);
        findViewById(R.id.article_menu_user_article_save).setOnClickListener(this::handleSaveClick);
    }

    /**
     * Returns false during a show or hide animation, even though the overlay is visible then.
     */
    public boolean isMenuShown() {
        return getVisibility() == VISIBLE && !animating;
    }

    /**
     * Only edits the panel's existing layout params and makes no layout request, so the new
     * margins take effect on the next layout pass.
     */
    public void setMenuMargins(int right, int top) {
        RelativeLayout.LayoutParams params = (LayoutParams) menuPanel.getLayoutParams();
        params.setMargins(0, top, right, 0);
    }

    /**
     * The overlay is made visible before the show animation starts. When the animation ends, focus
     * and an accessibility focus event go to the toggle button.
     */
    public void showMenu() {
        setVisibility(VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_article_menu_show);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                animating = true;
            }
            @Override public void onAnimationRepeat(Animation animation) {
            }
            @Override public void onAnimationEnd(Animation animation) {
                animating = false;
                toggleButton.requestFocus();
                toggleButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });
        menuPanel.startAnimation(anim);

        if (openListener != null) {
            openListener.onOpenChanged(true);
        }
    }

    /**
     * Saved shows the remove icon and label; not saved shows the save icon and the first-save
     * label.
     */
    public void setArticleSaved(boolean saved) {
        saveIcon.setImageResource(saved ? R.drawable.remove_save : R.drawable.save_article);
        saveLabel.setText(saved ? R.string.remove_saved_article : R.string.article_first_save_menu);
    }

    /**
     * Shows or hides the same buttons panel that initViews sized.
     */
    public void setBottomPanelVisible(boolean visible) {
        View lowerPanel = menuPanel.findViewById(R.id.buttons_wrapper);
        lowerPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables children up to and including index and disables the rest. With five children and
     * index 2, children 0 to 2 are enabled and 3 and 4 disabled. A negative index disables all of
     * them, and any index at or past the last child enables all of them.
     */
    public void setFontSize(int index) {
        for (int i = 0; i < fontSizeContainer.getChildCount(); i++) {
            fontSizeContainer.getChildAt(i).setEnabled(i <= index);
        }
    }

    public void setListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setOpenListener(OpenListener openListener) {
        this.openListener = openListener;
    }

    public void setTextToSpeechEnabled(boolean isEnabled) {

    }

    /**
     * Each method is called from its button's click handler, and only while a listener is set.
     */
    public interface MenuListener {
        void onSubscribeClick();
        void onSignInClick();
        void onTextSizeClick();
        void onSaveClick();
    }

    /**
     * Gets true from showMenu and false from hideMenu, each as the animation starts rather than
     * when it ends.
     */
    public interface OpenListener {
        void onOpenChanged(boolean open);
    }
}
