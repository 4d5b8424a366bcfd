/*
 * Decides, for each particle class, whether its render may take a GPU path, run on a worker CPU
 * thread or must stay synchronous, and whether its tick may run on a worker, by scanning the
 * class's bytecode with ASM. classify is the entry point: classes the ownership index does not
 * report get an async answer at once, and the others are analysed once and memoised by normalised
 * name. Analysis reads class bytes from the owned jars, walks the superclass chain up to the
 * vanilla particle bases, finds the render override by descriptor and every candidate tick method,
 * then applies instruction scans that follow calls into the same class behind a per-path recursion
 * guard. Loaded bytes and failed lookups are kept in shared concurrent maps, so superclass lookups
 * are reused across analyses.
 */
package dev.tribes33.weave;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

final class ForgeParticleBehaviorClassifier {
    private static final String TEXTURE_SHEET = "net/minecraft/client/particle/TextureSheetParticle";
    private static final String PARTICLE = "net/minecraft/client/particle/Particle";
    private static final String VERTEX_CONSUMER = "com/mojang/blaze3d/vertex/VertexConsumer";
    private static final String CAMERA = "net/minecraft/client/Camera";
    /**
     * Descriptor of a render(VertexConsumer, Camera, float) method returning void;
     * firstMethodOverride matches on this alone, so a render override is found whatever its name.
     */
    private static final String RENDER_DESC = "(L" + VERTEX_CONSUMER + ";L" + CAMERA + ";F)V";

    /**
     * analyzeForgeOwnedClass picks GPU only for recognised billboards, ASYNC_CPU when the worker
     * render checks pass, and keeps SYNC for anything it cannot prove.
     */
    enum RenderLane {
        GPU,
        ASYNC_CPU,
        SYNC
    }

    enum TickLane {
        ASYNC,
        SYNC
    }

    /**
     * reason joins the render and tick tags with a semicolon, e.g.
     * "inherited-texture-sheet-billboard;tick-local-state-safe"; early exits carry a single tag
     * such as "null-class".
     */
    static final class Decision {
        final RenderLane render;
        final TickLane tick;
        final String reason;

        Decision(RenderLane render, TickLane tick, String reason) {
            this.render = render;
            this.tick = tick;
            this.reason = reason;
        }
    }

    /**
     * Keeps the declaring class with the method because the recursive scans resolve same-class
     * calls against owner.name.
     */
    private record MethodOwner(ClassNode owner, MethodNode method) {
    }

    /**
     * nodes runs from the analysed class upward; names is used for membership and can hold a
     * vanilla base that is only represented by a synthetic node.
     */
    private record Hierarchy(List<ClassNode> nodes, Set<String> names) {
        boolean contains(String name) {
            return names.contains(name);
        }
    }

    /**
     * Keyed by normalised binary name; only owned classes enter, and computeIfAbsent runs the
     * analysis at most once per key, failures included.
     */
    private static final Map<String, Decision> CACHE = new ConcurrentHashMap<>();
    /**
     * Raw class bytes by internal name, filled both for analysed classes and for superclasses that
     * hierarchy loads; entries are never removed.
     */
    private static final Map<String, byte[]> CLASS_BYTES = new ConcurrentHashMap<>();
    /**
     * Names found in no jar, so a repeated lookup for an unresolvable superclass skips rescanning
     * every jar.
     */
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    private ForgeParticleBehaviorClassifier() {
    }

    /**
     * Null gives SYNC/SYNC; non-owned classes get ASYNC_CPU/ASYNC without touching the cache, a
     * new Decision per call.
     */
    static Decision classify(Class<?> particleClass) {
        if (particleClass == null) {
            return new Decision(RenderLane.SYNC, TickLane.SYNC, "null-class");
        }
        // Hidden-class suffixes are stripped so every runtime variant of one class shares a single
        // cache entry.
        String className = normalizeRuntimeName(particleClass.getName());
        if (!ForgeOwnershipDemandIndex.get().isForgeOwnedRuntimeClassName(className)) {
            return new Decision(RenderLane.ASYNC_CPU, TickLane.ASYNC, "not-forge-owned");
        }
        return CACHE.computeIfAbsent(className, ForgeParticleBehaviorClassifier::analyzeForgeOwnedClass);
    }

