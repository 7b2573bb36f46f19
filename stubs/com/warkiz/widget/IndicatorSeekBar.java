// Stand-in for the IndicatorSeekBar library, which no registry serves: a plain SeekBar with the
// members the app calls.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {

    private boolean userSeekAble = true;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        // Rounds to a whole step, unlike the library's bar, whose progress can keep a fraction.
        super.setProgress(Math.round(progress));
    }

    public void setUserSeekAble(boolean seekAble) {
        userSeekAble = seekAble;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return userSeekAble && super.onTouchEvent(event);
    }

    public void setOnSeekChangeListener(final OnSeekChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onSeeking(new SeekParams(progress, fromUser));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }
}
