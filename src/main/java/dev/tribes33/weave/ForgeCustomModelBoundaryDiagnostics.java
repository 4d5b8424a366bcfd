/*
 * Receives the calls spliced in by the boundary tracer. reached logs each boundary location on
 * entry, and traceThrowable prints to standard error only when the escaping throwable or one of
 * its causes is an UnsupportedOperationException. A shared atomic counter caps how many traces
 * print across all boundaries.
 */
package dev.tribes33.weave;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ForgeCustomModelBoundaryDiagnostics {
    /**
     * The counter advances only for throwables that contain an UnsupportedOperationException, and
     * only while the all-traces property is off, because the && short-circuits. getAndIncrement
     * yields 0 to 7 for printed traces; the ninth sees 8 and is dropped.
     */
    private static final AtomicInteger PRINTS = new AtomicInteger();

    private ForgeCustomModelBoundaryDiagnostics() {}

    public static void reached(String location) {
        if (location == null) return;
        // Records only which Forge boundary begins to execute, once per boundary.
        Log.once("custom-model-boundary-reached-" + location, "KILT-FAIL-020 reached custom-model boundary: " + location + ".");
    }

    public static void traceThrowable(String location, Throwable throwable) {
        if (throwable == null) return;
        Throwable unsupported = findUnsupportedOperation(throwable);
        if (unsupported == null) return;
        boolean all = Boolean.getBoolean("weave.traceAllForgeModelBoundaryUoe");
        // Only the first eight traces are printed; -Dweave.traceAllForgeModelBoundaryUoe=true drops the cap.
        if (!all && PRINTS.getAndIncrement() > 7) return;
        System.err.println("[Weave] KILT-FAIL-020 CUSTOM-MODEL UOE at " + location);
        System.err.println("[Weave] KILT-FAIL-020 Escaping throwable from this exact Forge/Kilt model boundary:");
        throwable.printStackTrace(System.err);
        // When the UnsupportedOperationException is a nested cause, it is printed on its own after
        // the outer trace.
        if (unsupported != throwable) {
            System.err.println("[Weave] KILT-FAIL-020 Located UnsupportedOperationException cause:");
            unsupported.printStackTrace(System.err);
        }
    }

    private static Throwable findUnsupportedOperation(Throwable throwable) {
        // Identity map of visited causes stops the walk on cyclic cause chains.
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        // Starting from the thrown object itself, returns the first UnsupportedOperationException
        // along the cause chain, so an outer one is chosen over a deeper one.
        for (Throwable cursor = throwable; cursor != null && seen.put(cursor, Boolean.TRUE) == null; cursor = cursor.getCause()) {
            if (cursor instanceof UnsupportedOperationException) return cursor;
        }
        return null;
    }
}
