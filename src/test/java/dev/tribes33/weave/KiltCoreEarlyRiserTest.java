/*
 * Tests the rewrites KiltCoreEarlyRiser registers and the static helpers those rewrites call.
 * BeforeAll prepares a supported mods folder with a Forge-owned mod and runs the riser once. Each
 * test then builds a minimal class in ASM tree form under a targeted name, passes it through
 * transformed, and either inspects the new instructions with calls or loads the class and drives
 * it. Six of the tests end by giving ClassTinkerers.apply a class of the right name but the wrong
 * shape and expecting IllegalStateException, so a target that no longer matches fails instead of
 * being passed over. Several helpers keep static state, such as ClientNetworkingImpl.playAddon and
 * key-mapping ownership, so tests set what they read first.
 */
package dev.tribes33.weave;

import static dev.tribes33.weave.TestSupport.bytesOf;
import static dev.tribes33.weave.TestSupport.emptyClass;
import static dev.tribes33.weave.TestSupport.insns;
import static dev.tribes33.weave.TestSupport.method;
import static dev.tribes33.weave.TestSupport.newClass;
import static dev.tribes33.weave.TestSupport.node;
import static dev.tribes33.weave.TestSupport.stdout;
import static dev.tribes33.weave.TestSupport.transformed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.ACC_ENUM;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ACONST_NULL;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.ATHROW;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.ICONST_0;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.PUTSTATIC;
import static org.objectweb.asm.Opcodes.RETURN;

import fixtures.ForgeOwned;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.Bindings;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.NewRegistryEvent;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;
import xyz.bluspring.kilt.loader.mod.ForgeMod;

/** Jobs 5-10, 12 and 13: KiltCoreEarlyRiser's transformations and the helpers they call. */
class KiltCoreEarlyRiserTest {
    /**
     * Internal names use slashes as ASM expects; KEY and MAPPING are also built as empty classes
     * so the lookup's method descriptors resolve when the class is loaded.
     */
    private static final String KEY = "net/minecraft/class_3675$class_306";
    private static final String MAPPING = "net/minecraft/class_304";
    private static final String LOOKUP = "net/minecraftforge/client/settings/KeyMappingLookup";
    private static final String BUS = "net/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus";
    private static final String SUBSCRIBER = "xyz/bluspring/kilt/loader/KiltLoader$registerAnnotations$3";

    @TempDir
    static Path mods;

    @BeforeAll
    static void riserRuns() throws Exception {
        TestSupport.supportedWithForgeMod(mods);
        new KiltCoreEarlyRiser().run();
    }

    /**
     * Returns the first method with the given name and throws NoSuchElementException if there is
     * none, so a rewrite that renames or drops the method fails the test.
     */
    private static MethodNode find(ClassNode node, String name) {
        return node.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow();
    }

