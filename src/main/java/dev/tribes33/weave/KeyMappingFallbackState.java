/*
 * Passes a per-thread flag from capture, which records whether a key lookup's list was null or
 * empty, to a later consume call on the same thread. Each consume clears the flag, so a value
 * can't carry over into the next lookup.
 */
package dev.tribes33.weave;

import java.util.List;

/** Thread-local record of whether the current key lookup came back empty. */
public final class KeyMappingFallbackState {
    private static final ThreadLocal<Boolean> CURRENT_EMPTY = new ThreadLocal<>();
    private KeyMappingFallbackState() {}

    public static void capture(List<?> current) {
        CURRENT_EMPTY.set(current == null || current.isEmpty());
    }

    /**
     * With no capture on this thread, it logs once under its key and returns true so the fallback
     * runs; otherwise it returns the captured emptiness.
     */
    public static boolean consumeForFallback() {
        Boolean value = CURRENT_EMPTY.get();
        CURRENT_EMPTY.remove();
        if (value == null) {
            Log.once("key-fallback-missing-capture",
                "Key lookup fallback had no current-key capture; failing open to vanilla/Fabric input.");
            return true;
        }
        return value;
    }

    /**
     * Unlike consumeForFallback, this returns null when nothing was captured.
     */
    static Boolean consume() {
        Boolean value = CURRENT_EMPTY.get();
        CURRENT_EMPTY.remove();
        return value;
    }
}
