/*
 * Plays short bundled sounds, chosen by raw resource id or by file name, each on its own
 * MediaPlayer. The fixed entry points go through playId, playNamedSound builds a resource URI, and
 * both hand the created player to playAsync, which starts it from an AsyncTask and releases it on
 * completion, so callers neither wait nor keep a player.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

public class TruckSoundEffects {
    private static final String TAG = TruckSoundEffects.class.getName();

    public static void playCritical(Context context) {
        playId(context, R.raw.critical);
    }

    public static void playCaution(Context context) {
        playId(context, R.raw.caution);
    }

    public static void playNegativeFeedback(Context context) {
        playId(context, R.raw.negativefeedback);
    }

    public static void playRefusedTransition(Context context) {
        playId(context, R.raw.refused_transition);
    }

    public static void playTut(Context context) {
        playId(context, R.raw.tut);
    }

    public static void playWarningModLoop(Context context) {
        playId(context, R.raw.warning_mod_loop);
    }

    private static void playId(Context context, int id) {
        // MediaPlayer.create returns null when the resource cannot be prepared, and the sound is
        // then skipped without error.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, id);
        if (mediaPlayer != null) {
            playAsync(mediaPlayer);
        }
    }

    public static void playNamedSound(String soundName, Context context) {
        if (soundName == null) {
            return;
        }
        // Strip the file extension to get the raw resource name
        int i = soundName.lastIndexOf(".");
        String resourceName;
        // Only a dot after the first character counts: "alarm.mp3" becomes "alarm", while ".beep"
        // or "beep" stay whole.
        if (i > 0) {
            resourceName = soundName.substring(0, i);
        } else {
            resourceName = soundName;
        }
        Log.d(TAG, "Playing sound with name: " + resourceName + "(" + soundName + ")");

        MediaPlayer mediaPlayer = null;
        // A name with no matching raw resource makes create return null, so nothing plays.
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + resourceName);
        mediaPlayer = MediaPlayer.create(context, uri);

        if (mediaPlayer != null) {
            playAsync(mediaPlayer);
        }
    }

    private static void playAsync(final MediaPlayer mediaPlayer) {
        // Each player is used once: the completion listener stops and releases it, and any failure
        // while starting is only logged.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mediaPlayer.start();
                    mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.stop();
                            mp.release();
                        }
                    });
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to play sound", e);
                }

                return null;
            }

        }.execute();
    }

}
