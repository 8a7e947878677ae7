/*
 * Builds one intro page for the pager, choosing its layout from the position that newInstance
 * stores in the fragment's arguments.
 */
package cz.dornetix.reflex.ui.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.dornetix.reflex.R;

/**
 * Intro page
 */
public class IntroFragment extends Fragment {

    public static IntroFragment newInstance(int position) {
        Bundle args = new Bundle();
        // The position goes into the arguments rather than a field, so it survives the system
        // recreating the fragment.
        args.putInt("pg", position);

        IntroFragment page = new IntroFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // Missing arguments fall back to the first page.
        int position = arguments != null ? arguments.getInt("pg", 0) : 0;

        View view;

        if (position == 0) {
            view = inflater.inflate(R.layout.intro_page_1, container, false);
        }  else if (position == 1) {
            view = inflater.inflate(R.layout.intro_page_2, container, false);
        } else if (position == 2) {
            view = inflater.inflate(R.layout.intro_page_3, container, false);
        } else if (position == 3) {
            view = inflater.inflate(R.layout.intro_page_4, container, false);
        } else if (position == 4) {
            view = inflater.inflate(R.layout.intro_page_5, container, false);
       } else {
            // Positions 0 to 4 map to the first five layouts; 5 and any other value, negatives
            // included, get the sixth.
            view = inflater.inflate(R.layout.intro_page_6, container, false);
        }

        return view;
    }

}
