/*
 * Plays the WAV file named in preferences through a Clip, once per call, and returns without
 * waiting for playback.
 */
package obbebex;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import jp.selnolio.logging.Logger;

/** 設定のWAVファイルを鳴らす。未設定なら鳴らさない。 */
public class SoundPlayerImpl implements SoundPlayer {

    private static final Logger logger = Logger.getLogger(SoundPlayerImpl.class);

    private final AppPreferences pref;

    public SoundPlayerImpl(AppPreferences pref) {
        this.pref = pref;
    }

    public void play() {
        String path = this.pref.getSoundFile();
        // A null or empty path means no sound.
        if (path == null || path.length() == 0) return;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            Clip clip = AudioSystem.getClip();
            // Closing on STOP frees the line when playback ends, since start returns at once.
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) e.getLine().close();
            });
            // The clip loads the stream's data here, so closing the stream at the end of the try
            // does not cut playback.
            clip.open(in);
            clip.start();
        } catch (Exception e) {
            logger.warn(new StringBuffer("Failed to play sound: ").append(path).toString(), e);
        }
    }
}
