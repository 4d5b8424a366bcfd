/*
 * Receives throwables from the handlers injected by ForgeModelLoadDiagnosticEarlyRiser and prints
 * them to standard error only when an UnsupportedOperationException appears in the cause chain.
 * Output is limited to the first match per JVM unless weave.traceAllForgeModelLoadUoe is set.
 */
package dev.tribes33.weave;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Non-swallowing diagnostic called by the bytecode injected by {@link ForgeModelLoadDiagnosticEarlyRiser}.
 *
 * <p>Prints the original throwable whenever its cause chain contains an
 * UnsupportedOperationException. The caller must rethrow the exact throwable immediately after
 * invoking this method.
 */
public final class ForgeModelLoadDiagnostics {
    private static final AtomicBoolean PRINTED = new AtomicBoolean();

    private ForgeModelLoadDiagnostics() {
    }

    public static void trace(Object resourceLocation, String method, Throwable wrapper) {
        traceIfUoeCause(resourceLocation, method, wrapper);
    }

    @SuppressWarnings("unused") // Called directly from Weave's synthetic ModelBakery bytecode.
    public static void traceIfUoeCause(Object resourceLocation, String method, Throwable original) {
        Throwable uoe = findUnsupportedOperation(original);
        if (uoe == null) {
            return;
        }

        // With the property set, the compareAndSet is short-circuited and PRINTED stays false;
        // otherwise only the first matching call across all threads prints.
        if (!Boolean.getBoolean("weave.traceAllForgeModelLoadUoe") && !PRINTED.compareAndSet(false, true)) {
            return;
        }

        System.err.println("[Weave] KILT-FAIL-018 MODEL-LOAD WRAPPED UOE: ModelBakery."
                + method + " failed while loading " + resourceLocation);
        System.err.println("[Weave] KILT-FAIL-018 Original escaping throwable follows "
                + "(its cause chain contains UnsupportedOperationException); Weave rethrows this exact throwable unchanged.");
        if (original != null) {
            original.printStackTrace(System.err);
        }
        // Skipped when original is itself the UnsupportedOperationException, which avoids printing
        // the same trace twice.
        if (uoe != original) {
            System.err.println("[Weave] KILT-FAIL-018 Innermost/located UnsupportedOperationException throw site:");
            uoe.printStackTrace(System.err);
        }
    }

    private static Throwable findUnsupportedOperation(Throwable throwable) {
        if (throwable == null) {
            return null;
        }

        // Identity tracking ends the walk if a cause chain loops back on itself. The walk starts
        // at the given throwable, so the match returned is the one closest to it; for A caused by
        // UOE1 caused by UOE2, it returns UOE1.
        Map<Throwable, Boolean> visited = new IdentityHashMap<>();
        for (Throwable current = throwable; current != null && visited.put(current, Boolean.TRUE) == null;
             current = current.getCause()) {
            if (current instanceof UnsupportedOperationException) {
                return current;
            }
        }
        return null;
    }
}
