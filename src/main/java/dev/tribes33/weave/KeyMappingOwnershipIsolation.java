package dev.tribes33.weave;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks which KeyMapping instances belong to Forge-owned mods.
 *
 * <p>A mapping is enrolled only when a frame on the current call stack belongs to a class that the
 * Forge ownership index reports as Forge-owned. Mappings created by vanilla or Fabric code are never
 * enrolled. Enrolled mappings are published as an immutable identity snapshot so that reads need no
 * lock.
 */
public final class KeyMappingOwnershipIsolation {
  private KeyMappingOwnershipIsolation() {}

  private static final Object LOCK = new Object();
  /**
   * Writes go to this set under LOCK; readers only ever see copies published through
   * FORGE_OWNED_SNAPSHOT, never this set itself.
   */
  private static final Set<Object> FORGE_OWNED_MUTABLE = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Replaced wholesale on each new enrollment, so a reader holding a reference sees a consistent,
   * never-changing map.
   */
  private static volatile Map<Object, Boolean> FORGE_OWNED_SNAPSHOT = Map.of();
  private static volatile boolean HAS_FORGE_MAPPINGS;
  /**
   * RETAIN_CLASS_REFERENCE is required for getDeclaringClass in the walk below; without it that
   * call throws.
   */
  private static final StackWalker WALKER =
      StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

  public static boolean shouldEnroll(final Object mapping) {
    if (mapping == null || !KiltFingerprint.supported()) return false;
    // A mapping already enrolled is reported again without another stack walk.
    if (FORGE_OWNED_SNAPSHOT.containsKey(mapping)) return true;
    ForgeOwnershipDemandIndex index = ForgeOwnershipDemandIndex.get();
    if (!index.hasForgeOwnedMods()) return false;
    try {
      // Every frame is checked, so a Forge-owned class anywhere up the stack enrolls the mapping,
      // not only the direct caller.
      boolean forgeCaller = WALKER.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
          .map(Class::getName)
          .anyMatch(index::isForgeOwnedRuntimeClassName));
      if (!forgeCaller) return false;
      synchronized (LOCK) {
        // Re-checked under the lock so two threads enrolling the same mapping publish only one new
        // snapshot.
        if (!FORGE_OWNED_MUTABLE.contains(mapping)) {
          FORGE_OWNED_MUTABLE.add(mapping);
          // The snapshot is rebuilt from the full set, so each enrollment copies every mapping
          // enrolled so far.
          IdentityHashMap<Object, Boolean> next = new IdentityHashMap<>(FORGE_OWNED_MUTABLE.size() * 2 + 1);
          for (Object entry : FORGE_OWNED_MUTABLE) next.put(entry, Boolean.TRUE);
          FORGE_OWNED_SNAPSHOT = Collections.unmodifiableMap(next);
          // Set after the snapshot is published, so a reader that sees true can also see at least
          // one enrolled mapping.
          HAS_FORGE_MAPPINGS = true;
        }
      }
      Log.once("forge-keymapping-enrolled",
          "KILT-FAIL-005 Forge KeyMapping admitted by real Forge-owned call provenance; native Fabric/vanilla mappings are excluded from Forge KeyMappingLookup fanout. Alpha 23 publishes lock-free identity snapshots for hot input reads.");
      return true;
    } catch (Throwable throwable) {
      Log.once("forge-keymapping-provenance-fail",
          "KeyMapping ownership inspection failed closed to Forge fanout (vanilla/Fabric semantics preserved): " + throwable);
      return false;
    }
  }

  /**
   * Lock-free read of the current snapshot; a mapping enrolled concurrently may not be visible
   * yet.
   */
  public static boolean isForgeOwned(final Object mapping) {
    return mapping != null && FORGE_OWNED_SNAPSHOT.containsKey(mapping);
  }

  public static boolean hasForgeMappings() {
    return HAS_FORGE_MAPPINGS;
  }
}
