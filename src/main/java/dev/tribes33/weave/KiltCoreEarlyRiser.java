/*
 * Registers, once per process, a set of ASM tree patches that rewrite Forge, Kilt, Fabric API,
 * async-particle and vanilla classes so they call static helpers in this package, but only if
 * KiltFingerprint.supported() returns true. ensureInitialized hands each target class to
 * ClassTinkerers with a consumer that edits its ClassNode in place. The patches either insert a
 * guard at the head of a method that may return early, replace a whole body with rebuilt bytecode,
 * or wrap existing calls and returns with ForgeFreezeDiagnostics stage calls. Where a patch needs
 * an exact method or call shape, it throws IllegalStateException on a mismatch; the async-particle
 * and networking patches log a warning and leave the class alone.
 */
package dev.tribes33.weave;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;
import xyz.bluspring.kilt.loader.remap.KiltRemapper;

/**
 * Early-riser that registers the core Kilt/Forge bytecode corrections exactly
 * once, provided the installed Kilt build passes fingerprint verification.
 */
public final class KiltCoreEarlyRiser implements Runnable {
    /**
     * Guard shared by run and ensureInitialized; once set to true it is never reset, so
     * registration can run at most once per JVM.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Internal-name prefix, with slashes as JVM internal names require, joined to a simple class
     * name to form the owner of each injected static helper call.
     */
    private static final String BRIDGE = "dev/tribes33/weave/";

    /**
     * Runnable entry point; it does nothing beyond delegating, so running it repeatedly, or
     * alongside a direct ensureInitialized call, still registers the patches only once.
     */
    @Override
    public void run() {
        ensureInitialized();
    }

    /**
     * Package-private, so other classes in this package can force initialization without going
     * through the Runnable.
     */
    static void ensureInitialized() {
        // compareAndSet flips false to true for the first caller only; every later call returns
        // here, even when the first call stopped at the fingerprint check, so a failed
        // verification is never retried.
        if (!STARTED.compareAndSet(false, true)) return;
        // No transformation is registered when verification fails, so every target class loads
        // unmodified.
        if (!KiltFingerprint.supported()) {
            Log.warn("Core Kilt corrections disabled because stock Kilt 20.1.18 fingerprint verification failed.");
            return;
        }

        // Each call pairs a target's internal class name with a consumer that edits its ClassNode
        // in place; the consumers return nothing and report by logging or by throwing.
        ClassTinkerers.addTransformation("net/minecraftforge/client/settings/KeyMappingLookup", KiltCoreEarlyRiser::patchKeyMappingLookup);
        ClassTinkerers.addTransformation("net/minecraftforge/registries/DeferredRegister", KiltCoreEarlyRiser::patchDeferredRegister);
        ClassTinkerers.addTransformation("net/minecraftforge/registries/GameData$BlockCallbacks", KiltCoreEarlyRiser::patchBlockCallbacks);
        ClassTinkerers.addTransformation("net/minecraftforge/registries/GameData", KiltCoreEarlyRiser::patchGameDataFreezeDiagnostics);
        ClassTinkerers.addTransformation("xyz/bluspring/kilt/loader/KiltLoader$registerAnnotations$3", KiltCoreEarlyRiser::patchEventBusSubscriberResolver);
        ClassTinkerers.addTransformation("xyz/bluspring/kilt/compat/fabric/KiltFabricCompatsClient", KiltCoreEarlyRiser::patchKiltFabricCompatsClient);
        ClassTinkerers.addTransformation("xyz/bluspring/kilt/compat/fabric/KiltFabricCompats", KiltCoreEarlyRiser::patchKiltFabricCompats);
        // The render and tick behaviour classes share one patch method; the lambda binds the mode
        // string that selects the predicate and the log key.
        ClassTinkerers.addTransformation("fabric/fun/qu_an/minecraft/asyncparticles/client/particle/AsyncRenderBehavior", c -> patchAsyncParticlesShouldSync(c, "render"));
        ClassTinkerers.addTransformation("fabric/fun/qu_an/minecraft/asyncparticles/client/particle/AsyncTickBehavior", c -> patchAsyncParticlesShouldSync(c, "tick"));
        ClassTinkerers.addTransformation("fabric/fun/qu_an/minecraft/asyncparticles/client/particle/GpuParticleBehavior", KiltCoreEarlyRiser::patchAsyncParticlesGpuClassifier);
        ClassTinkerers.addTransformation("net/fabricmc/fabric/api/client/networking/v1/ClientPlayNetworking", KiltCoreEarlyRiser::patchClientPlayNetworkingPrePlaySend);
        // Unlike the literal names above, this vanilla nested class name is first passed through
        // KiltRemapper.remapClass before the transformation is registered.
        ClassTinkerers.addTransformation(
                KiltRemapper.INSTANCE.remapClass("net/minecraft/world/entity/ai/goal/RangedCrossbowAttackGoal$CrossbowState", false, false),
                KiltCoreEarlyRiser::patchCrossbowCloneSupportTypeVisibility);
        // Logged only after every registration call above has returned.
        Log.info("Alpha 24 three-tier Kilt performance core armed: Tier 1 demand-closed mixin/injector elimination and Fabric-domain isolation; Tier 2 cached ownership/event/registry/platform routing with lock-free hot key ownership reads; Tier 3 native acceleration via behavior-classified Forge particles on AsyncParticles (GPU first, CPU async when proven safe, synchronous fallback when unsafe/unknown). Existing registry, lifecycle, compatibility and crossbow repairs remain intact. Kilt @CreateInitializer constructor bytecode is left untouched.");
    }

