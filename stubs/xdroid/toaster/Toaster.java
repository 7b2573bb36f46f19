// Stand-in for the xdroid Toaster library, which no registry serves: shows a real Toast on the
// main thread, from whatever thread it is called.
package xdroid.toaster;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Posts via a main-looper Handler, with the current Application as context, at short duration.
 */
public final class Toaster {

    private Toaster() {
    }

    public static void toast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
