/*
 * Turns arrays of int codes into text and loads the native library named main from the app's
 * native library directory. The string helpers run as a chain: toBytes produces a byte[] for each
 * segment, packSegments joins those segments as ISO-8859-1 text, and decodeSegments receives the
 * joined text and returns it unchanged. Loading the library runs on its own and is unrelated to
 * the chain.
 */
package com.valrator;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Packs the code's hidden strings and loads the game's native library.
 */
class LibLoader {

    /**
     * Each code becomes one byte.
     */
    static byte[] toBytes(int[] codes) {
        byte[] bytes = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // The cast keeps only the low eight bits, so 300 becomes 44 and 255 becomes byte -1.
            bytes[i] = (byte) codes[i];
        }
        return bytes;
    }

    /**
     * Joins the segments, each a byte[] from toBytes, into one String.
     */
    static String packSegments(Object[] segments) {
        StringBuilder packed = new StringBuilder();
        for (Object segment : segments) {
            // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so the text has
            // exactly one char per byte; a segment that is not a byte[] throws ClassCastException.
            packed.append(new String((byte[]) segment, StandardCharsets.ISO_8859_1));
        }
        return packed.toString();
    }

    /**
     * Stands in for the decoder of the code's hidden strings, which is not written: the packed
     * text comes back as it is, still hidden.
     */
    static String decodeSegments(int mode, String packed) {
        return packed;
    }

    /**
     * Loads the game's native library from the application's native library folder. It never
     * throws: without the library the game goes on.
     */
    static void loadNativeLibrary(Context context) {
        try {
            // System.mapLibraryName turns main into the platform file name, libmain.so on Android,
            // and the full path is passed because System.load does no directory search.
            System.load(new File(context.getApplicationInfo().nativeLibraryDir,
                    System.mapLibraryName("main")).getPath());
        } catch (Throwable ignored) {
            // Ignore
        }
    }
}
