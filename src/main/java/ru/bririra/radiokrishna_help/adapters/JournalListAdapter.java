/*
 * Shows journal lines in a recycled list, each with a channel, time, title and optional link. A
 * time containing a colon is shown as given. Any other time is read as epoch milliseconds and
 * formatted as hours and minutes in the device's time zone. Rows with a non-empty link get
 * download and share buttons that open or pass on the link through the constructor's context.
 * setList swaps the data.
 */
package ru.bririra.radiokrishna_help.adapters;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.classes.JournalBag;

public class JournalListAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<JournalBag.Line> results;
    /**
     * These view fields are rebound on every getView, so each refers to the last row bound, not to
     * a fixed row.
     */
    TextView channel;
    TextView time;
    TextView title;
    ImageButton download;
    ImageButton share;

    BroadcastReceiver onComplete;

    public JournalListAdapter(Context context, ArrayList<JournalBag.Line> res) {
        mContext = context;
        results = res;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only swaps the reference. notifyDataSetChanged must follow for the list view to redraw with
     * the new lines.
     */
    public void setList(ArrayList<JournalBag.Line> list) {
        results = list;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.view_journal, null);
        } else {
            view = convertView;
        }

        channel = view
                .findViewById(R.id.journal_channel);
        channel.setText(results.get(position).mchannel);
        time = view
                .findViewById(R.id.journal_time);
        if (results.get(position).mtime != null) {
            // A colon marks a time that is already formatted, such as "14:05". Anything else is
            // tried as milliseconds, so "3600000" gives "01:00" in UTC.
            if(results.get(position).mtime.contains(":")) {
                time.setText(results.get(position).mtime);
            } else {
                // A non-numeric value is shown as it is. A null mtime leaves the time text
                // untouched, so a recycled view keeps the previous row's time.
                try {
                    time.setText(formatTime(Long.parseLong(results.get(position).mtime)));
                } catch (NumberFormatException ignored) {
                    time.setText(results.get(position).mtime);
                }
            }
        }
        title = view
                .findViewById(R.id.journal_title);
        title.setText(results.get(position).mtitle);
        download = view
                .findViewById(R.id.journal_download);
        share = view
                .findViewById(R.id.share);

        // murl must not be null, since length() is called on it. An empty string hides both
        // buttons.
        if (results.get(position).murl.length() > 0) {
            download.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
            // Each bind replaces the listeners, which capture the final position, so a recycled
            // row acts on its own line. The link is read again when clicked.
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = results.get(position).murl;
                    if (url.startsWith("http://")) {
                        url = url.replace("https://", "http://");
                    }
                    // ACTION_VIEW lets the system choose an app for the link. If none matches,
                    // startActivity throws ActivityNotFoundException.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    mContext.startActivity(i);
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = results.get(position).murl;
                    if (url.startsWith("http://")) {
                        url = url.replace("https://", "http://");
                    }
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, url);
                    i.setType("text/plain");
                    mContext.startActivity(i);
                }
            });
        } else {
            // Clearing the listeners leaves a recycled row without a previous line's link.
            download.setVisibility(View.GONE);
            download.setOnClickListener(null);
            share.setVisibility(View.GONE);
            share.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Builds a new formatter on each call, using the 24-hour pattern with the default locale and
     * time zone. The long is boxed to a Number, which format(Object) accepts. For example, 0 gives
     * "00:00" in UTC.
     */
    private String formatTime(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(millis);
    }

}
