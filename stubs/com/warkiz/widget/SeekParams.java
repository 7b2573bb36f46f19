// Stand-in for the IndicatorSeekBar library's seek event, which no registry serves.
package com.warkiz.widget;

/**
 * Carries only progress and fromUser; the library's SeekParams also carries the bar and a float
 * progress.
 */
public class SeekParams {
    public final int progress;
    public final boolean fromUser;

    SeekParams(int progress, boolean fromUser) {
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
