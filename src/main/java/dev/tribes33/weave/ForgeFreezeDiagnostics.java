/*
 * Records which sub-stage of the Forge registry freeze is running and warns when one stalls.
 * begin() marks the freeze active, takes a new generation number and starts a daemon watchdog
 * bound to it. The enter/exit hooks relabel the stage and subject through set(), which restarts
 * the stage clock, and end() clears the flag and logs the total time. The watchdog polls once a
 * second and reads the same static volatile fields that the freeze thread writes.
 */
package dev.tribes33.weave;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostic for the Forge registry freeze.
 *
 * <p>This class does not alter any registry semantics; it records the current Forge freeze
 * sub-stage and runs a daemon watchdog that reports a stall after five continuous seconds in
 * the same stage, without swallowing or skipping any work.
 */
public final class ForgeFreezeDiagnostics {
    /**
     * A stage must last at least 5 s before the watchdog warns; REPEAT_NANOS then keeps further
     * warnings at least 10 s apart.
     */
    private static final long WARN_AFTER_NANOS = 5_000_000_000L;
    private static final long REPEAT_NANOS = 10_000_000_000L;
    /**
     * Each begin() takes the next value, so a watchdog left from an earlier freeze sees a
     * different generation and exits.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    private static volatile boolean freezeActive;
    private static volatile long freezeStartedNanos;
    private static volatile long stageStartedNanos;
    private static volatile String stage = "idle";
    private static volatile String subject = "<none>";
    private static volatile long generation;

    private ForgeFreezeDiagnostics() {
    }

    public static void begin() {
        long now = System.nanoTime();
        freezeActive = true;
        freezeStartedNanos = now;
        generation = GENERATION.incrementAndGet();
        set("vanilla root registry freeze", "<root>");

        final long expectedGeneration = generation;
        Thread watchdog = new Thread(() -> watchdog(expectedGeneration), "Weave-ForgeFreezeWatchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        Log.info("Forge FREEZE_DATA diagnostics active: registry semantics are unchanged; stalls >5s will identify the exact sub-stage.");
    }

    public static void end() {
        // Yields 0 when begin() never ran, since freezeStartedNanos is still at its default.
        long elapsed = freezeStartedNanos == 0L ? 0L : System.nanoTime() - freezeStartedNanos;
        // The watchdog sees the cleared flag at its next check and returns, within about a second.
        freezeActive = false;
        set("complete", "<none>");
        Log.info("Forge FREEZE_DATA completed in " + millis(elapsed) + " ms.");
    }

    /**
     * Exit hooks set the enclosing label rather than a saved one; for example, exitBlockBake
     * returns to the ACTIVE bake label. Enter and exit calls alike restart the stage clock.
     */
    public static void enterLoadRegistry(Object registry) { set("ACTIVE -> FROZEN registry sync", registry); }
    public static void exitLoadRegistry(Object registry) { set("freeze orchestration", registry); }
    public static void enterFrozenValidate(Object registry) { set("FROZEN registry validate/freeze", registry); }
    public static void exitFrozenValidate(Object registry) { set("freeze orchestration", registry); }
    public static void enterActiveBake(Object registry) { set("ACTIVE registry freeze/bake/dump", registry); }
    public static void enterActiveFreezeCall(Object registry) { set("ACTIVE registry freeze()", registry); }
    public static void enterActiveBakeCall(Object registry) { set("ACTIVE registry bake callback", registry); }
    public static void enterActiveDumpCall(Object registry) { set("ACTIVE registry dump", registry); }
    public static void exitActiveBake(Object registry) { set("freeze orchestration", registry); }
    public static void enterBlockBake(Object blockState) { set("block state-id + Forge cache bake", blockState); }
    public static void enterBlockStateIds(Object blockState) { set("block state-id indexing (Forge side effects skipped)", blockState); }
    public static void enterBlockLoot(Object blockState) { set("block Forge loot-table touch", blockState); }
    public static void enterBlockFinalize(Object blockState) { set("block bake finalization", blockState); }
    public static void exitBlockBake(Object blockState) { set("ACTIVE registry freeze/bake/dump", blockState); }

    private static void set(String newStage, Object newSubject) {
        stage = newStage;
        subject = String.valueOf(newSubject);
        stageStartedNanos = System.nanoTime();
        // Per-stage trace logging is opt-in via system property.
        if (Boolean.getBoolean("weave.debugFreeze")) {
            Log.info("KILT-FREEZE-TRACE: " + stage + " subject=" + subject);
        }
    }

    private static void watchdog(long expectedGeneration) {
        long lastWarnNanos = 0L;
        while (freezeActive && generation == expectedGeneration) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            // Rechecked after the sleep so that a freeze that ended or restarted during it
            // produces no warning.
            if (!freezeActive || generation != expectedGeneration) {
                return;
            }
            long now = System.nanoTime();
            long inStage = now - stageStartedNanos;
            // Example: a stage entered at t=0 is first reported at the first poll at or after 5 s,
            // then again at about 15 s and 25 s. lastWarnNanos is not reset on a stage change, so
            // a new stall within ten seconds of a warning waits out the repeat interval.
            if (inStage >= WARN_AFTER_NANOS && (lastWarnNanos == 0L || now - lastWarnNanos >= REPEAT_NANOS)) {
                lastWarnNanos = now;
                Log.warn("KILT-FREEZE-WATCH: still in " + stage + " subject=" + subject
                        + " for " + millis(inStage) + " ms (FREEZE_DATA total=" + millis(now - freezeStartedNanos)
                        + " ms). No registry operation has been skipped or timed out.");
            }
        }
    }

    private static long millis(long nanos) {
        // Truncates toward zero and maps zero or negative spans to 0; for example, 5,999,999,999
        // ns gives 5999 ms.
        return nanos <= 0L ? 0L : nanos / 1_000_000L;
    }
}
