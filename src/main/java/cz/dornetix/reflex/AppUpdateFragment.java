/*
 * Shows an update screen whose button opens the store. In forced mode, set through newInstance, it
 * switches to the force texts. Any non-empty stored term then overrides the title, message or
 * button label, and a stored URL replaces the store action.
 */
package cz.dornetix.reflex;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cnc.CncUtils;
import app.download.Analytics;
import app.download.AppHelper;

public class AppUpdateFragment extends Fragment {
    /**
     * getActivity() is null once the fragment is detached; a click then does nothing.
     */
    private void onUpdateClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AppHelper.openStore(activity);
        }
    }

    private void onCustomUrlClick(String url, View view) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AppHelper.openCustomUrl(url, activity);
        }
    }

    /**
     * The flag is kept in the arguments under "tr0", so it survives when the fragment is
     * recreated.
     */
    public static AppUpdateFragment newInstance(boolean isForce) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("tr0", isForce);
        AppUpdateFragment appUpdateFragment = new AppUpdateFragment();
        appUpdateFragment.setArguments(bundle);
        return appUpdateFragment;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, parent, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.textTerminateTitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.update_message);
        Button button = (Button) view.findViewById(R.id.update_button);
        // This is the default store action, which a stored custom URL replaces below.
        button.setOnClickListener(v -> onUpdateClick(v));

        if (getArguments() != null) {
            boolean isForce = getArguments().getBoolean("tr0", false);
            // Resource texts are set first, so an empty stored term falls back to them. The array
            // must hold at least four entries: title, message, button text, URL.
            if (isForce) {
                tvTitle.setText(R.string.update_force_title);
                tvMessage.setText(R.string.update_force_message);
                button.setText(R.string.update_force_button);
                String[] storedTerms = CncUtils.getStoredTerms(inflater.getContext());
                String title = storedTerms[0];
                String message = storedTerms[1];
                String buttonText = storedTerms[2];
                String url = storedTerms[3];
                if (!TextUtils.isEmpty(title)) {
                    tvTitle.setText(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    tvMessage.setText(message);
                }
                if (!TextUtils.isEmpty(buttonText)) {
                    button.setText(buttonText);
                }
                if (!TextUtils.isEmpty(url)) {
                    button.setOnClickListener(v -> onCustomUrlClick(url, v));
                }
            }
        }
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The page is tracked on every resume, not only on first display.
            Analytics.trackPage("Update", getActivity());
        }
    }
}
