/*
 * Plays an audio stream or file through ExoPlayer as a foreground service and mirrors its state
 * into a MediaSessionCompat, a media-style notification and app-local broadcasts. Commands come in
 * three ways: onStartCommand with track extras, the "service_controls" local broadcast, and media
 * session callbacks fed by buttons, headphone unplug and audio focus changes. All three lead to
 * action_play, action_pause or action_stop. These share currentState, the track_* fields, title
 * and meta_title, the two pause flags and audioFocusRequested. ICY titles from the stream update
 * the title, add journal entries (some only after a background history lookup) and go out through
 * getMetadata, which redraws session metadata and the notification. A repeating countdown retries
 * and re-prepares the source while the player is not ready.
 */
package ru.bririra.radiokrishna_help.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.classes.JournalClass;
import ru.bririra.radiokrishna_help.classes.MediaStyleHelper;

/**
 * Not restarted by the system after being killed, since onStartCommand returns START_NOT_STICKY.
 * Clients either send intents or bind and call the public methods directly.
 */
public final class PlayerService extends Service {
    /**
     * Also used as the application name in the HTTP user agent built in onCreate.
     */
    String TAG = "RadioPlayer";

    /**
     * When true, the next freeze-timer finish that finds the player not ready plays the default
     * alarm ringtone instead of track_url, then clears itself. Pause, stop and destroy also clear
     * it.
     */
    public Boolean alarm = false;


    /**
     * The Uri most recently handed to prepareToPlay, which is either the track URL or the alarm
     * ringtone.
     */
    public Uri currentUri;

    Context mContext;
    SharedPreferences mSettings;
    /**
     * The same id is used by startForeground and notify, so each refresh replaces the one
     * notification in place.
     */
    final int NOTIFICATION_ID = 108108;

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    NotificationChannel notificationChannel;
    AudioManager audioManager;
    AudioFocusRequest audioFocusRequest;
    Timer metatagtimer;
    /**
     * Null whenever no countdown loop is active. resetFreezTimer cancels it and sets it back to
     * null.
     */
    CountDownTimer FreezTimer;
    /**
     * Reused builder. Each getMetadata call overwrites the art, title and artist before it
     * publishes.
     */
    final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    /**
     * The advertised actions stay fixed and only the state is changed on each update. Skip next
     * and previous are advertised, but their handlers do nothing.
     */
    final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setActions(
                    PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            );
    final String NOTIFICATION_DEFAULT_CHANNEL_ID = "RadioPlayer";

    /**
     * Set as soon as focus is requested, even if the request is denied. Stop, destroy and a
     * permanent focus loss clear it.
     */
    boolean audioFocusRequested = false;
    /**
     * Set by the focus listener just before it pauses, so action_pause can tell a focus pause from
     * a user pause.
     */
    boolean pausefromfocus = false;
    /**
     * True after a user pause. While it is set, regaining focus does not resume playback.
     */
    boolean pausefrombutton = false;

    /**
     * This code only ever assigns STATE_STOPPED, STATE_PLAYING or STATE_PAUSED.
     */
    int currentState = PlaybackStateCompat.STATE_STOPPED;

    /**
     * Null after a stop, after a user pause of a non-file track, and after onTaskRemoved.
     * action_play builds a new one when it finds it null.
     */
    public SimpleExoPlayer exoPlayer;
    MetadataOutput metadataoutput;
    Player.EventListener eventListener;

    DataSource.Factory dataSourceFactory;
    MediaSource mediaSource;

    /**
     * True when track_url does not begin with "http". GetCurrentUrl reads it to decide whether a
     * failed lookup still gets a journal entry.
     */
    public Boolean player = false;
    /**
     * Derived from track_seekable being "1". action_play uses it to choose the repeat mode.
     */
    public Boolean seekable = false;
    /**
     * Last session id reported by the player. applyEQ reuses it to rebuild the equalizer.
     */
    public int maudioSessionId;
    Equalizer mEqualizer;
    String track_url = "";
    String track_image = "";
    String track_artist = "";
    String track_title = "";
    String title;
    String meta_title;
    String track_id = "";
    /**
     * The track_id at the last action_play. When it differs from track_id, a different track has
     * been chosen since then.
     */
    String track_id_b = "";
    String track_seekable = "";
    /**
     * The value "1" makes journal entries carry a URL, either the track's own URL for files or one
     * looked up for streams.
     */
    String track_download;
    /**
     * Only onStartCommand sets this. The value "file" keeps the player alive across a user pause
     * and turns on journaling at play time.
     */
    String track_type = "";

