/*
 * Shows one play/pause button that starts BackgroundService on every tap. The button is relabelled
 * from the service's static playing flag, which is read before the service has handled that start.
 * A loading dialog shows only while the service is in its initial stage. The dialog is kept in a
 * static field so that the static hideLoading can dismiss it.
 */
package com.selnevio.aladdinfm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {

    public static MainActivity classInstance;

    private static ProgressDialog progressDialog;

    private Button playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        classInstance = this;

        progressDialog = new ProgressDialog(this);

        // Runs on every launch, and creating a channel id that already exists leaves that channel
        // as it is. Low importance posts notifications without sound.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "backgroundServiceChannel", "AladdinFM", NotificationManager.IMPORTANCE_LOW));

        playPauseButton = findViewById(R.id.playPauseButton);
        playPauseButton.setText(BackgroundService.isPlaying() ? "Pause" : "Play");

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Later taps only toggle playback, so they skip the dialog.
                if (BackgroundService.isInitialStage()) {

                    progressDialog.show();

                }

                startService(new Intent(MainActivity.this, BackgroundService.class));

                // The service toggles isPlaying() when it handles this start, after this click.
                playPauseButton.setText(BackgroundService.isPlaying() ? "Play" : "Pause");

            }
        });

    }

    /**
     * Precondition: onCreate has run, or progressDialog is still null.
     */
    public static void hideLoading() {
        progressDialog.dismiss();
    }

}
