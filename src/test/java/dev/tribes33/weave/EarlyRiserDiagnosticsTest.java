/*
 * Checks the diagnostic and repair early risers as a group. The BeforeAll hook prepares a
 * supported mods folder with one Forge mod and runs four risers once, so every test after it sees
 * what they registered. Each test builds a small class with ASM tree nodes under a name the risers
 * target, passes it through transformed, loads it and drives it by reflection or method handles.
 * The tracer tests capture standard error and check two things: a report appears only for an
 * unsupported-operation failure, and the thrown object comes out unchanged. The provenance test
 * runs its own riser under a context class loader that adds a second jar, and the model-data test
 * runs its reads on a thread named like the render thread.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.bytesOf;
import static dev.tribes33.weave.TestSupport.emptyClass;
import static dev.tribes33.weave.TestSupport.entryName;
import static dev.tribes33.weave.TestSupport.insns;
import static dev.tribes33.weave.TestSupport.jar;
import static dev.tribes33.weave.TestSupport.method;
import static dev.tribes33.weave.TestSupport.newClass;
import static dev.tribes33.weave.TestSupport.node;
import static dev.tribes33.weave.TestSupport.stderr;
import static dev.tribes33.weave.TestSupport.stdout;
import static dev.tribes33.weave.TestSupport.transformed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.ATHROW;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.NEW;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.PUTSTATIC;
import static org.objectweb.asm.Opcodes.RETURN;


import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraftforge.client.model.SeparateTransformsModel;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelDataManager;
import net.minecraftforge.eventbus.api.IEventBus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;


/** Jobs 14-17 and 19: the geometry repair, the two tracers, the provenance report and the ModelDataManager fast path. */
class EarlyRiserDiagnosticsTest {
    @TempDir
    static Path mods;

    @BeforeAll
    static void risersRun() throws Exception {
        // Runs first so the risers see the prepared mods folder when they run.
        TestSupport.supportedWithForgeMod(mods);
        // The risers run once for the class, and the tests below rely on what they registered
        // rather than running them again.
        new ForgeBuiltinGeometryLoaderEarlyRiser().run();
        new ForgeCustomModelBoundaryDiagnosticEarlyRiser().run();
        new ForgeModelLoadDiagnosticEarlyRiser().run();
        new ModelDataManagerFastPathEarlyRiser().run();
    }

    /**
     * publicLookup sees only public members of public classes, which is why the static methods
     * built below are declared ACC_PUBLIC | ACC_STATIC.
     */
    private static MethodHandle staticMethod(Class<?> type, String name, MethodType methodType) throws Exception {
        return MethodHandles.publicLookup().findStatic(type, name, methodType);
    }

    /**
     * The built init copies loaders into an ImmutableMap and stores the copy in frozen. Trace:
     * loaders starts with the single ("forge", "obj") entry and frozen ends with two entries, that
     * one and separate_transforms, so the rewrite adds to the map before copyOf freezes it.
     */
    @Test
    void geometryLoadersAreFilledBeforeTheMapIsFrozen() throws Throwable {
        String name = "io/github/fabricators_of_create/porting_lib/models/geometry/GeometryLoaderManager";
        ClassNode manager = newClass(name);
        manager.fields.add(new FieldNode(ACC_PUBLIC | ACC_STATIC, "loaders", "Ljava/util/Map;", null, null));
        manager.fields.add(new FieldNode(ACC_PUBLIC | ACC_STATIC, "frozen", "Ljava/util/Map;", null, null));
        // The static field is read into local 0 and copyOf is applied to that local, so the map
        // reaches the freeze through a local variable.
        method(manager, ACC_PUBLIC | ACC_STATIC, "init", "()V", insns(
                new FieldInsnNode(GETSTATIC, name, "loaders", "Ljava/util/Map;"), new VarInsnNode(ASTORE, 0),
                new VarInsnNode(ALOAD, 0), new MethodInsnNode(INVOKESTATIC, "com/google/common/collect/ImmutableMap",
                        "copyOf", "(Ljava/util/Map;)Lcom/google/common/collect/ImmutableMap;", false),
                new FieldInsnNode(PUTSTATIC, name, "frozen", "Ljava/util/Map;"), new InsnNode(RETURN)));
        Class<?> type = TestSupport.load(transformed(manager));

        Map<Object, Object> loaders = new HashMap<>();
        Object customObj = new Object();
        loaders.put(new class_2960("forge", "obj"), customObj);
        // Set before init runs, because copyOf takes its copy at that call and later changes to
        // loaders would not reach frozen.
        type.getField("loaders").set(null, loaders);
        staticMethod(type, "init", MethodType.methodType(void.class)).invoke();
        Map<?, ?> frozen = (Map<?, ?>) type.getField("frozen").get(null);
        // Compared by identity, so the rewrite must add the Loader.INSTANCE singleton itself and
        // not a new loader.
        assertSame(SeparateTransformsModel.Loader.INSTANCE, frozen.get(new class_2960("forge", "separate_transforms")));
        // Present loaders are kept, and loaders whose provider is missing are not invented.
        assertSame(customObj, frozen.get(new class_2960("forge", "obj")));
        // A size of exactly two pins the result: the existing obj loader plus the added
        // separate_transforms loader, with nothing else added.
        assertEquals(2, frozen.size());
    }

