/*
 * Exercises KiltDemandAnnotationAdjuster against a mods folder holding one Forge-owned jar whose
 * only class names a tooltip event type, so tooltip injectors are expected to survive while
 * injectors tied to other Forge features come back null. Each test builds mixin methods with
 * TestSupport and passes them through adjust. It then either checks the returned annotation or
 * verifies, loads and invokes the rewritten bytecode. The static adjuster is created once in the
 * BeforeAll, only after the mods folder has been written.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.classNaming;
import static dev.tribes33.weave.TestSupport.emptyClass;
import static dev.tribes33.weave.TestSupport.insns;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.method;
import static dev.tribes33.weave.TestSupport.modsToml;
import static dev.tribes33.weave.TestSupport.newClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.FLOAD;
import static org.objectweb.asm.Opcodes.FRETURN;
import static org.objectweb.asm.Opcodes.ICONST_1;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.RETURN;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableRedirectNode;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.client.ForgeHooksClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Job 4: injector pruning and rewriting, for a Forge-owned mod that demands tooltip events only. */
class AnnotationAdjusterTest {
    /**
     * Package prefix of the injector mixins; each test appends a subpackage and class name to form
     * the dotted mixin class name passed to adjust.
     */
    private static final String KILT = "xyz.bluspring.kilt.forgeinjects.";

    /**
     * Static so JUnit creates one folder for the whole class, and the single jar written in the
     * BeforeAll serves every test.
     */
    @TempDir
    static Path mods;
    static KiltDemandAnnotationAdjuster adjuster;

    @BeforeAll
    static void tooltipMod() throws Exception {
        // The folder is registered before the jar is written and before the adjuster is
        // constructed; the tests expect the adjuster to see the tooltip jar, so this order is
        // kept.
        TestSupport.supportedWithMods(mods);
        // The jar declares the mod id tooltips and holds one class whose bytecode names
        // RenderTooltipEvent, the only Forge demand this class sets up.
        jar(mods, "tooltips.jar", Map.of("META-INF/mods.toml", modsToml("tooltips"),
                "tooltips/Client.class", classNaming("tooltips/Client", "net/minecraftforge/client/event/RenderTooltipEvent")));
        adjuster = new KiltDemandAnnotationAdjuster();
    }

    /**
     * A fresh Inject annotation on each call, because tests compare the returned node by identity
     * with assertSame.
     */
    private static AdjustableAnnotationNode inject() {
        return new AdjustableAnnotationNode(new AnnotationNode("Lorg/spongepowered/asm/mixin/injection/Inject;"));
    }

    /**
     * Passes an empty list as the first argument; a kept injector comes back as the same node, and
     * a pruned one comes back as null.
     */
    private static AdjustableAnnotationNode adjust(String mixin, MethodNode method, AdjustableAnnotationNode annotation) {
        return adjuster.adjust(List.of(), mixin, method, annotation);
    }

    @Test
    void injectorsArePrunedOnlyWithoutTheirDemand() {
        AdjustableAnnotationNode tooltip = inject();
        // The tooltip-gathering injector is returned unchanged because the folder demands tooltip
        // events.
        assertSame(tooltip, adjust(KILT + "client.gui.GuiGraphicsInject", new MethodNode(0, "kilt$gatherForgeTooltips", "()V", null, null), tooltip));
        // The see-through text and draw-screen event injectors have no matching demand in the
        // folder, so both are expected to be pruned.
        assertNull(adjust(KILT + "client.renderer.RenderTypeInject", new MethodNode(0, "kilt$textSeeThrough", "()V", null, null), inject()));
        assertNull(adjust(KILT + "client.renderer.GameRendererInject", new MethodNode(0, "kilt$callForgeDrawScreenEvent", "()V", null, null), inject()));

        // Only the @Redirect form of the eating injector is pruned.
        MethodNode eat = new MethodNode(0, "kilt$eatWithPlayer", "()V", null, null);
        // Same mixin and method as the next check, but here the annotation is a Redirect node; the
        // annotation kind alone decides pruning.
        assertNull(adjust(KILT + "world.entity.player.PlayerInject", eat,
                new AdjustableRedirectNode(new AnnotationNode("Lorg/spongepowered/asm/mixin/injection/Redirect;"))));
        AdjustableAnnotationNode other = inject();
        assertSame(other, adjust(KILT + "world.entity.player.PlayerInject", eat, other));
    }

