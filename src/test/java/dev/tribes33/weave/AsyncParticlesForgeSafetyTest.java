/*
 * Builds a Forge-owned jar of particle classes as bytecode, then checks how
 * AsyncParticlesForgeSafety and the patched behaviour classes choose sync ticking, sync rendering
 * or the GPU path for each class. Each particle has a render or tick body shaped to hit one rule:
 * plain quad vertex writes, a field write, a level read, or a helper inherited from a mod base
 * class. The jar holds these full bodies, while the classes loaded for the tests are empty classes
 * with the same names, so the answers are expected to come from the jar bytes, keyed by class
 * name. KiltCoreEarlyRiser runs once at the end of setup, before any test calls
 * ClassTinkerers.apply on a behaviour class.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.emptyClass;
import static dev.tribes33.weave.TestSupport.insns;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.method;
import static dev.tribes33.weave.TestSupport.modsToml;
import static dev.tribes33.weave.TestSupport.newClass;
import static dev.tribes33.weave.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACONST_NULL;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.DCONST_0;
import static org.objectweb.asm.Opcodes.FCONST_0;
import static org.objectweb.asm.Opcodes.ICONST_0;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.RETURN;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/** Job 11: Forge particles on AsyncParticles, lanes classified from the Forge-owned jar's bytecode. */
class AsyncParticlesForgeSafetyTest {
    /**
     * Particle base class in Mojang names, used as the default superclass and as the owner of
     * super calls.
     */
    private static final String SHEET = "net/minecraft/client/particle/TextureSheetParticle";
    private static final String CONSUMER = "com/mojang/blaze3d/vertex/VertexConsumer";
    private static final String CAMERA = "net/minecraft/client/Camera";
    /**
     * Descriptor of render(VertexConsumer, Camera, float) returning void; slot 1 is the consumer
     * and slot 2 the camera, as the render bodies below load them.
     */
    private static final String RENDER = "(L" + CONSUMER + ";L" + CAMERA + ";F)V";
    /**
     * Package of the behaviour classes; patched prefixes it to build each class name handed to
     * ClassTinkerers.
     */
    private static final String PARTICLES = "fabric/fun/qu_an/minecraft/asyncparticles/client/particle/";

    @TempDir
    static Path mods;
    static Class<?> billboard;
    static Class<?> customQuad;
    static Class<?> fieldWriter;
    static Class<?> levelTicker;
    static Class<?> quietTicker;
    static Class<?> removeFirst;
    static Class<?> animatedTicker;
    static Class<?> inheritedHelper;

    /**
     * Every test particle extends TextureSheetParticle unless the caller replaces superName
     * afterwards.
     */
    private static ClassNode particle(String name) {
        ClassNode node = newClass(name);
        node.superName = SHEET;
        return node;
    }

    /**
     * A builder-style VertexConsumer call whose descriptor returns the consumer, so each call
     * leaves the consumer on the stack for the next link of the chain.
     */
    private static InsnList vertex(String name, String desc) {
        return insns(new MethodInsnNode(INVOKEINTERFACE, CONSUMER, name, desc + "L" + CONSUMER + ";", true));
    }

    /** A tick that reads the level, after a super call to the given owner unless it is null. */
    private static InsnList levelTick(String superOwner) {
        InsnList tick = new InsnList();
        // The super call, when present, comes before the level read, so the read is not the first
        // instruction of the tick.
        if (superOwner != null) {
            tick.add(insns(new VarInsnNode(ALOAD, 0), new MethodInsnNode(INVOKESPECIAL, superOwner, "tick", "()V", false)));
        }
        // Pushes null as the Level receiver; these bodies live only in the jar and are read, not
        // run, because the loaded classes are empty.
        tick.add(insns(new InsnNode(ACONST_NULL),
                new MethodInsnNode(INVOKEVIRTUAL, "net/minecraft/world/level/Level", "isClientSide", "()Z", false),
                new InsnNode(POP), new InsnNode(RETURN)));
        return tick;
    }