    /**
     * lateRegisterEvents calls copyOf twice: once straight on the field value, whose result is
     * dropped, then on the same map after storing it in local 1. Only the second copy is stored in
     * frozen, and the test checks that this copy gains the separate_transforms loader.
     */
    @Test
    void theLateFreezeOfAMapReadFromAFieldIsLeftForOneOfALocalMap() throws Throwable {
        String name = "xyz/bluspring/kilt/client/KiltClient$Companion";
        String copyOf = "(Ljava/util/Map;)Lcom/google/common/collect/ImmutableMap;";
        ClassNode companion = emptyClass(name);
        companion.fields.add(new FieldNode(ACC_PUBLIC, "loaders", "Ljava/util/Map;", null, null));
        companion.fields.add(new FieldNode(ACC_PUBLIC | ACC_STATIC, "frozen", "Ljava/util/Map;", null, null));
        method(companion, ACC_PUBLIC, "lateRegisterEvents", "()V", insns(
                new VarInsnNode(ALOAD, 0), new FieldInsnNode(GETFIELD, name, "loaders", "Ljava/util/Map;"),
                new MethodInsnNode(INVOKESTATIC, "com/google/common/collect/ImmutableMap", "copyOf", copyOf, false), new InsnNode(POP),
                new VarInsnNode(ALOAD, 0), new FieldInsnNode(GETFIELD, name, "loaders", "Ljava/util/Map;"), new VarInsnNode(ASTORE, 1),
                new VarInsnNode(ALOAD, 1), new MethodInsnNode(INVOKESTATIC, "com/google/common/collect/ImmutableMap", "copyOf", copyOf, false),
                new FieldInsnNode(PUTSTATIC, name, "frozen", "Ljava/util/Map;"), new InsnNode(RETURN)));
        Class<?> type = TestSupport.load(transformed(companion));

        // loaders is an instance field here, so an instance is needed; the map starts empty, so a
        // separate_transforms entry in frozen can come only from the rewrite.
        Object instance = type.getConstructor().newInstance();
        type.getField("loaders").set(instance, new HashMap<>());
        type.getMethod("lateRegisterEvents").invoke(instance);
        Map<?, ?> frozen = (Map<?, ?>) type.getField("frozen").get(null);
        assertSame(SeparateTransformsModel.Loader.INSTANCE, frozen.get(new class_2960("forge", "separate_transforms")));
    }

