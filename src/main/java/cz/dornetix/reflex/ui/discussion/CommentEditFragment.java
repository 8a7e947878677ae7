/*
 * A bottom sheet for editing an existing comment. The comment is looked up by id in the
 * activity-scoped DiscussionViewModel, its text is prefilled, and the edit goes to editComment.
 * The view model's sendState then drives the sheet: a loading state locks the inputs, an error
 * state reveals the subtitle, and an empty state closes the sheet. A remaining-characters counter
 * and a 10-character minimum are reapplied on every text change.
 */
package cz.dornetix.reflex.ui.discussion;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dornetix.reflex.R;

import app.article.Post;
import app.ui.binding.LoginFormBinding;
import state.DiscussionState;
import app.download.AppSettings;

public class CommentEditFragment extends BottomSheetDialogFragment {
    /**
     * Valid only between onCreateView and onDestroyView; every method that touches it assumes that
     * window.
     */
    private LoginFormBinding    binding;
    private Post                comment;
    private DiscussionViewModel viewModel;

    @Override
    public int getTheme() {
        return R.style.ModalBottomSheetDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id comes from the arguments bundle written by newInstance; with no arguments the
        // lookup uses 0.
        int commentId = getArguments() != null ?
                           getArguments().getInt("kCmntId") : 0;
        // The activity scope shares one view model instance across the activity's fragments,
        // including its sendState.
        viewModel    = new ViewModelProvider(requireActivity())
               .get(DiscussionViewModel.class);
        comment      = viewModel.getDiscussion().findPost(commentId);
        // If the comment is no longer in the discussion, the sheet closes before any view is set
        // up.
        if (comment == null) {
            dismiss();
            return;
        }

        Dialog dialog = getDialog();
        if (dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bd =
                    (BottomSheetDialog) dialog;
            // Outside taps do not cancel the sheet, and it opens fully expanded; skipping the
            // collapsed state means a drag down hides it instead of stopping at peek height.
            bd.setCanceledOnTouchOutside(false);
            bd.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            bd.getBehavior().setSkipCollapsed(true);
        }

        binding.subtitleText.setVisibility(View.GONE);

        // Curly braces are stripped from the stored text before editing; for example "{Hello} "
        // becomes "Hello".
        String msg = comment.message
                .replace("{", "")
                .replace("}", "")
                .trim();
        binding.inputField.setText(msg);
        // Places the cursor after the last character.
        binding.inputField.setSelection(
                binding.inputField.getText().length()
        );
        // The hard input limit is 2000, the same number the counter counts down from.
        binding.inputField.setFilters(
                new InputFilter[]{
                        new android.text.InputFilter.LengthFilter(2000)
                }
        );
        binding.inputField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        onTextEdited();
                    }
                }
        );
        binding.inputField.requestFocus();
        binding.cancelButton.setOnClickListener(this::onCancelClicked);
        binding.dialogOkButton.setOnClickListener(this::onSubmitClicked);

        viewModel.sendState.observe(
                getViewLifecycleOwner()
                , this::onStateChanged
        );

        // Order matters: setLoading(false) enables submit unconditionally, and the following calls
        // disable it again when the prefilled text is under 10 characters.
        setLoading(false);
        updateCounter();
        updateSubmitButton();
    }

    private void onStateChanged(DiscussionState state) {
        // Loading view
        boolean  isLoading = (state instanceof DiscussionState.LoadingState);
        setLoading(isLoading);
        // setLoading has just re-enabled submit, so the length rule is reapplied; while loading,
        // submit stays disabled.
        if (!isLoading) updateSubmitButton();
        // Back press and outside touches cannot close the sheet while a request runs.
        setCancelable(!isLoading);

        // Error view
        if (state instanceof DiscussionState.ErrorState) {
            DiscussionState.ErrorState   err = (DiscussionState.ErrorState) state;
            showError(err.code, err.message);
        }
        else  {
            binding.subtitleText.setVisibility(View.GONE);
        }

        // Close the sheet
        if (state instanceof DiscussionState.EmptyState) {
            dismiss();
        }
    }

    private void onTextEdited() {
        updateCounter();
    }

    private void updateCounter() {
        // Example: 1995 characters leave 5. That count picks the plural form and fills its
        // placeholder, and the result is parsed as HTML in legacy mode (flag 0).
        int     left      = 2000 - binding.inputField.length();
        String  pluralStr = getResources().getQuantityString(
                R.plurals.chars_left_with_count,
                left, left);
        binding.titleText.setText(Html.fromHtml(pluralStr,0));
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        // Enabled only at 10 or more characters; 9 characters keep it disabled.
        binding.dialogOkButton.setEnabled(
                binding.inputField.getText().length() >= 10
        );
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onSubmitClicked(View view) {
        // When AppSettings refuses the action, the tap is ignored silently.
        if (AppSettings.isActionAllowed() == false) return;
        // The outcome arrives later through sendState and is handled in onStateChanged.
        viewModel.editComment(comment, binding.inputField.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        binding = LoginFormBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released when the view is destroyed; any callback reaching binding after this would get
        // null.
        binding = null;
    }

    /**
     * Only the id is stored, so the comment is read again from the view model whenever the sheet
     * is created or recreated.
     */
    public static CommentEditFragment newInstance(Post comment) {
        Bundle bundle = new Bundle();
        bundle.putInt("kCmntId", comment.id);
        CommentEditFragment dialog = new CommentEditFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

    public void showError(int code, String msg) {
        // Reveals the subtitle view, which onStateChanged hides again for any non-error state.
        binding.subtitleText.setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean isLoading) {
        // Disables input and both buttons while loading; leaving loading enables submit regardless
        // of length, so callers reapply updateSubmitButton.
        binding.inputField.setEnabled(!isLoading);
        binding.dialogOkButton.setEnabled(!isLoading);
        binding.cancelButton.setEnabled(!isLoading);
        if (isLoading) {
            binding.progressIndicator.setVisibility(View.VISIBLE);
        }
        else {
            binding.progressIndicator.setVisibility(View.GONE);
        }
    }
}
