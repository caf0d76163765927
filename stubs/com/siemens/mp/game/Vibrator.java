/*
 * Stand-in for the Siemens handset's own com.siemens.mp.game.Vibrator, which no registry serves.
 * The vibrator is hardware, so this prints what the handset would do instead.
 */
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: vibrating for " + duration + " ms");
    }
}
