/*
 * Runs one wake-up alarm screen that plays a chosen favourite channel. Saved values in the "alarm"
 * preferences restore the enable, time, repeat, channel and volume controls. Each later change
 * goes through setAlarm, which cancels the pending broadcast to AlarmReceiver and, when enabled,
 * schedules an exact one for the next occurrence of the time. It then switches BootReceiver and
 * NewDayReceiver on or off and writes the state back. The listeners and helpers share mSettings,
 * editor, calendar, calSet and time_string and reassign them as they run. Listeners are attached
 * only after the saved values are applied, so restoring the view schedules nothing by itself.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.adapters.AlarmSpinnerAdapter;
import ru.bririra.radiokrishna_help.classes.MusicRepositoryHelper;
import ru.bririra.radiokrishna_help.receivers.AlarmReceiver;
import ru.bririra.radiokrishna_help.receivers.BootReceiver;
import ru.bririra.radiokrishna_help.receivers.NewDayReceiver;

public class AlarmFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView; every helper below dereferences it, so none may run
     * before that method.
     */
    Context mContext;
    DrawerLayout drawer;
    NavigationView navigationView;
    /**
     * Points at the "settings" file or the "alarm" file depending on which method ran last; once
     * onCreateView finishes it is the "alarm" file, which openTimePickerDialog and load_playlist
     * read.
     */
    SharedPreferences mSettings;
    /**
     * Reset to the current time by each scheduling path; calSet is derived from it and ends up
     * holding the next trigger time.
     */
    Calendar calendar;
    Calendar calSet;

    CheckBox alarm_enable, alarm_repeat;
    TextView time;
    Spinner channel_list;
    IndicatorSeekBar volumeSeekBar;

    /**
     * Alarm time as "HH:mm"; setAlarm and openTimePickerDialog split it on ':' and parse both
     * halves as integers, so it must keep that shape.
     */
    String time_string = "00:00";

    MusicRepositoryHelper playlist;

    SharedPreferences.Editor editor;

    AudioManager audioManager;

    public AlarmFragment() {
        // Required empty public constructor
    }

    /**
     * Both arguments are ignored; the result is the same as calling the empty constructor.
     */
    public static AlarmFragment newInstance(String param1, String param2) {
        return new AlarmFragment();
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

        View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);

        playlist = new MusicRepositoryHelper(mContext);

        // Stores "Alarm" under "activity" in the "settings" file, recording which screen is shown.
        mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = mSettings.edit();
        editor.putString("activity", "Alarm");
        editor.apply();

        time = rootView.findViewById(R.id.time);
        alarm_enable = rootView.findViewById(R.id.alarm_enable);
        alarm_repeat = rootView.findViewById(R.id.alarm_repeat);
        channel_list = rootView.findViewById(R.id.channel);
        volumeSeekBar = rootView.findViewById(R.id.seekBar);

        // The controls start unchecked with no listeners, so the restore steps below cannot
        // trigger setAlarm.
        channel_list.setEnabled(false);
        volumeSeekBar.setEnabled(false);
        alarm_enable.setChecked(false);
        alarm_repeat.setChecked(false);
        channel_list.setOnItemSelectedListener(null);

        // From here mSettings is the "alarm" file; booleans are stored as the strings
        // "true"/"false", and Boolean.valueOf turns any other value, including the "false"
        // default, into false.
        mSettings = mContext.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        alarm_enable.setOnCheckedChangeListener(null);
        time.setOnClickListener(null);
        alarm_repeat.setOnCheckedChangeListener(null);
        channel_list.setOnItemSelectedListener(null);
        alarm_enable.setChecked(Boolean.valueOf(mSettings.getString("enable", "false")));
        // Fills the spinner and selects the saved channel before its listener is attached at the
        // end of this method.
        load_playlist();
        // Enables the dependent controls only when the saved alarm is on.
        if (Boolean.valueOf(mSettings.getString("enable", "false"))) {
            alarm_repeat.setEnabled(true);
            time.setEnabled(true);
            channel_list.setEnabled(true);
            volumeSeekBar.setEnabled(true);
        }
        time_string = mSettings.getString("time", "00:00");
        time.setText(time_string);

        alarm_repeat.setOnCheckedChangeListener(null);
        alarm_repeat.setChecked(Boolean.valueOf(mSettings.getString("repeat", "false")));

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The seek bar spans 0 to the music stream's maximum volume; with nothing saved, progress
        // starts at that maximum, e.g. a maximum of 15 gives progress 15.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(Integer.parseInt(mSettings.getString("volume", String.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))));

        volumeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Writes each movement to "volume" in the "alarm" file straight away; this screen
                // only stores the value and does not change the stream's volume.
                mSettings = mContext.getSharedPreferences("alarm", Context.MODE_PRIVATE);
                editor = mSettings.edit();
                editor.putString("volume", String.valueOf(volumeSeekBar.getProgress()));
                editor.apply();

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });

        // Turning on enables the controls and may show the autostart prompt; turning off cancels
        // and disables them. Both paths end in setAlarm, which reschedules only if the box is
        // checked and then saves the state.
        CheckBox.OnCheckedChangeListener alarm_enable_checked = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alarm_repeat.setEnabled(true);
                    time.setEnabled(true);
                    channel_list.setEnabled(true);
                    volumeSeekBar.setEnabled(true);
                    checkAutorun();
                } else {
                    cancelAlarm();
                    alarm_repeat.setEnabled(false);
                    time.setEnabled(false);
                    channel_list.setEnabled(false);
                    volumeSeekBar.setEnabled(false);
                }
                setAlarm();
            }
        };

        TextView.OnClickListener time_clicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time picker opens only while the alarm is enabled.
                if (alarm_enable.isChecked()) openTimePickerDialog(true);
            }
        };

        // Rescheduling is enough here because setAlarm first disables NewDayReceiver through
        // cancelAlarm and enables it again only when repeat is checked.
        CheckBox.OnCheckedChangeListener alarm_repeat_checked = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAlarm();
            }
        };

        // A new channel changes the track_id extra, so the alarm is rescheduled.
        AdapterView.OnItemSelectedListener spinnerSelectedListener= new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                setAlarm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Attached last, so setChecked and setSelection during the restore above call no listener.
        alarm_enable.setOnCheckedChangeListener(alarm_enable_checked);
        time.setOnClickListener(time_clicked);
        alarm_repeat.setOnCheckedChangeListener(alarm_repeat_checked);
        channel_list.setOnItemSelectedListener(spinnerSelectedListener);


        // The battery-optimisation check exists from API 23; while the app is not exempt, the
        // system request screen opens every time this view is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent myIntent = new Intent();
            String packageName = mContext.getPackageName();
            PowerManager pm = (PowerManager)  mContext.getSystemService(Context.POWER_SERVICE);
