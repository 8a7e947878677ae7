/*
 * A bottom sheet for reporting a comment. The user picks one of four reasons from a chip that
 * opens a single-choice dialog, writes a description and ticks a consent box. The email, text,
 * reason code and post then go to reportComment on the activity-scoped DiscussionViewModel. Submit
 * is enabled only when the text has at least 10 characters, consent is checked and a reason is
 * chosen. updateSubmitButton reapplies this after every text, consent, reason or loading change.
 * sendState then locks the form while loading, shows the error label on failure and closes the
 * sheet on an empty state.
 */
package cz.dornetix.reflex.ui.discussion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dornetix.login.LoginManager;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.common.FilterChip;

import app.article.IntObjectHash;
import app.article.Post;
import app.article.ToStringHelper;
import app.ui.binding.FilterFormBinding;
import state.DiscussionState;
import app.download.AppSettings;
import app.article.RecordBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CommentReportFragment extends BottomSheetDialogFragment
                                   implements FilterChip.FilterChipListener {
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private FilterFormBinding   binding;
    private DiscussionViewModel viewModel;
    /**
     * Null until a reason is picked in the dialog. The submit rule keeps the button disabled while
     * it is null, so codeOf in onSubmitClicked always gets a reason.
     */
    private ReportReason        selectedReason = null;
    /**
     * List order defines the dialog item positions, so the clicked index maps straight back to its
     * reason.
     */
    private final List<ReportReason>
            reasons = new ArrayList<>();

    /**
     * A reason value: equals and hashCode both use code and label, so they agree. Selection
     * matching elsewhere in this class compares only codes.
     */
    private static final class ReportReason extends RecordBase {
        private final int    code;
        private final String label;

        @Override
        public final String toString() {
            return ToStringHelper.buildString(
                    new Object[]{code, label},
                    ReportReason.class,
                    "i;x"
            );
        }

        @Override
        public final boolean equals(Object obj) {
            return isSameReason(obj);
        }

        @Override
        public final int hashCode() {
            return IntObjectHash.hash(code, label);
        }

        /**
         * Static accessors the outer class uses to read the private fields.
         */
        static int codeOf(ReportReason obj) {
            return obj.code;
        }

        static String labelOf(ReportReason obj) {
            return obj.label;
        }

        private ReportReason(int code, String label) {
            this.code  = code;
            this.label = label;
        }

        private boolean isSameReason(Object other) {
            if (other instanceof ReportReason) {
                ReportReason otherReason = (ReportReason) other;
                return (this.code == otherReason.code &&
                                Objects.equals(this.label, otherReason.label));
            }
            return false;
        }
    }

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
        viewModel    = new ViewModelProvider(requireActivity())
                               .get(DiscussionViewModel.class);
        Post comment = viewModel.getDiscussion().findPost(commentId);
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
            // Outside taps do not cancel the sheet, and it opens fully expanded with no collapsed
            // stop.
            bd.setCanceledOnTouchOutside(false);
            bd.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            bd.getBehavior().setSkipCollapsed(true);
        }

        // Codes 1, 2, 3 and 1000 are what reportComment receives; the labels come from string
        // resources and are only shown.
        reasons.add(new ReportReason(1, getString(R.string.reasonInadequate)));
        reasons.add(new ReportReason(2, getString(R.string.reasonSpam)));
        reasons.add(new ReportReason(3, getString(R.string.reasonObscene)));
        reasons.add(new ReportReason(1000, getString(R.string.reasonOther)));

        binding.labelText.setVisibility(View.GONE);
        // Prefilled from the logged-in account; the user can still change it before sending.
        binding.emailInput.setText(LoginManager.getEmail());
        // The hard input limit is 1000, matching the counter's starting value.
        binding.inputValue.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(1000)
                }
        );
        binding.inputValue.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        onReportTextEdited(CommentReportFragment.this);
                    }
                }
        );
        // Not removable, so setState leaves the close icon and its click handler as inflated. The
        // listener routes taps to onChipClick.
        binding.filterChip.removable = false;
        binding.filterChip.setLabel(getString(R.string.selectReason), false);
        binding.filterChip.listener = this;

        binding.detailText.setOnClickListener(this::onInfoClicked);
        // Any consent change re-checks the submit rule.
        binding.checkBox.setOnCheckedChangeListener(this::onConsentChanged);

        binding.cancelButton.setOnClickListener(this::onCancelClicked);
        // The lambda captures the post found above, so the report targets that comment.
        binding.dialogOkButton.setOnClickListener(
                (view1) -> onSubmitClicked(comment, view1)
        );

        viewModel.sendState.observe(
                getViewLifecycleOwner()
                , this::onStateChanged
        );

        // The counter applies the submit rule, and setLoading(false) reapplies it; with no reason
        // chosen yet, submit starts disabled.
        updateCounter();
        setLoading(false);
    }

    private void onStateChanged(DiscussionState state) {
        // Loading view
        boolean  isLoading = (state instanceof DiscussionState.LoadingState);
        // Unlike the edit sheet, setLoading itself reapplies the submit rule when loading ends.
        setLoading(isLoading);
        setCancelable(!isLoading);

        // Error view
        if (state instanceof DiscussionState.ErrorState) {
            DiscussionState.ErrorState   err = (DiscussionState.ErrorState) state;
            showError(err.code, err.message);
        }
        else  {
            binding.labelText.setVisibility(View.GONE);
        }

        // Close the sheet
        if (state instanceof DiscussionState.EmptyState) {
            dismiss();
        }
    }

    private void onConsentChanged(CompoundButton button, boolean isChecked) {
        updateSubmitButton();
    }

    private void onInfoClicked(View view) {
        AppSettings.openUrl(
                "https://publisher.example/informace-o-zpracovani-udaju-komunikace",
                requireActivity()
        );
    }

    @Override
    public void onChipClick(FilterChip filterChip) {
        // When AppSettings refuses the action, the tap does nothing.
        if (AppSettings.isActionAllowed()) {
            AlertDialog.Builder  builder = new AlertDialog
                    .Builder(filterChip.getContext(), R.style.AlertDialogTheme);
            builder.setTitle(R.string.reason);
            String[]    arr = new String[reasons.size()];
            // -1 preselects no item. Matching is by code, so after choosing code 2 the dialog
            // reopens with index 1 checked.
            int         checked = -1;
            for (int i = 0; i < reasons.size(); i++) {
                arr[i] = ReportReason.labelOf(reasons.get(i));
                if (selectedReason != null &&
                            ReportReason.codeOf(selectedReason) ==
                            ReportReason.codeOf(reasons.get(i)))
                    checked = i;
            }
            builder.setSingleChoiceItems(
                    arr
                    , checked
                    , (dialog, which) -> onReasonSelected(arr, dialog, which)
            );
            builder.create().show();
        }
    }

    private void onReasonSelected(String[] names,
                                  DialogInterface dialog,
                                  int which) {
        selectedReason = reasons.get(which);
        // Passing true makes the chip checked and switches it to the selected tint.
        binding.filterChip.setLabel(names[which], true);
        updateSubmitButton();
        // One tap both selects and closes the dialog; there is no confirm step.
        dialog.dismiss();
    }

    @Override
    public void onChipClose(FilterChip filterChip) {
        // Do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FilterFormBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    public void showError(int code, String msg) {
        // Shows the error label; onStateChanged hides it again for any non-error state.
        binding.labelText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    public void setLoading(boolean isLoading) {
        binding.emailInput.setEnabled(!isLoading);
        binding.inputValue.setEnabled(!isLoading);
        binding.cancelButton.setEnabled(!isLoading);
        if (isLoading) {
            // Loading always disables submit; leaving loading reapplies the rule instead of
            // enabling submit unconditionally.
            binding.dialogOkButton.setEnabled(false);
            binding.progressIndicator.setVisibility(View.VISIBLE);
        }
        else {
            binding.progressIndicator.setVisibility(View.GONE);
            updateSubmitButton();
        }
    }

    private void updateSubmitButton() {
        boolean      canEnable =
                binding.inputValue.getText().length() >= 10 &&
                    binding.checkBox.isChecked() &&
                    selectedReason != null;
        binding.dialogOkButton.setEnabled(canEnable);
    }

    /**
     * A static bridge called from the anonymous text watcher with the enclosing fragment.
     */
    static void onReportTextEdited(CommentReportFragment frag) {
        frag.updateCounter();
    }

    private void updateCounter() {
        // Example: 990 characters leave 10, which fills the plural placeholder; the result is
        // parsed as HTML in legacy mode.
        int     left      = 1000 - binding.inputValue.length();
        String  pluralStr = getResources().getQuantityString(
                R.plurals.chars_left_with_count,
                left, left);
        binding.titleText.setText(Html.fromHtml(pluralStr,0));
        updateSubmitButton();
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onSubmitClicked(Post post, View view) {
        // When AppSettings refuses the action, the tap is ignored silently.
        if (AppSettings.isActionAllowed() == false) return;
        // The outcome arrives through sendState and is handled in onStateChanged.
        viewModel.reportComment(
                binding.emailInput.getText().toString(),
                binding.inputValue.getText().toString(),
                ReportReason.codeOf(selectedReason),
                post
        );
    }

    /**
     * Only the id is stored, so the post is read again from the view model each time the view is
     * created.
     */
    public static CommentReportFragment newInstance(Post comment) {
        Bundle bundle = new Bundle();
        bundle.putInt("kCmntId", comment.id);
        CommentReportFragment dialog = new CommentReportFragment();
        dialog.setArguments(bundle);
        return dialog;
    }

}