    Bitmap img;
    MediaSessionCompat mediaSession;

    /**
     * On API 26 and above, only the first call does any work, because the channel is still null
     * then. It creates the silent channel, posts a placeholder foreground notification and builds
     * the focus request. notificationManager must already be set, which is why onCreate assigns it
     * first.
     */
    private void androido(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationChannel == null) {
                notificationChannel = new NotificationChannel(
                        getApplicationContext().getPackageName(),
                        NOTIFICATION_DEFAULT_CHANNEL_ID,
                        NotificationManager.IMPORTANCE_LOW
                );
                // Passing null for the sound makes the channel silent. Otherwise every state
                // refresh could play the notification sound.
                notificationChannel.setSound(null, null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                Intent notificationIntent = new Intent(this, PlaylistActivity.class);
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code
                // and creates a fresh one.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                Notification notification =
                        new NotificationCompat.Builder(this, getApplicationContext().getPackageName())
                                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.n_launcher))
                                .setSmallIcon(R.drawable.n_notification)
                                .setContentIntent(pendingIntent)
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText("")
                                .setChannelId(getApplicationContext().getPackageName())
                                .build();

                // Puts the service in the foreground right away with a generic notification.
                // getNotification later replaces it under the same id.
                startForeground(NOTIFICATION_ID, notification);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Because of setWillPauseWhenDucked(true), the system reports ducking to the
                // listener instead of lowering the volume itself, and the listener then pauses.
                // Delayed gain is off, so a request is either granted or refused at once.
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(true)
                        .setAudioAttributes(audioAttributes)
                        .build();
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        androido();
        // This preference file holds the buffer durations read by initialexo and the equalizer
        // settings read by both equalizer paths.
        mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        img = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        journal = new JournalClass(mContext);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaSession = new MediaSessionCompat(this, "PlayerService");
        // These flags let the session receive hardware media buttons and transport controls from
        // controllers.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setCallback(mediaSessionCallback);

