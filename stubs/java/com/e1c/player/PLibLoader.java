/*
 * loadDelayed returns at once, doing nothing.
 */
package com.e1c.player;

/**
 * Stand-in for the host platform's library loader (com.e1c.player, which the host ships and which
 * cannot be had here). loadDelayed() waits until the host's engine library is loaded; without the
 * host there is no such library to wait for, so it returns at once.
 */
public class PLibLoader {
    public static void loadDelayed() {
    }
}