    static boolean canGpuRender(Class<?> particleClass) {
        return classify(particleClass).render == RenderLane.GPU;
    }

    /**
     * Check order matters: non-owned classes never force sync, and allowAsyncForgeParticles wins
     * over forceSyncForgeParticles when both system properties are set; the properties are reread
     * on each call.
     */
    static boolean shouldForceRenderSync(Class<?> particleClass) {
        if (particleClass == null) {
            return false;
        }
        String name = normalizeRuntimeName(particleClass.getName());
        if (!ForgeOwnershipDemandIndex.get().isForgeOwnedRuntimeClassName(name)) {
            return false;
        }
        if (Boolean.getBoolean("weave.allowAsyncForgeParticles")) {
            return false;
        }
        if (Boolean.getBoolean("weave.forceSyncForgeParticles")) {
            return true;
        }
        return classify(particleClass).render == RenderLane.SYNC;
    }

    /**
     * Same order as shouldForceRenderSync, but the fallback reads the tick lane instead of the
     * render lane.
     */
    static boolean shouldForceTickSync(Class<?> particleClass) {
        if (particleClass == null) {
            return false;
        }
        String name = normalizeRuntimeName(particleClass.getName());
        if (!ForgeOwnershipDemandIndex.get().isForgeOwnedRuntimeClassName(name)) {
            return false;
        }
        if (Boolean.getBoolean("weave.allowAsyncForgeParticles")) {
            return false;
        }
        if (Boolean.getBoolean("weave.forceSyncForgeParticles")) {
            return true;
        }
        return classify(particleClass).tick == TickLane.SYNC;
    }

    /**
     * Render starts as SYNC and only a hierarchy reaching the texture-sheet base can lift it; the
     * tick lane is decided independently. Any exception yields SYNC/SYNC, which classify then
     * caches like a normal result.
     */
    private static Decision analyzeForgeOwnedClass(String className) {
        // Binary names use dots; jar entries and ASM names use slashes, e.g. "a.b.Spark" becomes
        // "a/b/Spark".
        byte[] bytes = originalClassBytes(className.replace('.', '/'));
        if (bytes == null) {
            Decision d = new Decision(RenderLane.SYNC, TickLane.SYNC, "class-bytes-unavailable");
            logDecision(className, d);
            return d;
        }
        try {
            ClassNode owner = parse(bytes);
            Hierarchy hierarchy = hierarchy(owner);
            RenderLane render = RenderLane.SYNC;
            String renderReason = "unknown-render-contract";
            // When no owned class declares a method with RENDER_DESC, firstMethodOverride returns
            // null and the inherited base render is taken as a GPU billboard.
            if (hierarchy.contains(TEXTURE_SHEET)) {
                MethodOwner renderMethod = firstMethodOverride(hierarchy, RENDER_DESC);
                if (renderMethod == null || TEXTURE_SHEET.equals(renderMethod.owner.name)) {
                    render = RenderLane.GPU;
                    renderReason = "inherited-texture-sheet-billboard";
                } else if (isGenericGpuBillboard(renderMethod.owner, renderMethod.method)) {
                    render = RenderLane.GPU;
                    renderReason = "custom-four-vertex-billboard";
                } else if (isWorkerRenderSafe(renderMethod.owner, renderMethod.method)) {
                    render = RenderLane.ASYNC_CPU;
                    renderReason = "isolated-worker-render-safe";
                }
            }

            TickLane tick = classifyTick(hierarchy);
            String tickReason = tick == TickLane.ASYNC ? "tick-local-state-safe" : "tick-global-or-unknown-state";
            Decision d = new Decision(render, tick, renderReason + ";" + tickReason);
            logDecision(className, d);
            return d;
        } catch (Throwable t) {
            Log.debug("Forge particle semantic classification failed for " + className + ": " + t);
            Decision d = new Decision(RenderLane.SYNC, TickLane.SYNC, "analysis-failed");
            logDecision(className, d);
            return d;
        }
    }