    /**
     * Builds a static modelLoading(List) method that calls clear on its argument the given number
     * of times, so tests can offer the adjuster zero, one or two clear calls.
     */
    private static ClassNode portingLib(int clears) {
        ClassNode node = newClass("porting/BlockModelDeserializerMixin");
        MethodNode method = method(node, ACC_PUBLIC | ACC_STATIC, "modelLoading", "(Ljava/util/List;)V", insns());
        for (int i = 0; i < clears; i++) {
            // Slot 0 is the List parameter, since the method is static and has no receiver.
            method.instructions.add(insns(new VarInsnNode(ALOAD, 0),
                    new MethodInsnNode(INVOKEINTERFACE, "java/util/List", "clear", "()V", true)));
        }
        method.instructions.add(new InsnNode(RETURN));
        return node;
    }

    @Test
    void portingLibClearSkipsEmptyListsAndAcceptsOnlyOneClear() throws Throwable {
        String mixin = "io.github.fabricators_of_create.porting_lib.models.geometry.mixin.client.BlockModelDeserializerMixin";
        // With exactly one clear, the annotation is returned as is and the method body is
        // rewritten in place.
        ClassNode node = portingLib(1);
        AdjustableAnnotationNode annotation = inject();
        assertSame(annotation, adjust(mixin, node.methods.get(0), annotation));
        // A second pass over the rewritten method is accepted unchanged.
        adjust(mixin, node.methods.get(0), inject());
        TestSupport.verify(node);
        Method modelLoading = TestSupport.load(node).getMethod("modelLoading", List.class);
        // List.of() is immutable and its clear throws UnsupportedOperationException, so this call
        // returning normally shows the rewrite skips clear for an empty list.
        modelLoading.invoke(null, List.of());
        List<String> elements = new ArrayList<>(List.of("element"));
        // A mutable list with one element is still emptied, so the clear itself survives the
        // rewrite for non-empty lists.
        modelLoading.invoke(null, elements);
        assertEquals(List.of(), elements);

        // Two clears and no clear are both rejected with IllegalStateException; only a method with
        // exactly one clear is accepted.
        assertThrows(IllegalStateException.class, () -> adjust(mixin, portingLib(2).methods.get(0), inject()));
        assertThrows(IllegalStateException.class, () -> adjust(mixin, portingLib(0).methods.get(0), inject()));
    }

    @Test
    void dynamicRegistryGuardAsksTheIsolationHelper() throws Throwable {
        ClassNode node = newClass("kilt/RegistryDataLoaderInject");
        // The guard starts as a body that always returns true (ICONST_1, IRETURN).
        MethodNode guard = method(node, ACC_PUBLIC | ACC_STATIC, "kilt$disableEntryRegister",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z",
                insns(new InsnNode(ICONST_1), new InsnNode(IRETURN)));
        adjust(KILT + "resources.RegistryDataLoaderInject", guard, inject());
        TestSupport.verify(node);
        Method register = TestSupport.load(node).getMethods()[0];
        // After adjust the result follows the AtomicBoolean in the fifth argument: false gives
        // false, true gives true, while the first four arguments are passed as null.
        assertEquals(false, register.invoke(null, null, null, null, null, new AtomicBoolean(false)));
        assertEquals(true, register.invoke(null, null, null, null, null, new AtomicBoolean(true)));
    }

