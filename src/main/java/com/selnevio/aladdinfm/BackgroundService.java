/*
 * Runs an internet radio stream in a foreground service and toggles it between playing and paused.
 * Each start command and each "TRACKS_TRACKS" broadcast carrying the play action calls playPause,
 * which branches on the static playPause flag. The first play prepares the stream asynchronously,
 * later plays resume it, and a pause pauses the player and rebuilds the notification with a play
 * icon. The static flags are shared with the rest of the app through isPlaying and isInitialStage.
 * Completion, error and onDestroy reset them, so the next play prepares the stream afresh.
 */
package com.selnevio.aladdinfm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat;

public class BackgroundService extends Service {

    Notification notification;

    private Bitmap icon;

    /**
     * True while playback is requested, including while the stream is still preparing, and false
     * when idle or paused; it is static, so it outlives a single service instance.
     */
    private static boolean playPause;
    /**
     * True until the player has been handed a data source; cleared after the first prepare call
     * and set again on completion, error or destroy.
     */
    public static boolean initialStage = true;

    private MediaPlayer mediaPlayer;

    private MediaSessionCompat mediaSession;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate() {

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

        progressDialog = new ProgressDialog(MainActivity.classInstance);

        // Builds the notification before onStartCommand needs it for startForeground.
        createNotification(R.drawable.ic_pause_black_24dp, false);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(broadcastReceiver, new IntentFilter("TRACKS_TRACKS"));

        super.onCreate();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start commands and
        // broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command both promotes the service to the foreground and toggles playback;
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        startForeground(1, notification);

        playPause();

        return START_NOT_STICKY;
    }

    /**
     * Toggles playback from the current value of playPause. Example: on a fresh service with the
     * flag false and the network up, initMediaPlayer runs, initialStage becomes false and the flag
     * becomes true, so the next call takes the pause branch.
     */
    private void playPause() {

        if (!playPause) {

            // Start or resume the stream
            if (isNetworkAvailable()) {

                // The first play prepares the stream through initMediaPlayer; later plays only
                // resume the already prepared player.
                if (initialStage) {

                    initMediaPlayer();

                    MainActivity.hideLoading();

                    initialStage = false;

                } else {

                    if (!mediaPlayer.isPlaying()) {

                        startForeground(1, notification);

                    }

                    createNotification(R.drawable.ic_pause_black_24dp, false);
                    mediaPlayer.start();


                }

                // Set before a failed preparation is reported; the error listener clears it again.
                playPause = true;

            } else {

                // Without a connection nothing changes, so the flag stays false and the next
                // toggle tries to play again.
                Toast.makeText(MainActivity.classInstance, "Internet is not Available, can not play offline", Toast.LENGTH_LONG).show();
            }
        } else {

            // Pause the stream

            if (mediaPlayer.isPlaying()) {

                // Passing true removes the ongoing notification; the rebuilt one shows the play
                // icon and is auto-cancel.
                stopForeground(true);

                createNotification(R.drawable.ic_play_arrow_black_24dp, true);

                mediaPlayer.pause();
            }

            // Cleared even when the player was not yet playing, so a pending onPrepared will not
            // start the stream.
            playPause = false;

        }

    }

    private boolean isNetworkAvailable() {

        try {

            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Any exception during the lookup is caught below and counts as no network.
            return activeNetwork != null &&
                    activeNetwork.isConnected();

        } catch (Exception e) {

            return false;

        }

    }

    /**
     * Builds and posts notification id 1 with one action whose icon is playButton; below API 26
     * nothing is built or posted. The media session is created once and reused across rebuilds.
     */
    private void createNotification(int playButton, boolean autoCancel) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);


            if (mediaSession == null) {

                mediaSession = new MediaSessionCompat(this, "tag");

            }



            PendingIntent play_pauseTrackIntent = PendingIntent.getBroadcast(this, 0, new Intent
                    (this, NotificationActionService.class).setAction(ACTION_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new androidx.core.app.NotificationCompat.Builder(this,
                    "backgroundServiceChannel")
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("AladdinFM")
                    .setContentText("AladdinFM")
                    .setLargeIcon(icon)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .addAction(playButton, "Play", play_pauseTrackIntent)

                    .setStyle(new NotificationCompat.MediaStyle()

                            .setShowActionsInCompactView(0)
                            .setMediaSession(mediaSession.getSessionToken()))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(autoCancel)
                    .build();

            // Zero turns off default sound, vibration and lights for this notification.
            notification.defaults = 0;

            // Uses the same id as startForeground, so each call replaces the shown notification.
            notificationManager.notify(1, notification);

        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the play action is handled; any other value matches no case and is ignored.
            switch (intent.getExtras().getString("actionname")) {

                case ACTION_PLAY:

                    // Both branches end in the same toggle, which reads playPause again to decide
                    // between play and pause.
                    if (playPause) {

                        onTrackPause();

                    } else {

                        onTrackPlay();

                    }

                    break;

            }
        }
    };

    private void onTrackPlay() {

        playPause();

    }

    private void onTrackPause() {

        playPause();

    }

    public static final String ACTION_PLAY = "actionplay";

    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        mediaPlayer.release();
        mediaSession.release();
        // Resets the shared statics so a later service instance starts by preparing the stream
        // again.
        initialStage = true;
        playPause = false;
        super.onDestroy();

    }

    private void initMediaPlayer() {

        try {

            mediaPlayer.setDataSource("https://listen.radioking.com/radio/293920/stream/340333");
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    initialStage = true;
                    playPause = false;
                    // Stop then reset returns the player to its idle state, so setDataSource can
                    // be called again on the next initial play.
                    mp.stop();
                    mp.reset();
                }
            });

            // A failed preparation resets the player like a completed stream, so the next play
            // prepares again.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    initialStage = true;
                    playPause = false;
                    mp.reset();
                    return true;
                }
            });

            // The stream is prepared off the main thread and starts once ready, unless it was
            // paused meanwhile.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (playPause) {
                        mp.start();
                    }
                }
            });
            mediaPlayer.prepareAsync();

        } catch (Exception e) {

            String TAG = "MyAudioStreamingApp";

            // Exceptions from setDataSource or prepareAsync are only logged; the caller still
            // clears initialStage and sets playPause afterwards.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reports the requested state, which is true while the stream is still preparing, not whether
     * audio is actually playing.
     */
    public static boolean isPlaying() {
        return playPause;
    }

    public static boolean isInitialStage() {
        return initialStage;
    }

}
