/*
 * Prunes or rewrites individual injector methods of specific mixins while MixinSquared adjusts
 * their annotations. adjust matches the mixin class and method name against fixed pairs. Some
 * injectors are dropped by returning null when ForgeOwnershipDemandIndex reports no demand for
 * them. Others keep their annotation, but their MethodNode body is replaced in place with ASM tree
 * instructions that call static helpers. Every rewrite starts with clearMethod, appends
 * instructions and sets maxStack and maxLocals by hand, and each decision is logged once under a
 * fixed key.
 */
package dev.tribes33.weave;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;
import com.bawnorton.mixinsquared.api.MixinAnnotationAdjuster;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * MixinSquared annotation adjuster that prunes undemanded Kilt Forge injectors and rewrites
 * selected injector bodies to call Weave's isolation helpers.
 */
public final class KiltDemandAnnotationAdjuster implements MixinAnnotationAdjuster {
    /**
     * Dotted class names compared with the mixinClass argument of adjust; an exact string match is
     * required, so a renamed or repackaged mixin simply falls through untouched.
     */
    private static final String PLAYER = "xyz.bluspring.kilt.forgeinjects.world.entity.player.PlayerInject";
    private static final String REGISTRY_LOADER = "xyz.bluspring.kilt.forgeinjects.resources.RegistryDataLoaderInject";
    private static final String KEY_MAPPING = "xyz.bluspring.kilt.forgeinjects.client.KeyMappingInject";
    private static final String GUI_GRAPHICS =
        "xyz.bluspring.kilt.forgeinjects.client.gui.GuiGraphicsInject";
    private static final String GAME_RENDERER =
        "xyz.bluspring.kilt.forgeinjects.client.renderer.GameRendererInject";
    private static final String RENDER_TYPE =
        "xyz.bluspring.kilt.forgeinjects.client.renderer.RenderTypeInject";
    private static final String ABSTRACT_CONTAINER_SCREEN =
        "xyz.bluspring.kilt.forgeinjects.client.gui.screens.inventory.AbstractContainerScreenInject";

    /**
     * Slash-separated internal names used as owners and descriptors in emitted instructions; they
     * must match the runtime classes exactly, or the rewritten bodies fail when they link.
     */
    private static final String KEY_MAPPING_INTERNAL = "xyz/bluspring/kilt/forgeinjects/client/KeyMappingInject";
    private static final String KEY = "net/minecraft/class_3675$class_306";
    private static final String MAPPING = "net/minecraft/class_304";
    private static final String OPERATION = "com/llamalad7/mixinextras/injector/wrapoperation/Operation";
    private static final String LOCAL_REF = "com/llamalad7/mixinextras/sugar/ref/LocalRef";
    private static final String FORGE_LOOKUP = "net/minecraftforge/client/settings/KeyMappingLookup";
    private static final String ISOLATION = "dev/tribes33/weave/KeyMappingOwnershipIsolation";
    private static final String LOADING_BARRIER = "dev/tribes33/weave/ClientLoadingKeyBarrier";
    private static final String PORTING_BLOCK_MODEL_DESERIALIZER =
        "io.github.fabricators_of_create.porting_lib.models.geometry.mixin.client.BlockModelDeserializerMixin";
    private static final String MODEL_CLEAR_SAFETY = "dev/tribes33/weave/ForgeModelElementClearSafety";
    private static final String GUI_PROJECTION_ISOLATION = "dev/tribes33/weave/ForgeGuiProjectionIsolation";

    /**
     * Runs the three early-riser initializations before adjust can be called on this instance,
     * then records instantiation with a once-only log key.
     */
    public KiltDemandAnnotationAdjuster() {
        PlatformIsolationEarlyRiser.ensureInitialized();
        KiltCoreEarlyRiser.ensureInitialized();
        KiltNamespaceEarlyRiser.ensureInitialized();
        Log.once("adjuster-instantiated", "MixinSquared annotation adjuster instantiated (injector-level demand pruning + safe helper rewriting online).");
    }

