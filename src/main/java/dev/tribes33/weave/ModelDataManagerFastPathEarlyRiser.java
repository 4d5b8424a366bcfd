/*
 * Registers a bytecode transformation on Forge's ModelDataManager that prepends a fast path to its
 * getAt method; run performs the registration at most once. patchModelDataManager finds the method
 * by shape: one object argument, a ModelData return, and a static call taking that argument. It
 * then inserts a prelude that asks the bridge class whether to return null. If not, it computes
 * the chunk position with that same static call and asks the bridge for a value. Any result other
 * than the bridge's miss marker is returned; a miss falls through to the untouched original body.
 */
package dev.tribes33.weave;

import static org.objectweb.asm.Opcodes.ACONST_NULL;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.IFEQ;
import static org.objectweb.asm.Opcodes.IFNE;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.POP;

import java.util.concurrent.atomic.AtomicBoolean;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

public final class ModelDataManagerFastPathEarlyRiser implements Runnable {

    /**
     * Guards run so concurrent or repeated calls register the transformation only once.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Internal slash-form owner for the injected calls; canReturnEmpty, tryGetAt and isMiss must
     * exist there with the descriptors used below, or the patched method fails when it first runs.
     */
    private static final String BRIDGE = "dev/tribes33/weave/KiltModelDataManagerFastPath";

    @Override
    public void run() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        // On a failed fingerprint check nothing is registered, so ModelDataManager stays
        // unpatched.
        if (!KiltFingerprint.supported()) {
            Log.warn("Alpha 25.4 ModelDataManager fast path disabled because stock Kilt 20.1.18 fingerprint verification failed.");
            return;
        }

        // Kilt remains the render pipeline; Weave only fast-paths side-effect-free
        // ModelData manager reads and falls through to Forge's original method when
        // a refresh is pending.
        ClassTinkerers.addTransformation(
                "net/minecraftforge/client/model/data/ModelDataManager",
                ModelDataManagerFastPathEarlyRiser::patchModelDataManager);

