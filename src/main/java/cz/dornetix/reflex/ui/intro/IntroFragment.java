package cz.dornetix.reflex.ui.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Intro page
 */
public class IntroFragment extends Fragment {

    public static IntroFragment newInstance(int position) {
        Bundle fragData = new Bundle();
        fragData.putInt("pg", position);

        IntroFragment page = new IntroFragment();
        page.setArguments(fragData);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // Missing arguments fall back to the first page.
        int position = arguments != null ? arguments.getInt("pg", 0) : 0;

        ViewGroup view;

        if (position == 0) {
            view = (ViewGroup) inflater.inflate(2131558548, container, false);
        }  else if (position == 1) {
            view = (ViewGroup) inflater.inflate(2131558549, container, false);
        } else if (position == 2) {
            view = (ViewGroup) inflater.inflate(2131558550, container, false);
        } else if (position == 3) {
            view = (ViewGroup) inflater.inflate(2131558551, container, false);
        } else if (position == 4) {
            view = (ViewGroup) inflater.inflate(2131558552, container, false);
       } else {
            view = (ViewGroup) inflater.inflate(2131558553, container, false);
        }

        return view;
    }

}
