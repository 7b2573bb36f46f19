/*
 * Lists favourite tracks from parallel string lists, and each row's heart checkbox adds or removes
 * its track id in the comma-separated "favorites" string of the "settings" preferences. Each bound
 * row reads that string to set its checkbox state. Each toggle reads it again, updates the id
 * list, and sends a local "audio_player" broadcast with "status" and "like_id". It writes the
 * string back only when the list changed. One listener object serves every row and tells rows
 * apart by the id stored in the checkbox tag.
 */
package ru.bririra.radiokrishna_help.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;

import ru.bririra.radiokrishna_help.R;

public class FavouritesListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    Context context;

    ArrayList<String> images;
    ArrayList<String> track_id;
    ArrayList<String> artists;
    ArrayList<String> urls;
    ArrayList<String> downloads;

    /**
     * The lists are indexed together, so position i in each describes one row, and the artists
     * list sets the row count.
     */
    public FavouritesListAdapter(Context cont, ArrayList<String> tr_id, ArrayList<String> art,
                                 ArrayList<String> ima, ArrayList<String> ur, ArrayList<String> dw) {
        context = cont;
        track_id = tr_id;
        artists = art;
        images = ima;
        urls = ur;
        downloads = dw;
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the row's data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return Long.parseLong(track_id.get(position));
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The favourites are read on each bind, so every row reflects the latest stored string.
        // Splitting "12,34," gives "12" and "34", since split drops trailing empty strings.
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
            view = layoutInflater.inflate(R.layout.view_favourites, null);
        } else {
            view = convertView;
        }

        @SuppressLint("ResourceType") ImageView imageView = view
                .findViewById(R.id.imageViewIcon);
        String alisImg = images.get(position);
        alisImg = alisImg.substring(alisImg.lastIndexOf('/') + 1);
        Drawable image = Drawable.createFromPath(context.getFilesDir() + "/art/" + alisImg);
        imageView.setImageDrawable(image);

        TextView sign = view
                .findViewById(R.id.textChild);
        sign.setText(artists.get(position));

        final CheckBox checkBox = view
                .findViewById(R.id.checkBox);

        // The listener is attached before the tag and setChecked. When binding changes the checked
        // state it runs with this row's id, finds the stored list already matching and writes
        // nothing, but still sends the broadcast.
        checkBox.setOnCheckedChangeListener(myCheckChangeList);

        checkBox.setTag(track_id.get(position));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox.setButtonDrawable(R.drawable.ic_heart);
        }
        // Ids are compared as exact strings, so "7" does not match "07".
        if (flist.contains(track_id.get(position))) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        return view;
    }

    CompoundButton.OnCheckedChangeListener myCheckChangeList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Boolean fChanged = false;
            ArrayList<String> flist = new ArrayList<>();
            SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (settings.contains("favorites")) {
                String fav = settings.getString("favorites", "");
                // Values written by this listener always end in a comma, so one id takes at least
                // two characters. Anything shorter is taken as no favourites.
                if (fav.length() > 1)
                    flist.addAll(Arrays.asList(fav.split(",")));
            }

            // The broadcast is sent on every call, whether or not the stored list changes.
            Intent intent = new Intent("audio_player");

            if(isChecked) {
                if(!flist.contains(buttonView.getTag())) {
                    flist.add((String) buttonView.getTag());
                    fChanged = true;
                }
                intent.putExtra("status", true);
            } else {
                if(flist.contains(buttonView.getTag())) {
                    // remove(Object) drops only the first match. Because add skips ids already
                    // present, each id appears once.
                    flist.remove(buttonView.getTag());
                    fChanged = true;
                }
                intent.putExtra("status", false);
            }
            intent.putExtra("like_id", (String) buttonView.getTag());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            if(fChanged) {
                // Puts a comma after each non-empty id, so "12" and "34" become "12,34,". apply
                // saves in the background.
                StringBuilder listb = new StringBuilder();
                for (String aFlist : flist) {
                    if(aFlist.length()>0)
                        listb.append(aFlist).append(",");
                }
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("favorites", listb.toString());
                editor.apply();
            }
        }
    };

}
