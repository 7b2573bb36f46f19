/*
 * Drives an expandable playlist in which each group is one track or a set of tracks. Group rows
 * and child rows each carry an id, a title and an image path. A group with exactly one child shows
 * no children, and its id and heart checkbox come from that child instead. One listener serves
 * every heart checkbox, group or child. It keeps the comma-separated "favorites" string in the
 * "settings" preferences in step with the checked state and sends a local "audio_player" broadcast
 * on each toggle.
 */
package ru.bririra.radiokrishna_help.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;

import ru.bririra.radiokrishna_help.R;

public class PlaylistListAdapter extends BaseExpandableListAdapter {

    private Context context;
    Context acontext;
    /**
     * Group and child rows are String[] with [0] id, [1] title and [2] image path. mchildData
     * holds one child list per group, in the same order as mgroupData.
     */
    private ArrayList<String[]> mgroupData;
    private ArrayList<ArrayList<String[]>> mchildData;

    public PlaylistListAdapter(Context cont, Context acont, ArrayList<String[]> groupData, ArrayList<ArrayList<String[]>> playChildData) {
        context = cont;
        acontext = acont;
        mgroupData = groupData;
        mchildData = playChildData;
    }

    @Override
    public int getGroupCount() {
        return mgroupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with one child reports none, so it cannot expand and stands for that track
        // alone. For example, child sizes 1, 3 and 0 give counts 0, 3 and 0.
        if(mchildData.get(groupPosition).size() == 1) {
            return 0;
        } else {
            return mchildData.get(groupPosition).size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mgroupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mchildData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // A one-child group takes its child's id, so the group and that track share one favourite
        // state. Otherwise the group's [0] must parse as a long.
        if(mchildData.get(groupPosition).size() == 1)
            return getChildId(groupPosition, 0);
        else
            return Long.parseLong(mgroupData.get(groupPosition)[0]);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return Long.parseLong(mchildData.get(groupPosition).get(childPosition)[0]);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the data rather than from positions, so an item keeps its id when rows
        // shift.
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Favourites are read on each bind, so the checkbox shows the latest stored list. Trailing
        // empty strings from a final comma are dropped by split.
        ArrayList<String> flist = new ArrayList<>();
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (settings.contains("favorites")) {
            String fav = settings.getString("favorites", "");
            flist.addAll(Arrays.asList(fav.split(",")));
        }

        View view;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.view_playlist_group, null);
        } else {
            view = convertView;
        }

        TextView sign = view
                .findViewById(R.id.textGroup);
        sign.setText(mgroupData.get(groupPosition)[1]);


        @SuppressLint("ResourceType") ImageView imageView = view
                .findViewById(R.id.imageViewIcon);
        // Only the file name after the last slash is used, looked up under art/ in private files.
        // decodeFile returns null when it cannot decode the file, and that clears the icon.
        String alisImg = mgroupData.get(groupPosition)[2];
        alisImg = alisImg.substring(alisImg.lastIndexOf('/') + 1);
        Bitmap image = BitmapFactory.decodeFile(context.getFilesDir() + "/art/" + alisImg);
        imageView.setImageBitmap(image);

        final CheckBox checkBox = view
                .findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(myCheckChangeList);
        // The tag holds the group id as a decimal string, the same form the listener stores. It is
        // set before setChecked, so a state change made while binding reaches the listener with
        // this group's id.
        checkBox.setTag(Long.toString(getGroupId(groupPosition)));
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)) {
            checkBox.setButtonDrawable(R.drawable.ic_heart);
        }
        // Only ids below 1000 get a visible heart: a group with id 999 shows one and a group with
        // 1000 does not.
        if (getGroupId(groupPosition) < 1000) {
            checkBox.setVisibility(View.VISIBLE);
            if(flist.contains(Long.toString(getGroupId(groupPosition)))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else {
            checkBox.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getChildView(int parPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ArrayList<String> flist = new ArrayList<>();
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (settings.contains("favorites")) {
            String fav = settings.getString("favorites", "");
            flist.addAll(Arrays.asList(fav.split(",")));
        }

        View view;
        if (convertView == null) {

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.view_playlist_child, null);
        } else {
            view = convertView;
        }

        TextView sign = view
                .findViewById(R.id.textChild);
        // Children read the title from [1], the image path from [2] and the id from [0].
        sign.setText(mchildData.get(parPosition).get(childPosition)[1]);

        ImageView imageView = view.findViewById(R.id.imageViewIcon);
        String alisImg = mchildData.get(parPosition).get(childPosition)[2];
        alisImg = alisImg.substring(alisImg.lastIndexOf('/') + 1);
        Drawable image = Drawable.createFromPath(context.getFilesDir() + "/art/" + alisImg);
        imageView.setImageDrawable(image);

        final CheckBox checkBox = view.findViewById(R.id.checkBox);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonDrawable(R.drawable.ic_heart);
        }

        // The order is listener, then tag, then setChecked. A state change caused by binding
        // therefore runs the listener with this child's id, and the listener finds the stored list
        // already matching.
        checkBox.setOnCheckedChangeListener(myCheckChangeList);

        checkBox.setTag(mchildData.get(parPosition).get(childPosition)[0]);
        // Ids are compared as exact strings against the stored list.
        if(flist.contains(mchildData.get(parPosition).get(childPosition)[0])) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child accepts clicks, so a child click listener on the list view receives them.
        return true;
    }

    CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            Boolean fChanged = false;
            ArrayList<String> flist = new ArrayList<>();
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (settings.contains("favorites")) {
                String fav = settings.getString("favorites", "");
                // Written values always end in a comma, so a single stored id takes at least two
                // characters. Shorter values count as no favourites.
                if (fav.length() > 1)
                    flist.addAll(Arrays.asList(fav.split(",")));
            }

            Intent intent = new Intent("audio_player");

            if(isChecked) {
                // contains is checked before adding, so each id is stored once, and remove then
                // takes out that one entry.
                if(!flist.contains(buttonView.getTag())) {
                    flist.add((String) buttonView.getTag());
                    fChanged = true;
                }
                intent.putExtra("status", true);
            } else {
                if(flist.contains(buttonView.getTag())) {
                    flist.remove(buttonView.getTag());
                    fChanged = true;
                }
                intent.putExtra("status", false);
            }
            // like_id is added only for a tag that is neither null nor empty. Otherwise the
            // broadcast carries only status.
            if(!(buttonView.getTag() == null) && !(buttonView.getTag().equals(""))) {
                intent.putExtra("like_id", (String) buttonView.getTag());
            }
            // The broadcast is sent on every toggle, even when the stored list is unchanged.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            if(fChanged) {
                StringBuilder listb = new StringBuilder();
                // Puts a comma after each non-empty id, so "5" and "8" become "5,8,". apply saves
                // in the background.
                for (String aFlist : flist) {
                    if(aFlist.length() > 0)
                        listb.append(aFlist).append(",");
                }
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("favorites",listb.toString());
                editor.apply();
            }
        }
    };

}
