/*
 * On each view creation, inflates the about layout and fills its version text with a fixed label
 * followed by the build's version name.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.bririra.radiokrishna_help.BuildConfig;
import ru.bririra.radiokrishna_help.R;

/**
 * The app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView version = rootView.findViewById(R.id.version);
        // VERSION_NAME comes from the generated BuildConfig, so it always matches the build that
        // is running.
        version.setText("Версия " + BuildConfig.VERSION_NAME);
        return rootView;
    }
}
