/*
 * Turns three parallel string lists into spinner rows, where one index across all three lists is
 * one entry. Each row shows a label and an image. The row count comes from the label list, and the
 * item id is the matching id string parsed as a number. The image is loaded from the app's private
 * files under art/, using only the last path segment of the image string.
 */
package ru.bririra.radiokrishna_help.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bririra.radiokrishna_help.R;

public class AlarmSpinnerAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mArtists;
    private ArrayList<String> mIds;
    private ArrayList<String> mImages;

    /**
     * The lists are kept by reference, so later changes to them show on the next redraw. The ids
     * and images lists must be at least as long as artists.
     */
    public AlarmSpinnerAdapter(Context context, int layoutResourceId,
                               ArrayList artists, ArrayList ids,
                               ArrayList images) {

        mContext = context;
        mArtists = artists;
        mIds = ids;
        mImages = images;
    }

    @Override
    public int getCount() {
        return mArtists.size();
    }

    @Override
    public Object getItem(int position) {
        return mArtists.get(position);
    }

    @Override
    public long getItemId(int position) {
     // Each id string must parse as a long, or a NumberFormatException is thrown; for example "42"
     // gives 42.
     return Long.parseLong(mIds.get(position));
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.alarm_view, null);
        }

        TextView textView = convertView
                .findViewById(R.id.textrow);
        textView.setText(mArtists.get(position));
        ImageView imageView = convertView.findViewById(R.id.imag);
        String alisImg = mImages.get(position);
        // Keeps only the part after the last slash, so "covers/a.png" gives "a.png". With no
        // slash, lastIndexOf gives -1 and the whole string is kept.
        alisImg = alisImg.substring(alisImg.lastIndexOf('/') + 1);
        Drawable image = Drawable.createFromPath(mContext.getFilesDir() + "/art/" + alisImg);
        imageView.setImageDrawable(image);

        return convertView;
    }
}
