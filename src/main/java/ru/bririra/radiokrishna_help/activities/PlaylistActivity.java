/*
 * Shows the playlist as an expandable list of categories and their tracks, with a header holding
 * two horizontal rows (newest tracks and recently played), and drives playback through a bound
 * PlayerService and an optional SleepService. load_playlist copies parallel lists from
 * MusicRepositoryHelper that share one track position, so track_ids.indexOf(id) finds a track's
 * url, image, artist and the rest. Any click ends in start_play, which shows
 * PlayerNavigationFragment and, when autoplay is asked for, sendTrackToService either broadcasts
 * "service_controls" to a bound service or starts and binds it. Commands come back as local
 * "activity_controls" broadcasts, and menu items swap fragments into R.id.playlist on the back
 * stack, whose changes reshape the toolbar icon.
 */
package ru.bririra.radiokrishna_help.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.ArrayList;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.adapters.PlaylistListAdapter;
import ru.bririra.radiokrishna_help.adapters.RecyclerAdapter;
import ru.bririra.radiokrishna_help.classes.MusicRepositoryHelper;
import ru.bririra.radiokrishna_help.classes.Utility;
import ru.bririra.radiokrishna_help.fragments.AboutFragment;
import ru.bririra.radiokrishna_help.fragments.AlarmFragment;
import ru.bririra.radiokrishna_help.fragments.FavouritesFragment;
import ru.bririra.radiokrishna_help.fragments.JournalFragment;
import ru.bririra.radiokrishna_help.fragments.PlayerNavigationFragment;
import ru.bririra.radiokrishna_help.fragments.SettingsFragment;
import ru.bririra.radiokrishna_help.fragments.SleepTimerFragment;
import ru.bririra.radiokrishna_help.services.PlayerService;
import ru.bririra.radiokrishna_help.services.SleepService;

/**
 * Registered as its own back-stack listener in onCreate, so every push or pop of a menu fragment
 * reruns displayHomeUpOrHamburger.
 */