    /**
     * The built bake just casts its argument to RuntimeException and throws it, so whatever is
     * passed in is exactly the throwable that must come back out.
     */
    @Test
    void customModelTracerReportsUnsupportedOperationsAndRethrowsTheSameThrowable() throws Throwable {
        ClassNode helper = newClass("net/minecraftforge/client/model/geometry/UnbakedGeometryHelper");
        method(helper, ACC_PUBLIC | ACC_STATIC, "bake", "(Ljava/lang/Object;)Ljava/lang/Object;", insns(
                new VarInsnNode(ALOAD, 0), new TypeInsnNode(CHECKCAST, "java/lang/RuntimeException"), new InsnNode(ATHROW)));
        MethodHandle bake = staticMethod(TestSupport.load(transformed(helper)), "bake",
                MethodType.methodType(Object.class, Object.class));

        UnsupportedOperationException unsupported = new UnsupportedOperationException("immutable");
        IllegalStateException other = new IllegalStateException("other");
        RuntimeException wrapper = new RuntimeException("wrapper", unsupported);
        // The wrapper's cause is an UnsupportedOperationException, so a report is expected, and
        // assertSame requires the very same wrapper object to leave bake rather than a new
        // wrapper.
        String reported = stderr(() -> assertSame(wrapper, assertThrows(RuntimeException.class, () -> bake.invoke(wrapper))));
        assertTrue(reported.contains("KILT-FAIL-020 CUSTOM-MODEL UOE at UnbakedGeometryHelper.bake"), reported);
        // An IllegalStateException with no unsupported-operation cause passes through, and nothing
        // at all is written to standard error.
        String quiet = stderr(() -> assertSame(other, assertThrows(IllegalStateException.class, () -> bake.invoke(other))));
        assertEquals("", quiet);
    }

