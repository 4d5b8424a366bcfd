/*
 * Registers a bytecode transformation on the class named by MODEL_BAKERY, once per JVM and only
 * when KiltFingerprint.supported() is true. The transformation wraps the body of each instance
 * method that takes one ResourceLocation and returns void in a catch-all handler. That handler
 * passes the argument, the method name and the caught throwable to
 * ForgeModelLoadDiagnostics.traceIfUoeCause, then rethrows the same throwable. Apart from the
 * report, the method behaves as before.
 */
package dev.tribes33.weave;

import java.util.concurrent.atomic.AtomicBoolean;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/**
 * ModelBakery model-load diagnostic.
 *
 * <p>Wraps every non-static ModelBakery {@code (ResourceLocation)->void} method in a
 * try/catch that reports the resource and method name when the cause chain contains an
 * UnsupportedOperationException. It rethrows the original throwable unchanged; no exception
 * is swallowed or converted.
 *
 * <p>Run with {@code -Dweave.traceAllForgeModelLoadUoe=true} to print every match instead of
 * only the first.
 */
public final class ForgeModelLoadDiagnosticEarlyRiser implements Runnable {
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private static final String MODEL_BAKERY = "net/minecraft/class_1088";
    private static final String RESOURCE_LOCATION = "Lnet/minecraft/class_2960;";
    private static final String BRIDGE = "dev/tribes33/weave/ForgeModelLoadDiagnostics";

    @Override
    public void run() {
        // compareAndSet ensures that repeated run() calls register the transformation only once.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        if (!KiltFingerprint.supported()) {
            return;
        }

        ClassTinkerers.addTransformation(MODEL_BAKERY, ForgeModelLoadDiagnosticEarlyRiser::patch);
        Log.info("KILT-FAIL-018 wrapped-cause unbaked Forge model-load tracer armed: ModelBakery ResourceLocation->void loader "
                + "candidates will print the first throwable whose cause chain contains UnsupportedOperationException, "
                + "then rethrow the original throwable unchanged.");
    }

    private static void patch(ClassNode node) {
        if (node == null || node.methods == null) {
            return;
        }

        int instrumented = 0;
        for (MethodNode method : node.methods) {
            // Only non-static, non-constructor methods taking a single ResourceLocation and returning void.
            if (method == null || method.instructions == null || method.instructions.getFirst() == null
                    || (method.access & Opcodes.ACC_STATIC) != 0
                    || "<init>".equals(method.name) || "<clinit>".equals(method.name)
                    || !("(" + RESOURCE_LOCATION + ")V").equals(method.desc)) {
                continue;
            }

            LabelNode start = new LabelNode();
            LabelNode end = new LabelNode();
            LabelNode handler = new LabelNode();
            // The caught throwable goes into a fresh local slot past every slot the method already
            // uses, and raising maxLocals reserves it.
            int throwableSlot = method.maxLocals;
            method.maxLocals++;

            method.instructions.insertBefore(method.instructions.getFirst(), start);
            // end sits after the original code and before the handler, so the handler is not
            // inside its own protected range.
            method.instructions.add(end);
            method.instructions.add(handler);
            method.instructions.add(new VarInsnNode(Opcodes.ASTORE, throwableSlot));
            // Slot 1 holds the single ResourceLocation argument because slot 0 is this, which is
            // why static methods are filtered out above.
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            method.instructions.add(new LdcInsnNode(method.name));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, throwableSlot));
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE,
                    "traceIfUoeCause", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Throwable;)V", false));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, throwableSlot));
            method.instructions.add(new InsnNode(Opcodes.ATHROW));
            // The entry is appended after existing ones, and the JVM searches those first, so the
            // method's own handlers still catch what they did before. Only throwables escaping the
            // whole body reach this one.
            method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, "java/lang/Throwable"));

            // The handler pushes Object, String and Throwable before the bridge call.
            method.maxStack = Math.max(method.maxStack, 3);
            instrumented++;
        }

        // Zero means the descriptor filter matched nothing in the transformed class, which is
        // reported as a warning.
        if (instrumented == 0) {
            Log.warn("KILT-FAIL-018 wrapped-cause tracer could not find any ModelBakery "
                    + "(ResourceLocation)->void candidate in the exact 1.20.1 intermediary class.");
        } else {
            Log.info("KILT-FAIL-018 wrapped-cause tracer instrumented " + instrumented
                    + " ModelBakery ResourceLocation->void candidate(s).");
        }
    }
}
