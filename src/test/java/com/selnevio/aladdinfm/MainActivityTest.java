/*
 * Robolectric tests that drive MainActivity's button and the notification action against
 * BackgroundService. Each tap clicks the button, then replays the recorded start intent on one
 * reused ServiceController. The main looper is then idled so that player and broadcast callbacks
 * run. The test reads the player from the service's mediaPlayer field and reads the play/pause
 * action from notification 1. Assertions are checked against both of these and against the button
 * label.
 */
package com.selnevio.aladdinfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * ShadowMediaPlayer only knows media registered through addMediaInfo, keyed by this data
     * source.
     */
    private static final DataSource STREAM = DataSource.toDataSource("https://listen.radioking.com/radio/293920/stream/340333");

    private MainActivity activity;
    private Button button;
    private ServiceController<BackgroundService> service;
    /**
     * Incremented before each command, so every startCommand gets a new id: 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() {
        // BackgroundService's state is static and outlives a test: start each one stopped.
        ReflectionHelpers.setStaticField(BackgroundService.class, "playPause", false);
        BackgroundService.initialStage = true;
        // MediaInfo takes a 600000 ms duration and a 0 ms preparation delay. Preparation therefore
        // finishes on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(600000, 0));
        // setup() runs onCreate, so the dialog and the channel already exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.playPauseButton);
    }

    /** Does the host's part: runs the start command that the tap asked for. */
    private void runStartedService() {
        // Takes the oldest recorded start intent. Calls must therefore pair one to one with
        // clicks.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        if (service == null) {
            // Built once and reused, so later taps reach the same service instance. Setting the
            // field to null forces a fresh service.
            service = Robolectric.buildService(BackgroundService.class, intent).create();
        }
        service.startCommand(0, ++startId);
        // Runs callbacks posted during the command, such as preparation finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap() {
        button.performClick();
        runStartedService();
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    private Notification.Action action() {
        // The service posts under id 1, and the first action is play/pause.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1).actions[0];
    }

    private int actionIcon() {
        return action().getIcon().getResId();
    }

    private void pressAction() throws Exception {
        // Fires the PendingIntent. The idle then delivers it to NotificationActionService and on
        // to the service's receiver.
        action().actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsButtonAndCreatesChannel() {
        assertEquals("Play", button.getText().toString());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("backgroundServiceChannel"));
    }

    @Test
    public void tapsPlayPauseAndResume() {
        button.performClick();
        // The dialog shows before the service runs, because setUp left the initial stage set.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        runStartedService();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, actionIcon());
        assertEquals("Pause", button.getText().toString());

        // The click reads isPlaying as true, so the label becomes "Play" before the service
        // pauses.
        tap();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, actionIcon());
        assertEquals("Play", button.getText().toString());

        tap();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, actionIcon());
    }

    @Test
    public void offlineShowsToastAndPlaysNothing() {
        // A null active network makes the device look offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap();
        assertEquals("Internet is not Available, can not play offline", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
        assertFalse(BackgroundService.isPlaying());
    }

    @Test
    public void tapAfterEndOfStreamPreparesAgain() {
        tap();
        // End of stream clears the playing flag and returns to the initial stage. The next tap
        // must therefore prepare again.
        shadowOf(player()).invokeCompletionListener();
        assertFalse(BackgroundService.isPlaying());
        assertTrue(BackgroundService.isInitialStage());

        tap();
        assertTrue(player().isPlaying());
    }

    @Test
    public void slowStreamDoesNotHoldTheTapAndAFailedOneCanBeRetried() {
        // A 5000 ms preparation delay keeps the first tap from playing immediately. The error then
        // leaves playback stopped.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(600000, 5000));
        tap();
        assertFalse(player().isPlaying());
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(BackgroundService.isPlaying());

        tap();
        // After the second tap, waiting the full 5 seconds lets that retry finish preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player().isPlaying());
    }

    @Test
    public void destroyReleasesAndNextTapPlaysAgain() {
        tap();
        MediaPlayer released = player();
        BroadcastReceiver receiver = service.get().broadcastReceiver;
        // The controller is dropped afterwards, so the next tap builds a new service that must
        // play with a new player.
        service.destroy();
        service = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).getState());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getBroadcastReceiver() == receiver));

        tap();
        assertTrue(player().isPlaying());
    }

    @Test
    public void notificationActionTogglesPlayback() throws Exception {
        tap();
        pressAction();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, actionIcon());

        pressAction();
        assertTrue(player().isPlaying());
        // Resuming from the notification keeps the service in the foreground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }
}
