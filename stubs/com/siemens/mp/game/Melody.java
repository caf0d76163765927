/*
 * Stand-in for the Siemens handset's own com.siemens.mp.game.Melody, which no registry serves.
 * The speaker is hardware, so play() prints what the handset would play instead of sounding it.
 */
package com.siemens.mp.game;

import java.util.List;

public class Melody {
    /** Each entry is a note and its length, as given to the MelodyComposer. */
    private final List<int[]> notes;
    private final int bpm;

    Melody(List<int[]> notes, int bpm) {
        this.notes = notes;
        this.bpm = bpm;
    }

    public void play() {
        System.out.println("Melody: playing " + notes.size() + " notes at " + bpm + " BPM");
    }

    /** Nothing keeps sounding on this stand-in, so there is nothing to stop. */
    public static void stop() {
    }
}
