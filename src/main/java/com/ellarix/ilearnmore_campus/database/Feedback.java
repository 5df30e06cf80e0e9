/*
 * Gives a vibration, a short sound, or both, for a UI event id, each gated by its own user
 * setting. Only the click, good, wrong, start-test and correct ids vibrate, and only wrong,
 * start-test, splash and finished play a sound; any other id does nothing on either path.
 */
package com.ellarix.ilearnmore_campus.database;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.UserSettings;

public final class Feedback {
    public static final int SOUND_CLICK = 2;
    public static final int SOUND_GOOD = 3;
    public static final int SOUND_WRONG = 4;
    public static final int SOUND_CORRECT = 5;
    public static final int SOUND_START_TEST = 7;
    public static final int SOUND_SPLASH = 10;
    public static final int SOUND_FINISHED = 11;

    public static void playFeedback(Context context, int soundId) {
        if (UserSettings.getInstance().vibration) {
            // Stays null for ids that have no pattern, which skips vibrating.
            long[] pattern = null;
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            switch (soundId) {
                case SOUND_CLICK:
                    // Patterns alternate off and on times in milliseconds, starting with a delay,
                    // so {0, 300, 150, 300, 150} buzzes twice for 300 ms with a 150 ms gap
                    // between.
                    pattern = new long[]{0, 50, 0};
                    break;
                case SOUND_GOOD:
                    pattern = new long[]{0, 200, 0};
                    break;
                case SOUND_WRONG:
                    pattern = new long[]{0, 300, 150, 300, 150};
                    break;
                case SOUND_START_TEST:
                    pattern = new long[]{0, 300, 100};
                    break;
                case SOUND_CORRECT:
                    pattern = new long[]{0, 25, 0};
                    break;
            }
            if (pattern != null) {
                v.vibrate(pattern, -1); // -1 do not repeat
            }
        }
        if (UserSettings.getInstance().audibleMsg) {
            // 0 marks "no sound", since generated resource ids are never 0.
            int soundRes = 0;
            switch (soundId) {
                case SOUND_WRONG:
                    soundRes = R.raw.wrong;
                    break;
                case SOUND_START_TEST:
                    soundRes = R.raw.start_test;
                    break;
                case SOUND_SPLASH:
                    soundRes = R.raw.splash;
                    break;
                case SOUND_FINISHED:
                    soundRes = R.raw.end_test;
                    break;
            }
            if (soundRes != 0) {
                // Each call gets its own player, which its completion listener releases, so
                // overlapping sounds each free their own player; create returns null when the
                // resource cannot be prepared.
                MediaPlayer mp = MediaPlayer.create(context, soundRes);
                if (mp != null) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            }
        }
    }
}