    /**
     * Returning the given annotation keeps the injector and returning null drops it. Branches are
     * tested top to bottom and the first match decides. Rewrites change mixinMethod in place
     * before the annotation is returned.
     */
    @Override
    public AdjustableAnnotationNode adjust(List<String> targets, String mixinClass, MethodNode mixinMethod,
                                           AdjustableAnnotationNode annotation) {
        // With an unsupported fingerprint or a null method or annotation, nothing is inspected or
        // changed.
        if (!KiltFingerprint.supported() || mixinMethod == null || annotation == null) return annotation;

        // Only the modelLoading method of this one mixin class is touched; its annotation is kept
        // and the helper call is swapped in by rewritePortingLibCustomGeometryClear.
        if (PORTING_BLOCK_MODEL_DESERIALIZER.equals(mixinClass)
            && "modelLoading".equals(mixinMethod.name)) {
            // Keep the mixin and replace only its List.clear call with a helper that skips
            // already-empty element lists.
            rewritePortingLibCustomGeometryClear(mixinMethod);
            Log.once("porting-custom-model-empty-clear",
                "KILT-FAIL-020 fixed: Porting Lib custom-geometry model loading now skips List.clear() only when the model element list is already empty, preventing immutable-empty-list UOE while preserving normal custom-geometry clearing semantics.");
            return annotation;
        }

        // The injector stays, but its body becomes a direct call to
        // DynamicRegistryIsolation.shouldRegister, so that helper's boolean becomes the method's
        // result.
        if (REGISTRY_LOADER.equals(mixinClass)
            && "kilt$disableEntryRegister".equals(mixinMethod.name)) {
            rewriteDynamicRegistryGuard(mixinMethod);
            Log.once("dynamic-registry-isolation", "Forge dynamic-registry isolation armed: native Fabric namespaces cannot populate Forge biome/structure modifier registries merely because their jars contain Forge data.");
            return annotation;
        }

        // Covers the six names in isForgeTextRenderTypeInjector; a non-matching name in
        // RenderTypeInject falls through to the later checks.
        if (RENDER_TYPE.equals(mixinClass) && isForgeTextRenderTypeInjector(mixinMethod.name)) {
            ForgeOwnershipDemandIndex textDemand = ForgeOwnershipDemandIndex.get();
            // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
            // case, so setting it prunes these injectors even when demand exists.
            if (Boolean.getBoolean("weave.forceVanillaTextRenderTypes") || !textDemand.needsForgeTextRenderTypes()) {
                Log.once("prune-forge-text-rendertypes",
                    "KILT-FAIL-024 isolated: pruned Kilt's six global Forge text RenderType replacements because no genuine Forge-owned class directly uses ForgeRenderTypes text APIs; native Fabric/vanilla text keeps original RenderType identity/state. Override with -Dweave.keepForgeTextRenderTypes=true.");
                return null;
            }
            Log.once("keep-forge-text-rendertypes",
                "KILT-FAIL-024: KEEP Kilt Forge text RenderType replacement family; direct Forge-owned witness(es): "
                    + textDemand.forgeTextRenderTypeDemandWitnessSummary()
                    + ". Use -Dweave.forceVanillaTextRenderTypes=true for a diagnostic forced-isolation A/B.");
            return annotation;
        }

        // Both projection hooks go through one rewrite, which picks the helper method from the
        // hook's name.
        if (GAME_RENDERER.equals(mixinClass)
            && ("kilt$tryGetGuiFarPlane".equals(mixinMethod.name)
            || "kilt$tryMoveGuiFarPlane".equals(mixinMethod.name))) {
            rewriteGuiProjectionHook(mixinMethod);
            Log.once("forge-gui-projection-domain",
                "KILT-FAIL-023 armed: ordinary menus keep vanilla GUI projection; Kilt/Forge expanded GUI depth is enabled only while an actual Forge GUI layer is stacked. Override with -Dweave.keepForgeGuiProjection=true.");
            return annotation;
        }

        // The draw-screen wrapper is kept only when needsScreenRenderBridge reports demand;
        // otherwise null removes it entirely.
        if (GAME_RENDERER.equals(mixinClass)
            && "kilt$callForgeDrawScreenEvent".equals(mixinMethod.name)) {
            ForgeOwnershipDemandIndex guiDemand = ForgeOwnershipDemandIndex.get();
            if (guiDemand.needsScreenRenderBridge()) {
                Log.once("keep-forge-screen-render-domain",
                    "KILT-FAIL-022: KEEP Kilt Forge Screen.render bridge because genuine Forge-owned content demands ScreenEvent or Forge GUI layering.");
                return annotation;
            }
            Log.once("prune-forge-screen-render-domain",
                "KILT-FAIL-022 isolated: pruned Kilt's global Forge Screen.renderWithTooltip wrapper because no genuine Forge-owned mod demands ScreenEvent or Forge GUI layering; native Fabric menus render through their original Fabric/vanilla path.");
            return null;
        }

        // Matches any of the nine names in isForgeRenderTooltipInjector, but only inside
        // GuiGraphicsInject.
        if (GUI_GRAPHICS.equals(mixinClass) && isForgeRenderTooltipInjector(mixinMethod.name)) {
            ForgeOwnershipDemandIndex tooltipDemand = ForgeOwnershipDemandIndex.get();
            if (tooltipDemand.needsRenderTooltipEvents()) {
                Log.once("keep-render-tooltip-domain",
                    "KEEP Kilt Forge RenderTooltipEvent pipeline: an actual Forge-owned class directly demands RenderTooltipEvent semantics.");
                return annotation;
            }
            // Prune only this Forge tooltip event family; other GuiGraphicsInject injectors stay.
            Log.once("prune-render-tooltip-domain",
                "KILT-FAIL-011 prevented: pruned undemanded Kilt Forge RenderTooltipEvent injectors from GuiGraphics; native Fabric tooltip rendering remains in the Fabric domain even when GuiGraphicsInject is pulled in transitively as an ABI provider.");
            return null;
        }

        // The same method name also appears in the tooltip list, but that branch requires
        // GuiGraphicsInject, so this separate check handles the container-screen mixin.
        if (ABSTRACT_CONTAINER_SCREEN.equals(mixinClass)
            && "kilt$wrapTooltipRenderWithStack".equals(mixinMethod.name)) {
            // Keep the host and prune only the tooltip-stack annotation when tooltip events are undemanded.
            if (ForgeOwnershipDemandIndex.get().needsRenderTooltipEvents()) return annotation;
            Log.once("prune-container-tooltip-stack-tracking",
                "KILT-FAIL-011 container boundary isolated: undemanded Forge tooltip-stack tracking is removed while unrelated demanded container/screen hooks remain active.");
            return null;
        }

        // Click and set hooks are matched separately because their bodies use different local slot
        // layouts.
        if (KEY_MAPPING.equals(mixinClass) && "kilt$wrapKeyClick".equals(mixinMethod.name)) {
            // Non-Forge mappings keep the original click call; Forge multi-key fanout only reaches
            // Forge-owned mappings.
            rewriteKeyClickFanout(mixinMethod);
            Log.once("key-domain-click", "KILT-FAIL-005/008 prevented: native Fabric KeyMappings retain vanilla click semantics, and gameplay clicks are held behind Kilt's Forge-loading readiness barrier; only actual Forge-owned mappings participate in Forge multi-key fanout after readiness.");
            return annotation;
        }
        if (KEY_MAPPING.equals(mixinClass) && "kilt$wrapKeySet".equals(mixinMethod.name)) {
            // Same isolation for held-state propagation.
            rewriteKeySetFanout(mixinMethod);
            Log.once("key-domain-set", "KILT-FAIL-005/008 set-state isolation armed: Kilt no longer fans held state into unrelated native Fabric mappings, and pre-ready held=true state is quarantined while releases always pass.");
            return annotation;
        }

        // Every mixin method not matched above returns its annotation unchanged.
        if (!PLAYER.equals(mixinClass) || !"kilt$eatWithPlayer".equals(mixinMethod.name)) {
            return annotation;
        }

        // Only the @Redirect form of this injector is pruned.
        if (!annotation.getClass().getName().endsWith("AdjustableRedirectNode")) return annotation;
        // The redirect is dropped unless the index reports entity-aware food demand; when demand
        // exists, the witness summary is logged and the annotation kept.
        ForgeOwnershipDemandIndex eatDemand = ForgeOwnershipDemandIndex.get();
        if (eatDemand.needsEntityAwareFoodBridge()) {
            Log.once("keep-player-eat",
                "KEEP PlayerInject.kilt$eatWithPlayer: exact Forge-owned semantic witness(es): "
                    + eatDemand.entityAwareFoodDemandWitnessSummary());
            return annotation;
        }
        Log.once("prune-player-eat", "PRUNE PlayerInject.kilt$eatWithPlayer @Redirect: no Forge-only mod demands entity-aware food behavior (KILT-FAIL-001 prevented).");
        return null;
    }