    /**
     * The built put stores its mapping argument in admitted, getAll returns whatever current
     * holds, and kilt$isEmpty is a constant false. After the rewrite, put drops a mapping made
     * outside a Forge-owned frame, and kilt$isEmpty answers from the list the last getAll
     * returned.
     */
    @Test
    void keyMappingLookupAdmitsOnlyForgeOwnedMappingsAndTracksTheCurrentKey() throws Throwable {
        ClassNode lookup = emptyClass(LOOKUP);
        lookup.fields.add(new FieldNode(ACC_PUBLIC | ACC_STATIC, "admitted", "Ljava/lang/Object;", null, null));
        lookup.fields.add(new FieldNode(ACC_PUBLIC | ACC_STATIC, "current", "Ljava/util/List;", null, null));
        method(lookup, ACC_PUBLIC, "put", "(L" + KEY + ";L" + MAPPING + ";)V", insns(new VarInsnNode(ALOAD, 2),
                new FieldInsnNode(PUTSTATIC, LOOKUP, "admitted", "Ljava/lang/Object;"),
                new InsnNode(RETURN)));
        method(lookup, ACC_PUBLIC, "getAll", "(L" + KEY + ";)Ljava/util/List;", insns(
                new FieldInsnNode(GETSTATIC, LOOKUP, "current", "Ljava/util/List;"),
                new InsnNode(ARETURN)));
        method(lookup, ACC_PUBLIC, "kilt$isEmpty", "()Z", insns(new InsnNode(ICONST_0), new InsnNode(IRETURN)));
        // KEY and MAPPING are loaded in the same loader so the parameter types of put and getAll
        // resolve.
        Class<?> type = TestSupport.load(transformed(lookup), emptyClass(KEY), emptyClass(MAPPING));
        ClassLoader loader = type.getClassLoader();
        // Parameter classes must come from the lookup's own loader, because same-named classes
        // from another loader would not match in getMethod.
        Class<?> keyType = loader.loadClass(KEY.replace('/', '.'));
        Class<?> mappingType = loader.loadClass(MAPPING.replace('/', '.'));
        Object instance = type.getConstructor().newInstance();

        // A mapping made outside a Forge-owned frame never reaches the lookup.
        type.getMethod("put", keyType, mappingType).invoke(instance, null, mappingType.getConstructor().newInstance());
        assertNull(type.getField("admitted").get(null));

        // Trace: current = [] makes kilt$isEmpty true even though the built body returns false;
        // current = ["mapping"] makes it false; a third call with no new getAll makes it true
        // again.
        type.getField("current").set(null, List.of());
        type.getMethod("getAll", keyType).invoke(instance, (Object) null);
        assertEquals(true, type.getMethod("kilt$isEmpty").invoke(instance));
        type.getField("current").set(null, List.of("mapping"));
        type.getMethod("getAll", keyType).invoke(instance, (Object) null);
        assertEquals(false, type.getMethod("kilt$isEmpty").invoke(instance));
        // Each capture is consumed once; without one the fallback fails open.
        assertEquals(true, type.getMethod("kilt$isEmpty").invoke(instance));

        // A lookup class with put alone, lacking getAll and kilt$isEmpty, cannot be fully
        // rewritten, so apply throws.
        ClassNode partial = emptyClass(LOOKUP);
        method(partial, ACC_PUBLIC, "put", "(L" + KEY + ";L" + MAPPING + ";)V", insns(new InsnNode(RETURN)));
        assertThrows(IllegalStateException.class, () -> ClassTinkerers.apply(partial));
    }

    @Test
    void keyMappingOwnershipFollowsTheCreatingFrame() {
        Object forgeMapping = new Object();
        Object nativeMapping = new Object();
        // createMapping is called from the fixtures class's frame and returns true, enrolling
        // forgeMapping, while the same check made from this test's frame refuses nativeMapping.
        assertTrue(ForgeOwned.createMapping(forgeMapping));
        assertFalse(KeyMappingOwnershipIsolation.shouldEnroll(nativeMapping));
        assertTrue(KeyMappingOwnershipIsolation.isForgeOwned(forgeMapping));
        assertFalse(KeyMappingOwnershipIsolation.isForgeOwned(nativeMapping));
        // One enrolment is enough to make hasForgeMappings true; the state is static, so it
        // carries into later tests in the same JVM.
        assertTrue(KeyMappingOwnershipIsolation.hasForgeMappings());
        // Once enrolled, a mapping stays Forge-owned from any frame.
        assertTrue(KeyMappingOwnershipIsolation.shouldEnroll(forgeMapping));
    }

    /**
     * playAddon is a static field set directly. While it is null, clicks and key-down sets are
     * suppressed but a key-up set passes, so a key already held can still be released.
     */
    @Test
    void loadingBarrierHoldsPressesButNeverReleases() {
        ClientNetworkingImpl.playAddon = null;
        assertTrue(ClientLoadingKeyBarrier.suppressClick("key.jump"));
        assertTrue(ClientLoadingKeyBarrier.suppressSet("key.jump", true));
        assertFalse(ClientLoadingKeyBarrier.suppressSet("key.jump", false));
        // Connected, and with no Forge client loader to ask, input passes.
        ClientNetworkingImpl.playAddon = new Object();
        assertFalse(ClientLoadingKeyBarrier.suppressSet("key.jump", true));
    }

    /**
     * The built send stores its argument in sent. After the rewrite, a call made while playAddon
     * is null returns without storing, and a call made after it is set stores as before.
     */
    @Test
    void prePlaySendIsDroppedOnlyBeforeAPlayAddonExists() throws Throwable {
        String name = "net/fabricmc/fabric/api/client/networking/v1/ClientPlayNetworking";
        ClassNode networking = newClass(name);
        networking.fields.add(new FieldNode(ACC_PUBLIC | ACC_STATIC, "sent", "Ljava/lang/Object;", null, null));
        method(networking, ACC_PUBLIC | ACC_STATIC, "send", "(Ljava/lang/Object;)V", insns(new VarInsnNode(ALOAD, 0),
                new FieldInsnNode(PUTSTATIC, name, "sent", "Ljava/lang/Object;"),
                new InsnNode(RETURN)));
        Class<?> type = TestSupport.load(transformed(networking));
        var send = MethodHandles.publicLookup().findStatic(type, "send", MethodType.methodType(void.class, Object.class));

        ClientNetworkingImpl.playAddon = null;
        send.invoke("early");
        assertNull(type.getField("sent").get(null));
        ClientNetworkingImpl.playAddon = new Object();
        send.invoke("connected");
        assertEquals("connected", type.getField("sent").get(null));
    }

