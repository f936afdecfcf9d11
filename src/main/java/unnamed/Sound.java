package unnamed;

import javax.microedition.media.Manager;

/**
 * Short tones for the level objects' events; silent when sound was turned off at the prompt.
 */
public final class Sound {

    /**
     * The low bits of id pick the note: 131075 plays note 66, 131079 note 78.
     */
    public static void play(int id) {
        if (GameScreen.musicOn) {
            try {
                Manager.playTone(57 + 3 * (id & 0xf), 120, 80);
            } catch (Exception exception) {
            }
        }
    }
}
