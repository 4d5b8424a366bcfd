/*
 * Registers two bytecode transformations that pass the geometry loader map through
 * ForgeBuiltinGeometryLoaders.ensureRegistered just before ImmutableMap.copyOf freezes it. run
 * registers both targets at most once, gated by the Kilt fingerprint. Each patch locates its
 * method by name and descriptor with find, then insertBeforeImmutableFreeze splices the bridge
 * call ahead of the first qualifying copy. If the method or a freeze site is not found, the patch
 * only logs a warning and leaves that class unchanged.
 */
package dev.tribes33.weave;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/** Inserts the runtime geometry-loader completeness bridge before the geometry loader map is frozen. */
public final class ForgeBuiltinGeometryLoaderEarlyRiser implements Runnable {
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private static final String BRIDGE = "dev/tribes33/weave/ForgeBuiltinGeometryLoaders";
    private static final String PORTING_GEOMETRY_MANAGER = "io/github/fabricators_of_create/porting_lib/models/geometry/GeometryLoaderManager";
    private static final String KILT_CLIENT_COMPANION = "xyz/bluspring/kilt/client/KiltClient$Companion";

    public ForgeBuiltinGeometryLoaderEarlyRiser() {}

    @Override public void run() {
        // The flag is claimed before the fingerprint check, so when the fingerprint is
        // unsupported, later calls return here without checking again.
        if (!STARTED.compareAndSet(false, true)) return;
        if (!KiltFingerprint.supported()) return;
        ClassTinkerers.addTransformation(PORTING_GEOMETRY_MANAGER, ForgeBuiltinGeometryLoaderEarlyRiser::patchPortingInit);
        // Also repair a later Kilt rebuild if the exact Kilt method shape exposes the same immutable freeze.
        ClassTinkerers.addTransformation(KILT_CLIENT_COMPANION, ForgeBuiltinGeometryLoaderEarlyRiser::patchKiltLateRegister);
    }

    private static void patchPortingInit(ClassNode node) {
        MethodNode method = find(node, "init", "()V");
        if (method == null || method.instructions == null) {
            Log.warn("KILT-FAIL-016 early geometry provider repair not armed: GeometryLoaderManager.init()V was not found.");
            return;
        }
        if (insertBeforeImmutableFreeze(method)) {
            Log.once("forge-builtin-geometry-provider-transform-early",
                    "KILT-FAIL-016 EARLY geometry provider closure armed: Weave will fill missing standard forge:* geometry loaders inside Porting Lib GeometryLoaderManager.init(), before the initial immutable loader-map freeze/model deserialization.");
        } else {
            Log.warn("KILT-FAIL-016 early geometry provider repair not armed: initial ImmutableMap.copyOf(Map) freeze site was not found in GeometryLoaderManager.init().");
        }
    }

    private static void patchKiltLateRegister(ClassNode node) {
        MethodNode method = find(node, "lateRegisterEvents", "()V");
        if (method == null || method.instructions == null) {
            Log.warn("KILT-FAIL-016 late geometry provider fallback not armed: KiltClient$Companion.lateRegisterEvents()V was not found.");
            return;
        }
        if (insertBeforeImmutableFreeze(method)) {
            Log.once("forge-builtin-geometry-provider-transform-late",
                    "KILT-FAIL-016 late geometry provider fallback armed: Weave will also preserve missing standard forge:* geometry loaders if Kilt rebuilds/freezes the loader map later.");
        } else {
            Log.warn("KILT-FAIL-016 late geometry provider fallback not armed: ImmutableMap.copyOf(Map) freeze site was not found in KiltClient$Companion.lateRegisterEvents().");
        }
    }

    private static boolean insertBeforeImmutableFreeze(MethodNode method) {
        // Scans forward and patches only the first ImmutableMap.copyOf(Map) whose argument comes
        // straight from a local. A copy fed any other way is skipped, and the scan moves on to the
        // next one.
        for (AbstractInsnNode node = method.instructions.getFirst(); node != null; node = node.getNext()) {
            if (!(node instanceof MethodInsnNode immutableCopy)
                    || immutableCopy.getOpcode() != Opcodes.INVOKESTATIC
                    || !"com/google/common/collect/ImmutableMap".equals(immutableCopy.owner)
                    || !"copyOf".equals(immutableCopy.name)
                    || !"(Ljava/util/Map;)Lcom/google/common/collect/ImmutableMap;".equals(immutableCopy.desc)) continue;
            // Look back at most 12 instructions for the ALOAD that supplies the map being copied.
            VarInsnNode source = null;
            int steps = 0;
            // steps counts every instruction examined, labels and line numbers included, so twelve
            // such pseudo-instructions in a row end the search with no source.
            for (AbstractInsnNode previous = immutableCopy.getPrevious(); previous != null && steps++ < 12; previous = previous.getPrevious()) {
                // Labels and line numbers are passed over; the first real instruction must be the
                // ALOAD of the copied map, which the bridge then receives. A map read from a field
                // or returned by a call is not from a local, so that copyOf is not patched.
                if (previous.getOpcode() < 0) continue;
                if (previous instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD) source = load;
                break;
            }
            if (source == null) continue;
            InsnList pre = new InsnList();
            // A body ending in ALOAD 3; copyOf becomes ALOAD 3; INVOKESTATIC ensureRegistered;
            // ALOAD 3; copyOf. The bridge fills the same map object in place, and the original
            // load then hands the completed map to copyOf.
            pre.add(new VarInsnNode(Opcodes.ALOAD, source.var));
            pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "ensureRegistered", "(Ljava/util/Map;)V", false));
            method.instructions.insertBefore(source, pre);
            // The inserted load pushes one reference, which the bridge call consumes before the
            // original load runs.
            method.maxStack = Math.max(method.maxStack, 1);
            return true;
        }
        return false;
    }

    /**
     * Returns the first method that matches both name and descriptor, or null when the class node
     * or its method list is missing.
     */
    private static MethodNode find(ClassNode node, String name, String desc) {
        if (node == null || node.methods == null) return null;
        Iterator<MethodNode> iterator = node.methods.iterator();
        while (iterator.hasNext()) {
            MethodNode method = iterator.next();
            if (name.equals(method.name) && desc.equals(method.desc)) return method;
        }
        return null;
    }
}
