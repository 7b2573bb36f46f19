/*
 * Builds a notification from the session's current metadata but does not post it. The
 * description's title and subtitle become the two text lines and its bitmap becomes the large
 * icon. A tap opens the session's activity, and swiping the notification away sends a stop media
 * button. The builder is returned, so callers can add to it before building.
 */
package ru.bririra.radiokrishna_help.classes;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

/**
 * Starts a media notification from the session: its title, artist and art, its activity on tap
 * and stop when the notification is swiped away.
 */
public class MediaStyleHelper {

    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        // The session must already have metadata, because the description is read from it without
        // a null check.
        MediaDescriptionCompat description = controller.getMetadata().getDescription();
        // The package name serves as the notification channel id, so on Android 8 and later a
        // channel with that id must exist for the notification to appear.
        return new NotificationCompat.Builder(context, context.getPackageName())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }
}
