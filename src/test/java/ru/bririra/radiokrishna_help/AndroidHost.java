/*
 * Replaces ShadowContextImpl's service handling so that Robolectric runs the app's services and
 * activities much as the platform does. All state is static and lasts across tests. It covers
 * running controllers and their binders by component, live bindings in binding order, destroyed
 * services, and the activities follow() created. Every start, stop and connect is posted to the
 * main looper, so nothing happens until a test idles it through follow(), run(), runUntil() or
 * tap(). launch() is the entry point. It clears the previous test's leftovers, resets sessions,
 * sets the stub server's schedule start and the audio decoder, then starts the splash activity and
 * follows it to the playlist.
 */
package ru.bririra.radiokrishna_help;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import radioserver.RadioServer;
import ru.bririra.radiokrishna_help.activities.PlaylistActivity;
import ru.bririra.radiokrishna_help.activities.SplashActivity;

/**
 * Test stand-in for Android's part in running the app under Robolectric. A started service is
 * created and started on the main thread, every binding to it, made before or after, gets its
 * binder, and stopping it, or its stopping itself, destroys it and tells the bindings; as on
 * Android, a destroyed service no longer takes down the foreground notification of the one after
 * it. follow() creates each activity the app starts, and close() ends one as leaving it does.
 * Registered for all tests in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AndroidHost extends ShadowContextImpl {

    /**
     * One controller per component. A second start reuses it and only delivers another command, as
     * on Android.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The binder that onBind returned at creation; it is handed to every connection to that
     * component.
     */
    private static final Map<ComponentName, IBinder> binders = new HashMap<>();
    /**
     * Insertion order, so connections waiting for a service are told in the order they were bound.
     */
    private static final Map<ServiceConnection, ComponentName> bindings = new LinkedHashMap<>();
    /**
     * Compared by object identity rather than equals, and read by Foreground.stopForeground.
     */
    private static final Set<Service> destroyed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Controllers of the activities follow() created, keyed by identity, so close() can drive
     * their lifecycle.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> activities = new IdentityHashMap<>();
    /**
     * Shared by every test in this JVM and created once by radio().
     */
    private static RadioServer radio;
    /** When the last service was started, in real time. */
    private static long lastStart;

    /**
     * Ends what a previous test left running (Robolectric resets only its own shadows), and lets
     * pass the 5 s after its last start in which PlayerService's one-shot title timer may still
     * broadcast that service's title. The app's next start, like a new process, has a new
     * LocalBroadcastManager, which the earlier tests' activities no longer listen to.
     */
    private static void endServices() throws InterruptedException {
        // Example: if the last start was 2 s ago, this sleeps 3.5 s; if it was more than 5.5 s
        // ago, it does not sleep. Before any start, lastStart is 0 and there is no wait. The extra
        // 500 ms is a margin over the 5 s.
        Thread.sleep(Math.max(0, lastStart + 5500 - System.currentTimeMillis()));
        // Destroying each leftover runs its onDestroy. Recording it means its later stopForeground
        // calls are ignored.
        for (ServiceController<? extends Service> service : running.values())
            destroyed.add(service.destroy().get());
        running.clear();
        binders.clear();
        bindings.clear();
        activities.clear();
        // Clears the library's singleton so that the next getInstance builds a new manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Robolectric's startForegroundService comes here too. */
    @Implementation
    protected ComponentName startService(Intent service) {
        // The real start is posted, so it runs on the main thread once the looper is idled. super
        // keeps Robolectric's own handling and return value.
        post(() -> start(service));
        return super.startService(service);
    }

    @Implementation
    protected boolean stopService(Intent name) {
        // Also posted, so a stop runs after any start that was queued before it.
        post(() -> stop(name.getComponent()));
        return super.stopService(name);
    }

    /** As on Android, a service that no installed app offers can't be bound (Play's, here). */
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Resolving goes through the package manager, so only a service declared to it can be
        // bound.
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) == null)
            return false;
        // Recorded even when the service isn't running yet; start() connects the binding once the
        // service is created.
        bindings.put(conn, service.getComponent());
        // Posted so that onServiceConnected never runs inside bindService itself.
        post(() -> connect(conn));
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection conn) {
        // Only forgets the connection. No onServiceDisconnected is sent and the service keeps
        // running, because here only start and stop create and destroy services.
        bindings.remove(conn);
    }

    private static void post(Runnable runnable) {
        // Queues on the main looper in order; the runnable runs only when a test idles or advances
        // that looper.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void start(Intent intent) {
        // Recorded for endServices, which waits on it before the next test.
        lastStart = System.currentTimeMillis();
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            // On the first start the service is built with this intent, and create runs its
            // onCreate.
            service = Robolectric.buildService(type(name, Service.class), intent).create();
            running.put(name, service);
            // onBind runs once, with the first start's intent. Its result, even null, serves every
            // later binding until the service stops.
            binders.put(name, service.get().onBind(intent));
            // Loops over a copy of the keys. Each connection already bound to this component gets
            // its binder in a later main-thread turn.
            for (ServiceConnection conn : new ArrayList<>(bindings.keySet()))
                if (name.equals(bindings.get(conn)))
                    post(() -> connect(conn));
        }
        // Every start, first or repeated, delivers onStartCommand with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private static void stop(ComponentName name) {
        // A stop for a component that isn't running, including one already stopped, does nothing.
        ServiceController<? extends Service> service = running.remove(name);
        if (service == null)
            return;
        binders.remove(name);
        // destroy runs onDestroy. The object is remembered so that its later stopForeground calls
        // are skipped.
        destroyed.add(service.destroy().get());
        // Each connection stays bound and hears onServiceDisconnected; if the service starts
        // again, start() connects it anew.
        for (ServiceConnection conn : new ArrayList<>(bindings.keySet()))
            if (name.equals(bindings.get(conn)))
                conn.onServiceDisconnected(name);
    }

    private static void connect(ServiceConnection conn) {
        ComponentName name = bindings.get(conn);
        // A connection that was unbound in the meantime, or whose service isn't running, gets
        // nothing here; start() tries again when the service is created.
        if (name != null && binders.containsKey(name))
            conn.onServiceConnected(name, binders.get(name));
    }

    /**
     * Shadows every Service. Once its object is destroyed, stopForeground does nothing, so a late
     * call from an old instance can't remove the notification the newer instance posted. stopSelf
     * takes the same stop path as stopService.
     */
    @Implements(Service.class)
    public static class Foreground extends ShadowService {
        @RealObject
        Service service;

        @Implementation
        protected void stopForeground(boolean removeNotification) {
            if (!destroyed.contains(service))
                super.stopForeground(removeNotification);
        }

        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            // Built from the service's own class, which gives the same component that start()
            // stored it under.
            ComponentName name = new ComponentName(service, service.getClass());
            post(() -> {
                // Stops only if the running controller still holds this very object, so a stopSelf
                // from a replaced instance does not stop the one after it.
                if (running.containsKey(name) && running.get(name).get() == service)
                    stop(name);
            });
        }
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = running.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return service == null ? null : type.cast(service.get());
    }

    /**
     * A class name that can't be loaded fails the test with an AssertionError instead of a checked
     * exception.
     */
    private static <T> Class<? extends T> type(ComponentName name, Class<T> base) {
        try {
            return Class.forName(name.getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main thread and creates each activity of the app that is started, until one of the
     * target class is created (waiting up to 20 s for background work).
     */
    public static <T extends Activity> T follow(Class<T> target) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The loop only sleeps when no activity was started, so 400 turns of 50 ms give the 20 s
        // limit.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes each started activity once, in the order they were started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                // setup runs create, start, postCreate, resume and visible, so the activity is
                // ready to use.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type(next.getComponent(), Activity.class), next).setup();
                Activity activity = controller.get();
                activities.put(activity, controller);
                // Activities of other classes stay in the map and alive, like earlier screens in a
                // back stack.
                if (target.isInstance(activity))
                    return target.cast(activity);
            }
        }
        throw new AssertionError(target.getSimpleName() + " was not started");
    }

    /** Leaves an activity that follow() created: it is paused, stopped and destroyed. */
    public static void close(Activity activity) {
        // The activity must have come from follow() since the last launch, because the map is
        // cleared at each launch. Idling afterwards runs whatever the close posted.
        activities.remove(activity).close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A copy of the stub server's data folder, for a test to change. */
    public static Path copyOfData() throws IOException {
        Path data = Files.createTempDirectory("radio");
        // Files.walk lists each folder before its contents, so folders exist before their files
        // are copied into them.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            // Skips only the root folder, which the temporary folder stands for. Copying any other
            // folder creates it empty, and its files come after it.
            for (Path file : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(file) || !file.toString().equals("stubs/data"))
                    Files.copy(file, data.resolve(Paths.get("stubs/data").relativize(file)));
        }
        return data;
    }

    /** The stub radio server on a free port, with this JVM's http proxy pointed at it. */
    public static RadioServer radio() throws Exception {
        // Created once; port 0 lets the system pick a free port.
        if (radio == null)
            radio = RadioServer.start(new File("stubs/data"), 0);
        return radio;
    }

    /** Starts the stub radio server again after a test stopped it. */
    public static void restartRadio() throws Exception {
        // Dropping the old reference makes radio() start a new server.
        radio = null;
        radio();
    }

    /** Lets the given time pass on the app's clock and in real time, for its threads and the network. */
    public static void run(long millis) throws InterruptedException {
        // Advances in 50 ms steps. The looper's clock moves 50 ms and the thread then sleeps 50 ms
        // of real time, so background threads and sockets keep pace. For example, run(120) takes
        // three steps, or 150 ms.
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A final idle runs whatever the last step made ready, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds, for at most 20 s. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 checks, each after run(50), cap the wait at 20 s on both clocks.
        for (int i = 0; i < 400; i++) {
            run(50);
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("the app did not get there");
    }

    /** A tap on the row at that position of the list, counting its header. */
    public static void tap(ExpandableListView list, int flatPosition) {
        // Idles first so that the list's rows are laid out before the child lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts from the first visible row, so the flat position is shifted by it. For
        // example, flat position 3 with first visible 1 taps child 2.
        list.performItemClick(list.getChildAt(flatPosition - list.getFirstVisiblePosition()), flatPosition,
                list.getItemIdAtPosition(flatPosition));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app from its launcher activity against the stub server, up to the playlist, with
     * the channels' schedules starting now.
     */
    public static PlaylistActivity launch() throws Exception {
        endServices();
        MediaSessionHost.reset();
        // In seconds; the stub server starts its schedules from this value.
        radio().epoch = System.currentTimeMillis() / 1000;
        // Robolectric forgets codecs after each test, so the decoder is added again for every
        // launch.
        AudioDevice.install();
        // Splash is only built and set up here; follow() then creates whatever it starts until
        // PlaylistActivity appears.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return follow(PlaylistActivity.class);
    }

    /** Opens the app with every category expanded and taps the row: 2, 3 channels 1, 2; 4 channel 3; 6, 7 files 4, 5. */
    public static PlaylistActivity launchAndTap(int flatPosition) throws Exception {
        PlaylistActivity activity = launch();
        ((ExpandableListView) activity.findViewById(R.id.lv)).expandGroup(0);
        ((ExpandableListView) activity.findViewById(R.id.lv)).expandGroup(2);
        tap(activity.findViewById(R.id.lv), flatPosition);
        return activity;
    }

    public static View miniBar(PlaylistActivity activity) {
        // Finds the mini player fragment by its tag and returns its view.
        return activity.getSupportFragmentManager().findFragmentByTag("PlayerNavigationFragment").getView();
    }

    public static int icon(View view, int id) {
        // The resource id the button's drawable was created from, for comparing with R.drawable
        // values.
        return shadowOf(((ImageButton) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
