/*
 * Builds a settings screen whose values live in the private "settings" SharedPreferences file.
 * Four buffer fields store their numbers there as the user types. An equalizer switch turns the
 * equalizer controls on or off. Band seek bars and a preset spinner are built at runtime from an
 * Equalizer on a freshly generated audio session. After an equalizer change, the keys "equilizer",
 * "seek_N" and "position" are written and the hosting activity, cast to PlaylistActivity, is asked
 * to applyEQ. A reset button deletes the app's files and restarts through SplashActivity; the
 * Equalizer created with each view is released in onDestroyView.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.util.ArrayList;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.activities.SplashActivity;

public class SettingsFragment extends Fragment {



    /**
     * The hosting activity, captured in onCreateView; the dialog, the equalizer views and the
     * preferences are all built from it.
     */
    Context mContext;

    View view;

    /**
     * Assigned only inside the reset dialog's positive handler; every other write opens its own
     * editor with mSettings.edit().
     */
    SharedPreferences.Editor editor;
    SharedPreferences mSettings;

    Button reset_cache;
    LinearLayout mLinearLayout, equilizer_layout;
    /**
     * Created per view in get_equilizer and released in onDestroyView; the band seek bars and the
     * spinner both change its levels.
     */
    Equalizer mEqualizer;
    SwitchCompat equilizer_switch;
    Spinner spinner;
    /**
     * Boxed flag read once per onCreateView; it seeds the switch and the equalizer's initial
     * enabled state, while disableEquilizer rereads the preference instead.
     */
    Boolean equilizer;


    /**
     * Both parameters are ignored; the fragment is returned without arguments.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        return new SettingsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mContext = getActivity();
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Every key in this class is read from and written to this one file; the reset dialog
        // reopens the same file by name.
        mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);


        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) EditText min_buffer = view.findViewById(R.id.DEFAULT_MIN_BUFFER_MS);
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) EditText max_buffer = view.findViewById(R.id.DEFAULT_MAX_BUFFER_MS);
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) EditText playback = view.findViewById(R.id.DEFAULT_BUFFER_FOR_PLAYBACK_MS);
        @SuppressLint({"MissingInflatedId", "LocalSuppress"}) EditText playback_rebuffer = view.findViewById(R.id.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);

        // The fallback values apply only while a key has never been stored; once a watcher writes
        // a value, even 0 from an empty field, that value is shown next time.
        min_buffer.setText(String.valueOf(mSettings.getInt("DEFAULT_MIN_BUFFER_MS", 15000)));
        max_buffer.setText(String.valueOf(mSettings.getInt("DEFAULT_MAX_BUFFER_MS", 50000)));
        playback.setText(String.valueOf(mSettings.getInt("DEFAULT_BUFFER_FOR_PLAYBACK_MS", 2500)));
        playback_rebuffer.setText(String.valueOf(mSettings.getInt("DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS", 5000)));


        equilizer_switch = view.findViewById(R.id.equilizer_switch);
        equilizer_layout = view.findViewById(R.id.equilizer_layout);
        spinner = view.findViewById(R.id.spinner);

        // Read once here for the switch and the initial enabled state in get_equilizer; later
        // checks read the preference again. The switch is set before its listener is attached.
        equilizer = mSettings.getBoolean("equilizer",false);
        equilizer_switch.setChecked(equilizer);

        // The switch updates only the direct children of equilizer_layout. It then commits the
        // flag, asks the activity to apply it, and calls disableEquilizer. That call rereads the
        // flag just written and recurses into nested groups and the spinner, so the whole panel
        // follows the new state.
        equilizer_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    for (int i = 0; i < equilizer_layout.getChildCount(); i++) {
                        View view = equilizer_layout.getChildAt(i);
                        view.setEnabled(true);
                    }
                    mSettings.edit().putBoolean("equilizer", true).commit();

                } else {
                    for (int i = 0; i < equilizer_layout.getChildCount(); i++) {
                        View view = equilizer_layout.getChildAt(i);
                        view.setEnabled(false);
                    }
                    mSettings.edit().putBoolean("equilizer", false).commit();
                }
                ((PlaylistActivity) getActivity()).applyEQ();
                disableEquilizer();
            }
        });



        reset_cache =  view.findViewById(R.id.settings_reset_cache);

        // The click only opens a confirmation dialog; nothing is removed until its positive button
        // is pressed.
        reset_cache.setOnClickListener(new View.OnClickListener(){
            @SuppressLint("ApplySharedPref")
            public void onClick(View v) {
                reset_cache();
            }
        });


        min_buffer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {  }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {  }
            @SuppressLint("ApplySharedPref")
            public  void  onTextChanged (CharSequence s, int start, int   before, int count) {
                // Runs on every keystroke, so each partial number is stored. An empty field is
                // stored as 0. Text that is not a valid int, including values above
                // Integer.MAX_VALUE, is not stored, and the last valid value stays.
                String text = min_buffer.getText().toString();
                try {
                    int i = text.equals("") ? 0 :Integer.valueOf(text);
                    mSettings.edit().putInt("DEFAULT_MIN_BUFFER_MS", i).commit();
                } catch (NumberFormatException e) {
                }
            }
        });

        // Same rules as the minimum-buffer watcher: empty stores 0 and unparsable text is ignored,
        // here under its own key.
        max_buffer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {  }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {  }
            @SuppressLint("ApplySharedPref")
            public  void  onTextChanged (CharSequence s, int start, int   before, int count) {
                String text = max_buffer.getText().toString();
                try {
                    int i = text.equals("") ? 0 :Integer.valueOf(text);
                    mSettings.edit().putInt("DEFAULT_MAX_BUFFER_MS", i).commit();
                } catch (NumberFormatException e) {
                }
            }
        });

        // Same parsing rules as the other buffer fields, stored under the playback key.
        playback.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {  }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {  }
            @SuppressLint("ApplySharedPref")
            public  void  onTextChanged (CharSequence s, int start, int   before, int count) {
                String text = playback.getText().toString();
                try {
                    int i = text.equals("") ? 0 :Integer.valueOf(text);
                    mSettings.edit().putInt("DEFAULT_BUFFER_FOR_PLAYBACK_MS", i).commit();
                } catch (NumberFormatException e) {
                }
            }
        });

        // Same parsing rules again, stored under the after-rebuffer key.
        playback_rebuffer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {  }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {  }
            @SuppressLint("ApplySharedPref")
            public  void  onTextChanged (CharSequence s, int start, int   before, int count) {
                String text = playback_rebuffer.getText().toString();
                try {
                    int i = text.equals("") ? 0 :Integer.valueOf(text);
                    mSettings.edit().putInt("DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS", i).commit();
                } catch (NumberFormatException e) {
                }
            }
        });

        // Must run after equilizer, equilizer_switch and spinner are set, because it reads the
        // flag and ends in disableEquilizer, which touches equilizer_layout and spinner.
        get_equilizer();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The equalizer made for this view goes with it; the next view makes its own.
        mEqualizer.release();
    }



    /**
     * Creates the equalizer at priority 0 on a new session id and adds two views per band to
     * linearLayoutEqual: a centre-frequency label, then a row of lower-level label, seek bar and
     * upper-level label. Seek bar progress p stands for band level p + lower in millibels, so the
     * bar runs from 0 to upper minus lower. For a range of -1200 to 1200, max is 2400 and progress
     * 600 sets the band to -600.
     */
    @SuppressLint("DefaultLocale")
    private void get_equilizer() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int mAudioSession = audioManager.generateAudioSessionId();
        mEqualizer = new Equalizer(0, mAudioSession);
        if(equilizer) mEqualizer.setEnabled(true);
        else mEqualizer.setEnabled(false);
        mLinearLayout = view.findViewById(R.id.linearLayoutEqual);
        mLinearLayout.setPadding(0,0,0,0);
        // Band count and level range come from the device's equalizer and can differ between
        // devices, so the rows are created here rather than in the layout.
        final short equalizerBandCount = mEqualizer.getNumberOfBands();
        final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
        final short upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];
        for (short i = 0; i < equalizerBandCount; i++) {
            final int equalizerBandIndex = i;
            TextView equalizerBandFrequencyTextView = new TextView(mContext);
            equalizerBandFrequencyTextView.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            equalizerBandFrequencyTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            // getCenterFreq reports milliHertz, so dividing by 1000 gives whole Hz, for example
            // 60000 becomes "60 Hz".
            equalizerBandFrequencyTextView.setText(
                    ((mEqualizer.getCenterFreq(i)) / 1000) + " Hz");

            mLinearLayout.addView(equalizerBandFrequencyTextView);

            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView equalizerBandLowerLevelTextView = new TextView(mContext);
            equalizerBandLowerLevelTextView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The range is in millibels and integer division by 100 gives whole dB, for example
            // -1500 becomes "-15 dB".
            equalizerBandLowerLevelTextView.setText((lowerEqualizerBandLevel / 100 )+" dB");
            equalizerBandLowerLevelTextView.setRotation(90);


            TextView equalizerBandUpperLevelTextView = new TextView(mContext);
            equalizerBandUpperLevelTextView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            equalizerBandUpperLevelTextView.setText((upperEqualizerBandLevel / 100 )+" dB");
            equalizerBandUpperLevelTextView.setRotation(90);

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,58);
            layoutParams1.weight = 1.0f;

            SeekBar seekBar = new SeekBar(getActivity());
            // The band index doubles as the view id; the spinner listener finds each bar again
            // with mLinearLayout.findViewById(i).
            seekBar.setId(i);
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#51748F"));
            colorDrawable.setAlpha(90);
            seekBar.setBackground(colorDrawable);
            seekBar.setPadding(25,35,25,35);
            seekBar.setLayoutParams(layoutParams1);
            seekBar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);


            // 1500 marks a band without a saved level
            int savedSeekBarProgress = mSettings.getInt("seek_" + i, 1500);
            // A saved value is a progress position (level minus lower), so adding lower turns it
            // back into a band level.
            if (savedSeekBarProgress != 1500) {
                seekBar.setProgress(savedSeekBarProgress);
                mEqualizer.setBandLevel(i, (short) (savedSeekBarProgress + lowerEqualizerBandLevel));
            } else {
                seekBar.setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                mEqualizer.setBandLevel(i, (short) (savedSeekBarProgress + lowerEqualizerBandLevel));
            }

            // onProgressChanged fires for user drags and for setProgress calls made by the
            // spinner, so the band level follows the bar live; the preference is written only when
            // a drag ends.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mEqualizer.setBandLevel((short)equalizerBandIndex, (short)(progress + lowerEqualizerBandLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @SuppressLint("ApplySharedPref")
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The band's progress is saved and "position" is set to 0, the "Custom" entry,
                    // so a rebuilt spinner no longer shows a preset after a manual change.
                    mSettings.edit().putInt("seek_" + equalizerBandIndex,seekBar.getProgress()).commit();
                    mSettings.edit().putInt("position",0).commit();
                    ((PlaylistActivity) getActivity()).applyEQ();

                }
            });

            IconDrawable icon_thumb = new IconDrawable(mContext, FontAwesomeIcons.fa_minus_square).colorRes(R.color.colorAccent);
            icon_thumb.actionBarSize();
            seekBar.setThumb(icon_thumb);
            seekBar.setProgressDrawable(new ColorDrawable(Color.rgb(56, 60, 62)));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1.0f;
            layoutParams.setMargins(5,0,5,0);


            linearLayout.setLayoutParams(layoutParams);



            linearLayout.addView(equalizerBandLowerLevelTextView);
            linearLayout.addView(seekBar);
            linearLayout.addView(equalizerBandUpperLevelTextView);



            mLinearLayout.addView(linearLayout);
            // Called once per band, and each call gives the spinner a new adapter and listener;
            // what remains after the loop is the set made in the final pass.
            equalizeSound();

        }
        // Turning the whole panel by 270 degrees makes the horizontal bars vertical; the level
        // labels, already turned 90, come out at a full turn and read upright.
        mLinearLayout.setRotation(270);

        // Runs after every band row exists, so the recursive enable pass reaches all of the new
        // seek bars.
        disableEquilizer();
    }

    /**
     * Reads the stored flag rather than the equilizer field, so it reflects the switch after
     * onCreateView has run.
     */
    private void disableEquilizer(){
        Boolean turn = mSettings.getBoolean("equilizer",false);
        disableEnableControls(turn, equilizer_layout);
        spinner.setEnabled(turn);
    }


    /**
     * Depth first: only leaf views are enabled or disabled, while nested ViewGroups are only
     * walked through.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            } else {
                child.setEnabled(enable);
            }
        }
    }

    /**
     * Fills the spinner with "Custom" at position 0 followed by the device presets, so list
     * position pos maps to preset pos - 1; position 3, for example, selects preset 2. The stored
     * "position" is restored as the selection.
     */
    private void equalizeSound() {

        // set spinner adapter to populate presets from device to spinner
        @SuppressLint("WrongConstant") ArrayList<String> list = new ArrayList<>();

        @SuppressLint("WrongConstant") ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = view.findViewById(R.id.spinner);

        list.add("Custom");
        for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
            list.add(mEqualizer.getPresetName(i));
        }

        spinner.setAdapter(dataAdapter);
        int position = mSettings.getInt("position", 0);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 applies no preset and keeps the current band levels; the bars are
                // still resynced and the choice is stored.
                if (pos != 0) {
                    mEqualizer.usePreset((short) (pos - 1));
                }
                short numberOfFreqBands = mEqualizer.getNumberOfBands();

                final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];

                for (short i = 0; i < numberOfFreqBands; i++) {
                    // Each bar is looked up by its band-index id; setProgress also fires its
                    // onProgressChanged, which sets the band level again from the new position.
                    SeekBar seekBar = mLinearLayout.findViewById(i);
                    seekBar.setProgress(mEqualizer.getBandLevel(i) - lowerEqualizerBandLevel);
                }
                mSettings.edit().putInt("position",pos).commit();
                ((PlaylistActivity) getActivity()).applyEQ();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Opens a cancelable confirmation dialog. On the positive button it removes
     * "playlist_version", deletes the app's files directory recursively, starts SplashActivity and
     * finishes the host activity.
     */
    private void reset_cache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Подтвердите действие");
        builder.setMessage("Вы уверены?");
        builder.setNegativeButton("Нет", null);
        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @SuppressLint("ApplySharedPref")
            public void onClick(DialogInterface dialog, int id) {
                mSettings = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
                editor = mSettings.edit();
                editor.remove("playlist_version").commit();
                editor.apply();

                // getFilesDir itself is passed, so deleteDir removes its contents and then tries
                // to delete the directory too.
                deleteDir(mContext.getFilesDir());

                Intent intent = new Intent(mContext, SplashActivity.class);
                startActivity(intent);
                getActivity().finish();

            }
        });
        builder.setCancelable(true);
        builder.show();


    }
    /**
     * Deletes depth first: each child of a directory is deleted before the directory. It returns
     * false at the first child that fails, leaving the later children in place. A plain file skips
     * the loop and goes straight to delete(), and the result of the final delete() is returned.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) return false;
                }
            }
            return dir.delete();
        }


}
