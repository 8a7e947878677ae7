/*
 * Drives a comment entry card: an input with a remaining-character counter, a send button
 * (negativeButton), a clear button (positiveButton), an error line and a progress indicator.
 * bindItem sets the reply target (null for a top-level comment), the input hint and the author
 * header from UserInfo. Sending hands the trimmed text, the target post and this holder to the
 * listener, which can then drive setLoading and showError on the same holder. Clearing empties the
 * input, hides the error and raises onClear.
 */
package ui.cards;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.article.Post;
import app.download.AppSettings;
import app.cnc.ImageCache;
import app.ui.binding.FormDialogBinding;

import cz.dornetix.login.UserInfo;

import base.BaseViewHolder;

import cz.dornetix.reflex.R;

public class CommentInputHolder extends BaseViewHolder {

  private CommentInputListener listener;
  private Post post;

  public interface CommentInputListener {

    void onClear();

    void onSend(String message, Post post, CommentInputHolder holder);
  }

  private CommentInputHolder(FormDialogBinding binding) {
    super(binding);
    binding.groupedCard.setBaseMargin(getResources().getDimensionPixelSize(R.dimen.padding_dialog_content));
    binding.groupedCard.setCornerRadius(getResources().getDimension(R.dimen.card_corner_stack));
    binding.label1.setVisibility(View.GONE);

    // Send is wired to negativeButton and clear to positiveButton; every enable rule below follows
    // this pairing.
    binding.negativeButton.setOnClickListener(view -> onSendClicked(binding, view));
    binding.positiveButton.setOnClickListener(view -> onClearClicked(view));
    binding.input.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Runs on every edit, including the setText(null) in clearInput. The count can go below
        // zero past 2000; e.g. 1990 chars gives 10, which is used both to pick the plural form and
        // as its argument.
        int chars = binding.input.getText().toString().length();
        // Comments are limited to 2000 characters
        int remaining = 2000 - chars;
        String message = getResources().getQuantityString(R.plurals.fab_comment_left, remaining, remaining);
        binding.counter.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        // Send needs text; clear stays usable with an empty input while a reply target is set, so
        // onClear can still be raised.
        binding.negativeButton.setEnabled(chars > 0);
        binding.positiveButton.setEnabled(chars > 0 || post != null);
      }
    });
    // Order matters: setLoading(false) enables every control, then clearInput's empty text fires
    // the watcher, which disables send and, with no post bound yet, clear.
    setLoading(false);
    clearInput();
  }

  public static CommentInputHolder create(LayoutInflater inflater, ViewGroup parent) {
    return new CommentInputHolder(FormDialogBinding.inflate(inflater, parent, false));
  }

  /**
   * post may be null, meaning no reply target; the message can be empty after trimming if only
   * whitespace was typed, because the button state checks the untrimmed length.
   */
  private void onSendClicked(FormDialogBinding binding, View view) {
    if (listener != null) {
      String message = binding.input.getText().toString().trim();
      listener.onSend(message, post, this);
    }
  }

  private void onClearClicked(View view) {
    clearInput();
    if (listener != null) {
      listener.onClear();
    }
  }

  /**
   * Also hides any error left by showError.
   */
  public void clearInput() {
    ((FormDialogBinding) binding).input.setText(null);
    ((FormDialogBinding) binding).label1.setVisibility(View.GONE);
    ((FormDialogBinding) binding).label1.setText(null);
  }

  /**
   * A null post hides the reply frame and shows the generic hint; otherwise the frame and thread
   * lines follow the target's level, selection and expansion, and the hint names the target's
   * nick.
   */
  public void bindItem(Post post, UserInfo userinfo, int cardStyle) {
    this.post = post;
    if (post == null) {
      ((FormDialogBinding) binding).frame.setVisibility(View.GONE);
      ((FormDialogBinding) binding).input.setHint(R.string.label3_comment);
    } else {
      ((FormDialogBinding) binding).frame.setVisibility(View.VISIBLE);
      // Level 0 hides view3 and view4; level 1 and every other level are handled identically,
      // showing view4 and showing view3 only when expanded.
      if (post.level == 0) {
        ((FormDialogBinding) binding).view1.setVisibility(post.selected ? View.VISIBLE : View.GONE);
        ((FormDialogBinding) binding).view2.setVisibility(View.VISIBLE);
        ((FormDialogBinding) binding).view3.setVisibility(View.GONE);
        ((FormDialogBinding) binding).view4.setVisibility(View.GONE);
      } else if (post.level == 1) {
        ((FormDialogBinding) binding).view1.setVisibility(post.selected ? View.VISIBLE : View.GONE);
        ((FormDialogBinding) binding).view2.setVisibility(View.VISIBLE);
        ((FormDialogBinding) binding).view3.setVisibility(post.expanded
            ? View.VISIBLE
            : View.GONE);
        ((FormDialogBinding) binding).view4.setVisibility(View.VISIBLE);
      } else {
        ((FormDialogBinding) binding).view1.setVisibility(post.selected ? View.VISIBLE : View.GONE);
        ((FormDialogBinding) binding).view2.setVisibility(View.VISIBLE);
        ((FormDialogBinding) binding).view3.setVisibility(post.expanded
            ? View.VISIBLE
            : View.GONE);
        ((FormDialogBinding) binding).view4.setVisibility(View.VISIBLE);
      }
      // The mention string is formatted with the nick and parsed as HTML so markup in the resource
      // renders in the hint.
      String message = getResources().getString(R.string.label_mention, post.nick);
      ((FormDialogBinding) binding).input.setHint(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
    }
    // A null userinfo leaves the header as last set. The label is getLocale(), falling back to the
    // full name when empty, and the initials are taken from that same label.
    if (userinfo != null) {
      String label = userinfo.getLocale();
      if (TextUtils.isEmpty(label)) {
        label = userinfo.getFullName();
      }
      ((FormDialogBinding) binding).label3.setText(label);
      if (userinfo.getPicture() != null) {
        ImageCache.request(userinfo.getPicture()).into(((FormDialogBinding) binding).image);
        ((FormDialogBinding) binding).label2.setVisibility(View.GONE);
        ((FormDialogBinding) binding).label2.setText(null);
      } else {
        ((FormDialogBinding) binding).image.setImageBitmap(null);
        ((FormDialogBinding) binding).label2.setVisibility(View.VISIBLE);
        ((FormDialogBinding) binding).label2.setText(AppSettings.getInitials(label));
      }
    }
    ((FormDialogBinding) binding).groupedCard.setCardStyle(cardStyle);
    // Recomputed here because the reply target just changed and the watcher runs only on text
    // edits.
    int chars = ((FormDialogBinding) binding).input.getText().length();
    ((FormDialogBinding) binding).positiveButton.setEnabled(chars > 0 || post != null);
  }

  public CommentInputHolder setListener(CommentInputListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * 0 clears the error; -3 and -106 each have their own message; any other value shows the generic
   * failure text.
   */
  public void showError(int result) {
    if (result == 0) {
      ((FormDialogBinding) binding).label1.setVisibility(View.GONE);
      ((FormDialogBinding) binding).label1.setText(null);
    } else {
      ((FormDialogBinding) binding).label1.setVisibility(View.VISIBLE);
      if (result == -3) {
        ((FormDialogBinding) binding).label1.setText(R.string.label_comment_fail8);
      } else if (result == -106) {
        ((FormDialogBinding) binding).label1.setText(R.string.label_comment_fail7);
      } else {
        ((FormDialogBinding) binding).label1.setText(R.string.label_comment_fail6);
      }
    }
  }

  /**
   * Disables the input and both buttons while loading. Passing false enables both buttons whatever
   * the input holds, until the next edit reapplies the watcher's rules.
   */
  public void setLoading(boolean loading) {
    ((FormDialogBinding) binding).input.setEnabled(!loading);
    ((FormDialogBinding) binding).negativeButton.setEnabled(!loading);
    ((FormDialogBinding) binding).positiveButton.setEnabled(!loading);
    if (loading) {
      ((FormDialogBinding) binding).progress.setVisibility(View.VISIBLE);
    } else {
      ((FormDialogBinding) binding).progress.setVisibility(View.GONE);
    }
  }
}
