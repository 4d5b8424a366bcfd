package dev.tribes33.weave;

import java.util.List;

/**
 * Small patch-time helper for model-element clearing.
 *
 * <p>Non-empty lists are cleared; empty lists are left untouched, so an empty immutable list
 * never receives a {@code clear()} call.
 */
public final class ForgeModelElementClearSafety {
    private ForgeModelElementClearSafety() {
    }

    /**
     * Null is ignored as well as empty.
     */
    public static void clearIfNonEmpty(List<?> elements) {
        if (elements != null && !elements.isEmpty()) {
            elements.clear();
        }
    }
}
