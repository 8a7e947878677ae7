/*
 * Builds the settings preference screen, loads each control's current value from data.AppSettings
 * and writes changes straight back. Actions that need the host activity go through
 * SettingsListener, which the host must implement. Cache and issue sizes come from a
 * SettingsViewModel shared with the activity and appear as summaries, and clearing starts only
 * when a positive size is known. A hidden gesture toggles developer mode: while the version row is
 * held, eight taps on the activity's title flip it; otherwise a click on the version row shows
 * debug info.
 */
package cz.dornetix.reflex.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.reflex.R;

import app.cnc.AdLifecycleObserver;
import app.cnc.ScreenUtils;
import data.AppSettings;
import app.article.ArticleSource;
import app.download.Analytics;
import app.download.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Activity-scoped, so it is the same instance SettingsActivity uses; it also holds the gesture
     * state versionHeld and titleTapCount.
     */
    public SettingsViewModel viewModel;
    /**
     * Latest sizes from the view model. -1, the starting value, shows loading, -2 shows not
     * available, and only a value above 0 lets a click clear the data.
     */
    private long cacheSize = -1L;
    private long issuesSize = -1L;
    /**
     * Kept so setBottomPadding can pad the list once it exists.
     */
    private RecyclerView listView;
    private SettingsListener listener;
    /**
     * Padding received before the list exists, applied in onCreateRecyclerView.
     */
    private int bottomPadding = 0;

    /**
     * The four listed heights and 0 (automatic) use string resources; any other value falls back
     * to the number plus "p", so 540 gives "540p".
     */
    private String qualityLabel(int quality) {
        switch (quality) {
            case 1080:
                return getString(R.string.quality_1080);
            case 720:
                return getString(R.string.quality_720);
            case 480:
                return getString(R.string.quality_480);
            case 360:
                return getString(R.string.quality_360);
            case 0:
                return getString(R.string.quality_auto);
            default:
                return quality + "p";
        }
    }

    /**
     * The value is the entry index as text, because onCreatePreferences sets the entry values to
     * "0", "1" and so on, so "2" selects entries[2] for the summary. The activity is then
     * restarted through AppSettings when one is attached.
     */
    private boolean onThemeChanged(ListPreference themePref, Preference pref, Object value) {
        int theme = Integer.parseInt(value.toString());
        AppSettings.setTheme(theme);
        themePref.setSummary(themePref.getEntries()[theme]);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            app.download.AppSettings.restartActivity(activity);
        }
        return true;
    }

    /**
     * Opens the account dialog only with a listener attached and when canOpenAccount allows it;
     * the click counts as handled either way.
     */
    private boolean onDeleteAccountClick(Preference pref) {
        if (listener != null && app.download.AppSettings.canOpenAccount()) {
            listener.onAccountClick();
        }
        return true;
    }

    private boolean onVersionClick(Context context, Preference pref) {
        // A plain click shows debug info, because DOWN has just reset titleTapCount to 0. Right after
        // a toggle titleTapCount is Integer.MIN_VALUE, so the click that ends that hold shows
        // nothing.
        if (viewModel.titleTapCount >= 0) {
            app.download.AppSettings.showDebugInfo(context);
        }
        return true;
    }

    /**
     * The value is a quality height as text, so "720" is stored as 720 and summarized through
     * qualityLabel.
     */
    private boolean onQualityChanged(ListPreference qualityPref, Preference pref, Object value) {
        int quality = Integer.parseInt(value.toString());
        AppSettings.setQuality(quality);
        qualityPref.setSummary(qualityLabel(quality));
        return true;
    }

    /**
     * Non-Boolean values are ignored but still accepted; a real change also makes the activity
     * refresh its content.
     */
    private boolean onSoftKeysChanged(Preference pref, Object value) {
        if (value instanceof Boolean) {
            AppSettings.setSoftKeys((Boolean) value);
            if (listener != null) {
                listener.onSettingsChanged();
            }
        }
        return true;
    }

    private boolean onDeleteIssuesClick(Preference issuesPref) {
        // A click while loading (-1), unavailable (-2) or empty (0) does nothing.
        if (issuesSize > 0) {
            viewModel.startIssuesClear();
        }
        return true;
    }

    private boolean onDeleteCacheClick(Preference pref) {
        // Same rule as the issues row: only a known positive cache size starts clearing.
        if (cacheSize > 0) {
            viewModel.startCacheClear();
        }
        return true;
    }

    private boolean onVersionTouch(View view, MotionEvent event) {
        // Holding the version row arms the counter that onSecretTap adds to;
        // releasing or cancelling disarms it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            viewModel.versionHeld = true;
            viewModel.titleTapCount = 0;
        }
        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            viewModel.versionHeld = false;
        }
        // Returning false leaves the event to normal handling, so the row's click listener still
        // runs.
        return false;
    }

    /**
     * The listener's answer decides whether the switch accepts the new value; with no listener
     * attached the change is rejected.
     */
    private boolean onNotificationsChanged(Preference pref, Object value) {
        if (value instanceof Boolean) {
            Boolean enabled = (Boolean) value;
            if (listener != null) {
                return listener.onNotificationsToggled(enabled);
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SettingsListener; any other host fails when the
        // fragment attaches.
        if (context instanceof SettingsListener) {
            listener = (SettingsListener) context;
            return;
        }
        throw new ClassCastException(context + " must implement SettingsListener!");
    }

    private void attachTouchListener(View view) {
        view.setOnTouchListener((v, e) -> SettingsFragment.this.onVersionTouch(v, e));
    }

    /**
     * Does nothing without a context or before the preference exists; in developer mode " DEV" is
     * appended to the version text.
     */
    private void updateVersionLabel() {
        Context context = getContext();
        Preference version = findPreference("pref_version");
        if (context != null && version != null) {
            String text = getString(R.string.title_version, "3.7.3", 96);
            if (AppSettings.isDeveloperMode()) {
                text += " DEV";
            }
            version.setSummary(text);
        }
    }

    /**
     * Stores the padding for onCreateRecyclerView and applies it at once when the list already
     * exists.
     */
    public void setBottomPadding(int padding) {
        bottomPadding = padding;
        if (listView != null) {
            listView.setPadding(0, 0, 0, padding);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callbacks reach an activity the fragment has left.
        listener = null;
    }

    /**
     * Counts title taps made while the version row is held. The eighth tap flips developer mode,
     * ends the hold and sets the count to Integer.MIN_VALUE, so later taps need a new press on the
     * row, which resets the count to 0. Example: hold the row and tap the title eight times; the
     * count goes 1 to 8 and the mode toggles on the eighth.
     */
    public void onSecretTap() {
        if (viewModel.versionHeld) {
            viewModel.titleTapCount++;
            if (viewModel.titleTapCount >= 8) {
                viewModel.versionHeld = false;
                viewModel.titleTapCount = Integer.MIN_VALUE;
                if (getContext() != null) {
                    boolean value = !AppSettings.isDeveloperMode();
                    AppSettings.setDeveloperMode(value);
                    Analytics.setDeveloperMode(value);
                    // After the toggle the config is fetched again and the version label is
                    // redrawn to show or drop " DEV".
                    AppConfig.fetchConfig(null);
                    updateVersionLabel();
                }
            }
        }
    }

    public void updateCacheSize(long size) {
        // Stored before the preference lookup, so the delete click sees the latest size even if
        // the row is missing. Other sizes are formatted by ScreenUtils.formatSize.
        cacheSize = size;
        Preference pref = findPreference("pref_delete_cache");
        if (pref != null) {
            if (size == -1) {
                pref.setSummary(R.string.progress_loading);
            } else if (size == -2) {
                pref.setSummary(R.string.discussion_not_available);
            } else if (size == 0) {
                pref.setSummary(getString(R.string.cache_message, "0 MB"));
            } else {
                pref.setSummary(getString(R.string.cache_message, ScreenUtils.formatSize(size)));
            }
        }
    }

    /**
     * Follows the same rules as updateCacheSize, but with the issues message.
     */
    public void updateIssuesSize(long size) {
        issuesSize = size;
        Preference pref = findPreference("pref_delete_issues");
        if (pref != null) {
            if (size == -1) {
                pref.setSummary(R.string.progress_loading);
            } else if (size == -2) {
                pref.setSummary(R.string.discussion_not_available);
            } else if (size == 0) {
                pref.setSummary(getString(R.string.cache_issues, "0 MB"));
            } else {
                pref.setSummary(getString(R.string.cache_issues, ScreenUtils.formatSize(size)));
            }
        }
    }

    /**
     * The switch shows on only when both the system permission and the app's own setting are on;
     * system off with the app setting on shows off. The change listener is cleared while the state
     * is written and then set again.
     */
    public void updateNotificationsPref() {
        Context context = getContext();
        SwitchPreferenceCompat pref = findPreference("pref_notifications");
        if (context != null && pref != null) {
            boolean masterOn = NotificationManagerCompat.from(context).areNotificationsEnabled();
            boolean enabled = masterOn && AppSettings.isNotificationsEnabled();
            pref.setOnPreferenceChangeListener(null);
            pref.setChecked(enabled);
            pref.setOnPreferenceChangeListener(this::onNotificationsChanged);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // Taken from the activity, so sizes loaded when the activity resumes arrive here; the
        // observers follow the view lifecycle and stop when the view is destroyed.
        viewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        viewModel.cacheSize.observe(getViewLifecycleOwner(), given -> updateCacheSize(given));
        viewModel.issuesSize.observe(getViewLifecycleOwner(), given -> updateIssuesSize(given));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstance, String key) {
        setPreferencesFromResource(R.xml.pref_general, key);
        Context context = getContext();
        if (context != null) {
            final ListPreference themePref = findPreference("pref_theme");
            if (themePref != null) {
                // Entry values are replaced with the indexes "0" to "n-1", so a stored theme is
                // its entry position; three entries give "0", "1", "2". The font list below uses
                // the same scheme.
                List values = new ArrayList();
                for (int i = 0; i < themePref.getEntries().length; i++) {
                    values.add(Integer.toString(i));
                }
                themePref.setEntryValues((CharSequence[]) values.toArray(new String[0]));
                themePref.setValue(Integer.toString(AppSettings.getTheme()));
                themePref.setSummary(themePref.getEntry());
                themePref.setOnPreferenceChangeListener((pref, value) -> SettingsFragment.this.onThemeChanged(themePref, pref, value));
            }
            final ListPreference fontPref = findPreference("pref_font");
            if (fontPref != null) {
                List values = new ArrayList();
                for (int i = 0; i < fontPref.getEntries().length; i++) {
                    values.add(Integer.toString(i));
                }
                fontPref.setEntryValues((CharSequence[]) values.toArray(new String[0]));
                fontPref.setValue(Integer.toString(AppSettings.getFont()));
                fontPref.setSummary(fontPref.getEntry());
                fontPref.setOnPreferenceChangeListener((pref, value) -> {
                    int font = Integer.parseInt(value.toString());
                    AppSettings.setFont(font);
                    fontPref.setSummary(fontPref.getEntries()[font]);
                    return true;
                });
            }
            final ListPreference qualityPref = findPreference("pref_video_quality");
            if (qualityPref != null) {
                // quality <= screen = enabled
                int size = Math.min(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
                // Only qualities not above the shorter screen side are offered; on a 1080 by 2340
                // screen the side is 1080, so every quality up to 1080 is listed and higher ones
                // are left out. Labels and values stay paired by index.
                List labels = new ArrayList();
                List values = new ArrayList();
                for (int i = 0; i < ArticleSource.QUALITIES.length; i++) {
                    int qual = ArticleSource.QUALITIES[i];
                    if (qual <= size) {
                        labels.add(qualityLabel(qual));
                        values.add(Integer.toString(ArticleSource.QUALITIES[i]));
                    }
                }
                int quality = AppSettings.getQuality();
                qualityPref.setEntries((CharSequence[]) labels.toArray(new String[0]));
                qualityPref.setEntryValues((CharSequence[]) values.toArray(new String[0]));
                qualityPref.setValue(Integer.toString(quality));
                // The summary uses the stored quality even when it is not among the offered
                // values.
                qualityPref.setSummary(qualityLabel(quality));
                qualityPref.setOnPreferenceChangeListener((pref, value) -> SettingsFragment.this.onQualityChanged(qualityPref, pref, value));
            }
            SwitchPreferenceCompat softKeysPref = findPreference("pref_softkeys");
            if (softKeysPref != null && getActivity() != null) {
                // The soft-keys switch appears only when a navigation bar has a height; otherwise
                // it is hidden and gets no listener.
                if (ScreenUtils.getNavigationBarHeight(getActivity()) > 0) {
                    softKeysPref.setChecked(AppSettings.isSoftKeys());
                    softKeysPref.setOnPreferenceChangeListener(SettingsFragment.this::onSoftKeysChanged);
                } else {
                    softKeysPref.setVisible(false);
                }
            }
            SwitchPreferenceCompat backlightPref = findPreference("pref_backlight");
            if (backlightPref != null) {
                backlightPref.setChecked(AppSettings.isBacklight());
                backlightPref.setOnPreferenceChangeListener((pref, value) -> {
                    if (value instanceof Boolean) {
                        AppSettings.setBacklight((Boolean) value);
                    }
                    return true;
                });
            }
            SwitchPreferenceCompat continuePref = findPreference("pref_continue");
            if (continuePref != null) {
                continuePref.setChecked(AppSettings.isContinueReading());
                continuePref.setOnPreferenceChangeListener((pref, value) -> {
                    if (value instanceof Boolean) {
                        AppSettings.setContinueReading((Boolean) value);
                    }
                    return true;
                });
            }
            SwitchPreferenceCompat effectsPref = findPreference("pref_effects");
            if (effectsPref != null) {
                effectsPref.setChecked(AppSettings.isEffects());
                effectsPref.setOnPreferenceChangeListener((pref, value) -> {
                    if (value instanceof Boolean) {
                        AppSettings.setEffects((Boolean) value);
                    }
                    return true;
                });
            }
            // The notifications switch is filled and wired by updateNotificationsPref.
            updateNotificationsPref();
            SwitchPreferenceCompat oldIssuesPref = findPreference("pref_old_issues");
            if (oldIssuesPref != null) {
                oldIssuesPref.setChecked(AppSettings.isOldIssues());
                oldIssuesPref.setOnPreferenceChangeListener((pref, value) -> {
                    if (value instanceof Boolean) {
                        AppSettings.setOldIssues((Boolean) value);
                    }
                    return true;
                });
            }
            Preference issuesPref = findPreference("pref_delete_issues");
            if (issuesPref != null) {
                // Shows the stored size, -1 and therefore loading on first creation, until the
                // view model delivers a value.
                updateIssuesSize(issuesSize);
                issuesPref.setOnPreferenceClickListener(pref -> SettingsFragment.this.onDeleteIssuesClick(pref));
            }
            Preference cachePref = findPreference("pref_delete_cache");
            if (cachePref != null) {
                updateCacheSize(cacheSize);
                cachePref.setOnPreferenceClickListener(pref -> SettingsFragment.this.onDeleteCacheClick(pref));
            }
            Preference consentPref = findPreference("pref_consent");
            if (consentPref != null) {
                // Visible only while consent applies; clicking it shows the consent form.
                consentPref.setVisible(AdLifecycleObserver.getInstance().isConsentApplicable());
                consentPref.setOnPreferenceClickListener(pref -> {
                    AdLifecycleObserver.getInstance().showForm();
                    return true;
                });
            }
            Preference deleteAccountPref = findPreference("pref_delete_account");
            if (deleteAccountPref != null) {
                deleteAccountPref.setOnPreferenceClickListener(pref -> SettingsFragment.this.onDeleteAccountClick(pref));
            }
            Preference versionPref = findPreference("pref_version");
            if (versionPref != null) {
                updateVersionLabel();
                // Giving the row the version view ID lets the list's attach listener find it and
                // add the hold listener.
                versionPref.setViewId(R.id.version);
                versionPref.setOnPreferenceClickListener(preference -> SettingsFragment.this.onVersionClick(context, preference));
            }
        }
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // With padding not clipped, the last rows can scroll up past the bottom inset instead of
        // being cut off at it.
        listView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setPadding(0, 0, 0, bottomPadding);
        listView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }

            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Rows are created and recycled by the list, so each attach looks for the version
                // view and sets its touch listener again; setOnTouchListener replaces any earlier
                // listener instead of adding one.
                View version = view.findViewById(R.id.version);
                if (version != null) {
                    SettingsFragment.this.attachTouchListener(version);
                }
            }
        });
        return listView;
    }

    /**
     * The host activity implements this; onNotificationsToggled returns whether the switch should
     * accept the new value.
     */
    public interface SettingsListener {
        void onAccountClick();

        void onSettingsChanged();

        boolean onNotificationsToggled(boolean enabled);
    }
}
