package com.mivorio.dev274283.app265001;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.AdapterView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.junit.Assert;

/**
 * The host's part of Android that Robolectric leaves to the run: service intents resolved through the
 * manifest as Android does for the app's target SDK, one instance per service class for both binding
 * and starting, started intents delivered to onStartCommand, a service that stops itself while unbound
 * destroyed, Activity's own managed dialogs, external storage mounted, and a media player that knows a
 * duration. Registered for every run in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class Host extends ShadowContextImpl {
    static final int MEDIA_DURATION_MS = 60_000;

    private static Application application;
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    private static final Map<ServiceConnection, Service> bindings = new HashMap<>();
    private static int startId;
    private static List<Runnable> held;

    @Implementation
    @Override
    protected void validateServiceIntent(Intent intent) {
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        Service service = service(intent);
        if (service != null) {
            int id = ++startId;
            lastStartIds.put(service, id);
            Intent delivered = new Intent(intent);
            Runnable delivery = () -> service.onStartCommand(delivered, 0, id);
            if (held != null) {
                held.add(delivery);
            } else {
                new Handler(Looper.getMainLooper()).post(delivery);
            }
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Service service = service(intent);
        if (service != null) {
            bindings.put(connection, service);
            IBinder binder = service.onBind(intent);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(application, service.getClass()), binder);
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        Service service = bindings.remove(connection);
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            stop(service, lastStartIds.getOrDefault(service, 0));
        }
    }

    /** Android destroys an IntentService that stops itself with its latest start id, once nothing is bound to it. */
    @Implements(IntentService.class)
    public static class StoppingService extends ShadowIntentService {
        @RealObject
        Service self;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stop(self, lastStartIds.getOrDefault(self, 0));
        }

        @Implementation
        @Override
        protected void stopSelf(int id) {
            super.stopSelf(id);
            stop(self, id);
        }
    }

    /**
     * Activity's own managed dialogs, as on a device: shown, removed, saved and restored by Activity.
     * (Robolectric's showDialog(int) comes here through showDialog(int, Bundle).)
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, realActivity).removeDialog(id);
        }

        /** The dialog that the activity manages under the id, or null. */
        @Override
        public Dialog getDialogById(int id) {
            SparseArray<?> dialogs = ReflectionHelpers.getField(realActivity, "mManagedDialogs");
            Object managed = dialogs == null ? null : dialogs.get(id);
            return managed == null ? null : ReflectionHelpers.getField(managed, "mDialog");
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private static void stop(Service service, int id) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!bindings.containsValue(service) && id == lastStartIds.getOrDefault(service, 0)
                    && services.values().remove(service)) {
                service.onDestroy();
            }
        });
    }

    /** The one instance of the service that the manifest resolves the intent to, created on first use. */
    static Service service(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
            lastStartIds.clear();
            bindings.clear();
            startId = 0;
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return null;
        }
        String name = info.serviceInfo.name;
        Service service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * Launches an activity as Android does: create, start and resume run as one step, so the intents that
     * it starts services with reach them only afterwards.
     */
    static <A extends Activity> ActivityController<A> launch(Class<A> type, Intent intent) {
        held = new ArrayList<>();
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        List<Runnable> deliveries = held;
        held = null;
        deliveries.forEach(Runnable::run);
        idle();
        return controller;
    }

    /** The running instance of a service class, or null when nothing has started or bound it. */
    static <T extends Service> T running(Class<T> type) {
        return RuntimeEnvironment.getApplication() == application ? type.cast(services.get(type.getName())) : null;
    }

    /**
     * Runs the services' worker loopers (waiting for a message one is running) and the main looper, until
     * the main looper has nothing left to run.
     */
    static void idle() {
        Looper main = Looper.getMainLooper();
        for (int round = 0; round < 50; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main && isRunning(looper)) {
                    shadowOf(looper).idle();
                }
            }
            if (shadowOf(main).isIdle()) {
                return;
            }
            shadowOf(main).idle();
        }
    }

    /** False once a looper quits, as a destroyed IntentService's worker does. */
    static boolean isRunning(Looper looper) {
        return !(Boolean) ReflectionHelpers.getField(looper.getQueue(), "mQuitting");
    }

    /** Runs the loopers, a little of the clock and real time until the background answer is in. */
    static void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device's active network: connected, of the given ConnectivityManager type. */
    static void setNetwork(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /**
     * The stand-in Shoutcast server of the podcast's live-stream episode, on the port that its URL
     * names, online with the given title.
     */
    static ShoutcastStandIn liveStream(String title) throws java.io.IOException {
        Application app = RuntimeEnvironment.getApplication();
        String[] types = app.getResources().getStringArray(R.array.Podcast5295_track_types);
        String url = app.getResources().getStringArray(R.array.Podcast5295_track_files)[
                java.util.Arrays.asList(types).indexOf(AudioSourceType.STREAM.name())];
        ShoutcastStandIn stream = new ShoutcastStandIn(android.net.Uri.parse(url).getPort(), "Podcast 5295 Live", 8192);
        stream.setTitle(title);
        return stream;
    }

    /**
     * Picks a list row's context menu entry of the first of the groups that it offers, as a long press
     * and a tap do.
     */
    static void pick(Podcast5295 screen, int row, int... groups) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int group : groups) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getGroupId() == group) {
                    screen.onContextItemSelected(item);
                    return;
                }
            }
        }
        Assert.fail("no context entry of the groups " + java.util.Arrays.toString(groups));
    }

    /** Picks the episode screen's context menu entry, as a long press on its buttons and a tap do. */
    static void pick(Podcast5295_Episode episode, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        MenuItem item = menu.findItem(id);
        Assert.assertNotNull("no context entry " + id, item);
        episode.onContextItemSelected(item);
    }
}