        Intent activityIntent = new Intent(mContext, PlaylistActivity.class);
        mediaSession.setSessionActivity(PendingIntent.getActivity(mContext, 0, activityIntent, 0));
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, mContext, MediaButtonReceiver.class);
        // Media button broadcasts reach the session through this receiver. onStartCommand passes
        // them on with MediaButtonReceiver.handleIntent.
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0));

        // Called with the stream's timed metadata. Only IcyInfo entries are used; each one updates
        // the title, adds a journal entry, republishes metadata and broadcasts the title.
        metadataoutput = new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                if (metadata != null) {
                    final int length = metadata.length();

                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            final Metadata.Entry entry = metadata.get(i);
                            if (entry instanceof IcyInfo) {
                                final IcyInfo result = (IcyInfo) entry;
                                // A null or empty ICY title becomes "" rather than keeping the
                                // previous title.
                                if ((result.title != null) && (result.title.length() != 0)) {
                                    // Turns HTML entities into text, so "Artist &amp; Band"
                                    // becomes "Artist & Band".
                                    title = StringEscapeUtils.unescapeHtml4(result.title);
                                }else{
                                    title = "";
                                }
                                // Kept apart from title so the metatag timer can put the stream
                                // title back after a new track has set title to the artist.
                                meta_title = title;
                                // For downloadable tracks on either of these two hosts, the
                                // journal entry waits for the history lookup in GetCurrentUrl so
                                // it can carry a URL. Every other ICY title is journaled right
                                // away without one.
                                if((track_download!=null)&&(track_download.equals("1"))&&((track_url.contains("203.0.113.10"))||(track_url.contains("radio.example")))){
                                    new GetCurrentUrl().execute();
                                }else{
                                    add_journal(null);
                                }
                                getMetadata();
                                sendBroadcast("metatag", "title", title);
                            }
                        }
                    }
                }
            }
        };

        // When play is requested while currentState is STOPPED, this calls retry so a player stuck
        // in an error state loads again. The branch for a paused state does nothing.
        eventListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playWhenReady && currentState == PlaybackStateCompat.STATE_PAUSED) {

                } else if (playWhenReady && currentState == PlaybackStateCompat.STATE_STOPPED) {

                    if (exoPlayer != null)
                        exoPlayer.retry();
                }
            }


        };

        // The user agent combines the app name with TAG. The null argument means no transfer
        // listener is attached.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this.getApplicationContext(), TAG), null);

        // The combined factory sends http and https URIs to the HTTP factory and reads file,
        // content and asset URIs itself, so one factory serves both streams and local files.
        dataSourceFactory     = new DefaultDataSourceFactory(mContext, null, httpDataSourceFactory);
        // Starts the session with the launcher art and empty text until a track sets real values.
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,"");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,"");
        mediaSession.setMetadata(metadataBuilder.build());
        // This receiver drives commands from the app's own screens. action_stop and onDestroy
        // unregister it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver((mMessageReceiver),
                new IntentFilter("service_controls")
        );
    }
    // Keeps retrying and re-preparing the stream while the player is not ready
    public void setFreezTimer() {
        // Only the first call builds the timer. Later calls restart the existing countdown from 5
        // s. The timer restarts itself in onFinish, so it repeats every 5 s until resetFreezTimer
        // cancels it.
        if(FreezTimer == null) {
            // A 5000 ms countdown with a tick about every 1000 ms gives roughly four retry
            // attempts before each re-prepare.
            FreezTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    if((exoPlayer != null)&&(exoPlayer.getPlaybackState() != Player.STATE_READY)) {

                        exoPlayer.retry();
                    }
                }

                public void onFinish() {

                    // A seekable track that has played to its end is left there.
                    if(exoPlayer != null&&(exoPlayer.getPlaybackState() != Player.STATE_READY)&&(exoPlayer.getPlaybackState() != Player.STATE_ENDED)) {
                        // The alarm path prepares and starts the ringtone once. Clearing alarm
                        // makes later loops go back to re-preparing track_url.
                        if(alarm) {
                            Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
                            prepareToPlay(defaultRingtoneUri);
                            exoPlayer.setPlayWhenReady(true);
                            alarm = false;
                        }else{
                            // Re-preparing does not change playWhenReady, so the player starts on
                            // its own once the data arrives if play was already requested.
                            prepareToPlay(Uri.parse(track_url));
                        }
                    }
                    // Starting the timer again from its own finish is what keeps the loop going.
                    if(FreezTimer!=null) {
                        FreezTimer.start();
                    }
                }
            }.start();
        }else if(FreezTimer != null){
            FreezTimer.start();
        }
    }
    /**
     * Setting the field to null makes the next setFreezTimer build a fresh timer instead of
     * restarting a cancelled one.
     */
    public void resetFreezTimer() {
        if(FreezTimer != null) {
            FreezTimer.cancel();
            FreezTimer = null;
        }
    }

    /**
     * Accessors for bound clients. Each returns the last value taken from intent extras, which is
     * null where that extra was missing.
     */
    public String getTrackId() {
        return track_id;
    }

    /**
     * This is the stream's ICY title when one has arrived, otherwise the artist copied in when the
     * track was set.
     */
    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return track_artist;
    }

    public String getImage() {
        return track_image;
    }
    public String getDownload() {
        return track_download;
    }


    public String getUrl() {
        return track_url;
    }

    public String getSeekable() {
        return track_seekable;
    }


    /**
     * Tears everything down. State is set to STOPPED before getMetadata so the notification
     * refresh leaves the foreground, and the session is released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        alarm = false;
        pausefrombutton  = false;
        pausefromfocus = false;
        resetFreezTimer();
        if (metatagtimer != null)
            metatagtimer.cancel();


        // Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
        // registered, which is the case after a pause or stop.
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Must come before getMetadata, because refreshNotificationAndForegroundStatus decides
        // what to do from currentState.
        currentState = PlaybackStateCompat.STATE_STOPPED;
        getMetadata();
        

        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }



        if(exoPlayer!=null) {
            exoPlayer.setPlayWhenReady(false);
            // The position goes back to 0 before the player is released.
            exoPlayer.seekTo(0);
            exoPlayer.release();
            exoPlayer = null;
        }
        // Focus is abandoned with the same API level branch that requested it. The request object
        // exists only on API 26 and above.
        if (audioFocusRequested) {
            audioFocusRequested = false;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }else{
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
        }
        mediaSession.setActive(false);
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, -1, 1).build());

        mediaSession.release();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Removes the media notification together with any other notification this app has posted.
        notificationManager.cancelAll();
        // Tells the activity the final STOPPED state.
        getCurrentStateBroadcast();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        else
            stopSelf();

    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the task away releases the player and stops as the stop button does.
        if(exoPlayer!=null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer=null;
        }
        // exoPlayer is already null by this point, so action_stop skips its player block and does
        // the rest of the stop.
        action_stop();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        else
            stopSelf();
    }
    private void action_next() {

    }
    private void action_prev() {

    }
    /**
     * Starts or resumes playback. The source is re-prepared only when the state or the track calls
     * for it, and every call then sets play, refreshes the session, timers and notification, and
     * adds journal entries for files.
     */
    private void action_play() {

        // A null player, after a stop or after a user pause of a stream, is rebuilt before
        // anything else.
        if(exoPlayer == null) {
            initialexo();
        }
        // Re-prepares when stopped, when playing but a different track was chosen, or when paused
        // on a non-file track after a user pause or a track change. For example, a stream paused
        // by focus loss with the same track_id skips this and just resumes, while a paused file
        // always resumes from its position.
        if((currentState == PlaybackStateCompat.STATE_STOPPED)||(
                (currentState == PlaybackStateCompat.STATE_PAUSED)&&((!TextUtils.equals(track_id_b, track_id))||(pausefrombutton))&&(!track_type.equals("file")))||
                ((currentState == PlaybackStateCompat.STATE_PLAYING)&&(!TextUtils.equals(track_id_b, track_id)))) {
            // Skipped if play was already requested. stopstartPlayer clears playWhenReady
            // beforehand so that a track switch gets through.
            if (!exoPlayer.getPlayWhenReady()) {

                // A lock still held from the track before is released before the new one.
                if(wakeLock != null) {
                    wakeLock.release();
                }
                // A partial wake lock keeps the CPU running while the screen is off. It has no
                // timeout and is held until pause, stop or destroy releases it.
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "myapp:mytag");

                wakeLock.acquire();

                // prepareToPlay needs exoPlayer to be non-null, which the rebuild above ensures.
                if (track_url != null)
                    prepareToPlay(Uri.parse(track_url));

                if (!audioFocusRequested) {

                    audioFocusRequested = true;


                    int audioFocusResult;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
                    } else {
                        audioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    }
                    // On denial this returns before setPlayWhenReady. audioFocusRequested stays
                    // true, so focus is not requested again until stop, destroy or a permanent
                    // loss clears it.
                    if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                        return;
                }
                mediaSession.setActive(true);
            }
        }
        // Records which track is now playing. Later calls compare this with track_id to detect a
        // switch.
        track_id_b = track_id;
        // Unplugging headphones now pauses playback through becomingNoisyReceiver. action_pause
        // and action_stop unregister it.
        registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        exoPlayer.setPlayWhenReady(true);


        // A non-seekable source repeats when it ends, so a dropped live stream starts again. A
        // seekable track stops at its end.
        if(seekable == false)
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        else
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);

        // A position of -1 marks it as unknown, and the playback speed is 1.
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, -1, 1f).build());
        mediaSession.setActive(true);

        // Both pause flags are cleared, so regaining focus can resume playback again after this
        // point.
        pausefrombutton = false;
        pausefromfocus = false;
        setFreezTimer();
        startMetaTagTimer();
        // Set before getMetadata so the notification shows the pause action and the service stays
        // in the foreground.
        currentState = PlaybackStateCompat.STATE_PLAYING;
        getCurrentStateBroadcast();
        getMetadata();
        // Files are journaled each time they play, with their own URL when they are downloadable.
        // Streams are journaled from their ICY titles instead.
        if(track_type.equals("file")){
            if(track_download.equals("1"))
                add_journal(track_url);
            else
                add_journal(null);
        }

    }
    /**
     * Every pause goes through here: user, headphone unplug, and focus loss.
     */
    private void action_pause() {
        alarm = false;
        // A call that does not come from the focus listener counts as a user pause. The focus flag
        // is then cleared so that only the one flagged call is treated as a focus pause.
        if (!pausefromfocus) {
            pausefrombutton = true;
        }
        pausefromfocus = false;


        // The noisy receiver is unregistered only when play was actually requested, because that
        // is the case where action_play registered it.
        if(exoPlayer!=null&&(exoPlayer.getPlayWhenReady())) {
            exoPlayer.setPlayWhenReady(false);
            try {
                unregisterReceiver(becomingNoisyReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        // A user pause of a stream releases the player and reports STOPPED to the session, while
        // currentState becomes PAUSED. Focus pauses and file pauses keep the player so they can
        // resume in place.
        if((pausefrombutton)&&(!track_type.equals("file"))) {
            if(exoPlayer!=null) {
                exoPlayer.release();
            }
            exoPlayer = null;
            mediaSession.setActive(false);
            mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, -1, 1).build());
        }else {
            mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, -1, 1).build());
        }
        // currentState is PAUSED in both branches, so the next onPlay goes to action_play rather
        // than pausing again.
        currentState = PlaybackStateCompat.STATE_PAUSED;
        getCurrentStateBroadcast();
        sendBroadcast("metatag", "title", title);
        // Stops the countdown so it does not re-prepare the source during a pause.
        resetFreezTimer();
        getMetadata();
    }
    /**
     * Full stop. It releases the player, wake lock, receivers, focus and the foreground, tells the
     * activity, and ends the service.
     */
    private void action_stop(){
        resetFreezTimer();

        alarm = false;
        // Set before getMetadata so the notification refresh calls stopForeground.
        currentState = PlaybackStateCompat.STATE_STOPPED;
        getCurrentStateBroadcast();
        getMetadata();
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if(exoPlayer!=null){
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.release();
            exoPlayer = null;
        }
        try {
            unregisterReceiver(becomingNoisyReceiver);
            // After a stop this service no longer hears "service_controls" broadcasts, so it
            // stops itself below. Only onCreate registers that receiver again.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if(audioFocusRequested) {
            audioFocusRequested = false;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }else {
                audioManager.abandonAudioFocus(audioFocusChangeListener);

            }
        }

        mediaSession.setActive(false);
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, -1, 1).build());

        pausefrombutton  = false;
        pausefromfocus = false;
        // The activity gets the stop action and an empty title so its display can reset.
        sendBroadcast("activity_controls", "action", "stop_from_activity");
        sendBroadcast("metatag", "title", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        stopSelf();
    }

    /**
     * Builds a new player from the stored buffer settings and attaches the ICY metadata output,
     * the state listener and an analytics listener that sets up the equalizer for each audio
     * session.
     */
    private void initialexo(){
        if(exoPlayer!=null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        // Defaults when a key is unset: 15000 ms minimum buffer, 50000 ms maximum, 2500 ms before
        // starting, and 5000 ms before resuming after a rebuffer.
        int mDEFAULT_MIN_BUFFER_MS = mSettings.getInt("DEFAULT_MIN_BUFFER_MS", 15000);
        int mDEFAULT_MAX_BUFFER_MS = mSettings.getInt("DEFAULT_MAX_BUFFER_MS", 50000);
        int mDEFAULT_BUFFER_FOR_PLAYBACK_MS = mSettings.getInt("DEFAULT_BUFFER_FOR_PLAYBACK_MS", 2500);
        int mDEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = mSettings.getInt("DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS", 5000);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(mContext).build();

        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // ExoPlayer asserts that both playback thresholds are not above the minimum buffer and
        // that the minimum is not above the maximum. Stored values must keep that order, as the
        // defaults 2500 and 5000 ≤ 15000 ≤ 50000 do.
        builder.setBufferDurationsMs(
                mDEFAULT_MIN_BUFFER_MS,
                mDEFAULT_MAX_BUFFER_MS,
                mDEFAULT_BUFFER_FOR_PLAYBACK_MS,
                mDEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);

        SimpleExoPlayer.Builder builder1 = new SimpleExoPlayer.Builder(mContext);
        builder1.setLoadControl(builder.createDefaultLoadControl());
        exoPlayer = builder1.build();

        exoPlayer.addMetadataOutput(metadataoutput);

        exoPlayer.addListener(eventListener);

        // Gets the session id once the player opens its audio output, which is the only time an
        // equalizer can be attached to it.
        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {

                Boolean on = mSettings.getBoolean("equilizer", false);
                maudioSessionId  = audioSessionId;
                // Priority 1000 on the player's audio session. Each new session id replaces
                // mEqualizer with a new instance, and the one before is released.
                if (mEqualizer != null)
                    mEqualizer.release();
                mEqualizer = new Equalizer(1000, audioSessionId);
                if(on)
                    mEqualizer.setEnabled(true);
                else
                    mEqualizer.setEnabled(false);
                // Position 0 selects the custom band levels. Any other value n selects preset n-1,
                // so position 3 applies preset 2.
                int pos = mSettings.getInt("position", 0);
                if(pos == 0) {

                    for (short band = 0; band < mEqualizer.getNumberOfBands(); band++) {
                        // seek_<band> stores an offset above the lowest band level, in millibels.
                        // If the range starts at -1500, the default 1500 gives level 0.
                        int fv = mSettings.getInt("seek_" + band, 1500);
                        short bottom = mEqualizer.getBandLevelRange()[0];
                        if (fv != 1500)
                            mEqualizer.setBandLevel(band, (short) (fv + bottom));
                        else
                            mEqualizer.setBandLevel(band, (short) (fv + bottom));
                    }
                }else{
                    mEqualizer.usePreset((short)(pos-1));
                }
            }
        });
        // Leaving the session id unset lets the player allocate one itself, and that id then
        // arrives through the analytics listener above.
        exoPlayer.setAudioSessionId(C.AUDIO_SESSION_ID_UNSET);
    }
    public void applyEQ(){
        // Uses the session id from the last onAudioSessionIdChanged. It reads the same settings as
        // the listener in initialexo so both paths give the same result. The equalizer before is
        // released.
        if (mEqualizer != null)
            mEqualizer.release();
        // Reuses the last id the player reported. It stays 0 until the first report arrives.
        mEqualizer = new Equalizer(1000, maudioSessionId);
        Boolean on = mSettings.getBoolean("equilizer", false);
        if(on) {

            mEqualizer.setEnabled(true);
        }else{

            mEqualizer.setEnabled(false);
        }
        int pos = mSettings.getInt("position", 0);
        if (pos == 0) {

            for (short band = 0; band < mEqualizer.getNumberOfBands(); band++) {
                int fv = mSettings.getInt("seek_" + band, 1500);

                short bottom = mEqualizer.getBandLevelRange()[0];


                if(fv!=1500)
                    mEqualizer.setBandLevel(band, (short)(fv+bottom));
                else
                    mEqualizer.setBandLevel(band, (short)(fv+bottom));
            }
        } else {

            // Preset numbers are shifted down by one so that position 0 is free for the custom
            // mode.
            mEqualizer.usePreset((short) (pos - 1));
        }

    }
    /**
     * Requires exoPlayer to be non-null. prepare replaces any current source, so playback starts
     * again from the new Uri's beginning.
     */
    private void prepareToPlay(Uri mUri) {
        currentUri = mUri;


        mediaSource   = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(currentUri);
        exoPlayer.prepare(mediaSource);
    }

    /**
     * Goes through the session callback, so an unplug acts like the pause button: it counts as a
     * user pause and releases a stream.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

                mediaSessionCallback.onPause();
            }
        }
    };


    /**
     * getService returns the running instance itself, so bound clients call its public methods
     * directly. The token lets them build a media controller.
     */
    public class PlayerServiceBinder extends Binder {

        public PlayerService getService() {

            return PlayerService.this;
        }

        public MediaSessionCompat.Token getMediaSessionToken() {

            return mediaSession.getSessionToken();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new PlayerServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * Used for a track change from the local broadcast. Clearing play and forcing STOPPED makes
     * action_play's checks re-prepare with the new track_url.
     */
    private void stopstartPlayer(){

        // An empty track_id also tells the activity to show the stopped state, even though
        // action_play still runs afterwards.
        if(track_id.isEmpty()) {
            sendBroadcast("activity_controls", "action", "stop_from_activity");
        }

        if(exoPlayer!=null) {

            exoPlayer.setPlayWhenReady(false);
        }
        currentState = PlaybackStateCompat.STATE_STOPPED;
        action_play();
    }
    private void startMetaTagTimer() {
        // A one-shot task 5 s after play that copies the latest stream title into title and
        // refreshes metadata. A new Timer is made on every play, and the one before is cancelled.
        if (metatagtimer != null)
            metatagtimer.cancel();
        metatagtimer = new Timer();
        metatagtimer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {

                                      // Runs on the Timer's worker thread. The restored title
                                      // replaces the artist name that a track change put in title.
                                      if (meta_title != null)
                                          title = meta_title;
                                      getMetadata();
                                  }
                              },
                5000);




    }
    /**
     * Paused and playing both re-post the notification and stay in the foreground. Stopped leaves
     * the foreground and removes the notification with it.
     */
    private void refreshNotificationAndForegroundStatus() {
        Notification notification = getNotification();
        switch (currentState) {
            case PlaybackStateCompat.STATE_PAUSED:
                notificationManager.notify(NOTIFICATION_ID, notification);
                startForeground(NOTIFICATION_ID, notification);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                notificationManager.notify(NOTIFICATION_ID, notification);
                startForeground(NOTIFICATION_ID, notification);
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                stopForeground(true);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the media notification from the session. As a side effect, each build also broadcasts
     * the current title.
     */
    private Notification getNotification() {
        sendBroadcast("metatag", "title", title);
        NotificationCompat.Builder builder = MediaStyleHelper.from(this, mediaSession);
        // Both button variants send ACTION_PLAY. onPlay pauses when the same track is already
        // playing, so this one button toggles.
        if (currentState == PlaybackStateCompat.STATE_PLAYING)
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_pause, getString(R.string.pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)));
        else
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_play, getString(R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)));

        // This is action index 1, the only action shown in the compact view.
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_stop, getString(R.string.stop),
                MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_STOP)));
        builder.setAutoCancel(false);
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setMediaSession(mediaSession.getSessionToken()));
        builder.setSmallIcon(R.drawable.n_notification);
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(getApplicationContext().getPackageName());
        builder.setSound(null);
        return builder.build();
    }

    /**
     * Handles "service_controls" broadcasts. The action extra controls play, pause, stop or a
     * title resend, and a track_id extra loads a new track and restarts. This path never updates
     * track_type, which keeps the value from the last onStartCommand.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            if((intent.getStringExtra("action") != null)&&(intent.getStringExtra("action").equals("play"))){
                mediaSessionCallback.onPlay();
            }
            if((intent.getStringExtra("action") != null)&&(intent.getStringExtra("action").equals("pause"))){
                mediaSessionCallback.onPause();
            }
            if((intent.getStringExtra("action") != null)&&(intent.getStringExtra("action").equals("stop"))){
                mediaSessionCallback.onStop();
            }
            if((intent.getStringExtra("action") != null)&&(intent.getStringExtra("action").equals("metatag"))){

                sendBroadcast("metatag", "title", title);
            }
            if(intent.getStringExtra("track_id") != null) {
                track_id = intent.getStringExtra("track_id");
                track_url = intent.getStringExtra("track_url");
                track_image = intent.getStringExtra("track_image");
                track_artist = intent.getStringExtra("track_artist");
                track_title = intent.getStringExtra("track_title");
                track_download = intent.getStringExtra("track_download");
                track_seekable = intent.getStringExtra("track_seekable");

                // The artist is shown as the title until the stream sends its first ICY title.
                title = track_artist;
                meta_title = track_artist;
                if (track_seekable != null && track_seekable.equals("1")) {
                    seekable = true;
                } else {
                    seekable = false;
                }
                if (track_url != null) {
                    // A URL counts as remote only when "http" is at index 0, which covers both
                    // http and https.
                    if (track_url.indexOf("http") == 0) {
                        player = false;
                    } else {
                        player = true;
                    }
                    stopstartPlayer();

                }
                // Lets the activity know that the service has handled a new track.
                sendBroadcast("activity_controls", "action", "broadcast");
            }
        }
    };


    /**
     * The broadcast stays inside this app's process. Each one carries a single string extra under
     * the given key.
     */
    private void sendBroadcast(String action, String key, String msg) {
        Intent intent = new Intent(action);
        intent.putExtra(key, msg);
        LocalBroadcastManager.getInstance(PlayerService.this).sendBroadcast(intent);
    }
    NotificationManager notificationManager;
    /**
     * Returns the state and also broadcasts it as a string of the PlaybackStateCompat constant:
     * "1" stopped, "2" paused, "3" playing.
     */
    public int getCurrentState() {

        sendBroadcast("activity_controls", "currentstate", Integer.toString(currentState));
        return currentState;
    }
    public void getCurrentStateBroadcast(){
        sendBroadcast("activity_controls", "currentstate", Integer.toString(currentState));
    }

    /**
     * Art comes from the app's files directory: a track_image ending in ".../42.jpg" loads
     * files/art/42.jpg. decodeFile returns null when that file is missing or unreadable, and the
     * art is then null.
     */
    private void getMetadata() {
        if (track_image != null) {
            String fileName = track_image.substring(track_image.lastIndexOf('/') + 1);
            img = BitmapFactory.decodeFile(new File(mContext.getFilesDir() + "/art/" + fileName).getPath());
        } else {
            img = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        }
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, img);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track_artist);
        mediaSession.setMetadata(metadataBuilder.build());
        // Every metadata update also redraws the notification and sets the foreground status from
        // currentState.
        refreshNotificationAndForegroundStatus();
    }

    JournalClass journal;
    /**
     * The entry id is the current time in milliseconds. A null url is stored as "", and the title
     * is whatever it is at the time of the call.
     */
    void add_journal(String url){
        String id = String.valueOf(System.currentTimeMillis());
        if(url != null)
            journal.add_string(id, track_id, track_artist, title, url, false);
        else
            journal.add_string(id, track_id, track_artist, title, "", false);
    }

    /**
     * Returns position and duration in milliseconds. For a live stream the duration is
     * C.TIME_UNSET, because the player does not know it.
     */
    public ArrayList getProgress() {
        if(exoPlayer==null)
            return null;
        ArrayList<Long> progress = new ArrayList<Long>();
        progress.add(exoPlayer.getCurrentPosition());
        progress.add(exoPlayer.getDuration());
        return progress;

    }
    /**
     * progress is a percentage of the duration: 25 on a 200000 ms track seeks to 50000 ms.
     * exoPlayer must be non-null.
     */
    public void setProgress(long progress){
        long durationMs = exoPlayer.getDuration();
        Long posMs = durationMs * progress / 100;
        exoPlayer.seekTo(posMs);
    }
    /**
     * Media button intents go to the session callback first. A null intent, which the system sends
     * on a restart, stops the service; a track_url extra loads the track and plays it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        mContext = getApplicationContext();
        androido();
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        if (intent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                stopForeground(true);
            else
                stopSelf();
        }else {
            if (intent.getStringExtra("track_url") != null) {

                track_id = intent.getStringExtra("track_id");


                track_url = intent.getStringExtra("track_url");

                track_image = intent.getStringExtra("track_image");
                track_artist = intent.getStringExtra("track_artist");
                track_title = intent.getStringExtra("track_title");
                track_download = intent.getStringExtra("track_download");
                track_seekable = intent.getStringExtra("track_seekable");
                track_type = intent.getStringExtra("track_type");
                title = track_artist;
                if (track_seekable != null && track_seekable.equals("1")) {
                    seekable = true;
                } else {
                    seekable = false;
                }
                // track_url is non-null here because of the check above.
                if (track_url.indexOf("http") == 0) {
                    player = false;
                } else {
                    player = true;
                }

                // Calls action_play directly without forcing STOPPED, so the same track that is
                // already playing is not prepared again.
                action_play();
            }
            sendBroadcast("activity_controls", "action", "broadcast");
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;

    }

    /**
     * The single entry point for play, pause and stop from the notification, media buttons,
     * receivers and focus changes.
     */
    public MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            // Acts as a toggle. A play command for the track already playing pauses it, and
            // anything else plays.
            if((currentState == PlaybackStateCompat.STATE_PLAYING)&&(TextUtils.equals(track_id_b, track_id))){
                action_pause();
            }else {
                action_play();
            }
        }

        @Override
        public void onPause() {

            action_pause();
        }

        @Override
        public void onStop() {

            action_stop();


        }

        @Override
        public void onSkipToNext() {

            action_next();
        }

        @Override
        public void onSkipToPrevious() {

            action_prev();
        }
    };

    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        // Нужно запомнить, была ли кнопка нажата пользователем,
        // или её представил фокус

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:

                    // Если фокус был от другого приложения, нужно снова начать
                    // проигрывание

                    if ((!pausefrombutton)&&(currentState == PlaybackStateCompat.STATE_PAUSED)) {
                        // The state is PAUSED at this point, so onPlay goes to action_play and
                        // resumes.
                        mediaSessionCallback.onPlay();
                    }

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    // Потеряли фокус
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                    // Потеряли ненадолго, поэтому останавливаемся,
                    // ещё, не снимая текущую аудиосессию
                case AudioManager.AUDIOFOCUS_LOSS:

                    // Потеряли насовсем
                default:
                    // Every loss kind falls through to here. The flag makes action_pause treat
                    // this as a focus pause rather than a user pause. A permanent loss ends the
                    // request, so it counts as a user pause and the next play asks for focus again.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                        audioFocusRequested = false;
                    else
                        pausefromfocus = true;
                    mediaSessionCallback.onPause();
                    break;
            }
        }
    };

    /**
     * Runs doInBackground off the main thread and onPostExecute on it. It fetches the history
     * record for the current track_id and journals the URL from it.
     */
    class GetCurrentUrl extends AsyncTask<Uri, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Uri... uris) {
            // track_id is read when the task runs and is escaped for use in the query.
            String historyUrl = "http://radio.example/index.php?route=common/history&track_id=" + Uri.encode(track_id)
                    + "&current_url=1";
            BufferedReader reader = null;
            try {
                URLConnection connection = new URL(historyUrl).openConnection();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                // Lines are joined without separators and parsed as one JSON object. Any network,
                // read or parse failure returns null.
                return new JSONObject(buffer.toString());
            } catch (Exception e) {
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A record without a "url" key throws JSONException in getString, and then nothing is
            // journaled. A null result is journaled without a URL only for http tracks.
            if (result != null) {
                try {
                    add_journal(result.getString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!player) {
                add_journal(null);
            }
        }
    }


}