public class PlaylistActivity extends AppCompatActivity
        implements  NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener{
    /**
     * mSettings and editor are reassigned to the "settings" or "alarm" preference file by
     * onCreate, load_playlist, appversion and showRateApp. onCreate ends with showRateApp, which
     * leaves editor on the "settings" file that onPause later writes playlist_pos to.
     */
    SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    PlaylistListAdapter adapter;
    /**
     * bind is true while PlayerService is treated as connected. It is set by onServiceConnected,
     * and also set ahead of time by sendTrackToService right after binding. It is cleared by the
     * disconnect callbacks and by "stop_from_activity". recreating is true when a saved state
     * exists, and it blocks alarm playback in load_playlist.
     */
    Boolean bind = false, recreating = false;
    ActionBarDrawerToggle toggle;
    Context mContext, aContext;
    String[] row;
    Boolean bindSleepTimer=false;
    ServiceConnection scon;
    ServiceConnection sconSleepTimer;

    /**
     * category_id and the lists below come from the repository in the same order, so position n in
     * every one of them describes the same track.
     */
    ArrayList<String> category_id;
    ArrayList<String[]> categorys;
    ArrayList<String> downloads, track_ids,urls, types, images, artists, seekables, titles;
    /**
     * groupData holds one row per category: its first three fields. childData holds, per category,
     * rows of track id, artist, image, url and download.
     */
    ArrayList<String[]> groupData;
    ArrayList<ArrayList<String[]>> childData;
    ArrayList<String[]> childDataItem;
    ImageButton likeButton, stopButton, playButton;
    ImageView image;
    TextView curent_time, duration_time;
    Boolean like;
    /**
     * Static, yet replaced with a new helper on every onCreate before load_playlist reads from it.
     */
    private static MusicRepositoryHelper playlist;
    ExpandableListView lvMain;
    RecyclerAdapter recyclerAdapter, recyclerAdapter2;
    RecyclerView recycleView, recycleView2;
    LinearLayout lastPlay;
    /**
     * track_id is the current track as a string. onServiceConnected sets it to null after copying
     * metadata, and the disconnect callbacks set it to "0".
     */
    String track_id, track_title, track_artist, track_image, track_download, track_url, track_type, track_seekable;
    /**
     * trackid comes from the launch intent's "track_id" extra. A value above 0 marks an alarm
     * launch in load_playlist, and it stays 0 when the extra is missing or not numeric.
     */
    Integer trackid = 0;
    /**
     * track_id_b keeps the last chosen id, because onServiceConnected nulls track_id while
     * start_play still needs an id for its lookups.
     */
    String track_id_b=null;
    AudioManager audioManager;
    public SleepService pserviceSleepTimer;
    SleepService.SleepServiceBinder sleepServiceBinder;
    View header;
    Bundle extras;
    FrameLayout navigation;
    PlayerService pservice;
    PlayerService.PlayerServiceBinder playerServiceBinder;
    DrawerLayout drawer;
    /**
     * True only between onPostResume and onPause. start_play commits its fragment transaction only
     * then, since a commit after state is saved throws IllegalStateException.
     */
    Boolean isTransactionSafe;
    MediaControllerCompat mediaController;
    private PlaylistActivity activity;
    PlayerNavigationFragment playerNavigationFragment;
    /**
     * Set by an alarm launch in load_playlist. onServiceConnected copies it into the service's
     * alarm field and then resets it.
     */
    Boolean alarm=false;
    Utility utility;
    Boolean mToolBarNavigationListenerIsRegistered = false;
    private int lastExpandedPosition = -1;
    AppUpdateManager appUpdateManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        activity=PlaylistActivity.this;
        // A non-null state means the activity is being rebuilt, for example after rotation, so the
        // alarm must not start again.
        if (savedInstanceState != null) {
            recreating = true;
        }
        extras=getIntent().getExtras();
        if (extras!=null) {
            // A missing extra hands null to parseInt, which throws NumberFormatException just as a
            // non-numeric value does. Either way trackid stays 0 and no alarm playback happens.
            try {
                trackid = Integer.parseInt(extras.getString("track_id"));
            } catch (NumberFormatException e) {
            }
        }
        Iconify.with(new FontAwesomeModule());
        mContext = getApplicationContext ();
        aContext = this;
        utility=new Utility(mContext);

        // Must exist before load_playlist runs, because every list the screen shows is read from
        // it.
        playlist=new MusicRepositoryHelper(mContext);

        drawer = findViewById(R.id.drawer_layout);
// This will enable the vector drawable resource compatibility with older devices
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        displayHomeUpOrHamburger();
        // The drawer starts locked closed. displayHomeUpOrHamburger also leaves it locked closed
        // when the back stack is empty.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Writes "activity" = "Playlist" to the shared "settings" file each time the screen is
        // created.
        mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        editor = mSettings.edit();
        editor.putString("activity", "Playlist");
        editor.apply();

        //Находим ексель лист и кнопку
        header = getLayoutInflater().inflate(R.layout.content_playlist_header, null);
        lvMain = findViewById(R.id.lv);
        stopButton = findViewById(R.id.stop);
        playButton = findViewById(R.id.play);
        likeButton = findViewById(R.id.buttonlike);
        image = findViewById(R.id.image);
        // These views live inside the inflated header, not the activity layout, so they are found
        // through header. load_playlist later attaches the header to the list.
        recycleView = header.findViewById(R.id.recyclerView);
        recycleView2 = header.findViewById(R.id.recyclerView2);
        navigation = findViewById(R.id.navigation);
        lastPlay = header.findViewById(R.id.lastPlay);

        // Obtained before load_playlist because an alarm launch there sets the music stream volume
        // through it.
        audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //загружаем оглавления и плейлисты для кнопок
        load_playlist();

        appversion();

        // Both receivers are registered after load_playlist and unregistered in onDestroy. Only
        // the "activity_controls" receiver acts on its messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("metatag")); //Registering our broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver2, new IntentFilter("activity_controls")); //Registering our broadcast receiver

        //Обрабатываем клики по плейлистам
        lvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // The child id supplied by the adapter is used directly as the track id. The bar
                // is shown, and playback starts.
                start_play((int) id, true);
                return false;
            }
        });

        //Обрабатываем клики по категориям
        lvMain.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Only group ids below 1000 start playback. Returning false lets
                // ExpandableListView expand or collapse the group in either case.
                if (id<1000) {
                    start_play((int) id, true);
                }
                return false;
            }
        });

        lvMain.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

                lvMain.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                    }
                });

        //подключаемся к сервисам плеера и таймера сна
        if (scon==null)
            setScon ();
        // With flags 0 the binding does not create the service. onServiceConnected arrives once
        // PlayerService is running, whether it already was or is started later by
        // sendTrackToService.
        bindService (new Intent (mContext, PlayerService.class), scon, 0);
        if (sconSleepTimer==null)
            setSconSleepTimer ();
        bindService (new Intent (mContext, SleepService.class), sconSleepTimer, 0);

        // проверка разрешения на запись памяти
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for storage write access once, and only when the system says no rationale
            // should be shown, using request code 1.
            if (ContextCompat.checkSelfPermission (mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }
        // Rebuilds the menu so the timer icon matches the sleep service state.
        invalidateOptionsMenu();
        showRateApp();
    }

    /**
     * Converts the numeric id to its string form, records it in the last-played history, and shows
     * the player bar with that track's data. With autoplay it also hands the track to the service.
     * For example, 42 becomes "42", and indexOf must find exactly "42" in track_ids; "042" would
     * not match.
     */
    public void start_play(int _track_id, boolean _autoplay){
        track_id=Long.toString(_track_id);
        track_id_b=track_id;
        utility.setLastPlay(track_id);

        // The bar fragment is replaced only while the activity is resumed. Otherwise only the
        // container's visibility changes below.
        if (isTransactionSafe) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            Bundle bundle = new Bundle();
            bundle.putString("track_id", track_id);
                                // Each value is found by the track's position in track_ids. The
                                // download value is stored as a string and must parse as an
                                // integer here.
                                bundle.putString("track_url", urls.get(track_ids.indexOf(track_id_b)));
                                bundle.putString("track_image", images.get(track_ids.indexOf(track_id_b)));
                                bundle.putString("track_artist", artists.get(track_ids.indexOf(track_id_b)));
                                bundle.putInt("track_download", Integer.parseInt(downloads.get(track_ids.indexOf(track_id_b))));
                                bundle.putString("track_type", types.get(track_ids.indexOf(track_id_b)));
                                playerNavigationFragment = new PlayerNavigationFragment();
            playerNavigationFragment.setArguments (bundle);
                                transaction.replace(R.id.navigation, playerNavigationFragment, "PlayerNavigationFragment").commit();
        }
        // Makes the bar container visible unless a PlayerFragment is currently present.
        showNavigation (true);
        if (_autoplay) {
            sendTrackToService();
            // Refreshes the recently-played row after setLastPlay above, so the track just started
            // appears in it.
            getLastPlay();
        }
    }

    //Обновляем меню по сигналу из сервиса
    public void setView(){
        invalidateOptionsMenu();
    }

    //оработка действий в сервисе
    public void action_playbutton(){
        // When the service is not bound, the play button replays the current track through
        // start_play, which starts and binds the service. When it is bound, the button toggles
        // play and pause through the media session.
        if (!bind) {
            start_play(Integer.parseInt(track_id), true);
        } else {
            if(mediaController == null){
                return;
            }
            // Reads the live state from the service rather than from the controller, and pauses
            // only when it is STATE_PLAYING.
            if (pservice.getCurrentState()==PlaybackStateCompat.STATE_PLAYING)
                mediaController.getTransportControls().pause();
            else
                mediaController.getTransportControls().play();
        }
    }

    public void action_pausebutton(){
        if (mediaController != null) {
            mediaController.getTransportControls ().pause ();
        }
    }
    public void action_stopbutton(){
        if (mediaController != null) {
            mediaController.getTransportControls ().stop ();
        }
    }

    //Метод для обновления плейлиста
    public void refreshPlayList(){
        // adapter is null until load_playlist finds at least one track.
        if (adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A pressed back key first pops a menu fragment, and finishes the activity only when the
        // back stack is empty.
        if (getSupportFragmentManager ().getBackStackEntryCount () == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager ().popBackStack ();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the index of the category group at the top of the list as "playlist_pos" in the
        // settings file.
        editor.putInt("playlist_pos", getFirstVisibleGroup());
        editor.apply();
        isTransactionSafe = false;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        isTransactionSafe = true;
    }

    @Override
    protected void onResume() {
        super.onResume ();
        // While connected, reloads the service's current track into the player bar without
        // restarting it. Otherwise it binds again so onServiceConnected can do the same.
        if (pservice!=null) {
            track_id=pservice.getTrackId();
            if (track_id!=null && !track_id.isEmpty())
                start_play(Integer.parseInt(track_id), false);
        } else {
            if (scon==null)
            setScon ();
            bindService (new Intent (mContext, PlayerService.class), scon, 0);
        }
        
        invalidateOptionsMenu();
    }

    public void showNavigation(final Boolean show){
        if (navigation!=null){
            // The player bar stays hidden whenever a fragment tagged "PlayerFragment" exists,
            // whatever show asks for.
            if ((getSupportFragmentManager().findFragmentByTag("PlayerFragment"))==null)
                if (show)
                    navigation.setVisibility(View.VISIBLE);
                else
                    navigation.setVisibility(View.GONE);
            else
                navigation.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Each unbind is guarded by its flag, because unbindService on a connection that is not
        // bound throws IllegalArgumentException.
        super.onDestroy ();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver2);
        if (bind)
            unbindService (scon);
        if (bindSleepTimer)
            unbindService (sconSleepTimer);
    }

    //Обработчик широковещательных данных
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    BroadcastReceiver mMessageReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("action")!=null && intent.getStringExtra("action").equals("broadcast")) {
            }
            // Each action is compared on its own, so one intent runs only the branch whose name
            // matches its "action" extra.
            if (intent.getStringExtra("action")!=null && intent.getStringExtra("action").equals("play")){
                action_playbutton();
            }
            if (intent.getStringExtra("action")!=null && intent.getStringExtra("action").equals("pause")){
                action_pausebutton();
            }
            if (intent.getStringExtra("action")!=null && intent.getStringExtra("action").equals("stop")){
                action_stopbutton();
            }
            // The activity unbinds before stopping the service and clears bind, so the next play
            // request starts the service afresh through sendTrackToService.
            if (intent.getStringExtra("action")!=null && intent.getStringExtra("action").equals("stop_from_activity")){
                if (bind) {
                    unbindService (scon);
                    bind = false;
                }
                Intent stopservice = new Intent(aContext, PlayerService.class);
                stopService (stopservice);
            }
            // After stopping the sleep service, setView rebuilds the menu so the timer icon
            // returns to its idle form.
            if (intent.getStringExtra("action")!=null && intent.getStringExtra("action").equals("stop_sleep_timer")){
                if (bindSleepTimer) {
                    unbindService (sconSleepTimer);
                    bindSleepTimer = false;
                }
                Intent stopservice = new Intent(aContext, SleepService.class);
                stopService (stopservice);
                setView();
            }
            // Any intent carrying "track_id", whatever its action, updates the player bar to that
            // track without starting playback.
            if (intent.getStringExtra("track_id")!=null && intent.getStringExtra("track_id")!=null) {
                track_id=intent.getStringExtra("track_id");
                track_id_b=track_id;
                start_play(Integer.parseInt(track_id), false);
            }
        }
    };

    //передача данных в сервис
    private void sendBroadcast (String action, String key, String value){
        // Sends one string extra under the given action through the app-local broadcast manager.
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    ////////////// функции запуска и остановки воспроизведения и сервиса
    private void stopPlayerService(){
        if (mediaController != null) {
            mediaController.getTransportControls ().stop ();
        }
    }

    /**
     * track_id must be present in track_ids. If it is missing, indexOf returns -1 and every get
     * below throws IndexOutOfBoundsException. All seven fields are read from the same position.
     */
    private void sendTrackToService(){
        track_url=urls.get (track_ids.indexOf (track_id));
        track_image=images.get (track_ids.indexOf (track_id));
        track_title=titles.get (track_ids.indexOf (track_id));
        track_artist=artists.get (track_ids.indexOf (track_id));
        track_download=downloads.get (track_ids.indexOf (track_id));
        track_seekable=seekables.get (track_ids.indexOf (track_id));
        track_type=types.get (track_ids.indexOf (track_id));
        // While bound, the track details go to the running service as a local "service_controls"
        // broadcast instead of a new start command.
        if (bind) {//сервис уже подключен, передаем трек через broadcast
            Intent intent = new Intent ("service_controls");
            intent.putExtra ("track_id", track_id);
            intent.putExtra ("track_url", track_url);
            intent.putExtra ("track_image", track_image);
            intent.putExtra ("track_title", track_title);
            intent.putExtra ("track_artist", track_artist);
            intent.putExtra ("track_download", track_download);
            intent.putExtra ("track_seekable", track_seekable);
            intent.putExtra ("track_type", track_type);
            LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
        } else {
            Intent intent = new Intent (mContext, PlayerService.class);
            intent.putExtra ("track_id", track_id);
            intent.putExtra ("track_url", track_url);
            intent.putExtra ("track_image", track_image);
            intent.putExtra ("track_title", track_title);
            intent.putExtra ("track_download", track_download);
            intent.putExtra ("track_artist", track_artist);
            intent.putExtra ("track_seekable", track_seekable);
            intent.putExtra ("track_type", track_type);
            // From Android O a service started outside the foreground must be started with
            // startForegroundService, and it must then call startForeground promptly.
            if (track_id != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService (intent);
                } else {
                    mContext.startService (intent);
                }
            }
            if (scon==null)
                setScon ();
            bindService (new Intent (mContext, PlayerService.class), scon, 0);
            // bind is set here before the connection arrives, so a second call in quick succession
            // already uses the broadcast path.
            bind = true;
        }
    }

    private void setScon(){
        scon = new ServiceConnection () {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // Runs on the main thread once the service exists. It caches the service, forwards
                // any pending alarm flag, and builds the media controller used by the transport
                // buttons.
                playerServiceBinder = (PlayerService.PlayerServiceBinder) service;
                pservice = playerServiceBinder.getService();
                bind=true;
                if (alarm==true){
                    pservice.alarm=true;
                }
                alarm=false;
				// track_id_b is taken from the service only if no track was chosen in the activity
				// yet.
				if(track_id_b==null)
                	track_id_b=pservice.getTrackId();
                // A null track_id means the activity has no track of its own, so the metadata the
                // service holds is copied instead.
                if (track_id==null) {
                    track_title = pservice.getTitle();
                    track_artist = pservice.getArtist();
                    track_image = pservice.getImage();
                    track_download = pservice.getDownload();
                    track_url = pservice.getUrl();
                    track_seekable = pservice.getSeekable();
                }
                track_id=null;
                // create a media controller from a session token
                mediaController = new MediaControllerCompat(mContext, playerServiceBinder.getMediaSessionToken());
                // register a callback to stay in sync
                mediaController.registerCallback(new MediaControllerCompat.Callback() {
                    @Override
                    public void onPlaybackStateChanged(final PlaybackStateCompat state) {
                        if (state !=null && state.getState() == PlaybackStateCompat.STATE_STOPPED){
                        } else if (state !=null && state.getState() == PlaybackStateCompat.STATE_PAUSED){
                        }
                    }
                });
                // Shows the service's current track in the player bar without autoplay, so the bar
                // matches what is already playing.
                if (bind && pservice!=null) {
                    track_id=pservice.getTrackId();
                    if (!track_id.isEmpty())
                        start_play(Integer.parseInt(track_id), false);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // All three failure callbacks reset the same fields. mediaController becomes null,
                // so the transport actions do nothing until the next connection.
                playerServiceBinder = null;
                mediaController = null;
                pservice=null;
                bind=false;
                track_id="0";
            }

            @Override
            public void onBindingDied(ComponentName name) {
                playerServiceBinder = null;
                mediaController = null;
                pservice=null;
                bind=false;
                track_id="0";
            }

            @Override
            public void onNullBinding(ComponentName name) {
                playerServiceBinder = null;
                mediaController = null;
                pservice=null;
                bind=false;
                track_id="0";
            }
        };
    }

    /**
     * Функция загрузки плейлиста в плеер
     *
     */
    private void load_playlist(){

        // Fills the parallel lists, builds the category tree, the newest-tracks row and the
        // recently-played row, and handles an alarm launch. Nothing is built when the repository
        // has no tracks.
        categorys=playlist.getCategorys();
        track_ids=playlist.getId();
        category_id=playlist.getCategory_id();
        artists=playlist.getArtists();
        titles=playlist.getTitles();
        urls=playlist.getUrls();
        downloads=playlist.getDownloads();
        types=playlist.getTypes();
        images=playlist.getImages();
        seekables=playlist.getSeekables();
        ArrayList<String> dateadded=playlist.getDateAddeds();
        String[][] categoryarray;

        // Составляем список для созданя экспандед листа
        if (track_ids.size()>0) {
            categoryarray=categorys.toArray (new String[categorys.size ()][]);

            // Создаем коллекцию групп
            groupData = new ArrayList<> ();
            // Создаем коллекцию для коллекций дочерних элементов
            childData = new ArrayList<> ();
            // Заполняем список атрибутов для каждой группы
            String[] all_category_id = category_id.toArray(new String[category_id.size()]);

            ArrayList<String> category_index = new ArrayList();

            for (String[] aCategoryarray : categoryarray) {
                // Only the first three fields of each category array are kept, and the first one
                // is its id. Tracks are matched against that id.
                row = new String[]{aCategoryarray[0], aCategoryarray[1], aCategoryarray[2]};
                category_index.add (aCategoryarray[0]);
                groupData.add(row);
                // Создаем коллекцию для элементов одной группы
                childDataItem = new ArrayList<>();
                // Scans every track for each category, so the work grows as categories times
                // tracks.
                for (Integer n = 0; n < all_category_id.length; n++) {
                    if (aCategoryarray[0].equals(all_category_id[n])) {
                        row = new String[]{track_ids.get(n), artists.get(n), images.get(n), urls.get(n), downloads.get(n)};
                        childDataItem.add(row);
                    }
                }
                // Пeреносим эту коллекцию в коллекцию дочерних элементов
                if (childDataItem.size() > 0) {
                    // A category without tracks gets no child list, so childData lines up with
                    // groupData only when every category has at least one track.
                    childData.add(childDataItem);
                }
            }
            ArrayList<Integer> index=new ArrayList<>();
            for (Integer v =0; v < track_ids.size(); v++) {
                // Picks the newest remaining track by repeatedly taking the largest date value.
                // For example, with dateadded ["5","9","7"] the picks are 1, then 2, then 0,
                // because each picked entry is overwritten with "0" on the next line. Once every
                // entry is "0" or null, getMaxIndex returns 0, so index can end with repeated 0s.
                int maxj=getMaxIndex(dateadded);
                index.add(maxj);
                // Setting the entry to "0" keeps it from being picked again, since getMaxIndex
                // only accepts values above its starting maximum of 0. This rewrites the dateadded
                // list in place.
                dateadded.set(maxj,"0");
            }

            // These lists feed the first header row: the newest tracks, in the order index gives
            // them.
            ArrayList<String> track_ids_recycle = new ArrayList<>();
            ArrayList<String> track_ids_artists = new ArrayList<>();
            ArrayList<String> track_ids_images = new ArrayList<>();
            ArrayList<String> track_ids_urls = new ArrayList<>();
            // Skips ids already taken and stops at 20. For example, an index of [1,2,0,0,0] yields
            // tracks 1, 2 and 0 once each.
            for (Integer n =0; n < index.size(); n++) {
                if (!track_ids_recycle.contains(track_ids.get(index.get(n)))) {
                    track_ids_recycle.add(track_ids.get(index.get(n)));
                    track_ids_artists.add(artists.get(index.get(n)));
                    track_ids_images.add(images.get(index.get(n)));
                    track_ids_urls.add(urls.get(index.get(n)));
                    if (track_ids_recycle.size()==20) break;
                }
            }

            // The horizontal row of newest tracks. Tapping a card plays that track right away.
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            recycleView.setLayoutManager(linearLayoutManager1);
            recycleView.setItemAnimator(new DefaultItemAnimator());
            recyclerAdapter = new RecyclerAdapter(mContext, track_ids_recycle, track_ids_artists, track_ids_images, track_ids_urls, new RecyclerAdapter.OnStateClickListener() {
                @Override
                // по нажатию элемента запускаем трек
                public void onStateClick(int position) {
                    start_play(Integer.parseInt(track_ids_recycle.get(position)), true);
                }
            });
            recycleView.setAdapter(recyclerAdapter);

            // Builds the recently-played row from the saved history.
            getLastPlay();

                // The header is added before setAdapter because older Android versions reject
                // addHeaderView after an adapter is set.
                lvMain.addHeaderView(header);

            // Создаем адаптер, передаем в него контекст и массив с данными
            adapter = new PlaylistListAdapter( mContext, aContext, groupData, childData);
            // Указываем адаптер для списка
            lvMain.setAdapter(adapter);
            lvMain.setScrollContainer(false);

            // Alarm playback happens only on a fresh creation with a positive track id from the
            // intent, never when the activity is rebuilt.
            if (trackid>0 && !recreating) {
                track_id = Integer.toString(trackid);
                track_id_b=track_id;
                alarm = true;
                mSettings = getSharedPreferences("alarm", Context.MODE_PRIVATE);
                // The volume is read from the alarm file as a string, defaulting to the stream
                // maximum. Flag 0 sets it without showing the volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(mSettings.getString("volume", String.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))), 0);
                sendTrackToService();

                // Lets the alarm wake the screen and appear over the lock screen.
                getWindow ().setFlags (
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }

            // mSettings now points at the "alarm" file, and that file is the one edited below.
            mSettings = getSharedPreferences("alarm", Context.MODE_PRIVATE);
            // Unless the alarm is marked as repeating, it is switched off after it has been used,
            // that is on an alarm launch.
            if (alarm && !Boolean.valueOf(mSettings.getString("repeat", "false"))) {
                editor = mSettings.edit ();
                editor.putString ("enable", "false");
                editor.apply ();
            }
        }
    }

    /**
     * Maps each saved id to its position in the playlist and skips ids that are no longer present.
     * If the history is not empty but none of its ids match, the row is shown with no cards.
     */
    public void getLastPlay(){
        ArrayList<String> last_track_ids_recycle = new ArrayList();
        ArrayList<String> last_track_ids_artists = new ArrayList<>();
        ArrayList<String> last_track_ids_images = new ArrayList<>();
        ArrayList<String> last_track_ids_urls = new ArrayList<>();

        ArrayList<String>last_track_ids=utility.getLastPlay();
        if (last_track_ids.size()>0) {
            for (Integer v = 0; v < last_track_ids.size(); v++) {
                Integer index = track_ids.indexOf(last_track_ids.get(v));
                if (index > -1 && index < track_ids.size()) {
                    last_track_ids_recycle.add(track_ids.get(index));
                    last_track_ids_artists.add(artists.get(index));
                    last_track_ids_images.add(images.get(index));
                    last_track_ids_urls.add(urls.get(index));
                }
            }

            LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            recycleView2.setLayoutManager(linearLayoutManager2);
            recycleView2.setItemAnimator(new DefaultItemAnimator());
            recyclerAdapter2 = new RecyclerAdapter(mContext, last_track_ids_recycle, last_track_ids_artists, last_track_ids_images, last_track_ids_urls, new RecyclerAdapter.OnStateClickListener() {
                @Override
                // по нажатию элемента запускаем трек
                public void onStateClick(int position) {
                    start_play(Integer.parseInt(last_track_ids_recycle.get(position)), true);
                }
            });
            recycleView2.setAdapter(recyclerAdapter2);
            // The section is visible only when the history holds at least one id.
            lastPlay.setVisibility(View.VISIBLE);
        } else lastPlay.setVisibility(View.GONE);
    }

    /**
     * Returns the position of the first strictly largest value above 0, skipping nulls. For
     * example, ["3","8","8"] gives 1. When no value exceeds 0 the result is 0, and a non-numeric
     * entry throws NumberFormatException.
     */
    public int getMaxIndex(ArrayList<String> inputArray) {
        int maxValue = 0;
        int j=0;
        for (int i = 0; i < inputArray.size(); i++) {
            if (inputArray.get(i)!=null && Integer.parseInt(inputArray.get(i)) > maxValue) {
                maxValue = Integer.parseInt(inputArray.get(i));
                j=i;
            }
        }
        return j;
    }


    /**
     * Turns the first visible flat list position into the index of its group, which onPause saves.
     */
    public int getFirstVisibleGroup() {
        int firstVisibleChildPosition = lvMain.getFirstVisiblePosition();
        return ExpandableListView.getPackedPositionGroup(lvMain.getExpandableListPosition(firstVisibleChildPosition));
    }

    /**
     * Показ диалога, если сохраненная версия приложения с сайта новее текущей
     *
     */
    private void appversion(){
        // The stored version defaults to 0 when the key is absent, so no dialog appears until a
        // value has been saved.
        Integer appversion=0;
        mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (mSettings.contains("appversion_from_site"))
            appversion =mSettings.getInt("appversion_from_site",0);
        Integer versioncode = Integer.parseInt("2.0.1.2".replace(".", ""));
        // Shows the dialog only when the stored version is greater than 2012. Choosing "Скачать"
        // opens the download address in a browser.
        if (appversion>versioncode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle ("Новая версия");//Заголовок
            builder.setMessage ("Обнаружена новая версия приложения");
            builder.setPositiveButton ("Скачать", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent browserintent = new Intent (Intent.ACTION_VIEW);
                    browserintent.setData (Uri.parse ("https://radio.example/images/albums/app-release.apk"));
                    startActivity (browserintent);
                }
            });
            builder.setNegativeButton ("Позже", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setCancelable (true);
            builder.show ();
        }
    }

    /**
     * Returns 0 while no service is connected.
     */
    public int getAudioSessionId(){
        if (pservice != null)
            return pservice.maudioSessionId;
        return 0;
    }

    public void applyEQ(){
        if (pservice != null)
            pservice.applyEQ();
    }

    public void getCurrentStateBroadcast(){
        if (pservice != null)
            pservice.getCurrentStateBroadcast();
    }

    /**
     * Stops any running timer first, so only one SleepService countdown exists at a time. It then
     * starts a new one with "seektime" and binds to it.
     */
    public void startSleepTimer(Long seekTime){
        stopSleepTimer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService (new Intent (mContext, SleepService.class).putExtra ("seektime", seekTime));
        } else {
            mContext.startService (new Intent (mContext, SleepService.class).putExtra ("seektime", seekTime));
        }
        if (sconSleepTimer==null)
            setSconSleepTimer ();
        bindService (new Intent (mContext, SleepService.class), sconSleepTimer, 0);
        bindSleepTimer = true;
    }

    /**
     * The unbind comes before stopService, and the menu is rebuilt so the timer icon shows no
     * active timer.
     */
    public void stopSleepTimer(){
        if (bindSleepTimer) {
            unbindService (sconSleepTimer);
            bindSleepTimer = false;
        }
        Intent stopservice = new Intent(mContext, SleepService.class);
        stopService (stopservice);
        invalidateOptionsMenu();
    }

    /**
     * Acts only while the sleep service is connected, and then needs the fragment tagged
     * "SleepTimerFragment" to be present, since its result is used without a null check.
     */
    public void syncSleepTimer(){
        if (pserviceSleepTimer != null) {
            SleepTimerFragment stimerFragment = ((SleepTimerFragment) getSupportFragmentManager ().findFragmentByTag ("SleepTimerFragment"));
            stimerFragment.setCountDown(pserviceSleepTimer.getSleepTimer());
        }
    }

    public void setSconSleepTimer(){

        // Every callback ends by rebuilding the menu, because the timer icon depends on
        // pserviceSleepTimer and bindSleepTimer.
        sconSleepTimer = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                sleepServiceBinder = (SleepService.SleepServiceBinder) service;
                pserviceSleepTimer = sleepServiceBinder.getService();
                bindSleepTimer=true;
                invalidateOptionsMenu();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                sleepServiceBinder = null;
                pserviceSleepTimer=null;
                bindSleepTimer=false;
                invalidateOptionsMenu();
            }

            @Override
            public void onBindingDied(ComponentName name) {
                pserviceSleepTimer=null;
                bindSleepTimer=false;
                invalidateOptionsMenu();
            }

            @Override
            public void onNullBinding(ComponentName name) {
                pserviceSleepTimer=null;
                bindSleepTimer=false;
                invalidateOptionsMenu();
            }
        };
    }

    /**
     * Chooses between a back arrow, shown while menu fragments are stacked, and the plain home
     * state shown when the stack is empty.
     */
    private void displayHomeUpOrHamburger() {
        //  есть ли фрагменты в стеке
        int stackHeight = getSupportFragmentManager().getBackStackEntryCount() > 0 ? 1 : 0;

        // Any depth above zero counts the same, so the arrow appears for one stacked fragment or
        // for five.
        if (stackHeight != 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                toggle.setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // The arrow's click listener is attached once per stay on a non-empty stack, and
                // the else branch clears it when the stack empties.
                if (!mToolBarNavigationListenerIsRegistered) {
                    toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // возвращаемся к предыдущему фрагменту в бек стеке

                            getSupportFragmentManager().popBackStackImmediate();

                        }
                    });

                    mToolBarNavigationListenerIsRegistered = true;
                }
        } else {
            //остаемся на главной

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                // unregister the click listener

                toggle.setToolbarNavigationClickListener(null);

                mToolBarNavigationListenerIsRegistered = false;

            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on each invalidateOptionsMenu. The items with ids 0 and
        // 1 are removed and then added again from code, so their titles and icons are always set
        // here.
        menu.clear();
        getMenuInflater().inflate (R.menu.menu_playlist, menu);
        menu.removeItem (0);
        menu.removeItem (1);
        MenuItem item = menu.add (0, 0, 0,"Избранное");
        item.setIcon(R.drawable.ic_heart_border_white_24dp );
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add (1, 1,1,"Таймер");
        // The pink timer icon appears only while the sleep service is both connected and marked
        // bound.
        if (pserviceSleepTimer != null && bindSleepTimer)
            item.setIcon(R.drawable.ic_timer_border_pink_24 );
        else
            item.setIcon(R.drawable.ic_timer);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Favourites and the timer toggle: a visible fragment is popped, and otherwise a new
            // one is pushed.
            case 0:
                Fragment f =(getSupportFragmentManager ().findFragmentByTag ("FavouritesFragment"));
                if (f == null || !f.isVisible ()) {
                    FavouritesFragment favouritesFragment = new FavouritesFragment ();
                    getSupportFragmentManager ().beginTransaction ().setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace (R.id.playlist, favouritesFragment, "FavouritesFragment").addToBackStack (null).commit ();
                } else {
                    getSupportFragmentManager ().popBackStackImmediate ();
                }
                break;
            case 1:
                f =(getSupportFragmentManager ().findFragmentByTag ("SleepTimerFragment"));
                if (f != null && f.isVisible ()) {
                    getSupportFragmentManager ().popBackStackImmediate();
                } else {
                    SleepTimerFragment sleepTimerFragment = new SleepTimerFragment();
                    getSupportFragmentManager ().beginTransaction ().setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace (R.id.playlist, sleepTimerFragment, "SleepTimerFragment").addToBackStack (null).commit ();
                }
                break;
            // Settings, journal, about and alarm only open. Choosing one that is already visible
            // does nothing.
            case R.id.action_settings:
                f = (getSupportFragmentManager().findFragmentByTag("SettingsFragment"));
                if (f == null || !f.isVisible()) {
                    SettingsFragment settingsFragment = new SettingsFragment ();
                    getSupportFragmentManager ().beginTransaction ().setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace (R.id.playlist, settingsFragment, "SettingsFragment").addToBackStack (null).commit ();
                }

                break;

            case R.id.action_journal:
                f =(getSupportFragmentManager ().findFragmentByTag ("JournalFragment"));
                if (f == null || !f.isVisible ()) {
                    JournalFragment journalFragment = new JournalFragment ();
                    getSupportFragmentManager ().beginTransaction ().setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace (R.id.playlist, journalFragment, "JournalFragment").addToBackStack (null).commit ();
                }
                break;

            case R.id.action_about:
                f =(getSupportFragmentManager ().findFragmentByTag ("AboutFragment"));
                if (f == null || !f.isVisible ()) {
                    AboutFragment aboutFragment = new AboutFragment ();
                    getSupportFragmentManager ().beginTransaction ().setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace (R.id.playlist, aboutFragment, "AboutFragment").addToBackStack (null).commit ();
                }
                break;

            case R.id.action_alarm:
                f =(getSupportFragmentManager ().findFragmentByTag ("AlarmFragment"));
                if (f == null || !f.isVisible ()) {
                    AlarmFragment alarmFragment = new AlarmFragment ();
                    getSupportFragmentManager ().beginTransaction ().setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace (R.id.playlist, alarmFragment, "AlarmFragment").addToBackStack (null).commit ();
                }
                break;
        }
        // The result of the superclass call is returned for every item, whether it was handled
        // above or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Any drawer item only closes the drawer.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackStackChanged() {

        displayHomeUpOrHamburger();
    }

    /**
     * Uses epoch seconds cast to int. 604800 seconds is 7 days, so the review prompt is asked for
     * at most once a week, and always on the first run, when the stored value is 0.
     */
    public void showRateApp() {
        int lastTime = (int) (System.currentTimeMillis()/1000);
        mSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = mSettings.edit();
        long Intervaltime=604800;

        if ((lastTime - mSettings.getInt("inapp_review_lasttime", 0)) > Intervaltime || mSettings.getInt("inapp_review_lasttime", 0)==0) {

            // The time is saved before the request, so a failed or ignored review still waits
            // another 7 days.
            editor.putInt ("inapp_review_lasttime", lastTime);
            editor.apply ();

            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // The review flow is launched only when the request succeeds, and the launch result is
            // ignored.
            request.addOnCompleteListener (t0 -> {
                if (t0.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = t0.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(t1 -> {

                            });
                }
            });
        }
    }
}
