/*
 * Keeps a static map from session token to the shadow of the MediaSession that owns it. A session
 * enters the map when it first gets metadata or a session activity, and leaves it for good when
 * released. The Controller and Controls shadows look up their controller's token in that map.
 * Reads return the session's stored values, and commands call the session's dispatch methods by
 * reflection, as a caller from this app's own package and process. reset() must run between tests.
 */
package ru.bririra.radiokrishna_help;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in for Android's media session service, which Robolectric leaves out: a controller
 * made from the token of a session in this process reads that session's metadata and activity,
 * and its transport controls and media buttons reach that session's callback. Registered for all
 * tests in robolectric.properties.
 */
public final class MediaSessionHost {

    /**
     * A session that hasn't yet set metadata or an activity is absent, so commands sent to it are
     * dropped.
     */
    private static final Map<MediaSession.Token, Session> sessions = new HashMap<>();

    /** Forgets the sessions of a previous test. */
    static void reset() {
        sessions.clear();
    }

    private static void dispatch(MediaSession.Token token, String method, Object... extra) {
        Session session = sessions.get(token);
        // A token whose session was released or never registered is silently ignored.
        if (session == null)
            return;
        // The session's own context supplies the package name for the caller info.
        Context context = ReflectionHelpers.getField(session.session, "mContext");
        ClassParameter[] parameters = new ClassParameter[1 + extra.length];
        // Every dispatch method takes the caller's RemoteUserInfo first; here that is this
        // process's own package, pid and uid.
        parameters[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                new MediaSessionManager.RemoteUserInfo(context.getPackageName(), Process.myPid(), Process.myUid()));
        for (int i = 0; i < extra.length; i++)
            parameters[i + 1] = ClassParameter.from(extra[i].getClass(), extra[i]);
        ReflectionHelpers.callInstanceMethod(session.session, method, parameters);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        MediaSession session;
        MediaMetadata metadata;
        PendingIntent activity;
        /**
         * Once set, register() never adds the session again, so a setMetadata after release can't
         * bring it back.
         */
        boolean released;

        private void register() {
            if (!released)
                sessions.put(session.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Controller returns these stored values. Calling register() again only replaces the
            // entry with the same shadow.
            this.metadata = metadata;
            register();
        }

        @Implementation
        protected void setSessionActivity(PendingIntent activity) {
            this.activity = activity;
            register();
        }

        @Implementation
        protected void release() {
            released = true;
            // From here on, this session's controllers read null and their commands are dropped.
            sessions.remove(session.getSessionToken());
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController controller;

        @Implementation
        protected MediaMetadata getMetadata() {
            // Null when the token's session has not registered or was released.
            Session session = sessions.get(controller.getSessionToken());
            return session == null ? null : session.metadata;
        }

        @Implementation
        protected PendingIntent getSessionActivity() {
            Session session = sessions.get(controller.getSessionToken());
            return session == null ? null : session.activity;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // Wraps the key event in a media button intent, the form dispatchMediaButton takes,
            // and always reports the event as handled.
            dispatch(controller.getSessionToken(), "dispatchMediaButton",
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        MediaController.TransportControls controls;

        private MediaSession.Token token() {
            // TransportControls is an inner class of MediaController, so the enclosing controller
            // is read from its this$0 field to get the token.
            return ReflectionHelpers.<MediaController>getField(controls, "this$0").getSessionToken();
        }

        @Implementation
        protected void play() {
            // Play, pause and stop each reach the session callback through the matching dispatch
            // method, with no extra arguments.
            dispatch(token(), "dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch(token(), "dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch(token(), "dispatchStop");
        }
    }
}