    /**
     * Records each addListener call in order and fails the test unless the priority is NORMAL and
     * cancelled events are not received; the listener is cast to Consumer<Object> so tests can
     * feed it any event.
     */
    public static final class RecordingBus implements IEventBus {
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Consumer<Object>> listeners = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener) {
            assertEquals(EventPriority.NORMAL, priority);
            assertFalse(receiveCancelled);
            types.add(eventType);
            listeners.add((Consumer<Object>) listener);
        }
    }

    /**
     * Uses the real DeferredRegister bytes, rewritten. A register built with a non-null
     * constructor argument adds two listeners, RegisterEvent then NewRegistryEvent; one built with
     * null adds only the RegisterEvent listener.
     */
    @Test
    void deferredRegisterForwardsToTypedListeners() throws Throwable {
        ClassNode register = transformed(node(bytesOf(DeferredRegister.class)));
        Class<?> type = TestSupport.load(register);

        RecordingBus bus = new RecordingBus();
        Object withFactory = type.getConstructor(Object.class).newInstance("factory");
        type.getMethod("register", IEventBus.class).invoke(withFactory, bus);
        assertEquals(List.of(RegisterEvent.class, NewRegistryEvent.class), bus.types);
        // RegisterEvent(false) passes through and lands in handled, while RegisterEvent(true)
        // makes the listener throw IllegalStateException.
        RegisterEvent event = new RegisterEvent(false);
        bus.listeners.get(0).accept(event);
        assertEquals(List.of(event), type.getField("handled").get(withFactory));
        // A listener's own exception reaches the bus unwrapped.
        assertThrows(IllegalStateException.class, () -> bus.listeners.get(0).accept(new RegisterEvent(true)));

        RecordingBus plain = new RecordingBus();
        type.getMethod("register", IEventBus.class).invoke(type.getConstructor(Object.class).newInstance((Object) null), plain);
        assertEquals(List.of(RegisterEvent.class), plain.types);

        assertThrows(IllegalStateException.class,
                () -> ClassTinkerers.apply(emptyClass("net/minecraftforge/registries/DeferredRegister")));
    }

    /**
     * onBake's body is a lone RETURN, so the eligibility check and the method_10205 call found
     * afterwards can only come from the rewrite.
     */
    @Test
    void blockBakeGivesForgeSideEffectsOnlyToVanillaAndForgeOwnedNamespaces() throws Exception {
        ClassNode callbacks = newClass("net/minecraftforge/registries/GameData$BlockCallbacks");
        method(callbacks, ACC_PUBLIC, "onBake",
                "(Lnet/minecraftforge/registries/IForgeRegistryInternal;Lnet/minecraftforge/registries/RegistryManager;)V",
                insns(new InsnNode(RETURN)));
        MethodNode onBake = transformed(callbacks).methods.get(0);
        assertTrue(calls(onBake, "RegistryBakeBridge", "isForgeBakeEligible"));
        assertTrue(calls(onBake, "net/minecraftforge/registries/GameData$ClearableObjectIntIdentityMap", "method_10205"));

        // Eligible namespaces are minecraft and the forgemod mod from the prepared folder;
        // fabricmod, which no Forge mod owns, is not eligible.
        assertTrue(RegistryBakeBridge.isForgeBakeEligible("minecraft"));
        assertTrue(RegistryBakeBridge.isForgeBakeEligible("forgemod"));
        assertFalse(RegistryBakeBridge.isForgeBakeEligible("fabricmod"));

        assertThrows(IllegalStateException.class,
                () -> ClassTinkerers.apply(newClass("net/minecraftforge/registries/GameData$BlockCallbacks")));
    }

    /**
     * Matches the owner by suffix so a helper class can be named without its package; the scan
     * stops at the first matching call.
     */
    private static boolean calls(MethodNode method, String owner, String name) {
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof MethodInsnNode call && call.owner.endsWith(owner) && call.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Builds a GameData whose lambda$freezeData$9 freezes and bakes the registry in local 1, then
     * calls dump dumpCalls times with the location in local 0. The rewrite accepts one dump call,
     * while two make apply throw.
     */
    private static ClassNode gameData(int dumpCalls) {
        String registry = "net/minecraftforge/registries/ForgeRegistry";
        String location = "Lnet/minecraft/class_2960;";
        ClassNode gameData = newClass("net/minecraftforge/registries/GameData");
        method(gameData, ACC_PUBLIC | ACC_STATIC, "freezeData", "()V", insns(new InsnNode(RETURN)));
        method(gameData, ACC_PUBLIC | ACC_STATIC, "loadRegistry",
                "(" + location + "Lnet/minecraftforge/registries/RegistryManager;Lnet/minecraftforge/registries/RegistryManager;Z)V",
                insns(new InsnNode(RETURN)));
        String lambdaDesc = "(" + location + "L" + registry + ";)V";
        method(gameData, ACC_PRIVATE | ACC_STATIC, "lambda$freezeData$8", lambdaDesc, insns(new InsnNode(RETURN)));
        MethodNode active = method(gameData, ACC_PRIVATE | ACC_STATIC, "lambda$freezeData$9", lambdaDesc, insns(
                new VarInsnNode(ALOAD, 1), new MethodInsnNode(INVOKEVIRTUAL, registry, "freeze", "()V", false),
                new VarInsnNode(ALOAD, 1), new MethodInsnNode(INVOKEVIRTUAL, registry, "bake", "()V", false)));
        for (int i = 0; i < dumpCalls; i++) {
            // Each dump pushes the registry and then the location, which is the
            // receiver-then-argument order the dump descriptor needs.
            active.instructions.add(insns(new VarInsnNode(ALOAD, 1), new VarInsnNode(ALOAD, 0),
                    new MethodInsnNode(INVOKEVIRTUAL, registry, "dump", "(" + location + ")V", false)));
        }
        // RETURN is appended after the generated calls so the method ends after every dump.
        active.instructions.add(new InsnNode(RETURN));
        return gameData;
    }

    /**
     * Beyond checking that the rewritten lambda enters the active freeze and dump stages, the test
     * sets weave.debugFreeze and runs freezeData and then an active bake. It expects a begin trace
     * followed later by a complete trace, a FREEZE_DATA timing line, and an active-stage line
     * naming minecraft:block.
     */
    @Test
    void freezeWatchdogFollowsTheFreezeStages() throws Throwable {
        ClassNode gameData = transformed(gameData(1));
        MethodNode active = find(gameData, "lambda$freezeData$9");
        assertTrue(calls(active, "ForgeFreezeDiagnostics", "enterActiveFreezeCall"));
        assertTrue(calls(active, "ForgeFreezeDiagnostics", "enterActiveDumpCall"));
        Class<?> type = TestSupport.load(gameData);

        // The property is set only around the captured block and cleared right after it, so other
        // tests are not traced.
        System.setProperty("weave.debugFreeze", "true");
        String out = stdout(() -> {
            MethodHandles.publicLookup().findStatic(type, "freezeData", MethodType.methodType(void.class)).invoke();
            ForgeFreezeDiagnostics.enterActiveBake("minecraft:block");
        });
        System.clearProperty("weave.debugFreeze");
        int begin = out.indexOf("KILT-FREEZE-TRACE: vanilla root registry freeze");
        int complete = out.indexOf("KILT-FREEZE-TRACE: complete");
        // begin >= 0 with complete > begin checks that both lines exist and that the begin line
        // comes first.
        assertTrue(begin >= 0 && complete > begin, out);
        assertTrue(out.contains("Forge FREEZE_DATA completed in"), out);
        assertTrue(out.contains("KILT-FREEZE-TRACE: ACTIVE registry freeze/bake/dump subject=minecraft:block"), out);

        assertThrows(IllegalStateException.class, () -> ClassTinkerers.apply(gameData(2)));
    }

    /**
     * Builds a class whose busFor casts its Enum argument to the bus enum, calls bus() on it and
     * then runs afterBus; a Supplier.get there gives the shape the rewrite accepts, while a POP
     * does not.
     */
    private static ClassNode subscriber(AbstractInsnNode afterBus) {
        String mod = "Lxyz/bluspring/kilt/loader/mod/ForgeMod;";
        ClassNode node = newClass(SUBSCRIBER);
        node.fields.add(new FieldNode(ACC_PUBLIC, "$mod", mod, null, null));
        method(node, ACC_PUBLIC, "<init>", "(" + mod + ")V", insns(new VarInsnNode(ALOAD, 0),
                new MethodInsnNode(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false),
                new VarInsnNode(ALOAD, 0), new VarInsnNode(ALOAD, 1),
                new FieldInsnNode(PUTFIELD, SUBSCRIBER, "$mod", mod), new InsnNode(RETURN)));
        method(node, ACC_PUBLIC, "busFor", "(Ljava/lang/Enum;)Ljava/lang/Object;", insns(new VarInsnNode(ALOAD, 1),
                new TypeInsnNode(CHECKCAST, BUS),
                new MethodInsnNode(INVOKEVIRTUAL, BUS, "bus", "()Ljava/util/function/Supplier;", false),
                afterBus, new InsnNode(ARETURN)));
        return node;
    }

    @Test
    void eventBusSubscriberResolvesTheBusByName() throws Throwable {
        ClassNode node = transformed(subscriber(
                new MethodInsnNode(INVOKEINTERFACE, "java/util/function/Supplier", "get", "()Ljava/lang/Object;", true)));
        // After the rewrite, busFor no longer calls bus(); MOD resolves to the ForgeMod's own
        // eventBus and FORGE to Bindings.FORGE_BUS, both checked by identity.
        assertFalse(calls(find(node, "busFor"), BUS, "bus"));
        Class<?> type = TestSupport.load(node);
        ForgeMod mod = new ForgeMod();
        Object subscriber = type.getConstructor(ForgeMod.class).newInstance(mod);
        var busFor = type.getMethod("busFor", Enum.class);
        assertSame(mod.eventBus, busFor.invoke(subscriber, Mod.EventBusSubscriber.Bus.MOD));
        assertSame(Bindings.FORGE_BUS, busFor.invoke(subscriber, Mod.EventBusSubscriber.Bus.FORGE));
        // An enum constant that is not a bus value, here Thread.State.NEW, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> EventBusResolver.resolve(Thread.State.NEW, mod));

        assertThrows(IllegalStateException.class, () -> ClassTinkerers.apply(subscriber(new InsnNode(POP))));
    }

    /**
     * The body throws null, which the JVM turns into a NullPointerException, so completing without
     * an exception shows the rewritten method no longer runs this body.
     */
    private static ClassNode compats(String name, String method) {
        ClassNode node = emptyClass(name);
        method(node, ACC_PUBLIC, method, "()V", insns(new InsnNode(ACONST_NULL), new InsnNode(ATHROW)));
        return node;
    }

    @Test
    void fabricCompatEntrypointsRunOnlyThroughTheGate() throws Throwable {
        for (String[] shape : new String[][] {
                {"xyz/bluspring/kilt/compat/fabric/KiltFabricCompatsClient", "onInitializeClient"},
                {"xyz/bluspring/kilt/compat/fabric/KiltFabricCompats", "onInitialize"}}) {
            ClassNode node = transformed(compats(shape[0], shape[1]));
            assertTrue(calls(find(node, shape[1]), "FabricCompatEntrypointGate", "shouldEnable"));
            Class<?> type = TestSupport.load(node);
            // None of the compat mods is loaded here, so the rewritten body returns without touching them.
            type.getMethod(shape[1]).invoke(type.getConstructor().newInstance());
        }
        // geckolib is enabled and architectury is not, while a name that belongs to no listed
        // family defaults to enabled.
        assertTrue(FabricCompatEntrypointGate.shouldEnable("geckolib"));
        assertFalse(FabricCompatEntrypointGate.shouldEnable("architectury"));
        assertTrue(FabricCompatEntrypointGate.shouldEnable("no-such-family"));

        assertThrows(IllegalStateException.class,
                () -> ClassTinkerers.apply(emptyClass("xyz/bluspring/kilt/compat/fabric/KiltFabricCompatsClient")));
    }

    @Test
    void crossbowStateBecomesPublic() {
        ClassNode state = newClass("net/minecraft/world/entity/ai/goal/RangedCrossbowAttackGoal$CrossbowState");
        state.access = ACC_PROTECTED | ACC_ENUM;
        // apply is called directly on the node, and the check shows that protected access is
        // swapped for public while ACC_ENUM is kept.
        ClassTinkerers.apply(state);
        assertEquals(ACC_PUBLIC | ACC_ENUM, state.access);
    }
}