    /**
     * Builds class_1088 with two instance methods taking a class_2960: loadWrapped throws a
     * RuntimeException whose cause is a new UnsupportedOperationException, and loadOther throws a
     * plain IllegalStateException.
     */
    @Test
    void modelLoadTracerReportsWrappedUnsupportedOperationsAndRethrows() throws Throwable {
        String bakery = "net/minecraft/class_1088";
        String desc = "(Lnet/minecraft/class_2960;)V";
        ClassNode node = emptyClass(bakery);
        method(node, ACC_PUBLIC, "loadWrapped", desc, insns(new TypeInsnNode(NEW, "java/lang/RuntimeException"),
                new InsnNode(DUP), new TypeInsnNode(NEW, "java/lang/UnsupportedOperationException"), new InsnNode(DUP),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/UnsupportedOperationException", "<init>", "()V", false),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/RuntimeException", "<init>", "(Ljava/lang/Throwable;)V", false),
                new InsnNode(ATHROW)));
        method(node, ACC_PUBLIC, "loadOther", desc, insns(new TypeInsnNode(NEW, "java/lang/IllegalStateException"),
                new InsnNode(DUP), new LdcInsnNode("other"),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "(Ljava/lang/String;)V", false),
                new InsnNode(ATHROW)));
        Class<?> type = TestSupport.load(transformed(node));
        Object instance = type.getConstructor().newInstance();
        class_2960 stone = new class_2960("minecraft", "stone");

        String reported = stderr(() -> {
            // Method.invoke wraps what the target throws in InvocationTargetException, so getCause
            // yields the method's own throwable; its class must still be exactly RuntimeException,
            // showing the tracer rethrows instead of wrapping again.
            Throwable thrown = assertThrows(Throwable.class, () -> type.getMethod("loadWrapped", class_2960.class).invoke(instance, stone)).getCause();
            assertEquals(RuntimeException.class, thrown.getClass());
            assertInstanceOf(UnsupportedOperationException.class, thrown.getCause());
        });
        // The expected report carries the argument printed as minecraft:stone, so the trace
        // includes the location being loaded and not only the method name.
        assertTrue(reported.contains("MODEL-LOAD WRAPPED UOE: ModelBakery.loadWrapped failed while loading minecraft:stone"), reported);
        String quiet = stderr(() -> assertInstanceOf(IllegalStateException.class, assertThrows(Throwable.class,
                () -> type.getMethod("loadOther", class_2960.class).invoke(instance, stone)).getCause()));
        assertEquals("", quiet);
    }

    /**
     * Writes a jar holding a copy of IEventBus's class bytes and puts it on a URLClassLoader whose
     * parent is the current context loader, so the IEventBus resource can be found twice. The
     * riser runs inside the test with that loader set as context, and the report must flag
     * IEventBus with two providers, list ModLoader with a count of zero, and not call ModLoader a
     * collision.
     */
    @Test
    void provenanceReportFlagsASecondProviderOfAForgeClass() throws Throwable {
        Path shadowing = jar(Files.createDirectories(mods.resolve("shadow")), "bundles-event-bus.jar",
                Map.of(entryName(IEventBus.class), bytesOf(IEventBus.class)));
        Thread thread = Thread.currentThread();
        // The previous context loader is kept so the finally block can restore it; without that,
        // later work on this thread would still search the extra jar.
        ClassLoader original = thread.getContextClassLoader();
        // try-with-resources closes the URLClassLoader and its jar once the checks are done.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {shadowing.toUri().toURL()}, original)) {
            thread.setContextClassLoader(loader);
            String out = stdout(() -> new ForgeNamespaceProvenanceEarlyRiser().run());
            assertTrue(out.contains("FORGE-NAMESPACE-COLLISION: net/minecraftforge/eventbus/api/IEventBus.class has 2 providers"), out);
            assertTrue(out.contains("FORGE-PROVIDER net/minecraftforge/fml/ModLoader.class count=0"), out);
            assertTrue(!out.contains("COLLISION: net/minecraftforge/fml/ModLoader.class"), out);
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    /** Runs the action on a thread named like Minecraft's render thread. */
    private static void onRenderThread(TestSupport.Action action) throws Throwable {
        // A throwable raised on the new thread would otherwise be lost. It is kept here and
        // rethrown on the caller's thread, so assertions made inside the action still fail the
        // test.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread render = new Thread(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "Render thread");
        render.start();
        // join makes the call synchronous, so the failure is read only after the thread has ended
        // and the caller sees every effect of the action.
        render.join();
        if (failure.get() != null) throw failure.get();
    }

    /**
     * Loads a rewritten copy of ModelDataManager from its real bytes and reaches its maps by
     * reflection. The maps are live, so puts made here change what getAt returns.
     */
    @Test
    void modelDataReadsAnswerFromTheCacheAndFallThroughOnPendingRefresh() throws Throwable {
        Class<?> type = TestSupport.load(transformed(node(bytesOf(ModelDataManager.class))));
        Object manager = type.getConstructor().newInstance();
        var getAt = type.getMethod("getAt", class_2338.class);
        @SuppressWarnings("unchecked")
        Map<Object, Map<Object, Object>> cache = (Map<Object, Map<Object, Object>>) type.getField("modelDataCache").get(manager);
        @SuppressWarnings("unchecked")
        Map<Object, Object> pending = (Map<Object, Object>) type.getField("needModelDataRefresh").get(manager);
        class_2338 pos = new class_2338(3, 64, 5);
        ModelData data = new ModelData();
        // STOCK is read from the loaded copy, since that class is a separate class from
        // ModelDataManager; it is the value getAt gives when the fast path does not answer.
        Object stock = type.getField("STOCK").get(null);

        // Trace on the render-named thread: an empty cache gives null; after pos is filed under
        // class_1923(0, 0), the read returns that exact data; a position with no cached entry
        // gives null; once pos is marked pending under the same key, the read falls through and
        // returns STOCK.
        onRenderThread(() -> {
            assertNull(getAt.invoke(manager, pos));
            cache.put(new class_1923(0, 0), Map.of(pos, data));
            assertSame(data, getAt.invoke(manager, pos));
            assertNull(getAt.invoke(manager, new class_2338(40, 64, 5)));
            pending.put(new class_1923(0, 0), Set.of(pos));
            assertSame(stock, getAt.invoke(manager, pos));
        });
        // Other threads keep the stock lookup.
        pending.clear();
        assertSame(stock, getAt.invoke(manager, pos));
    }
}
