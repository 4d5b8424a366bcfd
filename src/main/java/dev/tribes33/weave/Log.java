/*
 * Prints messages to standard output with a level tag; debug output only appears when the
 * weave.debug system property is true at class load.
 */
package dev.tribes33.weave;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Log {

    private static final Set<String> ONCE = ConcurrentHashMap.newKeySet();
    static final boolean DEBUG = Boolean.getBoolean("weave.debug");

    private Log() {
    }

    static void info(String message) {
        System.out.println("[Weave] " + message);
    }

    static void warn(String message) {
        System.out.println("[Weave/WARN] " + message);
    }

    static void debug(String message) {
        if (DEBUG) {
            System.out.println("[Weave/DEBUG] " + message);
        }
    }

    /**
     * Prints only the first message for each key, even across threads, since the set add succeeds
     * for just one caller.
     */
    static void once(String key, String message) {
        if (ONCE.add(key)) {
            info(message);
        }
    }
}