    @BeforeAll
    static void forgeParticles() throws Exception {
        TestSupport.supportedWithMods(mods);
        ClassNode quad = particle("fx/CustomQuad");
        // The custom quad reads the camera position and rotation, then writes four full vertices
        // by hand.
        InsnList render = insns(new VarInsnNode(ALOAD, 2),
                new MethodInsnNode(INVOKEVIRTUAL, CAMERA, "getPosition", "()Lnet/minecraft/world/phys/Vec3;", false),
                new InsnNode(POP), new VarInsnNode(ALOAD, 2),
                new MethodInsnNode(INVOKEVIRTUAL, CAMERA, "rotation", "()Lorg/joml/Quaternionf;", false), new InsnNode(POP));
        // Each corner chains vertex, uv, color and uv2 and pops the returned consumer, leaving the
        // stack empty for RETURN.
        for (int corner = 0; corner < 4; corner++) {
            render.add(insns(new VarInsnNode(ALOAD, 1), new InsnNode(DCONST_0), new InsnNode(DCONST_0), new InsnNode(DCONST_0)));
            render.add(vertex("vertex", "(DDD)"));
            render.add(insns(new InsnNode(FCONST_0), new InsnNode(FCONST_0)));
            render.add(vertex("uv", "(FF)"));
            render.add(insns(new InsnNode(FCONST_0), new InsnNode(FCONST_0), new InsnNode(FCONST_0), new InsnNode(FCONST_0)));
            render.add(vertex("color", "(FFFF)"));
            render.add(insns(new InsnNode(ICONST_0)));
            render.add(vertex("uv2", "(I)"));
            render.add(new InsnNode(POP));
        }
        render.add(new InsnNode(RETURN));
        method(quad, ACC_PUBLIC, "render", RENDER, render);

        // Writes the alpha field during render; the tests expect this to force sync rendering and
        // to rule out the GPU path.
        ClassNode writer = particle("fx/FieldWriter");
        method(writer, ACC_PUBLIC, "render", RENDER, insns(new VarInsnNode(ALOAD, 0), new InsnNode(FCONST_0),
                new FieldInsnNode(PUTFIELD, "fx/FieldWriter", "alpha", "F"), new InsnNode(RETURN)));

        ClassNode ticker = particle("fx/LevelTicker");
        method(ticker, ACC_PUBLIC, "tick", "()V", levelTick(SHEET));
        // Same level read as LevelTicker, but with no super call at all.
        ClassNode quiet = particle("fx/QuietTicker");
        method(quiet, ACC_PUBLIC, "tick", "()V", levelTick(null));
        // remove is declared first and also super-calls, so the level-reading tick is not the
        // first super-calling method of the class.
        ClassNode remover = particle("fx/RemoveFirst");
        method(remover, ACC_PUBLIC, "remove", "()V", insns(new VarInsnNode(ALOAD, 0),
                new MethodInsnNode(INVOKESPECIAL, SHEET, "remove", "()V", false), new InsnNode(RETURN)));
        method(remover, ACC_PUBLIC, "tick", "()V", levelTick(SHEET));
        ClassNode animated = particle("fx/AnimatedTicker");
        // Replacing the superclass puts a vanilla base between this mod class and
        // TextureSheetParticle.
        animated.superName = "net/minecraft/client/particle/SimpleAnimatedParticle";
        method(animated, ACC_PUBLIC, "tick", "()V", levelTick(animated.superName));

        // The mod base class's blend helper calls RenderSystem.enableBlend.
        ClassNode base = particle("fx/HelperBase");
        method(base, ACC_PUBLIC, "blend", "()V", insns(
                new MethodInsnNode(INVOKESTATIC, "com/mojang/blaze3d/systems/RenderSystem", "enableBlend", "()V", false),
                new InsnNode(RETURN)));
        ClassNode inherited = particle("fx/InheritedHelper");
        inherited.superName = base.name;
        InsnList oneVertex = insns(new VarInsnNode(ALOAD, 1), new InsnNode(DCONST_0), new InsnNode(DCONST_0), new InsnNode(DCONST_0));
        oneVertex.add(vertex("vertex", "(DDD)"));
        // The call is owned by the subclass's own name, not by HelperBase where blend is declared,
        // so the helper is reached only by looking up the superclass.
        oneVertex.add(insns(new InsnNode(POP), new VarInsnNode(ALOAD, 0),
                new MethodInsnNode(INVOKEVIRTUAL, inherited.name, "blend", "()V", false), new InsnNode(RETURN)));
        method(inherited, ACC_PUBLIC, "render", RENDER, oneVertex);

        // LinkedHashMap keeps the mods.toml entry first and the classes in insertion order when
        // the entries are handed to jar.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/mods.toml", modsToml("particlemod"));
        // Billboard gets no method of its own and serves as the plain case that should stay
        // asynchronous and GPU eligible.
        for (ClassNode node : new ClassNode[] {particle("fx/Billboard"), quad, writer, ticker, quiet, remover, animated, base, inherited}) {
            entries.put(node.name + ".class", write(node));
        }
        jar(mods, "particles.jar", entries);
        // Only the runtime names matter to the classifier; it reads the jar's bytes.
        billboard = TestSupport.load(emptyClass("fx/Billboard"));
        customQuad = TestSupport.load(emptyClass("fx/CustomQuad"));
        fieldWriter = TestSupport.load(emptyClass("fx/FieldWriter"));
        levelTicker = TestSupport.load(emptyClass("fx/LevelTicker"));
        quietTicker = TestSupport.load(emptyClass("fx/QuietTicker"));
        removeFirst = TestSupport.load(emptyClass("fx/RemoveFirst"));
        animatedTicker = TestSupport.load(emptyClass("fx/AnimatedTicker"));
        inheritedHelper = TestSupport.load(emptyClass("fx/InheritedHelper"));
        new KiltCoreEarlyRiser().run();
    }