    /** Replaces the single raw List.clear call with the empty-safe helper. */
    private static void rewritePortingLibCustomGeometryClear(MethodNode method) {
        // Counts raw clear calls replaced and helper calls already present, so the final check can
        // tell a first pass from a repeated one.
        int rewritten = 0;
        int alreadyGuarded = 0;
        AbstractInsnNode next;
        // next is read before any replacement because InsnList.set unlinks the old node, and
        // call.getNext() could then no longer continue the walk.
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = next) {
            next = insn.getNext();
            if (!(insn instanceof MethodInsnNode call)) continue;
            // INVOKEINTERFACE List.clear()V consumes just the list receiver, and the static helper
            // takes that same list as its only argument, so the operand stack stays identical and
            // nothing around the call needs changing.
            if (call.getOpcode() == Opcodes.INVOKEINTERFACE && "java/util/List".equals(call.owner)
                && "clear".equals(call.name) && "()V".equals(call.desc)) {
                method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                    MODEL_CLEAR_SAFETY, "clearIfNonEmpty", "(Ljava/util/List;)V", false));
                rewritten++;
            } else if (call.getOpcode() == Opcodes.INVOKESTATIC
                && MODEL_CLEAR_SAFETY.equals(call.owner)
                && "clearIfNonEmpty".equals(call.name)
                && "(Ljava/util/List;)V".equals(call.desc)) {
                // Already rewritten by an earlier pass.
                alreadyGuarded++;
            }
        }
        // Two shapes are accepted: exactly one raw call (first pass) or exactly one guarded call
        // (repeat pass). Any other count throws, such as raw=2 guarded=0 or raw=0 guarded=0. Raw
        // calls found are already replaced by the time the exception is thrown.
        if (rewritten == 1 && alreadyGuarded == 0) return;
        if (rewritten == 0 && alreadyGuarded == 1) return;
        throw new IllegalStateException("KILT-FAIL-020 unexpected Porting Lib modelLoading clear shape: raw="
            + rewritten + ", guarded=" + alreadyGuarded);
    }

    /** Replaces the hook body with a call to the GUI projection helper on the float argument. */
    private static void rewriteGuiProjectionHook(MethodNode method) {
        // The helper's method name is chosen from the hook name: farPlane for the get hook,
        // depthTranslation for the move hook; any other name throws before the body is cleared.
        final String name;
        if ("kilt$tryGetGuiFarPlane".equals(method.name)) {
            name = "farPlane";
        } else if ("kilt$tryMoveGuiFarPlane".equals(method.name)) {
            name = "depthTranslation";
        } else {
            throw new IllegalArgumentException("Unexpected KILT-FAIL-023 projection hook: " + method.name);
        }
        // The new body is just return helper(float in slot 1): load, static call with descriptor
        // (F)F, FRETURN.
        clearMethod(method);
        method.instructions.add(new VarInsnNode(Opcodes.FLOAD, 1));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, GUI_PROJECTION_ISOLATION,
            name, "(F)F", false));
        method.instructions.add(new InsnNode(Opcodes.FRETURN));
        // One float is the most the operand stack ever holds; maxLocals of at least 2 keeps slot 1
        // addressable.
        method.maxStack = 1;
        method.maxLocals = Math.max(method.maxLocals, 2);
    }

    /**
     * Exactly six method names count as text RenderType injectors.
     */
    private static boolean isForgeTextRenderTypeInjector(String name) {
        return "kilt$text".equals(name)
            || "kilt$textIntensity".equals(name)
            || "kilt$textIntensityPolygonOffset".equals(name)
            || "kilt$textPolygonOffset".equals(name)
            || "kilt$textSeeThrough".equals(name)
            || "kilt$textIntensitySeeThrough".equals(name);
    }

    private static boolean isForgeRenderTooltipInjector(String name) {
        // A null name yields false before the string switch, which would otherwise throw on null.
        return name != null && switch (name) {
            case "kilt$wrapTooltipRenderWithStack", "kilt$gatherForgeTooltips", "kilt$storeComponents",
                 "kilt$callPreTooltipRenderEvent", "kilt$useForgeEventFont",
                 "kilt$useForgeEventPositions", "kilt$useForgeColorBackgroundModifyIfApplicable",
                 "kilt$useForgeEventFontInTextRender", "kilt$useForgeEventFontInImageRender" -> true;
            default -> false;
        };
    }

    /** Bytecode form of a guarded {@code kilt$wrapKeyClick}. */
    private static void rewriteKeyClickFanout(MethodNode method) {
        // Slot layout of the rebuilt body: 0 is the key argument, 1 the Operation, 2 the LocalRef,
        // 3 the Forge candidate list, 4 the current mapping, 5 the iterator, 6 the loop candidate.
        // As Java it reads: if suppressClick(arg0) return; current = map.get(arg0); ref.set(null);
        // if (!isForgeOwned(current)) op.call(arg0); if (hasForgeMappings()) for each m in
        // FORGE_MAP.getAll(arg0) if (isForgeOwned(m)) { ref.set(m); op.call(arg0); }
        // ref.set(null).
        clearMethod(method);
        InsnList insns = method.instructions;
        LabelNode proceed = new LabelNode();
        // Return early while the loading barrier suppresses this click.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, LOADING_BARRIER,
            "suppressClick", "(Ljava/lang/Object;)Z", false));
        // IFEQ jumps to proceed when suppressClick returned false. A true result returns at once,
        // so the final LocalRef clear is also skipped.
        insns.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        insns.add(new InsnNode(Opcodes.RETURN));
        insns.add(proceed);
        // The lookup reads a static Map field of the mixin class and casts the entry for the key
        // to MAPPING. A missing entry yields null, which CHECKCAST lets through.
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, KEY_MAPPING_INTERNAL, "field_1658", "Ljava/util/Map;"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map",
            "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, MAPPING));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 4)); // current KeyMapping

        // Clearing the reference before the plain call means that call sees null. The loop sets
        // the reference to each Forge candidate just before that candidate's call.
        setLocalRef(insns, 2, null);
        LabelNode afterCurrent = new LabelNode();
        insns.add(new VarInsnNode(Opcodes.ALOAD, 4));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ISOLATION,
            "isForgeOwned", "(Ljava/lang/Object;)Z", false));
        // IFNE skips the direct call when the current mapping is Forge-owned, so such a mapping is
        // reached only through the loop below.
        insns.add(new JumpInsnNode(Opcodes.IFNE, afterCurrent));
        callClick(insns, 1, 0);
        insns.add(afterCurrent);

        LabelNode done = new LabelNode();
        // When hasForgeMappings returns false, control jumps to done, and FORGE_MAP and getAll are
        // never touched.
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ISOLATION,
            "hasForgeMappings", "()Z", false));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, done));
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, KEY_MAPPING_INTERNAL, "FORGE_MAP",
            "L" + FORGE_LOOKUP + ";"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, FORGE_LOOKUP,
            "getAll", "(L" + KEY + ";)Ljava/util/List;", false));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 3)); // Forge candidate list

        // loop re-tests hasNext, afterLoop ends the iteration and next skips a candidate; all
        // three are fresh labels placed once each in the list.
        LabelNode loop = new LabelNode();
        LabelNode afterLoop = new LabelNode();
        LabelNode next = new LabelNode();
        insns.add(new VarInsnNode(Opcodes.ALOAD, 3));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List",
            "iterator", "()Ljava/util/Iterator;", true));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 5)); // iterator
        insns.add(loop);
        insns.add(new VarInsnNode(Opcodes.ALOAD, 5));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator",
            "hasNext", "()Z", true));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, afterLoop));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 5));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator",
            "next", "()Ljava/lang/Object;", true));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, MAPPING));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 6));

        insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ISOLATION,
            "isForgeOwned", "(Ljava/lang/Object;)Z", false));
        // Non-Forge candidates jump straight to next, so they get neither the reference update nor
        // a call.
        insns.add(new JumpInsnNode(Opcodes.IFEQ, next));
        setLocalRefFromLocal(insns, 2, 6);
        // The Operation is called with the original key argument from slot 0 on every iteration,
        // not with the candidate; the candidate is passed only through the LocalRef.
        callClick(insns, 1, 0);
        insns.add(next);
        insns.add(new JumpInsnNode(Opcodes.GOTO, loop));
        insns.add(afterLoop);
        // afterLoop and done are adjacent, so the loop exit and the no-Forge-mappings path both
        // reach the final clear.
        insns.add(done);

        setLocalRef(insns, 2, null);
        insns.add(new InsnNode(Opcodes.RETURN));

        // Math.max keeps any larger limit the original method had; at least 7 locals covers slots
        // 0 through 6 used above.
        method.maxStack = 6;
        method.maxLocals = Math.max(method.maxLocals, 7);
    }

    /** Bytecode form of a guarded {@code kilt$wrapKeySet}. */
    private static void rewriteKeySetFanout(MethodNode method) {
        // Same shape as the click rewrite, shifted by one slot for the boolean argument: 0 key, 1
        // held flag, 2 Operation, 3 LocalRef, 4 candidate list, 5 current mapping, 6 iterator, 7
        // loop candidate.
        clearMethod(method);
        InsnList insns = method.instructions;
        LabelNode proceed = new LabelNode();
        // Return early while the loading barrier suppresses this state change.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // suppressSet receives the boolean as well as the key, so the barrier can decide
        // differently for held and released state.
        insns.add(new VarInsnNode(Opcodes.ILOAD, 1));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, LOADING_BARRIER,
            "suppressSet", "(Ljava/lang/Object;Z)Z", false));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
        insns.add(new InsnNode(Opcodes.RETURN));
        insns.add(proceed);
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, KEY_MAPPING_INTERNAL, "field_1658", "Ljava/util/Map;"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map",
            "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, MAPPING));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 5)); // current KeyMapping

        setLocalRef(insns, 3, null);
        LabelNode afterCurrent = new LabelNode();
        insns.add(new VarInsnNode(Opcodes.ALOAD, 5));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ISOLATION,
            "isForgeOwned", "(Ljava/lang/Object;)Z", false));
        insns.add(new JumpInsnNode(Opcodes.IFNE, afterCurrent));
        // Slots 2, 0 and 1 forward the Operation, the key and the held flag, so the original set
        // call receives unchanged arguments.
        callSet(insns, 2, 0, 1);
        insns.add(afterCurrent);

        LabelNode done = new LabelNode();
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ISOLATION,
            "hasForgeMappings", "()Z", false));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, done));
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, KEY_MAPPING_INTERNAL, "FORGE_MAP",
            "L" + FORGE_LOOKUP + ";"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, FORGE_LOOKUP,
            "getAll", "(L" + KEY + ";)Ljava/util/List;", false));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 4)); // Forge candidate list

        insns.add(new VarInsnNode(Opcodes.ALOAD, 4));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List",
            "iterator", "()Ljava/util/Iterator;", true));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 6)); // iterator
        LabelNode loop = new LabelNode();
        LabelNode afterLoop = new LabelNode();
        LabelNode next = new LabelNode();
        insns.add(loop);
        insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator",
            "hasNext", "()Z", true));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, afterLoop));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator",
            "next", "()Ljava/lang/Object;", true));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, MAPPING));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 7));

        insns.add(new VarInsnNode(Opcodes.ALOAD, 7));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ISOLATION,
            "isForgeOwned", "(Ljava/lang/Object;)Z", false));
        insns.add(new JumpInsnNode(Opcodes.IFEQ, next));
        // The candidate from slot 7 goes into the LocalRef in slot 3 before the Operation call,
        // matching the click loop's order.
        setLocalRefFromLocal(insns, 3, 7);
        callSet(insns, 2, 0, 1);
        insns.add(next);
        insns.add(new JumpInsnNode(Opcodes.GOTO, loop));
        insns.add(afterLoop);
        insns.add(done);

        setLocalRef(insns, 3, null);
        insns.add(new InsnNode(Opcodes.RETURN));

        // At least 8 locals covers slots 0 through 7 used above.
        method.maxStack = 7;
        method.maxLocals = Math.max(method.maxLocals, 8);
    }

    /**
     * Emits op.call(new Object[]{ local[enabled] }) with the Operation read from slot operation.
     * Both callers pass 1 and 0.
     */
    private static void callClick(InsnList insns, int operation, int enabled) {
        insns.add(new VarInsnNode(Opcodes.ALOAD, operation));
        insns.add(new InsnNode(Opcodes.ICONST_1));
        insns.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        // DUP keeps a copy of the array under the index and value, so it is still on the stack for
        // the call after AASTORE consumes one reference.
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new InsnNode(Opcodes.ICONST_0));
        insns.add(new VarInsnNode(Opcodes.ALOAD, enabled));
        insns.add(new InsnNode(Opcodes.AASTORE));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, OPERATION,
            "call", "([Ljava/lang/Object;)Ljava/lang/Object;", true));
        // Operation.call returns an Object; POP drops it because both rebuilt hooks return void.
        insns.add(new InsnNode(Opcodes.POP));
    }

    /**
     * Two-element variant: slot enabled fills index 0 and the int slot held fills index 1. The
     * boolean is boxed with Boolean.valueOf because an Object array stores only references.
     */
    private static void callSet(InsnList insns, int operation, int enabled, int held) {
        insns.add(new VarInsnNode(Opcodes.ALOAD, operation));
        insns.add(new InsnNode(Opcodes.ICONST_2));
        insns.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new InsnNode(Opcodes.ICONST_0));
        insns.add(new VarInsnNode(Opcodes.ALOAD, enabled));
        insns.add(new InsnNode(Opcodes.AASTORE));
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new InsnNode(Opcodes.ICONST_1));
        insns.add(new VarInsnNode(Opcodes.ILOAD, held));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Boolean",
            "valueOf", "(Z)Ljava/lang/Boolean;", false));
        insns.add(new InsnNode(Opcodes.AASTORE));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, OPERATION,
            "call", "([Ljava/lang/Object;)Ljava/lang/Object;", true));
        insns.add(new InsnNode(Opcodes.POP));
    }

    /**
     * Emits ref.set(null) on the LocalRef read from slot ref; the call needs the receiver and one
     * argument on the stack.
     */
    private static void setLocalRef(InsnList insns, int ref, Object value) {
        insns.add(new VarInsnNode(Opcodes.ALOAD, ref));
        insns.add(new InsnNode(Opcodes.ACONST_NULL));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, LOCAL_REF,
            "set", "(Ljava/lang/Object;)V", true));
    }

    /**
     * Emits ref.set(local[source]), so the LocalRef receives whatever reference that slot holds at
     * that point.
     */
    private static void setLocalRefFromLocal(InsnList insns, int ref, int source) {
        insns.add(new VarInsnNode(Opcodes.ALOAD, ref));
        insns.add(new VarInsnNode(Opcodes.ALOAD, source));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, LOCAL_REF,
            "set", "(Ljava/lang/Object;)V", true));
    }

    /** Replaces the body with a call to {@code DynamicRegistryIsolation.shouldRegister}. */
    private static void rewriteDynamicRegistryGuard(MethodNode method) {
        // Slots 0 to 4 are forwarded in order as five Object arguments, and the boolean result is
        // returned directly with IRETURN.
        clearMethod(method);
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 2));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 3));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 4));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "dev/tribes33/weave/DynamicRegistryIsolation",
            "shouldRegister", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z", false));
        method.instructions.add(new InsnNode(Opcodes.IRETURN));
        // Five loads are the deepest the stack gets; at least five locals covers slots 0 through
        // 4.
        method.maxStack = 5;
        method.maxLocals = Math.max(method.maxLocals, 5);
    }

    /**
     * Try-catch blocks and local-variable tables point at labels from the old body. Left in place
     * after the instructions are cleared, they would refer to labels no longer in the list, so
     * each list is emptied when it is not null.
     */
    private static void clearMethod(MethodNode method) {
        method.instructions.clear();
        if (method.tryCatchBlocks != null) method.tryCatchBlocks.clear();
        if (method.localVariables != null) method.localVariables.clear();
        if (method.visibleLocalVariableAnnotations != null) method.visibleLocalVariableAnnotations.clear();
        if (method.invisibleLocalVariableAnnotations != null) method.invisibleLocalVariableAnnotations.clear();
    }
}
