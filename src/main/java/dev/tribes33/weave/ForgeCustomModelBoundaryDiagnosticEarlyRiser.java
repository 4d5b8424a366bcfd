/*
 * Registers transformations on four Forge client-model classes that add tracing bytecode to
 * selected methods, once and only when the Kilt fingerprint is supported. wrap filters each
 * class's methods with a per-class predicate and inserts a call to
 * ForgeCustomModelBoundaryDiagnostics.reached at the start. It then appends a Throwable handler
 * spanning the original body that hands the throwable to traceThrowable before rethrowing it.
 */
package dev.tribes33.weave;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/**
 * Kilt-version-gated tracer for the Forge custom-geometry UOE boundary.
 *
 * <p>Each selected method records when it is reached and wraps its whole body in a catch-all handler
 * that reports an escaping throwable and rethrows it unchanged.
 */
public final class ForgeCustomModelBoundaryDiagnosticEarlyRiser implements Runnable {
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private static final String BRIDGE = "dev/tribes33/weave/ForgeCustomModelBoundaryDiagnostics";

    @Override public void run() {
        if (!STARTED.compareAndSet(false, true)) return;
        if (!KiltFingerprint.supported()) return;
        ClassTinkerers.addTransformation("net/minecraftforge/client/model/ExtendedBlockModelDeserializer",
                node -> wrap(node, "ExtendedBlockModelDeserializer", m -> m.name != null && m.name.contains("deserialize")));
        ClassTinkerers.addTransformation("net/minecraftforge/client/model/SeparateTransformsModel$Loader",
                node -> wrap(node, "SeparateTransformsModel.Loader", m -> "read".equals(m.name) && (m.access & Opcodes.ACC_BRIDGE) == 0));
        ClassTinkerers.addTransformation("net/minecraftforge/client/model/SeparateTransformsModel",
                node -> wrap(node, "SeparateTransformsModel", m -> "resolveParents".equals(m.name) || "bake".equals(m.name)));
        ClassTinkerers.addTransformation("net/minecraftforge/client/model/geometry/UnbakedGeometryHelper",
                node -> wrap(node, "UnbakedGeometryHelper", m -> "bake".equals(m.name)));
        Log.info("KILT-FAIL-020 deep Forge custom-model boundary tracer armed: ExtendedBlockModelDeserializer, SeparateTransformsModel loader/resolve/bake and UnbakedGeometryHelper will expose any UnsupportedOperationException before Guava/ModernFix wraps it; original behavior is unchanged.");
    }

    private static void wrap(ClassNode node, String label, Predicate<MethodNode> eligible) {
        if (node == null || node.methods == null) return;
        int wrapped = 0;
        for (MethodNode method : node.methods) {
            // Methods without instructions, such as abstract or native ones, are skipped, as are
            // constructors and static initializers on the next line.
            if (method == null || method.instructions == null || method.instructions.getFirst() == null) continue;
            if ("<init>".equals(method.name) || "<clinit>".equals(method.name) || !eligible.test(method)) continue;
            String methodLabel = label + "." + method.name + method.desc;
            LabelNode start = new LabelNode();
            LabelNode end = new LabelNode();
            LabelNode handler = new LabelNode();
            // A fresh local slot past the existing ones holds the caught throwable, so no local of
            // the original body is overwritten.
            int local = method.maxLocals++;
            InsnList insert = new InsnList();
            insert.add(start);
            insert.add(new LdcInsnNode(methodLabel));
            insert.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "reached", "(Ljava/lang/String;)V", false));
            method.instructions.insertBefore(method.instructions.getFirst(), insert);

            // end and handler follow the last original instruction, so the protected range covers
            // the entry call and the whole original body. The handler lies outside that range and
            // cannot catch its own rethrow.
            method.instructions.add(end);
            method.instructions.add(handler);
            method.instructions.add(new VarInsnNode(Opcodes.ASTORE, local));
            method.instructions.add(new LdcInsnNode(methodLabel));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, local));
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "traceThrowable", "(Ljava/lang/String;Ljava/lang/Throwable;)V", false));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, local));
            method.instructions.add(new InsnNode(Opcodes.ATHROW));
            // The entry is appended after any existing handlers, and the JVM uses the first
            // matching entry. Catches already in the body therefore keep precedence, and only
            // throwables that escape them reach this handler.
            method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, "java/lang/Throwable"));
            // Two stack slots cover the label string and the throwable, which are pushed together
            // for traceThrowable.
            method.maxStack = Math.max(method.maxStack, 2);
            wrapped++;
        }
        Log.info("KILT-FAIL-020 instrumented " + wrapped + " method(s) in " + label + ".");
    }
}
