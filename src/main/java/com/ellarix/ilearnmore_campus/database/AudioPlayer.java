/*
 * Plays a time-bounded slice of a bundled audio asset named by a "file:start,end" string, and
 * keeps a text-to-speech engine set to US English. play stops any earlier clip, builds a new
 * MediaPlayer, loads the asset from under media-m/, sets a volume from the user's pronunciation
 * setting, seeks to the start and schedules stopTask on a Handler to end playback after end minus
 * start milliseconds. stopPlayback is the one teardown used by play, by the completion listener
 * and by stopTask; it clears both the player and any pending stop, so an old stop cannot cut a
 * later clip short.
 */
package com.ellarix.ilearnmore_campus.database;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.ellarix.ilearnmore_campus.config.UserSettings;

import java.util.Locale;

/**
 * Plays clips from the bundled media assets and holds a text-to-speech engine.
 */
public final class AudioPlayer {
    private Context context;
    TextToSpeech tts;
    private MediaPlayer mediaPlayer;
    /**
     * Length in milliseconds of the most recent bounded clip; it changes only when play receives a
     * positive end time.
     */
    public int duration = 0;
    private Handler handler;
    private int sequence = -1;

    public AudioPlayer(Context context) {
        super();
        this.context = context;
        // The engine initialises asynchronously, so the language is set only once onInit reports a
        // status other than ERROR.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public final void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                }
            }
        });
    }

    /**
     * Requires mediaPlayer to be non-null, which play ensures by creating it just before the call;
     * any failure to open or prepare is caught and returned as false, and play passes that on as
     * its own result.
     */
    private boolean loadAsset(String path) {
        boolean result = true;
        try {
            String root = "media-m/";
            AssetFileDescriptor descriptor = context.getAssets().openFd(root + path);
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            // MediaPlayer leaves closing the descriptor to the caller once setDataSource has
            // returned, so it is closed before prepare.
            descriptor.close();
            mediaPlayer.prepare();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    final void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (handler != null) {
            // Drops a stop that is still pending so it cannot later release a player that belongs
            // to a newer clip.
            handler.removeCallbacks(stopTask);
            handler = null;
        }
    }

    final Runnable stopTask = new Runnable() {
        @Override
        public final void run() {
            stopPlayback();
        }
    };

    /**
     * Expects name:start,end with times in milliseconds, e.g. "word.mp3:1500,4000" seeks to 1500
     * ms and stops 2500 ms later, while an end of 0 plays to the end of the clip. Empty content
     * returns true without playing, and a range without exactly two parts or an asset that fails
     * to load returns false.
     */
    public final boolean play(String content) {
        boolean result = true;

        if (!content.isEmpty()) {
            int pos = content.indexOf(":");
            String fileName = content.substring(0, pos);
            String timeRange = content.substring(pos + 1, content.length());
            String[] parts = timeRange.split(",");

            if (parts.length == 2) {
                int startTime = Integer.parseInt(parts[0]);
                int endTime = Integer.parseInt(parts[1]);

                // Releases any clip that is still playing before the field is replaced by a new
                // player.
                stopPlayback();

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer mediaPlayer) {
                        stopPlayback();
                    }
                });

                if (loadAsset(fileName)) {
                    // Maps the 0-100 setting onto a logarithmic gain: 0 gives 1 - ln100/ln100 = 0
                    // (silent), 90 gives 1 - ln10/ln100 = 0.5, and 99 gives 1 - 0 = 1 (full
                    // volume).
                    double log1 = Math.log(100 - UserSettings.getInstance().pronVolume);
                    double log100 = Math.log(100);
                    float volume = (float) (1 - (log1 / log100));

                    mediaPlayer.setVolume(volume, volume);
                    if (startTime > 0) {
                        mediaPlayer.seekTo(startTime);
                    }
                    mediaPlayer.start();
                    if (endTime > 0) {
                        duration = endTime - startTime;
                        handler = new Handler();
                        handler.postDelayed(stopTask, duration);
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }
}
