package app.cytenex.staff;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

/** The new-order alarm: the alert tone, looping at alarm volume until it is stopped. */
final class Alarm {
    private static MediaPlayer player;

    private Alarm() {}

    /** Rings in a loop; does nothing while it already rings. */
    static synchronized void start(Context context) {
        if (player != null) return;
        player = tone(context);
        if (player == null) return;
        player.setLooping(true);
        player.start();
    }

    static synchronized void stop(Context context) {
        if (player == null) return;
        player.stop();
        player.release();
        player = null;
    }

    static synchronized boolean ringing() {
        return player != null;
    }

    /** Plays the tone once, so staff can hear what a new order sounds like. */
    static void test(Context context) {
        MediaPlayer once = tone(context);
        if (once == null) return;
        once.setOnCompletionListener(MediaPlayer::release);
        once.start();
    }

    // Null when the tone can't be played.
    private static MediaPlayer tone(Context context) {
        AudioAttributes alarm = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        AudioManager audio = context.getSystemService(AudioManager.class);
        return MediaPlayer.create(context, R.raw.pmo_alert, alarm, audio.generateAudioSessionId());
    }
}
