/*
 * Loads the journal rows from JournalClass into a ListView through JournalListAdapter when the
 * view is created. A local broadcast receiver is registered with the view and removed when the
 * view is destroyed. On each "metatag" broadcast it reloads the whole list and refreshes the
 * adapter, so new entries appear while the page is open.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.adapters.JournalListAdapter;
import ru.bririra.radiokrishna_help.classes.JournalClass;

/**
 * The journal, newest first. It is read again whenever a new title arrives on "metatag".
 */
public class JournalFragment extends Fragment {
    /**
     * Kept so that onDestroyView unregisters from the same LocalBroadcastManager the receiver was
     * registered with.
     */
    Context mContext;
    JournalClass journal;
    JournalListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_journal, container, false);
        ListView lvMain = rootView.findViewById(R.id.lv);
        journal = new JournalClass(mContext);
        adapter = new JournalListAdapter(mContext, journal.getLines());
        lvMain.setAdapter(adapter);
        // Registering in onCreateView and unregistering in onDestroyView makes each view register
        // once, so the receiver never outlives its view.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(titleReceiver, new IntentFilter("metatag"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(titleReceiver);
    }

    BroadcastReceiver titleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the whole table again rather than adding one row, which keeps the newest-first
            // order that getLines gives.
            adapter.setList(journal.getLines());
            adapter.notifyDataSetChanged();
        }
    };
}
