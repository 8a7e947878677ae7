/*
 * A Material chip that keeps its own checked flag instead of letting taps toggle it. A tap puts
 * back the stored state and then reports to the listener. setState is the single place that
 * switches checkable, checked and the tint colors, and, when removable, the close icon and its
 * handler. The text read at inflation is put back whenever the chip is cleared, so setLabel with
 * false ends up showing that inflated text.
 */
package cz.dornetix.reflex.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.chip.Chip;

import cz.dornetix.reflex.R;

public class FilterChip extends Chip {
    /**
     * Source of truth for the checked look; Chip's own checked value is reapplied from it on every
     * tap.
     */
    private boolean             checked = false;
    private CharSequence        originalText;
    /**
     * May be null, in which case both callbacks are skipped.
     */
    public FilterChipListener   listener;
    public boolean              removable  = true;

    public interface FilterChipListener {
        void    onChipClick(FilterChip filterChip);
        void    onChipClose(FilterChip filterChip);
    }

    public FilterChip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void onClicked(View view) {
        // A checkable chip flips itself before its click listener runs, so reapplying the stored
        // flag undoes that flip; only setState changes the look.
        setChecked(checked);
        if (listener != null) listener.onChipClick(this);
    }

    private void onCloseClicked(View view) {
        // The chip is cleared before notifying, so the listener already sees it unchecked.
        setState(false);
        if (listener != null) listener.onChipClose(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        originalText = getText();
        setCheckable(false);
        setOnClickListener(this::onClicked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled chips are dimmed to 30% opacity rather than hidden.
        setAlpha(enabled ? 1.0f : 0.3f);
    }

    public void setLabel(String label, boolean isChecked) {
        setText(label);
        setState(isChecked);
    }

    public void setState(boolean isChecked) {
        checked = isChecked;
        if (isChecked) {
            setCheckable(true);
            setChecked(true);
            setCloseIconTintResource(R.color.chipTextSelected);
            setChipIconTintResource(R.color.chipTextSelected);
            if (removable) {
                setCloseIconResource(R.drawable.ic_menu_close_clear_cancel);
                setOnCloseIconClickListener(this::onCloseClicked);
            }
        }
        else {
            setChecked(false);
            setCheckable(false);
            setText(originalText);
            setCloseIconTintResource(R.color.chipText);
            setChipIconTintResource(R.color.chipText);
            if (removable) {
                setCloseIconResource(R.drawable.ic_menu_search);
                setOnCloseIconClickListener(null);
            }
        }
    }

    public void setTitle(String title) {
        setText(title);
    }
}
