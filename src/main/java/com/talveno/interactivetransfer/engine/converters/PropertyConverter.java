package com.talveno.interactivetransfer.engine.converters;

/**
 * Turns the applet's hidden (obfuscated) settings into key=value text. The hiding scheme is not
 * part of this code base and is not reproduced: every call refuses, so the engine reports an
 * ObfuscatedPropertiesException. Plain settings go through loadSettings instead.
 */
public class PropertyConverter {

    public static String getClearText(String hidden) throws Exception {
        throw new UnsupportedOperationException("Hidden settings cannot be decoded by this build; give the settings in clear text");
    }

    public static String getClearText(String hidden, Object key) throws Exception {
        return getClearText(hidden);
    }
}
