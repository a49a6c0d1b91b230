/*
 * pull stores each tag in a static field and overwrites the previous one, so only the most recent
 * tag is kept.
 */
package com.valrator.overdrillgroundminer;

/**
 * Takes a short tag from its callers and keeps the last one.
 */
public class Runable {
    static String lastTag = null;

    public static void pull(String tag) {
        lastTag = tag;
    }
}
