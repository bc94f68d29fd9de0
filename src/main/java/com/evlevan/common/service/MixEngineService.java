/*
 * Base Android service that owns the mix session for its lifetime. onCreate creates the session
 * with the subclass's allowed modes and initializer, goes foreground with the subclass's
 * notification and requests music audio focus; onDestroy undoes these steps. Start intents either
 * rebuild the notification or carry a media key, which is routed to a static MixSession handler.
 * Focus changes reach MixSession the same way. Subclasses supply the session setup, notification,
 * widget class and queue mode handling.
 */
package com.evlevan.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.view.KeyEvent;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;

/**
 * The service that holds the mix session while the app runs: it creates the session, keeps the
 * app in the foreground with its notification, and hands media buttons, remote controls and
 * audio focus to the session.
 */
public abstract class MixEngineService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Shared by startForeground and the later notify call, so an update replaces the foreground
     * notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    /** Start action asking for the notification to be built again */
    public static final String ACTION_UPDATE_NOTIFICATION = "com.evlevan.common.service.UPDATE_NOTIFICATION";

    protected abstract DjMixSession.DjMixInitializer getDjMixInitializer();

    protected abstract void setNextQueueMode();

    protected abstract int getCurrentQueueMode();

    protected abstract void setCurrentQueueMode(int mode);

    protected abstract Notification buildNotification();

    protected abstract Class<? extends AppWidgetProvider> getWidgetClass();

    public abstract MixSession.Mode[] getMixSessionModesAllowedMode();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before startForeground and the focus request, so focus callbacks that arrive later
        // find the session.
        MixSession.create(this, getMixSessionModesAllowedMode(), getDjMixInitializer());
        startForeground(NOTIFICATION_ID, buildNotification());
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system delivers when it restarts a sticky service, does
        // nothing.
        if (intent != null && ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key press is handled; acting on the matching ACTION_UP as well would run
            // each action twice.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
                handleMediaButton(event.getKeyCode());
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /** Media buttons and the remote controls (lock screen, headset) drive the session */
    private static void handleMediaButton(int keyCode) {
        // HEADSETHOOK counts as play/pause and STOP as pause; other key codes are ignored.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                MixSession.handlePlayPauseRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                MixSession.handlePlayRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                MixSession.handlePauseRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                MixSession.handleNextRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                MixSession.handlePrevRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                MixSession.handleRewind();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                MixSession.handleFastForward();
                break;
            default:
                break;
        }
    }

    /** Another app taking the audio pauses the mix; a short loss only lowers it */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus can change before the session exists or after it is destroyed; in that case
        // nothing is done.
        if (MixSession.getInstance() == null)
            return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                MixSession.handlePauseRequest();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Both transient losses lower the volume rather than pause, and regaining focus
            // restores it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                MixSession.handleTransientLowerVolume();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                MixSession.handleTransientRestoreVolume();
                break;
            default:
                break;
        }
    }

    /**
     * Teardown runs in reverse of onCreate: focus is abandoned, the notification removed, then the
     * session destroyed.
     */
    @Override
    public void onDestroy() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
        MixSession.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no component can bind; the service is only ever started.
        return null;
    }
}