    private static TickLane classifyTick(Hierarchy hierarchy) {
        // Every method that may be the tick must be worker-safe. No custom tick, as when only the
        // vanilla bases tick, counts as worker-safe.
        for (MethodOwner tick : findTickOverrides(hierarchy)) {
            // The first failing candidate decides; because candidates include any non-private
            // instance ()V method, a helper that is not the tick can still force SYNC.
            if (!isTickWorkerSafe(tick.owner, tick.method)) {
                return TickLane.SYNC;
            }
        }
        return TickLane.ASYNC;
    }

    /**
     * Checks run cheapest-to-reject first: no field writes or unsafe owners, no disallowed
     * rotations, a camera-facing basis, then the vertex shape. Example: four inline position calls
     * plus uv, colour and light writes pass; four positions without a light write reach the
     * inlineVertices != 0 test and fail.
     */
    private static boolean isGenericGpuBillboard(ClassNode owner, MethodNode render) {
        if (render == null || render.instructions == null) {
            return false;
        }
        if (containsUnsafeRenderState(owner, render, new HashSet<>())) {
            return false;
        }
        if (!orientationCompatible(owner, render, new HashSet<>())) {
            return false;
        }
        if (!hasBillboardCameraBasis(render)) {
            return false;
        }

        int inlineVertices = countVertexStarts(render);
        if (inlineVertices == 4 && hasStandardVertexAttributes(render)) {
            return true;
        }
        if (inlineVertices != 0) {
            return false;
        }

        // Vertex emission may live in a helper of the same class. We only
        // allow that shape when a single VertexConsumer-taking helper is called
        // four times and emits one vertex with the standard attribute writes.
        Map<String, Integer> helperCalls = new LinkedHashMap<>();
        // Counts calls to same-class methods whose descriptor mentions VertexConsumer, keyed by
        // name plus descriptor; a call to render itself is skipped.
        for (AbstractInsnNode x = render.instructions.getFirst(); x != null; x = x.getNext()) {
            if (!(x instanceof MethodInsnNode mi) || !owner.name.equals(mi.owner)) {
                continue;
            }
            MethodNode callee = find(owner, mi.name, mi.desc);
            if (callee == null || callee == render || !descriptorContainsVertexConsumer(mi.desc)) {
                continue;
            }
            helperCalls.merge(mi.name + mi.desc, 1, Integer::sum);
        }
        // No helper, or two different helpers, rules out the one-helper-four-calls shape.
        if (helperCalls.size() != 1) {
            return false;
        }
        Map.Entry<String, Integer> helper = helperCalls.entrySet().iterator().next();
        if (helper.getValue() != 4) {
            return false;
        }
        // findByKey searches only the class's own methods, so a helper declared in a superclass
        // gives null here and the class is rejected.
        MethodNode quadHelper = findByKey(owner, helper.getKey());
        return quadHelper != null
                && countVertexStarts(quadHelper) == 1
                && hasStandardVertexAttributes(quadHelper)
                && !containsUnsafeRenderState(owner, quadHelper, new HashSet<>());
    }

    /**
     * Requires four things in order: no field writes or unsafe owners, at least one reachable
     * position call, only the four accepted VertexConsumer descriptors, and calls only to
     * whitelisted owners.
     */
    private static boolean isWorkerRenderSafe(ClassNode owner, MethodNode render) {
        if (render == null || render.instructions == null) {
            return false;
        }
        if (containsUnsafeRenderState(owner, render, new HashSet<>())) {
            return false;
        }
        if (!hasReachableVertexEmission(owner, render, new HashSet<>())) {
            return false;
        }
        if (!hasOnlyStandardVertexConsumerCalls(owner, render, new HashSet<>())) {
            return false;
        }
        return hasOnlyWorkerSafeCalls(owner, render, new HashSet<>());
    }

    /**
     * Requires one Camera call returning Vec3 and one returning Quaternionf, as a camera-facing
     * quad needs both; only render's own instructions are scanned, not its helpers.
     */
    private static boolean hasBillboardCameraBasis(MethodNode render) {
        boolean vec3 = false;
        boolean quaternion = false;
        for (AbstractInsnNode x = render.instructions.getFirst(); x != null; x = x.getNext()) {
            if (!(x instanceof MethodInsnNode mi) || !CAMERA.equals(mi.owner)) {
                continue;
            }
            vec3 |= mi.desc.endsWith("Lnet/minecraft/world/phys/Vec3;");
            quaternion |= mi.desc.endsWith("Lorg/joml/Quaternionf;");
        }
        return vec3 && quaternion;
    }

