/*
 * Lists the user's favourite channels and, on a tap, starts playback of that channel in the host
 * PlaylistActivity. onCreateView records "Favourites" as the current screen. It then builds the
 * list from the repository entries whose ids appear in the comma-separated "favorites" preference
 * and adds a heart item to the options menu. sendBroadcast posts a local broadcast carrying one
 * string extra.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.adapters.FavouritesListAdapter;
import ru.bririra.radiokrishna_help.classes.MusicRepositoryHelper;

public class FavouritesFragment extends Fragment {
    Context mContext;
    ListView lvMain;

    SharedPreferences mSettings;
    SharedPreferences.Editor editor;


    public FavouritesFragment() {
        // Required empty public constructor
    }


    /**
     * Both arguments are ignored; the result is the same as calling the empty constructor.
     */
    public static FavouritesFragment newInstance(String param1, String param2) {
        return new FavouritesFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Not a Fragment override; it pops the top entry of the host activity's back stack and does
     * nothing when the stack is empty.
     */
    public void onBackPressed() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
        lvMain = rootView.findViewById(R.id.lv);
        mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = mSettings.edit();
        editor.putString("activity", "Favourites");
        editor.apply();
        // The new instance is discarded; load_playlist reads the helper's lists through static
        // methods.
        new MusicRepositoryHelper(mContext);


        // Casts the host to PlaylistActivity, so this fragment works only inside that activity;
        // the row id is narrowed to int and passed to start_play, then navigation is shown.
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                ((PlaylistActivity) getActivity()).start_play((int) id, true);
                ((PlaylistActivity) getActivity()).showNavigation(true);
            }
        });

        mSettings = mContext.getSharedPreferences("settings",Context.MODE_PRIVATE);

        load_playlist();
        setHasOptionsMenu(true);

        return rootView;
    }



    /**
     * Keeps only repository entries whose ids appear among the favourites keys, in the order of
     * those keys, copying each parallel list at the matched index. A key that is not found is
     * skipped. When nothing matches, no adapter is set.
     */
    private void load_playlist() {
        MusicRepositoryHelper.getCategorys();
        ArrayList<String> id = MusicRepositoryHelper.getId();
        ArrayList<String> category_id = MusicRepositoryHelper.getCategory_id();
        ArrayList<String> artist = MusicRepositoryHelper.getArtists();
        ArrayList<String> title = MusicRepositoryHelper.getTitles();
        ArrayList<String> url = MusicRepositoryHelper.getUrls();
        ArrayList<String> download = MusicRepositoryHelper.getDownloads();
        ArrayList<String> image = MusicRepositoryHelper.getImages();
        ArrayList<String> seekable = MusicRepositoryHelper.getSeekables();

        ArrayList<String> id2 = new ArrayList<>();
        ArrayList<String> category_id2 = new ArrayList<>();
        ArrayList<String> artist2 = new ArrayList<>();
        ArrayList<String> url2 = new ArrayList<>();
        ArrayList<String> image2 = new ArrayList<>();
        ArrayList<String> title2 = new ArrayList<>();
        ArrayList<String> download2 = new ArrayList<>();
        ArrayList<String> seekable2 = new ArrayList<>();

        if (id.size() > 0) {
            ArrayList<String> fav_keys = new ArrayList<>();
            SharedPreferences mSettings = mContext.getSharedPreferences("settings",Context.MODE_PRIVATE);
            if (mSettings.contains("favorites")) {
                String favorites_str = mSettings.getString("favorites", "");
                fav_keys = new ArrayList<>(Arrays.asList(favorites_str.split(",")));
            }

            for (String fav : fav_keys) {
                Integer index = id.indexOf(fav);
                if ((index>=0) && (index < id.size())) {
                    id2.add(id.get(index));
                    category_id2.add(category_id.get(index));
                    artist2.add(artist.get(index));
                    url2.add(url.get(index));
                    image2.add(image.get(index));
                    title2.add(title.get(index));
                    download2.add(download.get(index));
                    seekable2.add(seekable.get(index));
                }
            }
        }

        if (id2.size() > 0) {
            FavouritesListAdapter favouritesListAdapter = new FavouritesListAdapter(mContext, id2, artist2, image2, url2, download2);
            lvMain.setAdapter(favouritesListAdapter);

        }
    }
    // отправка сообщений
    private void sendBroadcast(String action, String key, String value) {
        // LocalBroadcastManager delivers the intent only to receivers registered in this process.
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    // создаем меню
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any existing item with id 0 before adding it again, so building the menu more
        // than once still leaves a single heart item.
        menu.removeItem(0);
        MenuItem item = menu.add(0, 0 , 0, "Элемент-кнопка" );
        item.setIcon(R.drawable.ic_heart_pink_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    }

}
