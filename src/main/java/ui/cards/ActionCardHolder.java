/*
 * Binds one comment (Post) into a toolbar-style card with the author nick, date, message, avatar
 * or initials, a like icon with count, and thread decorations. Those decorations appear or hide
 * according to card style, nesting level, selection and expansion. The three buttons forward
 * clicks to an ActionListener with the bound post and this holder, but only once bindItem has
 * stored a post and setListener a listener. Messages containing "@" go through applyMarkup, which
 * turns {@name} markers into bold highlighted spans. Posts that are not OK hide their text and
 * show a pending or automod notice instead.
 */
package ui.cards;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.article.Post;
import app.cnc.ImageCache;
import app.download.AppSettings;
import app.download.AppConfig;
import app.ui.binding.ToolbarCardBinding;

import views.MarkupSpan;

import base.BaseViewHolder;

import cz.dornetix.reflex.R;

public class ActionCardHolder extends BaseViewHolder {

  private ActionListener listener;
  private Post post;

  /**
   * Each callback receives the bound post and this holder, so the receiver can call back into the
   * same card, for example bindCounter or setActionEnabled.
   */
  public interface ActionListener {

    void onActionRequested(Post post, ActionCardHolder holder);

    void onOverflowRequested(Post post, ActionCardHolder holder);

    void onAlternateActionRequested(Post post, ActionCardHolder holder);
  }

  private ActionCardHolder(ToolbarCardBinding binding) {
    super(binding);
    binding.groupedCard.setBaseMargin(getResources().getDimensionPixelSize(R.dimen.padding_dialog_content));
    binding.groupedCard.setCornerRadius(getResources().getDimension(R.dimen.card_corner_stack));
    // materialButton is shown only for OK, moderated posts (see bindItem); imageButton1 is the
    // overflow button returned by getOverflowButton, and imageButton2 is the main action whose
    // icon bindCounter sets.
    binding.materialButton.setOnClickListener(view -> onAlternateActionClicked(view));
    binding.imageButton1.setOnClickListener(view -> onOverflowClicked(view));
    binding.imageButton2.setOnClickListener(view -> onMainActionClicked(view));
    // In debug builds only, long-pressing image2 toggles the message title; image2 is visible only
    // for posts that are not OK, whose title bindItem hides, so this reveals the held-back text.
    if (AppConfig.isDebugEnabled()) {
      binding.image2.setOnLongClickListener(view -> {
        if (binding.title.getVisibility() != View.VISIBLE) {
          binding.title.setVisibility(View.VISIBLE);
        } else {
          binding.title.setVisibility(View.GONE);
        }
        return true;
      });
    }
  }

