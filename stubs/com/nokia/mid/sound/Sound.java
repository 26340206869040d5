// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound: only the
// constructor, play and stop that the game calls. It makes no sound.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
