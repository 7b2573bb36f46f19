/*
 * Shows a sleep-timer screen where a seek bar picks whole minutes and a label shows the time as
 * HH:MM:SS. Dragging updates the label; releasing starts the activity's sleep timer, or stops it
 * when the bar is at 0. A local CountDownTimer then counts down the label and the bar once a
 * second. The host must be PlaylistActivity, which is asked to syncSleepTimer when the view is
 * created.
 */
package ru.bririra.radiokrishna_help.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import ru.bririra.radiokrishna_help.R;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;

public class SleepTimerFragment extends Fragment {


    /**
     * At most one local countdown runs: each path that starts or stops the timer cancels the
     * previous one first, and onDestroy cancels the last.
     */
    CountDownTimer timer;

    Context mContext;

    TextView countdown;

    /**
     * Chosen duration in milliseconds; 0 means no timer is set.
     */
    Long seektime = 0L;
    String timestring;
    Long millistosec;
    Long hours;
    Long minutes;
    Long seconds;

    IndicatorSeekBar timepicker;

    public static SleepTimerFragment newInstance(String param1, String param2) {
        return new SleepTimerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Pops the activity's back stack only when it has an entry, so an empty stack is left alone.
     */
    public void onBackPressed() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();

        View view = inflater.inflate(R.layout.fragment_sleeptimer, container, false);

        countdown = view.findViewById(R.id.countdown);
        timepicker = view.findViewById(R.id.timepicker);

        timepicker.setUserSeekAble(true);
        timepicker.setProgress(0);


        timepicker.setOnSeekChangeListener(new OnSeekChangeListener() {
            public void onSeeking(SeekParams seekParams) {
                if (seekParams.fromUser) {
                    // The bar counts minutes, so progress 5 is shown as 300000 ms, "00:05:00".
                    int progress = seekParams.progress * 60 * 1000;
                    setCountDownTitle(progress);
                }

            }
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                // Stopping the running countdown keeps its ticks from overwriting the label while
                // the user drags.
                if (timer != null) {timer.cancel();}
                setCountDownTitle(seekBar.getProgress() * 60 * 1000);
            }

            @SuppressLint("SetTextI18n")
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // A positive bar value starts both timers with the same duration; 0 stops them and
                // clears the saved duration.
                if (seekBar.getProgress() > 0) {
                    seektime = (long) seekBar.getProgress() * 60 * 1000;
                    setCountDown(seektime);
                    ((PlaylistActivity) getActivity()).startSleepTimer(seektime);
                } else {
                    seektime = 0L;
                    timepicker.setProgress(0);
                    if (timer != null) {timer.cancel();}
                    ((PlaylistActivity) getActivity()).stopSleepTimer();

                }
            }
        });


        ((PlaylistActivity) getActivity()).syncSleepTimer();


        setHasOptionsMenu(true);

        return view;
    }

    /**
     * A positive duration replaces any running countdown with a new one; zero or less clears the
     * label and bar and stops the activity's timer.
     */
    public void setCountDown(Long millis) {


        if (millis > 0) {

            if (timer != null) {timer.cancel();}
            timer = new CountDownTimer(millis, 1000) {

                public void onTick(long millisUntilFinished) {
                    setCountDownTitle(millisUntilFinished);
                    // Whole minutes remaining, rounded down: at 299000 ms this is 299 s, then 4,
                    // so the bar drops to 4 as soon as less than five minutes remain.
                    timepicker.setProgress((millisUntilFinished / 1000) / 60);
                }

                @SuppressLint("SetTextI18n")
                public void onFinish() {
                    countdown.setText("00:00:00");
                    timepicker.setProgress(0);
                    seektime = 0L;
                    // The countdown can end after the fragment has left its activity, so the host
                    // call is skipped when getActivity() returns null.
                    if (getActivity() != null) ((PlaylistActivity) getActivity()).setView();
                }

            }.start();
        } else {
            if (timer != null) {timer.cancel();}
            timepicker.setProgress(0);
            countdown.setText("00:00:00");
            seektime = 0L;
            ((PlaylistActivity) getActivity()).stopSleepTimer();

        }


    }



    /**
     * Splits the time into hours, minutes and seconds, for example 3723000 ms is 3723 s, giving
     * "01:02:03"; hours are not wrapped at 24.
     */
    private void setCountDownTitle(long millis) {
        millistosec = millis / 1000;
        hours = millistosec / 3600;
        minutes = (millistosec % 3600) / 60;
        seconds = millistosec % 60;
        timestring = String.format("%02d:%02d:%02d",hours, minutes, seconds);
        countdown.setText(timestring);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the local countdown so its ticks and finish no longer touch this fragment's
        // views after it is destroyed.
        if (timer != null) {timer.cancel();}
    }
}