        Log.once(
                "modeldata-manager-fastpath-register",
                "Alpha 25.4 lower-level ModelDataManager fast path registered: "
                        + "Kilt's stock Sodium BlockRenderer/BlockRenderContext pair remains authoritative; only "
                        + "side-effect-free client ModelData reads are accelerated, with pending refreshes falling "
                        + "through to Forge unchanged.");
    }

    private static void patchModelDataManager(final ClassNode classNode) {
        if (classNode == null || classNode.methods == null) {
            return;
        }
        MethodNode targetMethod = null;
        MethodInsnNode targetInvoke = null;
        for (final MethodNode candidate : classNode.methods) {
            if (candidate == null || !"getAt".equals(candidate.name) || candidate.desc == null
                    || candidate.instructions == null) {
                continue;
            }
            // A descriptor such as "()L...;" has its ')' at index 1, so methods without parameters
            // are skipped here.
            final int close = candidate.desc.indexOf(')');
            if (close <= 1) {
                continue;
            }
            final String argument = candidate.desc.substring(1, close);
            final String returnType = candidate.desc.substring(close + 1);
            // For
            // "(Lnet/minecraft/core/BlockPos;)Lnet/minecraftforge/client/model/data/ModelData;"
            // the argument is one object type whose only ';' is last; "Lx;Ly;" fails because the
            // first ';' is not last, and arrays fail the "L" check.
            if (!argument.startsWith("L") || argument.indexOf(';') != argument.length() - 1
                    || !"Lnet/minecraftforge/client/model/data/ModelData;".equals(returnType)) {
                continue;
            }
            // A static call whose descriptor starts with the same single argument and returns an
            // object; the first such call in instruction order is taken as the chunk-position
            // computation.
            final String chunkPrefix = "(" + argument + ")L";
            for (AbstractInsnNode insn = candidate.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (insn instanceof MethodInsnNode invoke
                        && invoke.getOpcode() == INVOKESTATIC
                        && invoke.desc != null
                        && invoke.desc.startsWith(chunkPrefix)) {
                    targetMethod = candidate;
                    targetInvoke = invoke;
                    break;
                }
            }
            // The first method that matches wins; later getAt candidates are not examined.
            if (targetMethod != null) {
                break;
            }
        }
        // Without a match the class is left untouched and only a warning is logged.
        if (targetMethod == null || targetInvoke == null) {
            Log.warn(
                    "Alpha 25.4 ModelDataManager fast path skipped: "
                            + "getAt(BlockPos)->ModelData / ChunkPos.containing bytecode shape did not match Kilt 20.1.18's Forge 47.4.10 implementation.");
            return;
        }

        // The old maxLocals is the first unused slot, so the stored chunk position cannot
        // overwrite any parameter or existing local.
        final int chunkLocal = targetMethod.maxLocals;
        targetMethod.maxLocals = Math.max(targetMethod.maxLocals, chunkLocal + 1);

        // lookupLabel is the target when canReturnEmpty is false; missLabel is the target when
        // isMiss is true.
        final LabelNode lookupLabel = new LabelNode();
        final LabelNode missLabel = new LabelNode();

        final InsnList prelude = new InsnList();

        // if (KiltModelDataManagerFastPath.canReturnEmpty(this)) return null;
        prelude.add(new VarInsnNode(ALOAD, 0));
        // Slot 0 is read as this and slot 1 as the position argument, which relies on getAt being
        // an instance method.
        prelude.add(new MethodInsnNode(INVOKESTATIC, BRIDGE, "canReturnEmpty",
                "(Ljava/lang/Object;)Z", false));
        prelude.add(new JumpInsnNode(IFEQ, lookupLabel));
        prelude.add(new InsnNode(ACONST_NULL));
        prelude.add(new InsnNode(ARETURN));

        // Compute the chunk position once and store it for the bridge probe.
        prelude.add(lookupLabel);
        prelude.add(new VarInsnNode(ALOAD, 1));
        // Copies the matched call's owner, name, descriptor and interface flag so the chunk
        // position is computed exactly as in the original body.
        prelude.add(new MethodInsnNode(
                targetInvoke.getOpcode(),
                targetInvoke.owner,
                targetInvoke.name,
                targetInvoke.desc,
                targetInvoke.itf));
        prelude.add(new VarInsnNode(ASTORE, chunkLocal));

        // Object peeked = tryGetAt(this, blockPos, chunkPos);
        prelude.add(new VarInsnNode(ALOAD, 0));
        prelude.add(new VarInsnNode(ALOAD, 1));
        prelude.add(new VarInsnNode(ALOAD, chunkLocal));
        prelude.add(new MethodInsnNode(INVOKESTATIC, BRIDGE, "tryGetAt",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                false));
        // The duplicate feeds isMiss, leaving one copy either to cast and return or to pop on a
        // miss.
        prelude.add(new InsnNode(DUP));

        // if (!KiltModelDataManagerFastPath.isMiss(peeked)) return (ModelData) peeked;
        prelude.add(new MethodInsnNode(INVOKESTATIC, BRIDGE, "isMiss",
                "(Ljava/lang/Object;)Z", false));
        prelude.add(new JumpInsnNode(IFNE, missLabel));
        // A null peek passes the cast and is returned; any other non-ModelData value would throw
        // ClassCastException here.
        prelude.add(new TypeInsnNode(CHECKCAST, "net/minecraftforge/client/model/data/ModelData"));
        prelude.add(new InsnNode(ARETURN));

        // Pop the miss sentinel and fall through to the original method body.
        prelude.add(missLabel);
        // Empties the operand stack so the original first instruction sees the stack it expects.
        prelude.add(new InsnNode(POP));

        // Inserting before the first instruction makes the prelude run before any original code.
        targetMethod.instructions.insertBefore(targetMethod.instructions.getFirst(), prelude);
        // The deepest point of the prelude is three references before tryGetAt, so a stack limit
        // of 4 covers it.
        targetMethod.maxStack = Math.max(targetMethod.maxStack, 4);

        // Uses a separate key from the registration message, so each line is printed once.
        Log.once(
                "modeldata-manager-fastpath-transform",
                "Alpha 25.4 ModelDataManager#getAt(BlockPos) accelerated below Kilt's Sodium bridge: "
                        + "empty-manager and no-pending-refresh reads avoid Forge refreshAt/ConcurrentHashMap.remove; "
                        + "pending refreshes execute the untouched original method.");
    }
}
