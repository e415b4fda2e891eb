/*
 * Single-method interface for playing the message arrival sound.
 */
package obbebex;

/** 着信音の再生。 */
public interface SoundPlayer {

    void play();
}