  public static ActionCardHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new ActionCardHolder(ToolbarCardBinding.inflate(inflater, parent, false));
  }

  private void onAlternateActionClicked(View view) {
    // Clicks that arrive before a post is bound or while no listener is set are ignored; all three
    // handlers use the same guard.
    if (listener != null && post != null) {
      listener.onAlternateActionRequested(post, this);
    }
  }

  private void onOverflowClicked(View view) {
    if (listener != null && post != null) {
      listener.onOverflowRequested(post, this);
    }
  }

  private void onMainActionClicked(View view) {
    if (listener != null && post != null) {
      listener.onActionRequested(post, this);
    }
  }

  // Renders {@name} markers as bold, highlighted spans
  private void applyMarkup(String message) {
    // Scans left to right: plain text up to each "{@" is appended as is, the marker through its
    // next "}" becomes a span, and scanning resumes after that "}". For "Hi {@bob}!" the result is
    // "Hi ", a bold highlighted "@bob", then "!".
    SpannableStringBuilder span = new SpannableStringBuilder();
    int pos = 0;
    int newpos;
    while (pos < message.length()) {
      int startpos = message.indexOf("{@", pos);
      // No further marker, so the rest is appended plain and the loop ends; a message that ends
      // right after a marker leaves the loop through the while condition instead.
      if (startpos < 0) {
        span.append(message.substring(pos));
        break;
      }
      int endpos = message.indexOf("}", startpos);
      // An opening "{@" with no closing "}" keeps the whole remainder, braces included, as plain
      // text.
      if (endpos < 0) {
        span.append(message.substring(pos));
        break;
      }
      newpos = endpos + 1;
      span.append(message.substring(pos, startpos));
      // Strips the braces but keeps the "@", so "{@bob}" is shown as "@bob".
      String sub = message.substring(startpos, newpos).replace("{", "").replace("}", "");
      int textColor = getContext().getColor(R.color.colorButtonTextMark);
      int bgColor = getContext().getColor(R.color.colorButtonBackgroundMark);
      float cornerRadius = getResources().getDimension(R.dimen.fabCorners);
      float paddingHorizontal = getResources().getDimension(R.dimen.padding_icon_smallerer);
      float paddingVertical = getResources().getDimension(R.dimen.padding_icon_smallerer);
      // Lifts the highlight by two density-independent pixels using the system display density; at
      // density 3 this is -4 * 3 / 2 = -6 px.
      float offsetVertical = -4 * Resources.getSystem().getDisplayMetrics().density / 2;
      SpannableString spanItem = new SpannableString(sub);
      // Both spans cover the whole marker text; EXCLUSIVE_EXCLUSIVE keeps them from spreading onto
      // text appended after it.
      spanItem.setSpan(new StyleSpan(Typeface.BOLD), 0, spanItem.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spanItem.setSpan(new MarkupSpan(textColor, bgColor, paddingHorizontal, paddingVertical, offsetVertical, cornerRadius), 0, spanItem.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      span.append(spanItem);
      pos = newpos;
    }
    ((ToolbarCardBinding) binding).title.setText(span);
  }

  public ImageButton getOverflowButton() {
    return ((ToolbarCardBinding) binding).imageButton1;
  }

  /**
   * Stores the post that the click handlers pass on, so clicks reach the listener only after this
   * has run.
   */
  public void bindItem(Post post, int cardStyle) {
    this.post = post;
    ((ToolbarCardBinding) binding).label3.setText(post.nick);
    ((ToolbarCardBinding) binding).label1.setText(post.dateText);
    // Only messages containing "@" go through the span builder; a message with "@" but no "{@"
    // marker passes through applyMarkup and comes out as the same plain text.
    if (!post.message.contains("@")) {
      ((ToolbarCardBinding) binding).title.setText(post.message);
    } else {
      applyMarkup(post.message);
    }
    // OK posts show their text and toolbar container, and the alternate button only when also
    // moderated; other posts hide text, toolbar and alternate button and show a notice with image2
    // instead.
    if (post.isOk()) {
      ((ToolbarCardBinding) binding).container2.setVisibility(View.VISIBLE);
      ((ToolbarCardBinding) binding).title.setVisibility(View.VISIBLE);
      ((ToolbarCardBinding) binding).label5.setVisibility(View.GONE);
      ((ToolbarCardBinding) binding).image2.setVisibility(View.GONE);
      if (post.isModerated()) {
        ((ToolbarCardBinding) binding).materialButton.setVisibility(View.VISIBLE);
      } else {
        ((ToolbarCardBinding) binding).materialButton.setVisibility(View.GONE);
      }
    } else {
      ((ToolbarCardBinding) binding).container2.setVisibility(View.GONE);
      ((ToolbarCardBinding) binding).title.setVisibility(View.GONE);
      ((ToolbarCardBinding) binding).label5.setVisibility(View.VISIBLE);
      ((ToolbarCardBinding) binding).image2.setVisibility(View.VISIBLE);
      ((ToolbarCardBinding) binding).materialButton.setVisibility(View.GONE);
      // hasStatusIssue selects the automod notice; otherwise the post is shown as pending.
      if (post.hasStatusIssue()) {
        ((ToolbarCardBinding) binding).label5.setText(R.string.label_comment_automod);
      } else {
        ((ToolbarCardBinding) binding).label5.setText(R.string.label_comment_pending);
      }
    }
    // Without an avatar URL the image is cleared, so a reused holder does not keep a previous
    // author's picture, and the nick's initials are shown in its place.
    if (post.avatar != null) {
      ImageCache.request(post.avatar).into(((ToolbarCardBinding) binding).image);
      ((ToolbarCardBinding) binding).label2.setVisibility(View.GONE);
      ((ToolbarCardBinding) binding).label2.setText(null);
    } else {
      ((ToolbarCardBinding) binding).image.setImageBitmap(null);
      ((ToolbarCardBinding) binding).label2.setVisibility(View.VISIBLE);
      ((ToolbarCardBinding) binding).label2.setText(AppSettings.getInitials(post.nick));
    }
    bindCounter(post);
    // Re-enables the main action on every bind, undoing an earlier setActionEnabled(false) on this
    // holder.
    setActionEnabled(true);
    ((ToolbarCardBinding) binding).groupedCard.setCardStyle(cardStyle);
    // Styles 0 and 1 hide all side decorations; style 1 shows view2 only for a selected post,
    // style 0 never.
    if (cardStyle == 1 || cardStyle == 0) {
      ((ToolbarCardBinding) binding).view1.setVisibility(View.GONE);
      ((ToolbarCardBinding) binding).frame1.setVisibility(View.GONE);
      ((ToolbarCardBinding) binding).view3.setVisibility(View.GONE);
      ((ToolbarCardBinding) binding).frame2.setVisibility(View.GONE);
      if (cardStyle == 0) {
        ((ToolbarCardBinding) binding).view2.setVisibility(View.GONE);
      } else {
        ((ToolbarCardBinding) binding).view2.setVisibility(!post.selected ? View.GONE : View.VISIBLE);
      }
    } else {
      if (post.selected) {
        ((ToolbarCardBinding) binding).view1.setVisibility(View.VISIBLE);
      } else {
        ((ToolbarCardBinding) binding).view1.setVisibility(View.GONE);
      }
      // view3 appears only for expanded posts nested deeper than level 1.
      if (post.expanded && post.level > 1) {
        ((ToolbarCardBinding) binding).view3.setVisibility(View.VISIBLE);
      } else {
        ((ToolbarCardBinding) binding).view3.setVisibility(View.GONE);
      }
      ((ToolbarCardBinding) binding).frame1.setVisibility(View.INVISIBLE);
      // frame1 was just set INVISIBLE so it keeps its space at other levels; level 1 shows it,
      // hides frame2, and shows view2 only when expanded.
      if (post.level == 1) {
        ((ToolbarCardBinding) binding).frame1.setVisibility(View.VISIBLE);
        ((ToolbarCardBinding) binding).frame2.setVisibility(View.GONE);
        ((ToolbarCardBinding) binding).view2.setVisibility(post.expanded ? View.VISIBLE : View.GONE);
      }
      // Level 2 shows frame2 and keeps view2's space as INVISIBLE.
      if (post.level == 2) {
        ((ToolbarCardBinding) binding).frame2.setVisibility(View.VISIBLE);
        ((ToolbarCardBinding) binding).view2.setVisibility(View.INVISIBLE);
      }
      // Deeper levels keep frame2's space but hide it, and drop view2 entirely.
      if (post.level > 2) {
        ((ToolbarCardBinding) binding).frame2.setVisibility(View.INVISIBLE);
        ((ToolbarCardBinding) binding).view2.setVisibility(View.GONE);
      }
      // Style 3 overrides whatever the level checks chose for view2.
      if (cardStyle == 3) {
        ((ToolbarCardBinding) binding).view2.setVisibility(View.GONE);
      }
    }
  }

  public ActionCardHolder setListener(ActionListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * Public so the like icon and count can be refreshed without a full bind. A positive rating
   * shows the coloured like icon, zero or negative the monochrome one; label4 shows the plus
   * count, e.g. 12 as "12".
   */
  public void bindCounter(Post post) {
    if (post.rating > 0) {
      ((ToolbarCardBinding) binding).imageButton2.setImageResource(R.drawable.ic_action_like);
    } else {
      ((ToolbarCardBinding) binding).imageButton2.setImageResource(R.drawable.ic_action_like_bw);
    }
    ((ToolbarCardBinding) binding).label4.setText(Integer.toString(post.plus));
  }

  /**
   * Only the main action (imageButton2) is affected; the overflow and alternate buttons are left
   * as they are.
   */
  public void setActionEnabled(boolean enabled) {
    ((ToolbarCardBinding) binding).imageButton2.setEnabled(enabled);
  }
}