    /**
     * Stubs a behaviour method that always returns false (ICONST_0) and lets ClassTinkerers.apply
     * rewrite it before loading, so any true answer comes from the rewrite.
     */
    private static Method patched(String behavior, String name) throws Exception {
        ClassNode node = emptyClass(PARTICLES + behavior);
        method(node, ACC_PUBLIC, name, "(Ljava/lang/Class;)Z", insns(new InsnNode(ICONST_0), new InsnNode(IRETURN)));
        ClassTinkerers.apply(node);
        TestSupport.verify(node);
        return TestSupport.load(node).getMethod(name, Class.class);
    }

    @Test
    void behavioursForceSyncOrGpuOnlyWhereTheBytecodeSaysSo() throws Exception {
        Method renderSync = patched("AsyncRenderBehavior", "shouldSync");
        Method tickSync = patched("AsyncTickBehavior", "shouldSync");
        Method gpu = patched("GpuParticleBehavior", "lambda$canRenderFast$1");
        Object render = renderSync.getDeclaringClass().getConstructor().newInstance();
        Object tick = tickSync.getDeclaringClass().getConstructor().newInstance();
        Object fast = gpu.getDeclaringClass().getConstructor().newInstance();

        // The field writer forces sync rendering and the level ticker forces sync ticking, while
        // Billboard stays asynchronous in both lanes.
        assertEquals(true, renderSync.invoke(render, fieldWriter));
        assertEquals(false, renderSync.invoke(render, billboard));
        assertEquals(true, tickSync.invoke(tick, levelTicker));
        assertEquals(false, tickSync.invoke(tick, billboard));
        // The GPU path is allowed for Billboard and the hand-built quad but not for the field
        // writer.
        assertEquals(true, gpu.invoke(fast, billboard));
        assertEquals(true, gpu.invoke(fast, customQuad));
        assertEquals(false, gpu.invoke(fast, fieldWriter));
        // A class no Forge-owned jar holds keeps the stock answer.
        assertEquals(false, renderSync.invoke(render, String.class));
    }

    @Test
    void everyPossibleTickAndAnInheritedRenderHelperAreChecked() {
        // A tick with no super call, one after another super-calling method, one under a vanilla intermediate base.
        assertTrue(AsyncParticlesForgeSafety.shouldForceTickSync(quietTicker));
        assertTrue(AsyncParticlesForgeSafety.shouldForceTickSync(removeFirst));
        assertTrue(AsyncParticlesForgeSafety.shouldForceTickSync(animatedTicker));
        // Render calls a helper of its mod base class through its own class.
        assertTrue(AsyncParticlesForgeSafety.shouldForceRenderSync(inheritedHelper));
    }

    /**
     * Properties are set one after another and stay set: forceSync overrides the bytecode for
     * Billboard, then allowAsync wins over both the bytecode and the still-set forceSync, and
     * disableForgeParticleGpu turns the GPU path off.
     */
    @Test
    void propertiesOverrideTheLanes() {
        try {
            System.setProperty("weave.forceSyncForgeParticles", "true");
            assertTrue(AsyncParticlesForgeSafety.shouldForceRenderSync(billboard));
            assertTrue(AsyncParticlesForgeSafety.shouldForceTickSync(billboard));
            System.setProperty("weave.allowAsyncForgeParticles", "true");
            assertFalse(AsyncParticlesForgeSafety.shouldForceRenderSync(fieldWriter));
            assertFalse(AsyncParticlesForgeSafety.shouldForceTickSync(levelTicker));
            System.setProperty("weave.disableForgeParticleGpu", "true");
            assertFalse(AsyncParticlesForgeSafety.canGpuRender(billboard));
        } finally {
            // Cleared in finally because system properties are JVM-wide and would otherwise change
            // the answers in the other tests of this class.
            System.clearProperty("weave.forceSyncForgeParticles");
            System.clearProperty("weave.allowAsyncForgeParticles");
            System.clearProperty("weave.disableForgeParticleGpu");
        }
    }
}
