/*
 * install resets the process and registers the bindable services; service keeps one instance per
 * class, and deliverStartedServices hands each recorded startService intent to that instance with
 * a fresh start id. runStartedServices repeats delivery, intent-service work and main-looper
 * idling until no start is pending, destroying services that stopped themselves, while waitFor
 * polls a condition as background threads post to the main thread. Tests call install first, since
 * it empties the maps the other methods fill.
 */
package com.mivorio.dev128364.app180894;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric, which only records service starts: it
 * installs the app (its normal permissions, mounted storage), keeps one running instance of each
 * service and hands it the intents the app starts and binds, and is the audio device that
 * MediaPlayer plays on.
 */
final class Host {

    /**
     * One instance per service class; insertion order decides the order runStartedServices works
     * them in.
     */
    private static final Map<Class<?>, Service> running = new LinkedHashMap<>();
    /**
     * The start id last passed to each service, so a stopSelf(id) can be matched against it.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared counter for all services; install leaves it, so ids keep rising across tests.
     */
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh install: also forgets what earlier tests left in the process's static state. */
    static void install() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // Drops LocalBroadcastManager's singleton so receivers from earlier tests no longer
            // receive.
            setStatic(LocalBroadcastManager.class, "mInstance", null);
            // The cache service's static maps are dropped so a new service loads them again, as
            // the persistence test needs.
            setStatic(AudioCacheService.class, "cacheMaps", null);
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Podcast38852_PlaylistManager.setCurrentPlaylist(null);
        // Cleared before bindable below, so the bound services are fresh instances.
        running.clear();
        lastStartIds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(Host::playableMedia);
        bindable(AudioService.class, "com.mivorio.dev128364.app180894.audio.action.START", "com.mivorio.dev128364.app180894.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.mivorio.dev128364.app180894.AudioCache.action.START");
    }

    private static void setStatic(Class<?> owner, String field, Object value) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Binding with these actions connects to the running service. */
    private static void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app(), serviceClass);
            // Per action, a bindService with an equal intent receives this component name and the
            // binder onBind returned here.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), serviceClass), service.onBind(intent));
        }
    }

    /** The running instance of the service, created when it is not running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once; after destroyIfStopped removes an instance, the next
            // call builds a new one.
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Collects the app's local broadcasts of these actions, as they are sent. */
    static List<Intent> recordLocalBroadcasts(String... actions) {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts deliveries to the main looper, so the list grows only when
        // that looper runs, as in idle or waitFor.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /** Hands the started intents to their services without waiting for the work. */
    static void deliverStartedServices() throws Exception {
        Intent intent;
        // Starts made during onStartCommand are picked up by this same loop, since it reads until
        // none is left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only explicit intents can be delivered: the class comes from the component.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            // Resets the shadow's stop record so a stopSelf from an earlier start is not taken for
            // one from this start.
            setShadowField(service, "selfStopped", false);
            setShadowField(service, "stopSelfId", 0);
            service.onStartCommand(intent, 0, ++startId);
            lastStartIds.put(service, startId);
            destroyIfStopped(service);
        }
    }

    /** As Android does, a service that stopped itself after its last start is destroyed; a new start creates it again. */
    private static void destroyIfStopped(Service service) {
        int stopId = shadowOf(service).getStopSelfId();
        // stopId 0 means stopSelf() without an id; otherwise it must be the last id delivered:
        // after starts 3 and 4, stopSelf(3) keeps the service and stopSelf(4) destroys it.
        if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(service))) {
            service.onDestroy();
            running.values().remove(service);
        }
    }

    private static void setShadowField(Service service, String name, Object value) throws ReflectiveOperationException {
        Field field = ShadowService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(shadowOf(service), value);
    }

    /** Runs what the app started, and what that starts, until no service has work left. */
    static void runStartedServices() throws Exception {
        do {
            deliverStartedServices();
            // Iterates over a copy because destroyIfStopped removes entries from running.
            for (Service service : new ArrayList<>(running.values())) {
                if (service instanceof IntentService) {
                    work((IntentService) service);
                    destroyIfStopped(service);
                }
            }
            // Runs what the services posted to the main thread; that may start more services,
            // which the loop condition catches.
            idle();
        } while (shadowOf(app()).peekNextStartedService() != null);
    }

    /** Lets the intent service do the work handed to it; what it posts to the main thread waits. */
    static void work(IntentService service) throws Exception {
        // The IntentService's own worker looper, read from its private field; idling it runs
        // onHandleIntent for each queued start.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run (background work posts its results there) until the condition holds, for up to 5 s. */
    static boolean waitFor(BooleanSupplier condition) {
        // Up to 5000 ms of wall time in rounds of 50 ms, about 100 rounds; each advances the main
        // looper's clock 50 ms, runs what is due, then sleeps so background threads progress. The
        // final check is returned instead of throwing, for the caller's assertTrue.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * The audio device: a WAV file or URL plays for the length its header gives; what cannot be
     * read cannot be played.
     */
    private static ShadowMediaPlayer.MediaInfo playableMedia(DataSource dataSource) {
        try {
            // The source string is private in DataSource, so it is read by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String source = (String) field.get(dataSource);
            byte[] wav;
            if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                // A non-200 response, such as a 404 for a missing file, gives no media, so the
                // player cannot play it.
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                wav = readAll(connection.getInputStream());
            } else {
                wav = readAll(new FileInputStream(source));
            }
            ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            // Fewer than 44 header bytes or a different marker in the first four bytes means the
            // data is not taken as WAV.
            if (wav.length < 44 || header.getInt(0) != 0x46464952) {
                return null;
            }
            // Duration is the data bytes after the 44-byte header over the int at offset 28: an
            // 8044-byte file with 8000 there plays 8000*1000/8000 = 1000 ms. The long keeps the
            // product from overflowing int beyond about 2.1 MB of data.
            int millis = (int) ((wav.length - 44) * 1000L / header.getInt(28));
            return new ShadowMediaPlayer.MediaInfo(millis, 100);
        } catch (IOException | ReflectiveOperationException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end; the try closes the stream even when reading fails.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private Host() {
    }
}