    /**
     * seen guards the current call path only: the key is removed in finally, so a method reached
     * through another branch is scanned again, while a cycle contributes no emission. Only
     * same-class callees taking or returning a VertexConsumer are followed.
     */
    private static boolean hasReachableVertexEmission(ClassNode owner, MethodNode method, Set<String> seen) {
        String key = owner.name + "." + method.name + method.desc;
        if (!seen.add(key)) {
            return false;
        }
        try {
            if (countVertexStarts(method) > 0) {
                return true;
            }
            for (AbstractInsnNode x = method.instructions.getFirst(); x != null; x = x.getNext()) {
                if (!(x instanceof MethodInsnNode mi) || !owner.name.equals(mi.owner)) {
                    continue;
                }
                MethodNode callee = find(owner, mi.name, mi.desc);
                if (callee != null && descriptorContainsVertexConsumer(mi.desc)
                        && hasReachableVertexEmission(owner, callee, seen)) {
                    return true;
                }
            }
            return false;
        } finally {
            seen.remove(key);
        }
    }

    /**
     * A cycle returns true because it adds no new calls. Accepted writes are position (DDD), uv
     * (FF), colour (FFFF) and packed light (I); any other VertexConsumer descriptor, such as (FFF)
     * or ()V, fails.
     */
    private static boolean hasOnlyStandardVertexConsumerCalls(ClassNode owner, MethodNode method, Set<String> seen) {
        String key = owner.name + "." + method.name + method.desc;
        if (!seen.add(key)) {
            return true;
        }
        try {
            for (AbstractInsnNode x = method.instructions.getFirst(); x != null; x = x.getNext()) {
                if (!(x instanceof MethodInsnNode mi)) {
                    continue;
                }
                if (VERTEX_CONSUMER.equals(mi.owner)) {
                    String d = mi.desc;
                    boolean allowed = d.startsWith("(DDD)Lcom/mojang/blaze3d/vertex/VertexConsumer;")
                            || d.equals("(FF)Lcom/mojang/blaze3d/vertex/VertexConsumer;")
                            || d.equals("(FFFF)Lcom/mojang/blaze3d/vertex/VertexConsumer;")
                            || d.equals("(I)Lcom/mojang/blaze3d/vertex/VertexConsumer;");
                    if (!allowed) {
                        return false;
                    }
                    continue;
                }
                if (owner.name.equals(mi.owner)) {
                    MethodNode callee = find(owner, mi.name, mi.desc);
                    if (callee != null && descriptorContainsVertexConsumer(mi.desc)
                            && !hasOnlyStandardVertexConsumerCalls(owner, callee, seen)) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            seen.remove(key);
        }
    }

    /**
     * Unlike the other scans, every resolvable same-class callee is followed, whatever its
     * descriptor. Outside calls must target the vertex consumer, camera, particle package, Mth,
     * Vec3, JOML or java/lang.
     */
    private static boolean hasOnlyWorkerSafeCalls(ClassNode owner, MethodNode method, Set<String> seen) {
        String key = owner.name + "." + method.name + method.desc;
        if (!seen.add(key)) {
            return true;
        }
        try {
            for (AbstractInsnNode x = method.instructions.getFirst(); x != null; x = x.getNext()) {
                if (!(x instanceof MethodInsnNode mi)) {
                    continue;
                }
                String mo = mi.owner;
                if (owner.name.equals(mo)) {
                    MethodNode callee = find(owner, mi.name, mi.desc);
                    if (callee != null && !hasOnlyWorkerSafeCalls(owner, callee, seen)) {
                        return false;
                    }
                } else if (!VERTEX_CONSUMER.equals(mo)
                        && !CAMERA.equals(mo)
                        && !isParticleBaseOwner(mo)
                        && !mo.equals("net/minecraft/util/Mth")
                        && !mo.equals("net/minecraft/world/phys/Vec3")
                        && !mo.startsWith("org/joml/")
                        && !mo.startsWith("java/lang/")) {
                    return false;
                }
            }
            return true;
        } finally {
            seen.remove(key);
        }
    }

    /**
     * Any PUTFIELD or PUTSTATIC counts as unsafe, including writes to the particle's own fields,
     * as does any field access or call on an unsafe owner; a cycle adds nothing.
     */
    private static boolean containsUnsafeRenderState(ClassNode owner, MethodNode method, Set<String> seen) {
        String key = owner.name + "." + method.name + method.desc;
        if (!seen.add(key)) {
            return false;
        }
        try {
            for (AbstractInsnNode x = method.instructions.getFirst(); x != null; x = x.getNext()) {
                int op = x.getOpcode();
                if (x instanceof FieldInsnNode field) {
                    if (op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC) {
                        return true;
                    }
                    if (isUnsafeRenderOwner(field.owner)) {
                        return true;
                    }
                } else if (x instanceof MethodInsnNode mi) {
                    if (isUnsafeRenderOwner(mi.owner)) {
                        return true;
                    }
                    if (owner.name.equals(mi.owner)) {
                        MethodNode callee = find(owner, mi.name, mi.desc);
                        if (callee != null && descriptorContainsVertexConsumer(mi.desc)
                                && containsUnsafeRenderState(owner, callee, seen)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } finally {
            seen.remove(key);
        }
    }

    /**
     * Rotations about X and the combined rotations are rejected; rotateY passes only with a
     * constant angle near pi, e.g. rotateY(3.1415927f) passes while rotateY(angle) from a field
     * fails. rotateZ and other methods pass.
     */
    private static boolean orientationCompatible(ClassNode owner, MethodNode method, Set<String> seen) {
        String key = owner.name + "." + method.name + method.desc;
        if (!seen.add(key)) {
            return true;
        }
        try {
            for (AbstractInsnNode x = method.instructions.getFirst(); x != null; x = x.getNext()) {
                if (!(x instanceof MethodInsnNode mi)) {
                    continue;
                }
                if ("org/joml/Quaternionf".equals(mi.owner)) {
                    if ("rotateX".equals(mi.name)
                            || "rotateXYZ".equals(mi.name)
                            || "rotateZYX".equals(mi.name)
                            || "rotateYXZ".equals(mi.name)) {
                        return false;
                    }
                    if ("rotateY".equals(mi.name) && !precededByPiConstant(x)) {
                        return false;
                    }
                }
                if (owner.name.equals(mi.owner)) {
                    MethodNode callee = find(owner, mi.name, mi.desc);
                    if (callee != null && descriptorContainsVertexConsumer(mi.desc)
                            && !orientationCompatible(owner, callee, seen)) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            seen.remove(key);
        }
    }

    /**
     * Pseudo-instructions such as labels report opcode -1 and are skipped so the nearest real
     * instruction is tested. The tolerance admits float pi, about 8.7e-8 from Math.PI, but not
     * 3.14, which is 0.0016 away; the constant must come from an LDC.
     */
    private static boolean precededByPiConstant(AbstractInsnNode call) {
        AbstractInsnNode x = call.getPrevious();
        while (x != null && x.getOpcode() < 0) {
            x = x.getPrevious();
        }
        if (!(x instanceof LdcInsnNode ldc) || !(ldc.cst instanceof Number n)) {
            return false;
        }
        return Math.abs(n.doubleValue() - Math.PI) < 0.0002D;
    }

    /**
     * Scans only this method's own instructions: static writes fail, instance writes must target
     * the declaring class or the particle package, and calls must go to allowed owners, java/lang
     * or java/util/random. Field reads are checked only against the unsafe list.
     */
    private static boolean isTickWorkerSafe(ClassNode owner, MethodNode tick) {
        if (tick == null || tick.instructions == null) {
            return false;
        }
        for (AbstractInsnNode x = tick.instructions.getFirst(); x != null; x = x.getNext()) {
            int op = x.getOpcode();
            if (x instanceof FieldInsnNode field) {
                if (op == Opcodes.PUTSTATIC) {
                    return false;
                }
                if (op == Opcodes.PUTFIELD && !owner.name.equals(field.owner) && !isParticleBaseOwner(field.owner)) {
                    return false;
                }
                // The unsafe test runs before the allow test, so a ParticleEngine access fails
                // even though its package prefix is otherwise allowed.
                if (isUnsafeTickOwner(field.owner)) {
                    return false;
                }
            } else if (x instanceof MethodInsnNode mi) {
                if (isUnsafeTickOwner(mi.owner)) {
                    return false;
                }
                if (!isAllowedTickOwner(owner.name, mi.owner)
                        && !mi.owner.startsWith("java/lang/")
                        && !mi.owner.startsWith("java/util/random/")) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isAllowedTickOwner(String particle, String owner) {
        if (particle.equals(owner)) {
            return true;
        }
        if (isParticleBaseOwner(owner)) {
            return true;
        }
        return owner.equals("net/minecraft/client/particle/SpriteSet")
                || owner.equals("net/minecraft/client/renderer/texture/TextureAtlasSprite")
                || owner.equals("net/minecraft/util/Mth")
                || owner.startsWith("org/joml/")
                || owner.equals("java/lang/Math")
                || owner.equals("java/lang/Object");
    }

    /**
     * A package prefix, so it matches every class there, including SpriteSet and ParticleEngine;
     * callers that must exclude some of them check the unsafe lists first.
     */
    private static boolean isParticleBaseOwner(String owner) {
        return owner != null && owner.startsWith("net/minecraft/client/particle/");
    }

    /**
     * Prefix tests also match nested classes, e.g. a RenderSystem$Inner owner counts as
     * RenderSystem.
     */
    private static boolean isUnsafeTickOwner(String owner) {
        if (owner == null) {
            return false;
        }
        return owner.equals("net/minecraft/client/Minecraft")
                || owner.startsWith("com/mojang/blaze3d/systems/RenderSystem")
                || owner.startsWith("org/lwjgl/opengl/")
                || owner.startsWith("net/minecraft/client/renderer/LevelRenderer")
                || owner.startsWith("net/minecraft/client/renderer/GameRenderer")
                || owner.startsWith("net/minecraft/client/renderer/texture/TextureManager")
                || owner.startsWith("net/minecraft/client/multiplayer/ClientLevel")
                || owner.startsWith("net/minecraft/world/level/")
                || owner.startsWith("net/minecraft/world/entity/")
                || owner.startsWith("net/minecraft/client/particle/ParticleEngine");
    }

    /**
     * Covers the buffer, pipeline and render-type classes the tick list lacks, but not the level
     * or entity packages; VertexConsumer itself is not listed, so vertex writes pass.
     */
    private static boolean isUnsafeRenderOwner(String owner) {
        if (owner == null) {
            return false;
        }
        return owner.equals("net/minecraft/client/Minecraft")
                || owner.startsWith("com/mojang/blaze3d/systems/RenderSystem")
                || owner.startsWith("org/lwjgl/opengl/")
                || owner.startsWith("com/mojang/blaze3d/pipeline/")
                || owner.startsWith("com/mojang/blaze3d/vertex/BufferBuilder")
                || owner.startsWith("com/mojang/blaze3d/vertex/Tesselator")
                || owner.startsWith("com/mojang/blaze3d/vertex/VertexBuffer")
                || owner.startsWith("net/minecraft/client/renderer/LevelRenderer")
                || owner.startsWith("net/minecraft/client/renderer/GameRenderer")
                || owner.startsWith("net/minecraft/client/renderer/MultiBufferSource")
                || owner.startsWith("net/minecraft/client/renderer/RenderType")
                || owner.startsWith("net/minecraft/client/renderer/ShaderInstance")
                || owner.startsWith("net/minecraft/client/renderer/texture/TextureManager");
    }

    /**
     * Each position call (DDD) starts one vertex; only this method's instructions are counted, not
     * its helpers.
     */
    private static int countVertexStarts(MethodNode method) {
        int result = 0;
        for (AbstractInsnNode x = method.instructions.getFirst(); x != null; x = x.getNext()) {
            if (x instanceof MethodInsnNode mi
                    && VERTEX_CONSUMER.equals(mi.owner)
                    && mi.desc.startsWith("(DDD)L" + VERTEX_CONSUMER + ';')) {
                result++;
            }
        }
        return result;
    }

    /**
     * Tests presence, not count: one uv, one colour and one light call satisfy it even when four
     * vertices are emitted.
     */
    private static boolean hasStandardVertexAttributes(MethodNode method) {
        boolean uv = false;
        boolean color = false;
        boolean light = false;
        for (AbstractInsnNode x = method.instructions.getFirst(); x != null; x = x.getNext()) {
            if (!(x instanceof MethodInsnNode mi) || !VERTEX_CONSUMER.equals(mi.owner)) {
                continue;
            }
            if (mi.desc.equals("(FF)L" + VERTEX_CONSUMER + ';')) {
                uv = true;
            } else if (mi.desc.equals("(FFFF)L" + VERTEX_CONSUMER + ';')) {
                color = true;
            } else if (mi.desc.equals("(I)L" + VERTEX_CONSUMER + ';')) {
                light = true;
            }
        }
        return uv && color && light;
    }

    /**
     * Matches the type anywhere in the descriptor, parameter or return, which decides which
     * same-class callees the render scans follow.
     */
    private static boolean descriptorContainsVertexConsumer(String desc) {
        return desc != null && desc.contains("L" + VERTEX_CONSUMER + ';');
    }

    /**
     * The tick can't be told by its name, and an override need not call super, so every
     * non-private instance method ()V of the mod's classes may be it. The search stops at the
     * vanilla bases.
     */
    private static List<MethodOwner> findTickOverrides(Hierarchy hierarchy) {
        List<MethodOwner> ticks = new ArrayList<>();
        for (ClassNode node : hierarchy.nodes) {
            // The break comes before these methods are read, so vanilla tick methods never become
            // candidates; a chain cut short by missing bytes yields only the loaded nodes.
            if (TEXTURE_SHEET.equals(node.name) || PARTICLE.equals(node.name)) {
                break;
            }
            if (node.methods == null) {
                continue;
            }
            for (MethodNode method : node.methods) {
                if (method == null || !"()V".equals(method.desc) || method.name.startsWith("<")
                        || (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) != 0) {
                    continue;
                }
                ticks.add(new MethodOwner(node, method));
            }
        }
        return ticks;
    }

    /**
     * Nearest declaration wins and names are ignored; the search stops after the texture-sheet
     * node, which carries no parsed methods when it is synthetic.
     */
    private static MethodOwner firstMethodOverride(Hierarchy hierarchy, String desc) {
        for (ClassNode node : hierarchy.nodes) {
            if (node.methods != null) {
                for (MethodNode method : node.methods) {
                    if (method != null && desc.equals(method.desc)) {
                        return new MethodOwner(node, method);
                    }
                }
            }
            if (TEXTURE_SHEET.equals(node.name)) {
                break;
            }
        }
        return null;
    }

    /**
     * A call through the class itself may reach a method inherited from a Forge-owned superclass,
     * so the resolved hierarchy is searched, nearest first.
     */
    private static MethodNode find(ClassNode owner, String name, String desc) {
        if (owner == null || owner.methods == null) {
            return null;
        }
        // The hierarchy is rebuilt on each call, served from the byte caches; the synthetic base
        // nodes have nothing added to their method lists, so calls landing in vanilla bases
        // resolve to null.
        for (ClassNode node : hierarchy(owner).nodes) {
            for (MethodNode method : node.methods) {
                if (name.equals(method.name) && desc.equals(method.desc)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * key is name and descriptor concatenated, e.g.
     * "emit(Lcom/mojang/blaze3d/vertex/VertexConsumer;FF)V", as built in isGenericGpuBillboard.
     */
    private static MethodNode findByKey(ClassNode owner, String key) {
        if (owner == null || owner.methods == null) {
            return null;
        }
        for (MethodNode method : owner.methods) {
            if ((method.name + method.desc).equals(key)) {
                return method;
            }
        }
        return null;
    }

    private static ClassNode parse(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Skipping frames and debug data leaves no line-number or frame nodes, and the scans need
        // only the instructions; labels still appear, which precededByPiConstant steps over.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        return node;
    }

    /**
     * Vanilla bases are never read from jars; a synthetic node stands in and ends the walk.
     * Example: A extends B extends TextureSheetParticle gives nodes [A, B, synthetic] and names
     * {A, B, TEXTURE_SHEET}. A repeated name ends the loop, and missing superclass bytes end the
     * chain at the last loaded node.
     */
    private static Hierarchy hierarchy(ClassNode root) {
        List<ClassNode> nodes = new ArrayList<>();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        ClassNode current = root;
        while (current != null && current.name != null && names.add(current.name)) {
            nodes.add(current);
            if (TEXTURE_SHEET.equals(current.name) || PARTICLE.equals(current.name)) {
                break;
            }
            String superName = current.superName;
            if (superName == null) {
                break;
            }
            if (TEXTURE_SHEET.equals(superName) || PARTICLE.equals(superName)) {
                names.add(superName);
                ClassNode vanilla = new ClassNode();
                vanilla.name = superName;
                vanilla.superName = PARTICLE;
                nodes.add(vanilla);
                break;
            }
            byte[] bytes = originalClassBytes(superName);
            current = bytes == null ? null : parse(bytes);
        }
        return new Hierarchy(nodes, names);
    }

    /**
     * Lookup order is positive cache, negative cache, then each owned jar in turn: its direct
     * entry first, then the nested jars under META-INF/jarjar/. Any error reading a jar skips that
     * jar, and a name found nowhere is recorded in MISSING for good.
     */
    private static byte[] originalClassBytes(String internalName) {
        byte[] cached = CLASS_BYTES.get(internalName);
        if (cached != null) {
            return cached;
        }
        if (MISSING.contains(internalName)) {
            return null;
        }
        // e.g. "a/b/Spark" becomes the entry "a/b/Spark.class".
        String entry = internalName + ".class";
        for (Path jar : ForgeOwnershipDemandIndex.get().forgeOwnedJars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                JarEntry je = file.getJarEntry(entry);
                if (je != null) {
                    try (InputStream in = file.getInputStream(je)) {
                        byte[] bytes = in.readAllBytes();
                        CLASS_BYTES.put(internalName, bytes);
                        return bytes;
                    }
                }
                Enumeration<JarEntry> entries = file.entries();
                while (entries.hasMoreElements()) {
                    JarEntry nested = entries.nextElement();
                    if (!nested.isDirectory()
                            && nested.getName().startsWith("META-INF/jarjar/")
                            && nested.getName().endsWith(".jar")) {
                        try (InputStream nestedIn = file.getInputStream(nested)) {
                            // Each nested jar is read fully into memory before being searched.
                            byte[] nestedJar = nestedIn.readAllBytes();
                            byte[] bytes = nestedClass(nestedJar, entry);
                            if (bytes != null) {
                                CLASS_BYTES.put(internalName, bytes);
                                return bytes;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        MISSING.add(internalName);
        return null;
    }

    /**
     * Returns the first matching entry's bytes, or null when there is no match or reading fails.
     */
    private static byte[] nestedClass(byte[] nestedJar, String entry) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(nestedJar))) {
            ZipEntry z;
            while ((z = zip.getNextEntry()) != null) {
                if (!z.isDirectory() && entry.equals(z.getName())) {
                    return zip.readAllBytes();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Hidden classes report names like "a.b.Spark/0x1234"; everything from "/0x" is cut, giving
     * "a.b.Spark". A match at index 0 is left alone, and null becomes "".
     */
    private static String normalizeRuntimeName(String name) {
        if (name == null) {
            return "";
        }
        int hidden = name.indexOf("/0x");
        return hidden > 0 ? name.substring(0, hidden) : name;
    }

    /**
     * The key includes the class name, so each class has its own key for Log.once.
     */
    private static void logDecision(String className, Decision decision) {
        Log.once("forge-particle-lane-" + className,
                "Weave particle lane: " + className + " -> render=" + decision.render
                        + ", tick=" + decision.tick + " (" + decision.reason + ").");
    }
}