// проверяем, не находится ли приложение в списке оптимизации
            if (!(pm.isIgnoringBatteryOptimizations(packageName))) {
                myIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                myIntent.setData(Uri.parse("package:" + packageName));
                startActivity(myIntent);
            }
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Prefills the picker from time_string, e.g. "07:05" gives hour 7 and minute 5; calendar is
     * read only when the "alarm" file has no "time" key.
     */
    private void openTimePickerDialog(boolean is24HourView) {
        int hour;
        int minute;
        if(mSettings.getString("time", null) == null) {
            hour=calendar.get(Calendar.HOUR_OF_DAY);
            minute=calendar.get(Calendar.MINUTE);
        } else {
            String[] st_separated = time_string.split(":");
            hour = Integer.parseInt(st_separated[0]);
            minute = Integer.parseInt(st_separated[1]);
        }
        calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                mContext, onTimeSetListener, hour, minute, is24HourView);
        timePickerDialog.setTitle("Выберите время");

        timePickerDialog.show();

    }

    /**
     * Computes calSet as the next occurrence of the picked time, formats time_string and passes it
     * to setAlarm, which works out the trigger time again from time_string, so this calSet is only
     * a preview.
     */
    TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            calendar = Calendar.getInstance();
            calSet = (Calendar) calendar.clone();
            calSet.set(Calendar.HOUR_OF_DAY, hour);
            calSet.set(Calendar.MINUTE, minute);
            calSet.set(Calendar.SECOND, 0);
            calSet.set(Calendar.MILLISECOND, 0);

            if (calSet.compareTo(calendar) <= 0) {
                //Today Set time passed, count to tomorrow
                calSet.add(Calendar.DATE, 1);
            }
            // Zero-pads both parts, e.g. hour 7 and minute 5 become "07:05", which keeps the
            // "HH:mm" shape that the parsing code expects.
            time_string = ((hour < 10)?"0" + hour:hour) + ":" + ((minute < 10)?"0" + minute:minute);
            time.setText(time_string);
            setAlarm();
        }
    };


    /**
     * The alarm is identified by request code 1 and the AlarmReceiver target; PendingIntent
     * matching ignores extras and flags, so this intent matches the one setAlarm schedules. Both
     * receivers are then disabled, and DONT_KILL_APP keeps the process running.
     */
    private void cancelAlarm() {
        Intent serviceIntent = new Intent(mContext, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1,
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ComponentName new_day_receiver = new ComponentName(mContext, NewDayReceiver.class);
        pm.setComponentEnabledSetting(new_day_receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Always cancels first, so at most one alarm with request code 1 is pending. Scheduling and
     * enabling the receivers happen only when the alarm is on, and the state is saved in both
     * cases.
     */
    private void setAlarm(){
        cancelAlarm();
        if (alarm_enable.isChecked()) {
            long track_id = channel_list.getSelectedItemId();
            // A selected item id of 0 is sent as track 1.
            if (track_id == 0) track_id = 1;

            Intent serviceIntent = new Intent(mContext, AlarmReceiver.class);
            serviceIntent.putExtra("track_id", Long.toString(track_id));
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the new track_id takes effect.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1,
                    serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

            calendar = Calendar.getInstance();
            calSet = (Calendar) calendar.clone();

            // The trigger is today at the saved time, or tomorrow if that has passed, e.g. "06:30"
            // saved at 07:00 fires tomorrow at 06:30, and at 06:00 it fires today.
            String[] st_separated = time_string.split(":");
            calSet.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st_separated[0]));
            calSet.set(Calendar.MINUTE, Integer.parseInt(st_separated[1]));
            calSet.set(Calendar.SECOND, 0);
            calSet.set(Calendar.MILLISECOND, 0);

            Calendar curCal=Calendar.getInstance();
            if (calSet.compareTo(curCal)<=0) {
                //Today Set time passed, count to tomorrow
                calSet.add(Calendar.DATE, 1);
            }

            // RTC_WAKEUP fires at wall-clock time and wakes the device, from API 23 even while it
            // dozes, as BootReceiver and NewDayReceiver schedule it. It fires once; nothing here
            // schedules a repeat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);

            // BootReceiver is enabled whenever an alarm is scheduled; cancelAlarm disables it
            // again.
            ComponentName receiver = new ComponentName(mContext, BootReceiver.class);
            PackageManager pm = mContext.getPackageManager();

            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // NewDayReceiver stays disabled, as cancelAlarm left it, unless repeat is checked.
            if (alarm_repeat.isChecked()) {
                ComponentName new_day_receiver = new ComponentName(mContext, NewDayReceiver.class);
                pm.setComponentEnabledSetting(new_day_receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        }

        // The state is saved even when the alarm is off, so the disabled state is restored next
        // time.
        mSettings = mContext.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        editor = mSettings.edit();
        editor.putString("enable", String.valueOf(alarm_enable.isChecked()));
        editor.putString("time", time.getText().toString());
        editor.putString("repeat", String.valueOf(alarm_repeat.isChecked()));
        // Both the position and the item id are stored; load_playlist restores the selection by
        // "channel_id".
        editor.putString("channel_pos", Long.toString(channel_list.getSelectedItemPosition()));
        editor.putString("channel_id", Long.toString(channel_list.getSelectedItemId()));
        editor.apply();
    }


    /**
     * Builds the spinner from favourites only. Keys from the comma-separated "favorites" string in
     * "settings" are looked up among the repository ids, and each match copies the parallel
     * entries at that index, so the rows follow the order of the favourites. getCategorys is
     * called before the getters read their lists.
     */
    private void load_playlist() {
        playlist.getCategorys();
        ArrayList<String> id = playlist.getId();
        ArrayList<String> category_id = playlist.getCategory_id();
        ArrayList<String> artist = playlist.getArtists();
        ArrayList<String> title = playlist.getTitles();
        ArrayList<String> url = playlist.getUrls();
        ArrayList<String> download = playlist.getDownloads();
        ArrayList<String> image = playlist.getImages();

        ArrayList<String> id2 = new ArrayList<>();
        ArrayList<String> category_id2 = new ArrayList<>();
        ArrayList<String> artist2 = new ArrayList<>();
        ArrayList<String> url2 = new ArrayList<>();
        ArrayList<String> image2 = new ArrayList<>();
        ArrayList<String> title2 = new ArrayList<>();
        ArrayList<String> download2 = new ArrayList<>();

        if (id.size() > 0) {
            ArrayList<String> fav_keys = new ArrayList<>();
            SharedPreferences mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (mSettings.contains("favorites")) {
                String favorites_str = mSettings.getString("favorites", "");
                // e.g. "12,5" gives the keys "12" and "5", in that order.
                fav_keys = new ArrayList<>(Arrays.asList(favorites_str.split(",")));
            }
            for (String fav : fav_keys) {
                Integer index = id.indexOf(fav);
                // Keys that are not among the repository ids give -1 and are skipped; a key listed
                // twice appears twice.
                if ((index >= 0) && (index < id.size())) {
                    id2.add(id.get(index));
                    category_id2.add(category_id.get(index));
                    artist2.add(artist.get(index));
                    url2.add(url.get(index));
                    image2.add(image.get(index));
                    title2.add(title.get(index));
                    download2.add(download.get(index));
                }

            }
        }
        // The placeholder row goes in at index 0 of artist2, id2 and image2, keeping the three
        // lists the adapter receives aligned.
        artist2.add(0, "Выберите избранный канал...");

        id2.add(0, "0");
        image2.add(0, "0");

        if (id2.size() > 0) {
            AlarmSpinnerAdapter adapter = new AlarmSpinnerAdapter(mContext, android.R.layout.simple_spinner_item, artist2, id2, image2);

            channel_list.setAdapter(adapter);
            // A saved "channel_id" of "0", or none at all, selects the placeholder. A saved channel
            // that is no longer a favourite selects nothing here, so the placeholder stays.
            if (id2.indexOf(mSettings.getString("channel_id", "0")) >= 0) {channel_list.setSelection(id2.indexOf(mSettings.getString("channel_id", "0")));}
        }
    }

    /**
     * Offers to open the autostart settings screen on some device makers' phones. The dialog
     * appears only if "autorun" was never accepted, the target screen exists, and 14 days have
     * passed since the last reminder.
     */
    private void checkAutorun() {
        mSettings = mContext.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        // Открытие настроик автозапуска
        final Intent intent = new Intent();
        // The manufacturer is matched ignoring case; for any other maker the intent has no
        // component.
        String manufacturer = android.os.Build.MANUFACTURER;
        // Any exception during the lookup or while building the dialog ends the method with no
        // prompt.
        try {
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            // The list is empty when the named settings screen is not installed on the device, and
            // then no dialog is shown.
            List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // 14 days is 14 × 86,400,000 = 1,209,600,000 ms; lastRemindTime defaults to 0, so the
            // first check passes once the other two conditions hold.
            if (!(Boolean.valueOf(mSettings.getString("autorun", "false"))) && (list.size() > 0 ) && (mSettings.getLong("lastRemindTime", 0) + AlarmManager.INTERVAL_DAY*14 < System.currentTimeMillis())) {
                editor = mSettings.edit();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Автозапуск");
                builder.setMessage("Для правильной работы приложения необходимо разрешить автозапуск.");
                builder.setNegativeButton("Потом", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putLong("lastRemindTime", System.currentTimeMillis());
                    }
                });
                builder.setPositiveButton("Разрешить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the autostart screen and stores "autorun" as "true", so the dialog
                        // is never offered again.
                        startActivity(intent);
                        editor.putString("autorun", "true");
                        editor.apply();
                    }
                });
                builder.setCancelable(true);
                builder.show();
                // The reminder time is saved as soon as the dialog is shown, so the 14-day wait
                // starts even if the user just dismisses it.
                editor.putLong("lastRemindTime", System.currentTimeMillis());
                editor.apply();
            }

        } catch (Exception e) {

        }
    }

}
