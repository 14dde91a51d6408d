/*
 * Loads the properties file lazily on the first lookup and answers every later key from that
 * cached copy.
 */
package com.alterio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Reads the game's settings from assets/game.properties. */
public class ConstantUtil {

    private static Properties values;

    public static String getStringValue(String key) {
        if (values == null) {
            values = new Properties();
            // A read error stops the lookup with IllegalStateException; a key that is absent
            // returns null.
            try (InputStream in = ConstantUtil.class.getResourceAsStream("/assets/game.properties")) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return values.getProperty(key);
    }
}
