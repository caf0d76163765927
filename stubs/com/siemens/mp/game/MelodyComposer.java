/*
 * Stand-in for the Siemens handset's own com.siemens.mp.game.MelodyComposer, which no registry
 * serves. It keeps the notes, lengths and tempo it is given and hands them to the Melody it builds.
 */
package com.siemens.mp.game;

import java.util.ArrayList;
import java.util.List;

public class MelodyComposer {
    private int bpm;
    private final List<int[]> notes = new ArrayList<int[]>();

    public MelodyComposer() {
    }

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes.add(new int[] {note, length});
    }

    public void resetMelody() {
        notes.clear();
    }

    public Melody getMelody() {
        return new Melody(new ArrayList<int[]>(notes), bpm);
    }
}