    /**
     * Prepends a guard to every method named send whose descriptor ends in )V, so the sent payload
     * is never reached when ClientPlayReadinessBarrier.shouldSuppressSend() reports true.
     */
    private static void patchClientPlayNetworkingPrePlaySend(ClassNode cls) {
        if (cls == null || cls.methods == null) return;
        int patched = 0;
        for (MethodNode method : cls.methods) {
            // Skips null methods, non-void overloads and methods with no instructions, such as
            // abstract ones, because the guard needs a first instruction to insert before.
            if (method == null || !"send".equals(method.name) || method.desc == null
                    || !method.desc.endsWith(")V") || method.instructions == null
                    || method.instructions.getFirst() == null) continue;
            // A fresh label per overload, because a LabelNode can belong to only one instruction
            // list.
            LabelNode proceed = new LabelNode();
            InsnList head = new InsnList();
            head.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC, BRIDGE + "ClientPlayReadinessBarrier",
                    "shouldSuppressSend", "()Z", false));
            // IFEQ jumps to the original body when the barrier returns 0; a nonzero result falls
            // through to the bare RETURN, valid only because matched methods are void.
            head.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
            head.add(new InsnNode(Opcodes.RETURN));
            head.add(proceed);
            method.instructions.insertBefore(method.instructions.getFirst(), head);
            // The guard leaves at most one int on the stack, so a method whose original maxStack
            // is 0 is raised to 1.
            method.maxStack = Math.max(method.maxStack, 1);
            patched++;
        }
        // A count of zero means no overload matched; this is logged as a warning rather than
        // thrown, so the class loads unchanged.
        if (patched == 0) {
            Log.warn("Fabric ClientPlayNetworking pre-play barrier skipped: no static void send method shape matched the installed Fabric API.");
        } else {
            Log.once("fabric-preplay-network-send-barrier-transform",
                    "KILT-FAIL-014 pre-play networking barrier armed: " + patched + " Fabric ClientPlayNetworking.send overload(s) now fail safely only while no play network addon exists during a Kilt-hosted Forge startup window; connected play traffic remains untouched.");
        }
    }

    /**
     * Makes shouldSync(Class) return true early whenever the bridge predicate forces synchronous
     * handling, leaving the original decision for every other class.
     */
    private static void patchAsyncParticlesShouldSync(ClassNode cls, String mode) {
        if (cls == null) return;
        MethodNode shouldSync = find(cls, "shouldSync", "(Ljava/lang/Class;)Z");
        if (shouldSync == null) {
            Log.warn("AsyncParticles " + mode + " semantic safety lane skipped: shouldSync(Class) shape is not compatible with the inspected 20.1.0c-beta.1 build.");
            return;
        }
        // Any mode other than the exact string render selects the tick predicate; for example
        // render gives shouldForceRenderSync and tick gives shouldForceTickSync.
        String predicate = "render".equals(mode) ? "shouldForceRenderSync" : "shouldForceTickSync";
        LabelNode proceed = new LabelNode();
        InsnList patch = new InsnList();
        // Slot 1 is the Class argument, slot 0 being the receiver of the instance method.
        patch.add(new VarInsnNode(Opcodes.ALOAD, 1));
        patch.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC, BRIDGE + "AsyncParticlesForgeSafety", predicate,
                "(Ljava/lang/Class;)Z", false));
        // A false predicate jumps past ICONST_1 and IRETURN into the original body; a true one
        // returns true without running it.
        patch.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        patch.add(new InsnNode(Opcodes.ICONST_1));
        patch.add(new InsnNode(Opcodes.IRETURN));
        patch.add(proceed);
        // The guard is inserted before the first existing instruction, so it runs before any of
        // the original code.
        shouldSync.instructions.insertBefore(shouldSync.instructions.getFirst(), patch);
        shouldSync.maxStack = Math.max(shouldSync.maxStack, 1);
        Log.once("asyncparticles-forge-" + mode + "-semantic-transform",
                "KILT-FAIL-013 " + mode + " semantic lane armed: Forge ownership no longer implies sync; Weave independently classifies GPU/async/sync behavior and unknown behavior fails safe.");
    }

    /**
     * Same guard shape as the shouldSync patch, applied to the synthetic lambda that holds the
     * canRenderFast test: a true canGpuRender result returns true, otherwise the lambda's own
     * check decides.
     */
    private static void patchAsyncParticlesGpuClassifier(ClassNode cls) {
        if (cls == null) return;
        // The lookup uses the compiler-generated lambda name and descriptor; if either differs,
        // find returns null and only a warning is logged.
        MethodNode canRenderFast = find(cls, "lambda$canRenderFast$1", "(Ljava/lang/Class;)Z");
        if (canRenderFast == null) {
            Log.warn("AsyncParticles GPU classifier extension skipped: canRenderFast lambda shape is not compatible with the inspected 20.1.0c-beta.1 build.");
            return;
        }
        LabelNode proceed = new LabelNode();
        InsnList patch = new InsnList();
        patch.add(new VarInsnNode(Opcodes.ALOAD, 1));
        patch.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC, BRIDGE + "AsyncParticlesForgeSafety", "canGpuRender",
                "(Ljava/lang/Class;)Z", false));
        patch.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        patch.add(new InsnNode(Opcodes.ICONST_1));
        patch.add(new InsnNode(Opcodes.IRETURN));
        patch.add(proceed);
        canRenderFast.instructions.insertBefore(canRenderFast.instructions.getFirst(), patch);
        canRenderFast.maxStack = Math.max(canRenderFast.maxStack, 1);
        Log.once("asyncparticles-forge-gpu-classifier-transform",
                "Alpha 24 Tier 3 Forge GPU bridge armed: AsyncParticles canRenderFast accepts Weave-proven generic TextureSheetParticle billboards; stock AP decisions remain authoritative for native Fabric/vanilla particles.");
    }

    /**
     * Makes the target class public by clearing the protected and private bits and setting
     * ACC_PUBLIC; methods, fields and their access are not touched.
     */
    private static void patchCrossbowCloneSupportTypeVisibility(ClassNode cls) {
        if (cls == null) return;
        // For example, access ACC_PRIVATE | ACC_FINAL (0x0002 | 0x0010) becomes ACC_PUBLIC |
        // ACC_FINAL (0x0001 | 0x0010); the other flag bits pass through unchanged.
        cls.access = (cls.access & ~(Opcodes.ACC_PROTECTED | Opcodes.ACC_PRIVATE)) | Opcodes.ACC_PUBLIC;
        Log.once("crossbow-clone-support-visibility",
                "KILT-FAIL-012 prevented: widened only vanilla RangedCrossbowAttackGoal's CrossbowState support-type visibility so Kilt's cross-package modified clone can execute for any hosted Forge mod; goal logic and Forge mod bytecode are unchanged.");
    }

    /**
     * Replaces the whole onInitializeClient body with a single conditional call to
     * GeckoLibEvents.INSTANCE.init(); any other work the original body did is dropped.
     */
    private static void patchKiltFabricCompatsClient(ClassNode cls) {
        // A missing method throws instead of logging, because the rewrite below cannot run without
        // it.
        MethodNode method = find(cls, "onInitializeClient", "()V");
        if (method == null) {
            throw new IllegalStateException("Kilt Fabric compats client transform shape mismatch: onInitializeClient missing");
        }
        // Old labels, try-catch ranges and local-variable entries are removed first, so the
        // rebuilt body is the method's only code.
        clearMethod(method);
        LabelNode skip = new LabelNode();
        InsnList il = method.instructions;
        // FabricLoader.getInstance is a static method on an interface, which is why the itf flag
        // is true for an INVOKESTATIC here.
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "net/fabricmc/loader/api/FabricLoader", "getInstance", "()Lnet/fabricmc/loader/api/FabricLoader;", true));
        il.add(new LdcInsnNode("geckolib"));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "net/fabricmc/loader/api/FabricLoader", "isModLoaded", "(Ljava/lang/String;)Z", true));
        // The gate is consulted only after isModLoaded returns true; a false from either check
        // jumps to skip and the method just returns.
        il.add(new JumpInsnNode(Opcodes.IFEQ, skip));
        il.add(new LdcInsnNode("geckolib"));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "FabricCompatEntrypointGate", "shouldEnable", "(Ljava/lang/String;)Z", false));
        // Both checks must pass before init runs; for example, geckolib loaded but shouldEnable
        // false still skips init.
        il.add(new JumpInsnNode(Opcodes.IFEQ, skip));
        il.add(new FieldInsnNode(Opcodes.GETSTATIC, "xyz/bluspring/kilt/compat/fabric/geckolib/GeckoLibEvents", "INSTANCE", "Lxyz/bluspring/kilt/compat/fabric/geckolib/GeckoLibEvents;"));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "xyz/bluspring/kilt/compat/fabric/geckolib/GeckoLibEvents", "init", "()V", false));
        il.add(skip);
        il.add(new InsnNode(Opcodes.RETURN));
        // The deepest point is the loader instance plus the mod id string, two slots; one local
        // covers the receiver in slot 0.
        method.maxStack = 2;
        method.maxLocals = Math.max(method.maxLocals, 1);
        Log.once("fabric-compat-client-entrypoint-gate",
                "KILT-FAIL-010 atomic Fabric-compat entrypoint gate armed: GeckoLib global event forwarding now activates only with the same Forge-owned demand that keeps Kilt's GeckoLib structural mixins.");
    }

    /**
     * Rebuilds onInitialize as two independent blocks: an Architectury block needing both
     * isModLoaded and the entrypoint gate, then an AutoModpack block needing only isModLoaded.
     */
    private static void patchKiltFabricCompats(ClassNode cls) {
        MethodNode method = find(cls, "onInitialize", "()V");
        if (method == null) {
            throw new IllegalStateException("Kilt Fabric compats common transform shape mismatch: onInitialize missing");
        }
        clearMethod(method);
        LabelNode architecturyEnd = new LabelNode();
        LabelNode autoModpackEnd = new LabelNode();
        InsnList il = method.instructions;

        // Architectury compat runs only when Architectury is loaded and the entrypoint gate enables it.
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "net/fabricmc/loader/api/FabricLoader", "getInstance", "()Lnet/fabricmc/loader/api/FabricLoader;", true));
        il.add(new LdcInsnNode("architectury"));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "net/fabricmc/loader/api/FabricLoader", "isModLoaded", "(Ljava/lang/String;)Z", true));
        // Each block jumps to its own end label, so a skipped first block still lets the
        // AutoModpack check run.
        il.add(new JumpInsnNode(Opcodes.IFEQ, architecturyEnd));
        il.add(new LdcInsnNode("architectury"));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "FabricCompatEntrypointGate", "shouldEnable", "(Ljava/lang/String;)Z", false));
        il.add(new JumpInsnNode(Opcodes.IFEQ, architecturyEnd));
        il.add(new FieldInsnNode(Opcodes.GETSTATIC, "xyz/bluspring/kilt/compat/fabric/architectury/KiltArchitecturyApiCompat", "INSTANCE", "Lxyz/bluspring/kilt/compat/fabric/architectury/KiltArchitecturyApiCompat;"));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "xyz/bluspring/kilt/compat/fabric/architectury/KiltArchitecturyApiCompat", "initCommon", "()V", false));
        il.add(architecturyEnd);

        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "net/fabricmc/loader/api/FabricLoader", "getInstance", "()Lnet/fabricmc/loader/api/FabricLoader;", true));
        il.add(new LdcInsnNode("automodpack"));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "net/fabricmc/loader/api/FabricLoader", "isModLoaded", "(Ljava/lang/String;)Z", true));
        // No gate call here: a loaded automodpack is enough to reach the static NetworkRegistry
        // call.
        il.add(new JumpInsnNode(Opcodes.IFEQ, autoModpackEnd));
        // With AutoModpack loaded, enable Kilt's vanilla-connection allowance.
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "net/minecraftforge/network/NetworkRegistry", "kilt$enableVanillaConnections", "()V", false));
        il.add(autoModpackEnd);
        il.add(new InsnNode(Opcodes.RETURN));
        // Two stack slots cover the loader instance plus one string argument.
        method.maxStack = 2;
        method.maxLocals = Math.max(method.maxLocals, 1);
        Log.once("fabric-compat-common-entrypoint-gate",
                "KILT-FAIL-010 atomic Fabric-compat entrypoint gate armed: Architectury global event forwarding now shares the same Forge-owned demand gate as its Kilt structural bridge; AutoModpack behavior is unchanged.");
    }

    /**
     * Patches three KeyMappingLookup methods in one pass: put gains an admission guard, every
     * reference return in getAll is recorded, and kilt$isEmpty is replaced by a bridge call. All
     * three must be seen or the method throws.
     */
    private static void patchKeyMappingLookup(ClassNode cls) {
        int getAllReturns = 0;
        boolean isEmptyPatched = false;
        boolean putPatched = false;
        // A class with no methods returns here without the shape check below, so nothing is thrown
        // and nothing is logged.
        if (cls.methods == null) return;

        for (MethodNode method : cls.methods) {
            if ("put".equals(method.name)
                    && "(Lnet/minecraft/class_3675$class_306;Lnet/minecraft/class_304;)V".equals(method.desc)) {
                LabelNode allow = new LabelNode();
                InsnList il = new InsnList();
                // Loads local slot 2, the second declared argument when slot 0 holds the receiver,
                // and passes it to shouldEnroll.
                il.add(new VarInsnNode(Opcodes.ALOAD, 2));
                il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "KeyMappingOwnershipIsolation",
                        "shouldEnroll", "(Ljava/lang/Object;)Z", false));
                // A nonzero result jumps to allow and the original put body runs; zero returns at
                // once, so the mapping is never stored.
                il.add(new JumpInsnNode(Opcodes.IFNE, allow));
                il.add(new InsnNode(Opcodes.RETURN));
                il.add(allow);
                method.instructions.insertBefore(method.instructions.getFirst(), il);
                // Two is a floor; the guard itself pushes only one value.
                method.maxStack = Math.max(method.maxStack, 2);
                putPatched = true;
            } else if ("getAll".equals(method.name)
                    && "(Lnet/minecraft/class_3675$class_306;)Ljava/util/List;".equals(method.desc)) {
                // Inserting before the current ARETURN and then following getNext never revisits
                // the new nodes, so each original return is patched once.
                for (AbstractInsnNode ins = method.instructions.getFirst(); ins != null; ins = ins.getNext()) {
                    if (ins.getOpcode() == Opcodes.ARETURN) {
                        InsnList il = new InsnList();
                        // DUP leaves a copy of the returned list for capture to consume, so the
                        // original reference is still on the stack for ARETURN.
                        il.add(new InsnNode(Opcodes.DUP));
                        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "KeyMappingFallbackState",
                                "capture", "(Ljava/util/List;)V", false));
                        method.instructions.insertBefore(ins, il);
                        method.maxStack = Math.max(method.maxStack, 2);
                        getAllReturns++;
                    }
                }
            } else if ("kilt$isEmpty".equals(method.name) && "()Z".equals(method.desc)) {
                // The original body is discarded; kilt$isEmpty now returns whatever
                // KeyMappingFallbackState.consumeForFallback() yields.
                clearMethod(method);
                method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "KeyMappingFallbackState",
                        "consumeForFallback", "()Z", false));
                method.instructions.add(new InsnNode(Opcodes.IRETURN));
                method.maxStack = 1;
                method.maxLocals = Math.max(method.maxLocals, 1);
                isEmptyPatched = true;
            }
        }

        // The counter only shows that at least one return was patched; for example put found, two
        // returns and kilt$isEmpty found passes, while a missing put throws with all three values
        // in the message.
        if (!putPatched || getAllReturns < 1 || !isEmptyPatched) {
            throw new IllegalStateException("KILT key-domain transform shape mismatch: put=" + putPatched
                    + " getAllReturns=" + getAllReturns + " kilt$isEmpty=" + isEmptyPatched);
        }
        Log.once("key-domain-lookup-admission", "KILT-FAIL-005/006 prevented: Forge KeyMappingLookup now admits only mappings with actual Forge-owned provenance; Kilt CreateInitializer constructors remain byte-for-byte untouched.");
        Log.once("key-routing-transform", "KILT-FAIL-004 prevented: Kilt key fallback follows the current key lookup, not global FORGE_MAP emptiness.");
    }

    /**
     * Replaces register(IEventBus) so it only forwards the receiver and the bus, as two Objects,
     * to DeferredRegisterBridge.register.
     */
    private static void patchDeferredRegister(ClassNode cls) {
        MethodNode method = find(cls, "register", "(Lnet/minecraftforge/eventbus/api/IEventBus;)V");
        if (method == null) throw new IllegalStateException("DeferredRegister.register(IEventBus) not found");

        // Clearing first also drops the original local-variable table; maxLocals stays at least 2
        // for the receiver and the bus.
        clearMethod(method);
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "DeferredRegisterBridge",
                "register", "(Ljava/lang/Object;Ljava/lang/Object;)V", false));
        method.instructions.add(new InsnNode(Opcodes.RETURN));
        method.maxStack = 2;
        method.maxLocals = Math.max(method.maxLocals, 2);
        Log.once("deferred-register-transform", "Canonical DeferredRegister listener correction armed externally (typed RegisterEvent/NewRegistryEvent listeners; no reflective EventDispatcher registration).");
    }

    /**
     * Rebuilds onBake as an explicit loop over the registry: every entry's states are added to the
     * slave identity map, while only entries whose key passes isForgeBakeEligible also get the
     * per-state call and the loot-key lookup. Each entry is bracketed by ForgeFreezeDiagnostics
     * enter and exit calls, and the whole bake by RegistryBakeBridge entered and completed calls.
     */
    private static void patchBlockCallbacks(ClassNode cls) {
        MethodNode method = find(cls, "onBake", "(Lnet/minecraftforge/registries/IForgeRegistryInternal;Lnet/minecraftforge/registries/RegistryManager;)V");
        if (method == null) throw new IllegalStateException("GameData.BlockCallbacks.onBake not found");

        // Cleared first because the rebuilt body reuses fixed local slots 3 to 10 and must not
        // overlap old local-variable entries.
        clearMethod(method);
        InsnList il = method.instructions;
        // directBakeEntered runs before any registry access, and directBakeCompleted is the last
        // call before the final RETURN.
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "RegistryBakeBridge", "directBakeEntered", "()V", false));
        // Slot 1 is the registry argument; the instructions below fetch its slave map keyed by the
        // BLOCKSTATE_TO_ID field and cast it for the method_10205 calls in the state loop.
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new FieldInsnNode(Opcodes.GETSTATIC, "net/minecraftforge/registries/GameData", "BLOCKSTATE_TO_ID",
                "Lnet/minecraft/class_2960;"));
        il.add(new LdcInsnNode(Type.getObjectType("net/minecraftforge/registries/GameData$ClearableObjectIntIdentityMap")));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "net/minecraftforge/registries/IForgeRegistryInternal",
                "getSlaveMap", "(Lnet/minecraft/class_2960;Ljava/lang/Class;)Ljava/lang/Object;", true));
        il.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraftforge/registries/GameData$ClearableObjectIntIdentityMap"));
        // Local layout: 3 holds the slave map, 4 the entry iterator, 5 the current entry, 6 the
        // eligibility flag, 7 its key, 9 the state iterator and 10 the current state.
        il.add(new VarInsnNode(Opcodes.ASTORE, 3));
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/lang/Iterable", "iterator", "()Ljava/util/Iterator;", true));
        il.add(new VarInsnNode(Opcodes.ASTORE, 4));
        // Outer loop: hasNext returning 0 exits to done; each pass ends with GOTO loop after the
        // exit stage call.
        LabelNode loop = new LabelNode();
        LabelNode done = new LabelNode();
        il.add(loop);
        il.add(new VarInsnNode(Opcodes.ALOAD, 4));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z", true));
        il.add(new JumpInsnNode(Opcodes.IFEQ, done));
        il.add(new VarInsnNode(Opcodes.ALOAD, 4));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;", true));
        il.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraft/class_2248"));
        il.add(new VarInsnNode(Opcodes.ASTORE, 5));
        // The flag starts at 0 for each entry, so an entry whose getKey returns null is handled as
        // ineligible.
        il.add(new InsnNode(Opcodes.ICONST_0));
        il.add(new VarInsnNode(Opcodes.ISTORE, 6));
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new VarInsnNode(Opcodes.ALOAD, 5));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "net/minecraftforge/registries/IForgeRegistry", "getKey",
                "(Ljava/lang/Object;)Lnet/minecraft/class_2960;", true));
        il.add(new VarInsnNode(Opcodes.ASTORE, 7));
        LabelNode eligibilityKnown = new LabelNode();
        il.add(new VarInsnNode(Opcodes.ALOAD, 7));
        // With a null key the eligibility call is skipped entirely, since calling method_12836 on
        // null would throw.
        il.add(new JumpInsnNode(Opcodes.IFNULL, eligibilityKnown));
        il.add(new VarInsnNode(Opcodes.ALOAD, 7));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/minecraft/class_2960", "method_12836",
                "()Ljava/lang/String;", false));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "RegistryBakeBridge",
                "isForgeBakeEligible", "(Ljava/lang/String;)Z", false));
        il.add(new VarInsnNode(Opcodes.ISTORE, 6));
        il.add(eligibilityKnown);
        LabelNode ineligibleStage = new LabelNode();
        LabelNode stageEntered = new LabelNode();
        // Eligible entries enter the block-bake stage and the rest enter the block-state-id stage;
        // both paths meet at stageEntered, and the same exitBlockBake call later closes either
        // one.
        il.add(new VarInsnNode(Opcodes.ILOAD, 6));
        il.add(new JumpInsnNode(Opcodes.IFEQ, ineligibleStage));
        il.add(new VarInsnNode(Opcodes.ALOAD, 7));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                "enterBlockBake", "(Ljava/lang/Object;)V", false));
        il.add(new JumpInsnNode(Opcodes.GOTO, stageEntered));
        il.add(ineligibleStage);
        il.add(new VarInsnNode(Opcodes.ALOAD, 7));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                "enterBlockStateIds", "(Ljava/lang/Object;)V", false));
        il.add(stageEntered);
        il.add(new VarInsnNode(Opcodes.ALOAD, 5));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/minecraft/class_2248", "method_9595",
                "()Lnet/minecraft/class_2689;", false));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/minecraft/class_2689", "method_11662",
                "()Lcom/google/common/collect/ImmutableList;", false));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/lang/Iterable", "iterator", "()Ljava/util/Iterator;", true));
        il.add(new VarInsnNode(Opcodes.ASTORE, 9));
        // Inner loop over the list returned by method_11662 on the current entry's method_9595
        // result.
        LabelNode stateLoop = new LabelNode();
        LabelNode stateLoopDone = new LabelNode();
        LabelNode skipStateCache = new LabelNode();
        il.add(stateLoop);
        il.add(new VarInsnNode(Opcodes.ALOAD, 9));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z", true));
        il.add(new JumpInsnNode(Opcodes.IFEQ, stateLoopDone));
        il.add(new VarInsnNode(Opcodes.ALOAD, 9));
        il.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;", true));
        il.add(new TypeInsnNode(Opcodes.CHECKCAST, "net/minecraft/class_2680"));
        il.add(new VarInsnNode(Opcodes.ASTORE, 10));
        // Every state reaches method_10205 on the slave map, whatever the eligibility flag says.
        il.add(new VarInsnNode(Opcodes.ALOAD, 3));
        il.add(new VarInsnNode(Opcodes.ALOAD, 10));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                "net/minecraftforge/registries/GameData$ClearableObjectIntIdentityMap", "method_10205", "(Ljava/lang/Object;)V", false));
        // Only when the flag is nonzero does the state also get method_26200; otherwise the jump
        // to skipStateCache goes straight back to the loop head.
        il.add(new VarInsnNode(Opcodes.ILOAD, 6));
        il.add(new JumpInsnNode(Opcodes.IFEQ, skipStateCache));
        il.add(new VarInsnNode(Opcodes.ALOAD, 10));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/minecraft/class_2680", "method_26200", "()V", false));
        il.add(skipStateCache);
        il.add(new JumpInsnNode(Opcodes.GOTO, stateLoop));
        il.add(stateLoopDone);

        // The loot stage runs only for eligible entries; a zero flag jumps to skipForgeLoot.
        LabelNode skipForgeLoot = new LabelNode();
        il.add(new VarInsnNode(Opcodes.ILOAD, 6));
        il.add(new JumpInsnNode(Opcodes.IFEQ, skipForgeLoot));
        il.add(new VarInsnNode(Opcodes.ALOAD, 7));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                "enterBlockLoot", "(Ljava/lang/Object;)V", false));
        il.add(new VarInsnNode(Opcodes.ALOAD, 5));
        il.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "net/minecraft/class_2248", "method_26162",
                "()Lnet/minecraft/class_2960;", false));
        // The value from method_26162 is not kept; POP drops it so the stack is empty again before
        // the exit call.
        il.add(new InsnNode(Opcodes.POP));
        il.add(skipForgeLoot);
        // Reached on both eligible and ineligible paths, so each entry gets exactly one exit call,
        // keyed by its key or by null.
        il.add(new VarInsnNode(Opcodes.ALOAD, 7));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                "exitBlockBake", "(Ljava/lang/Object;)V", false));
        il.add(new JumpInsnNode(Opcodes.GOTO, loop));
        il.add(done);
        // After the loop the finalize stage uses a fixed string as its key, and the matching
        // exitBlockBake below passes the same string so the two calls pair up.
        il.add(new LdcInsnNode("DebugLevelSourceInjection.initValidStates"));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                "enterBlockFinalize", "(Ljava/lang/Object;)V", false));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "xyz/bluspring/kilt/injections/world/level/levelgen/DebugLevelSourceInjection",
                "initValidStates", "()V", true));
        il.add(new LdcInsnNode("DebugLevelSourceInjection.initValidStates"));
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                "exitBlockBake", "(Ljava/lang/Object;)V", false));
        // Called only once the initValidStates call and its diagnostic exit have returned.
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "RegistryBakeBridge", "directBakeCompleted", "()V", false));
        il.add(new InsnNode(Opcodes.RETURN));
        // Both values are floors raised over the original method's numbers; 11 locals covers slots
        // 0 through 10.
        method.maxStack = Math.max(method.maxStack, 4);
        method.maxLocals = Math.max(method.maxLocals, 11);
        Log.once("registry-bake-transform", "Shared block-registry bake isolation armed as direct TargetForge-parity bytecode: no reflective per-bake replacement loop; Forge side effects remain vanilla + actual Forge-owned only.");
    }

    /**
     * Adds ForgeFreezeDiagnostics stage calls around freezeData, loadRegistry and two freezeData
     * lambdas without removing or reordering any original instruction.
     */
    private static void patchGameDataFreezeDiagnostics(ClassNode cls) {
        MethodNode freeze = find(cls, "freezeData", "()V");
        MethodNode loadRegistry = find(cls, "loadRegistry", "(Lnet/minecraft/class_2960;Lnet/minecraftforge/registries/RegistryManager;Lnet/minecraftforge/registries/RegistryManager;Z)V");
        MethodNode frozenValidate = find(cls, "lambda$freezeData$8", "(Lnet/minecraft/class_2960;Lnet/minecraftforge/registries/ForgeRegistry;)V");
        MethodNode activeBake = find(cls, "lambda$freezeData$9", "(Lnet/minecraft/class_2960;Lnet/minecraftforge/registries/ForgeRegistry;)V");
        // All four lookups are checked before any change, so a shape mismatch throws while the
        // class is still unmodified.
        if (freeze == null || loadRegistry == null || frozenValidate == null || activeBake == null) {
            throw new IllegalStateException("GameData FREEZE_DATA diagnostic transform shape mismatch: freeze=" + (freeze != null)
                    + " loadRegistry=" + (loadRegistry != null) + " frozenLambda=" + (frozenValidate != null)
                    + " activeLambda=" + (activeBake != null));
        }

        // begin is prepended and end goes before every void RETURN, so each normal exit from
        // freezeData reports end.
        insertStaticAtHead(freeze, "ForgeFreezeDiagnostics", "begin", "()V", false);
        insertStaticBeforeReturns(freeze, "ForgeFreezeDiagnostics", "end", "()V", false);
        // Each of these methods gets an enter call at its head and an exit call before each void
        // return, keyed by its local slot 0.
        insertObjectStage(loadRegistry, "enterLoadRegistry", "exitLoadRegistry");
        insertObjectStage(frozenValidate, "enterFrozenValidate", "exitFrozenValidate");
        insertObjectStage(activeBake, "enterActiveBake", "exitActiveBake");
        // Runs after insertObjectStage; the inserted stage calls are owned by
        // ForgeFreezeDiagnostics, so the ForgeRegistry filter below never matches them.
        instrumentActiveRegistryCalls(activeBake);
        Log.once("freeze-diagnostics-transform",
                "Forge COMPLETE/FREEZE_DATA watchdog armed: no registry operation is skipped or timed out; a >5s stall will identify the exact registry/sub-stage.");
    }

    /**
     * Puts an enter stage call just before each ForgeRegistry freeze(), bake() and dump call in
     * the method, passing local slot 0, then requires exactly one of each.
     */
    private static void instrumentActiveRegistryCalls(MethodNode method) {
        int freeze = 0, bake = 0, dump = 0;
        for (AbstractInsnNode ins = method.instructions.getFirst(); ins != null; ins = ins.getNext()) {
            // Only method calls whose owner is exactly ForgeRegistry are considered; a call on an
            // interface or subclass owner is skipped.
            if (!(ins instanceof MethodInsnNode call)
                    || !"net/minecraftforge/registries/ForgeRegistry".equals(call.owner)) continue;
            String stage = null;
            if ("freeze".equals(call.name) && "()V".equals(call.desc)) { stage = "enterActiveFreezeCall"; freeze++; }
            else if ("bake".equals(call.name) && "()V".equals(call.desc)) { stage = "enterActiveBakeCall"; bake++; }
            else if ("dump".equals(call.name)
                    && "(Lnet/minecraft/class_2960;)V".equals(call.desc)) { stage = "enterActiveDumpCall"; dump++; }
            if (stage != null) {
                InsnList il = new InsnList();
                // The receiver and arguments of the target call are already on the stack here, so
                // loading slot 0 adds one slot above them, which the static call then consumes.
                il.add(new VarInsnNode(Opcodes.ALOAD, 0));
                il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                        stage, "(Ljava/lang/Object;)V", false));
                method.instructions.insertBefore(call, il);
                // Raised by one per insertion, with a floor of 3, to cover the extra slot pushed
                // on top of the target call's operands.
                method.maxStack = Math.max(method.maxStack + 1, 3);
            }
        }
        // Any count other than 1, such as two bake calls or none, throws after the calls have
        // already been inserted into the method.
        if (freeze != 1 || bake != 1 || dump != 1) {
            throw new IllegalStateException("GameData active-registry call shape mismatch: freeze=" + freeze
                    + " bake=" + bake + " dump=" + dump);
        }
    }

    /**
     * Wraps a method with enter and exit calls that each pass local slot 0 to
     * ForgeFreezeDiagnostics.
     */
    private static void insertObjectStage(MethodNode method, String enterName, String exitName) {
        InsnList enter = new InsnList();
        enter.add(new VarInsnNode(Opcodes.ALOAD, 0));
        enter.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                enterName, "(Ljava/lang/Object;)V", false));
        method.instructions.insertBefore(method.instructions.getFirst(), enter);
        method.maxStack = Math.max(method.maxStack, 1);
        // Only void RETURN opcodes are matched, so value-returning and throwing exits get no exit
        // call.
        for (AbstractInsnNode ins = method.instructions.getFirst(); ins != null; ins = ins.getNext()) {
            if (ins.getOpcode() == Opcodes.RETURN) {
                InsnList exit = new InsnList();
                exit.add(new VarInsnNode(Opcodes.ALOAD, 0));
                exit.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + "ForgeFreezeDiagnostics",
                        exitName, "(Ljava/lang/Object;)V", false));
                method.instructions.insertBefore(ins, exit);
            }
        }
    }

    /**
     * Prepends one static call; maxStack is not raised, which holds for the no-argument void
     * descriptors passed here.
     */
    private static void insertStaticAtHead(MethodNode method, String bridge, String name, String desc, boolean itf) {
        method.instructions.insertBefore(method.instructions.getFirst(),
                new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + bridge, name, desc, itf));
    }

    /**
     * Places the given static call before every void RETURN; instructions inserted before the
     * current node are not revisited by getNext.
     */
    private static void insertStaticBeforeReturns(MethodNode method, String bridge, String name, String desc, boolean itf) {
        for (AbstractInsnNode ins = method.instructions.getFirst(); ins != null; ins = ins.getNext()) {
            if (ins.getOpcode() == Opcodes.RETURN) {
                method.instructions.insertBefore(ins,
                        new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE + bridge, name, desc, itf));
            }
        }
    }

    /**
     * Rewrites each Bus.bus() followed by Supplier.get() into one EventBusResolver.resolve(enum,
     * $mod) call, and requires exactly one such site across all methods of the class.
     */
    private static void patchEventBusSubscriberResolver(ClassNode cls) {
        int patched = 0;
        if (cls.methods == null) return;
        for (MethodNode method : cls.methods) {
            // next is captured before any edit because the node that follows the match is removed
            // below.
            for (AbstractInsnNode ins = method.instructions.getFirst(); ins != null;) {
                AbstractInsnNode next = ins.getNext();
                if (ins instanceof MethodInsnNode busCall
                        && busCall.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && "net/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus".equals(busCall.owner)
                        && "bus".equals(busCall.name)
                        && "()Ljava/util/function/Supplier;".equals(busCall.desc)) {
                    // The Supplier.get() call must be the very next node; any other node,
                    // including a label or line number, throws.
                    AbstractInsnNode getCall = busCall.getNext();
                    if (!(getCall instanceof MethodInsnNode get)
                            || get.getOpcode() != Opcodes.INVOKEINTERFACE
                            || !"java/util/function/Supplier".equals(get.owner)
                            || !"get".equals(get.name) || !"()Ljava/lang/Object;".equals(get.desc)) {
                        throw new IllegalStateException("Unexpected EventBusSubscriber instruction shape after Bus.bus(): " + getCall);
                    }

                    // $mod is pushed after the enum already on the stack, so resolve sees (enum,
                    // mod) in its declared parameter order.
                    InsnList modOperand = new InsnList();
                    modOperand.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    modOperand.add(new FieldInsnNode(Opcodes.GETFIELD,
                            "xyz/bluspring/kilt/loader/KiltLoader$registerAnnotations$3", "$mod",
                            "Lxyz/bluspring/kilt/loader/mod/ForgeMod;"));
                    method.instructions.insertBefore(busCall, modOperand);

                    MethodInsnNode resolveCall = new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "dev/tribes33/weave/EventBusResolver", "resolve",
                            "(Ljava/lang/Enum;Ljava/lang/Object;)Ljava/lang/Object;", false);
                    // set swaps the bus() call for resolve, and removing get leaves resolve's
                    // Object result exactly where get's result used to be.
                    method.instructions.set(busCall, resolveCall);
                    method.instructions.remove(getCall);
                    // One extra slot holds the $mod value, with a floor of 2 for resolve's two
                    // arguments.
                    method.maxStack = Math.max(method.maxStack + 1, 2);
                    patched++;
                    // Scanning resumes after the new call, because the get node that next pointed
                    // to is no longer in the list.
                    next = resolveCall.getNext();
                    // Continue scanning after replacement.
                }
                ins = next;
            }
        }
        // Zero sites or several sites both throw, with the count found in the message.
        if (patched != 1) {
            throw new IllegalStateException("Expected exactly one EventBusSubscriber Bus.bus() site, patched=" + patched);
        }
        Log.once("eventbus-transform", "ABI-neutral @Mod.EventBusSubscriber bus resolution armed (MOD/FORGE by Enum.name; no Kilt-only Bus.bus() ABI requirement).");
    }

    /**
     * Returns the first method matching both name and descriptor, or null when the class has no
     * method list or none matches.
     */
    private static MethodNode find(ClassNode cls, String name, String desc) {
        if (cls.methods == null) return null;
        for (MethodNode method : cls.methods) {
            if (name.equals(method.name) && desc.equals(method.desc)) return method;
        }
        return null;
    }

    /**
     * Try-catch blocks, local-variable entries and local-variable annotations point at labels in
     * the old instruction list, so they are cleared along with it; maxStack and maxLocals are left
     * for each caller to set.
     */
    private static void clearMethod(MethodNode method) {
        method.instructions.clear();
        if (method.tryCatchBlocks != null) method.tryCatchBlocks.clear();
        if (method.localVariables != null) method.localVariables.clear();
        if (method.visibleLocalVariableAnnotations != null) method.visibleLocalVariableAnnotations.clear();
        if (method.invisibleLocalVariableAnnotations != null) method.invisibleLocalVariableAnnotations.clear();
    }
}
