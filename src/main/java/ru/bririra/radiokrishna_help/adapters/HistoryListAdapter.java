/*
 * Binds one feed entry per row, showing its time and title styled by the row's place relative to
 * the current item. Entries with a link also get download and share buttons. Taps on those buttons
 * start activities through the second context given to the constructor, while the first context
 * only inflates rows. The download flag turns both buttons on or off for every row at once.
 */
package ru.bririra.radiokrishna_help.adapters;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bririra.radiokrishna_help.R;

/**
 * Rows are String[] with at least four entries: [0] title, [1] link, [2] time text, [3] one of
 * "prev", "next" or "now". A missing attribute of the history feed gives a null entry.
 */
@SuppressWarnings("ALL")
public class HistoryListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    BroadcastReceiver onComplete;

    TextView signTextView;
    Context context;
    Context acontext;
    int pos;
    Integer download;
    ArrayList<String[]> results;

    /**
     * cont is used to inflate row views and acont to start the link intents. res is kept by
     * reference, so later edits to it show once the list redraws.
     */
    public HistoryListAdapter(Context cont, Context acont, ArrayList<String[]> res, Integer dw) {
        context = cont;
        acontext = acont;
        results = res;
        download = dw;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        // Both getItem and getItemId return the position, so an entry's id changes when rows
        // shift.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        pos = position;

        View view;
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.view_history, null);
        } else {
            view = convertView;
        }

        TextView time = view
                .findViewById(R.id.textTime);
        // signTextView is a field reassigned on each bind, so after getView returns it refers to
        // the most recently bound row.
        signTextView = view
                .findViewById(R.id.textChild);
        ImageButton download = view
                .findViewById(R.id.download);
        ImageButton share = view
                .findViewById(R.id.share);

        // Any other value in [3], or none, applies no style, so the row keeps the colours and
        // typeface last set on a recycled view.
        if ("prev".equals(results.get(position)[3])) {
            time.setTextColor(Color.parseColor("#C2C2C2"));
            signTextView.setTextColor(Color.parseColor("#C2C2C2"));
            signTextView.setTypeface(null, Typeface.NORMAL);
        }
        if ("next".equals(results.get(position)[3])) {
            time.setTextColor(Color.parseColor("#0088E4"));
            signTextView.setTextColor(Color.parseColor("#3B3B3B"));
            signTextView.setTypeface(null, Typeface.NORMAL);
        }
        if ("now".equals(results.get(position)[3])) {
            time.setTextColor(Color.parseColor("#FF0033"));
            signTextView.setTextColor(Color.parseColor("#3B3B3B"));
            signTextView.setTypeface(null, Typeface.BOLD);
        }

        time.setText(results.get(position)[2]);
        signTextView.setText(results.get(position)[0]);
        // this. is needed because the local ImageButton named download hides the field. The field
        // must not be null, since unboxing null throws. Buttons show only for a link that is there
        // and not empty, and a positive flag.
        if (results.get(position)[1] != null && results.get(position)[1].length() > 0 && this.download > 0) {
            download.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
            // Each bind replaces the listeners, which capture the final position, so a recycled
            // view's buttons act on its current row. The link is read from results again at click
            // time.
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = results.get(position)[1];
                    if (url.startsWith("http://")) {
                        url = url.replace("https://", "http://");
                    }
                    // ACTION_VIEW with the link lets the system pick an app to open it. If no app
                    // handles it, startActivity throws ActivityNotFoundException.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    acontext.startActivity(i);
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = results.get(position)[1];
                    if (url.startsWith("http://")) {
                        url = url.replace("https://", "http://");
                    }
                    // Passes the link as plain text to an app that handles ACTION_SEND.
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, url);
                    i.setType("text/plain");
                    acontext.startActivity(i);
                }
            });
        } else {
            // Clearing the listeners as well as hiding the buttons leaves a recycled view with no
            // listener pointing at a previous row's link.
            download.setVisibility(View.GONE);
            download.setOnClickListener(null);
            share.setVisibility(View.GONE);
            share.setOnClickListener(null);
        }

        return view;
    }

}
