package com.velrolix.lagunatalterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which starts and binds no service by itself: it creates the
 * services that the app binds, hands each intent that the app starts to its service, as Android
 * would, and gives each track a duration, as the device's decoder would.
 */
public final class Host {
    public static final int TRACK_DURATION = 185000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audio;
    public final AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
    /** The intents that the page binds with, which Robolectric records beside the started ones. */
    private final Intent audioBind = new Intent("com.velrolix.lagunatalterbaik.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    public Host() {
        // The cache is bound by the page and by the audio service, which binds it as it is created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.setupService(AudioService.class);
        // The audio service is bound with its START action, and with the intent of a PLAY.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
    }

    /** Delivers the started intents, and those that their services start, until none is left. */
    public void run() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    public void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
            return;
        } else if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                        .create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what the main thread has due, and lets a frame pass. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles until the condition holds, for work that runs on a background thread. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.yield();
        }
    }
}