    @Test
    void guiProjectionHooksKeepVanillaUnlessForgeGrowsTheFarPlane() throws Throwable {
        ClassNode node = emptyClass("kilt/GameRendererInject");
        // Both hooks start as identity functions returning their float argument, and each is
        // rewritten by its own adjust call.
        for (String hook : new String[] {"kilt$tryGetGuiFarPlane", "kilt$tryMoveGuiFarPlane"}) {
            adjust(KILT + "client.renderer.GameRendererInject",
                    method(node, ACC_PUBLIC, hook, "(F)F", insns(new VarInsnNode(FLOAD, 1), new InsnNode(FRETURN))), inject());
        }
        TestSupport.verify(node);
        Class<?> type = TestSupport.load(node);
        // The hooks are instance methods (ACC_PUBLIC without ACC_STATIC), so they are invoked on
        // an instance of the generated class.
        Object renderer = type.getConstructor().newInstance();
        Method farPlane = type.getMethod("kilt$tryGetGuiFarPlane", float.class);
        Method translation = type.getMethod("kilt$tryMoveGuiFarPlane", float.class);

        // With the Forge far plane at 21000, the same value as the input, both hooks return their
        // input unchanged.
        ForgeHooksClient.setGuiFarPlane(21_000.0f);
        assertEquals(21_000.0f, farPlane.invoke(renderer, 21_000.0f));
        assertEquals(-11_000.0f, translation.invoke(renderer, -11_000.0f));
        // Raising the Forge far plane to 31000 makes the far-plane hook return 31000 for an input
        // of 21000 and the translation hook return -30000 for an input of -11000.
        ForgeHooksClient.setGuiFarPlane(31_000.0f);
        assertEquals(31_000.0f, farPlane.invoke(renderer, 21_000.0f));
        assertEquals(-30_000.0f, translation.invoke(renderer, -11_000.0f));
        // An input of 500 comes back unchanged although the Forge plane is 31000, so the
        // replacement depends on the input as well as on the Forge value.
        assertEquals(500.0f, farPlane.invoke(renderer, 500.0f));
    }

    @Test
    void keyFanoutRewritesStartAtTheLoadingBarrier() throws Exception {
        // Descriptor of the key type in the class_ naming the mixin methods use; with the
        // MixinExtras Operation and LocalRef types it forms both wrapper signatures.
        String key = "Lnet/minecraft/class_3675$class_306;";
        String operation = "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";
        String localRef = "Lcom/llamalad7/mixinextras/sugar/ref/LocalRef;";
        ClassNode node = newClass("kilt/KeyMappingInject");
        // Both wrappers start as a bare RETURN, so every call found after adjust comes from the
        // rewrite.
        MethodNode click = method(node, ACC_PUBLIC | ACC_STATIC, "kilt$wrapKeyClick",
                "(" + key + operation + localRef + ")V", insns(new InsnNode(RETURN)));
        MethodNode set = method(node, ACC_PUBLIC | ACC_STATIC, "kilt$wrapKeySet",
                "(" + key + "Z" + operation + localRef + ")V", insns(new InsnNode(RETURN)));
        adjust(KILT + "client.KeyMappingInject", click, inject());
        adjust(KILT + "client.KeyMappingInject", set, inject());
        TestSupport.verify(node);
        // The rewritten wrappers must open with the suppressClick or suppressSet call and call
        // isForgeOwned twice each.
        assertEquals("suppressClick", firstCall(click).name);
        assertEquals("suppressSet", firstCall(set).name);
        assertEquals(2, countCalls(click, "isForgeOwned"));
        assertEquals(2, countCalls(set, "isForgeOwned"));
    }

    /**
     * Returns the first method call in instruction order and fails the test when the method has
     * none.
     */
    private static MethodInsnNode firstCall(MethodNode method) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode call) return call;
        }
        throw new AssertionError("no call");
    }

    /**
     * Counts calls by name alone, ignoring owner and descriptor.
     */
    private static int countCalls(MethodNode method, String name) {
        int count = 0;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode call && call.name.equals(name)) count++;
        }
        return count;
    }
}
