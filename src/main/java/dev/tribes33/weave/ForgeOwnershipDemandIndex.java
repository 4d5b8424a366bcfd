/*
 * Builds, once per process, an index of what Forge-only mod jars in the mods folder demand, so
 * callers can ask whether a Forge class, hook or bridge is needed. The constructor scans every
 * top-level jar that has META-INF/mods.toml but neither fabric.mod.json nor quilt.mod.json. From
 * each class it records the class name, its constant strings, its direct Forge references and
 * several witness sets, and it treats classes in jars nested under META-INF/jarjar the same way.
 * It then widens the direct references into a closure using a fixed mandatory list and the Forge
 * classes inside the Kilt jar. After construction, the query methods only read these sets; if
 * KiltFingerprint.supported() is false, every set stays empty.
 */
package dev.tribes33.weave;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Index of Forge class demand collected from Forge-owned mod jars. */
final class ForgeOwnershipDemandIndex {
    /**
     * Multiline pattern that captures the value of any modId = "x" or modId = 'x' in the metadata
     * text; for example modId="examplemod" yields examplemod.
     */
    private static final Pattern MOD_ID =
        Pattern.compile("(?m)\\bmodId\\s*=\\s*[\\\"']([^\\\"']+)[\\\"']");
    private static final String FORGE_PREFIX = "net/minecraftforge/";
    /**
     * Volatile so that the double-checked read in get() sees a fully built index.
     */
    private static volatile ForgeOwnershipDemandIndex instance;
    final Set<String> forgeOwnedIds = new LinkedHashSet<>();
    final Set<Path> forgeOwnedJars = new LinkedHashSet<>();
    /**
     * Internal names (slash form, without .class) of every class scanned in Forge-owned jars,
     * nested jars included.
     */
    final Set<String> forgeOwnedClassNames = new LinkedHashSet<>();
    final Set<Path> fabricOwnedDualMetadataJars = new LinkedHashSet<>();
    final Set<String> directForgeRefs = new LinkedHashSet<>();
    final Set<String> closureForgeRefs = new LinkedHashSet<>();
    /**
     * Union of the constant strings of every scanned class; rawContains searches it by substring.
     */
    final Set<String> rawUtf8 = new LinkedHashSet<>();
    final Set<String> entityAwareFoodDemandWitnesses = new LinkedHashSet<>();
    final Set<String> pillagerCrossbowDirectWitnesses = new LinkedHashSet<>();
    /**
     * Keyed by source (the jar file name, or jar!nested-entry for a nested jar) to the class
     * entries that mention Pillager.
     */
    final Map<String, Set<String>> pillagerWitnessesByOwner = new LinkedHashMap<>();
    /**
     * Same keying, for classes whose direct superclass is CrossbowItem.
     */
    final Map<String, Set<String>> customCrossbowWitnessesByOwner = new LinkedHashMap<>();
    final Set<String> witherBossLifecycleDemandWitnesses = new LinkedHashSet<>();
    final Set<String> forgeTextRenderTypeDemandWitnesses = new LinkedHashSet<>();

    /**
     * Double-checked locking: the first caller runs the whole scan while holding the class lock,
     * and concurrent callers block until the instance is assigned.
     */
    static ForgeOwnershipDemandIndex get() {
        ForgeOwnershipDemandIndex local = instance;
        if (local != null) return local;
        synchronized (ForgeOwnershipDemandIndex.class) {
            if (instance == null) instance = new ForgeOwnershipDemandIndex();
            return instance;
        }
    }

    private ForgeOwnershipDemandIndex() {
        if (!KiltFingerprint.supported()) return;
        // Must run before computeForgeClosure, which seeds the closure from directForgeRefs.
        scanMods();
        computeForgeClosure();
        Log.info("Profile-less ownership scan: "
            + forgeOwnedJars.size() + " Forge-owned jar(s), "
            + fabricOwnedDualMetadataJars.size() + " Fabric/multiloader jar(s) ignored as Forge demand sources, "
            + directForgeRefs.size() + " direct Forge class ref(s), "
            + closureForgeRefs.size() + " refs after Forge closure.");
        if (Log.DEBUG) {
            Log.debug("Forge-owned mod ids: " + forgeOwnedIds);
            Log.debug("Forge-owned jars: " + forgeOwnedJars);
        }
    }

    /**
     * Exact match on a slash-form internal name against the closure, not only against direct
     * references.
     */
    boolean requiresForgeClass(String className) {
        return closureForgeRefs.contains(className);
    }

    boolean hasForgeOwnedMods() { return !forgeOwnedJars.isEmpty(); }

    boolean needsRenderTooltipEvents() {
        if (Boolean.getBoolean("weave.keepRenderTooltipEvents")) return true;
        // Checks direct references only; the event class and any of its nested classes, matched by
        // the "$" suffix, count.
        for (String ref : directForgeRefs) {
            if (ref.equals("net/minecraftforge/client/event/RenderTooltipEvent")
                || ref.startsWith("net/minecraftforge/client/event/RenderTooltipEvent$")) {
                return true;
            }
        }
        return false;
    }

    boolean needsForgeTextRenderTypes() {
        if (Boolean.getBoolean("weave.keepForgeTextRenderTypes")) return true;
        return !forgeTextRenderTypeDemandWitnesses.isEmpty();
    }

    String forgeTextRenderTypeDemandWitnessSummary() {
        return forgeTextRenderTypeDemandWitnesses.isEmpty() ? "<none>"
            : String.join(", ", forgeTextRenderTypeDemandWitnesses);
    }

    boolean needsScreenRenderBridge() {
        if (Boolean.getBoolean("weave.keepForgeScreenBridge")) return true;
        for (String ref : directForgeRefs) {
            if (ref.equals("net/minecraftforge/client/event/ScreenEvent")
                || ref.startsWith("net/minecraftforge/client/event/ScreenEvent$")
                || ref.equals("net/neoforged/neoforge/client/event/ScreenEvent")
                || ref.startsWith("net/neoforged/neoforge/client/event/ScreenEvent$")) return true;
        }
        // When no ScreenEvent reference exists, any mention of pushGuiLayer or popGuiLayer in a
        // scanned class's strings still asks for the bridge.
        return rawContains("pushGuiLayer") || rawContains("popGuiLayer");
    }

    boolean isForgeOwnedRuntimeClassName(String name) {
        if (name == null || name.isBlank()) return false;
        String normalized = name.replace('.', '/');
        // Strips a hidden-class suffix, so "a.B$$Lambda/0x1234" becomes "a/B$$Lambda" before the
        // lookups below; an index of 0 is skipped so the name never becomes empty.
        int hidden = normalized.indexOf("/0x");
        if (hidden > 0) normalized = normalized.substring(0, hidden);
        if (forgeOwnedClassNames.contains(normalized)) return true;
        // A lambda class like a/B$$Lambda$12, or a/B$$Lambda on newer runtimes, is matched by its
        // host class a/B; an index of 0 is skipped because no host name precedes it.
        int lambda = normalized.indexOf("$$Lambda");
        return lambda > 0 && forgeOwnedClassNames.contains(normalized.substring(0, lambda));
    }

    /**
     * Linear scan of the closure; an empty prefix matches whenever the closure has any entry.
     */
    boolean requiresForgePrefix(String prefix) {
        if (prefix == null) return false;
        for (String ref : closureForgeRefs) if (ref.startsWith(prefix)) return true;
        return false;
    }

    boolean isForgeOwnedNamespace(String namespace) {
        return namespace != null && forgeOwnedIds.contains(namespace);
    }

    boolean needsWitherBossLifecycleHooks() {
        if (Boolean.getBoolean("weave.keepWitherBossHooks")) return true;
        return !witherBossLifecycleDemandWitnesses.isEmpty();
    }

    String witherBossLifecycleWitnessSummary() {
        return witherBossLifecycleDemandWitnesses.isEmpty() ? "<none>"
            : String.join(", ", witherBossLifecycleDemandWitnesses);
    }

    /**
     * Searches both forms, because class strings can hold slash internal names or dotted names;
     * "a.b.C" is tried as "a/b/C" and as "a.b.C".
     */
    boolean directlyReferencesTarget(String target) {
        if (target == null || target.isBlank()) return false;
        String slash = target.replace('.', '/');
        String dot = target.replace('/', '.');
        return rawContains(slash) || rawContains(dot);
    }

    /**
     * Null and empty fragments are rejected, since an empty fragment would match every string.
     */
    boolean anyForgeOwnedClassContains(String fragment) {
        return fragment != null && !fragment.isEmpty() && rawContains(fragment);
    }

    boolean rawContains(String fragment) {
        for (String value : rawUtf8) if (value.contains(fragment)) return true;
        return false;
    }

    /**
     * True when a single class mentions both Pillager and CrossbowItem, or when one source has a
     * CrossbowItem subclass and also some class that mentions Pillager. Sources are compared as
     * strings, so an outer jar and a jar nested in it count as different owners.
     */
    boolean needsModdedCrossbowPillagerHook() {
        if (Boolean.getBoolean("weave.keepPillagerCrossbow")) return true;
        if (!pillagerCrossbowDirectWitnesses.isEmpty()) return true;
        for (String owner : customCrossbowWitnessesByOwner.keySet()) {
            if (pillagerWitnessesByOwner.containsKey(owner)) return true;
        }
        return false;
    }

    String moddedCrossbowPillagerWitnessSummary() {
        // Direct witnesses come first, then one entry per paired owner, such as
        // a.jar{customCrossbow=[x/Bow.class], pillager=[y/Raid.class]}.
        LinkedHashSet<String> all = new LinkedHashSet<>(pillagerCrossbowDirectWitnesses);
        for (String owner : customCrossbowWitnessesByOwner.keySet()) {
            if (!pillagerWitnessesByOwner.containsKey(owner)) continue;
            all.add(owner + "{customCrossbow=" + customCrossbowWitnessesByOwner.get(owner)
                + ", pillager=" + pillagerWitnessesByOwner.get(owner) + "}");
        }
        return all.isEmpty() ? "<none>" : String.join(", ", all);
    }

    /**
     * No property override here; vanilla names are matched by substring in any scanned string,
     * while the two Forge extension interfaces are checked against the closure.
     */
    boolean needsRailHooks() {
        return rawContains("net/minecraft/world/level/block/BaseRailBlock")
            || rawContains("net/minecraft/world/level/block/RailBlock")
            || rawContains("net/minecraft/world/level/block/PoweredRailBlock")
            || rawContains("net/minecraft/world/level/block/DetectorRailBlock")
            || rawContains("net/minecraft/world/entity/vehicle/AbstractMinecart")
            || rawContains("net/minecraft/world/item/MinecartItem")
            || requiresForgeClass("net/minecraftforge/common/extensions/IForgeBaseRailBlock")
            || requiresForgeClass("net/minecraftforge/common/extensions/IForgeAbstractMinecart");
    }

    boolean needsEntityAwareFoodBridge() {
        if (Boolean.getBoolean("weave.keepPlayerEat")) return true;
        return !entityAwareFoodDemandWitnesses.isEmpty();
    }

    String entityAwareFoodDemandWitnessSummary() {
        if (entityAwareFoodDemandWitnesses.isEmpty()) return "<none>";
        return String.join(", ", entityAwareFoodDemandWitnesses);
    }

    /**
     * classifyAndScan catches its own errors, so the catch here mainly covers a failure to list
     * the directory; whatever was recorded before the failure is kept.
     */
    private void scanMods() {
        Path modsDir = modsDir();
        if (!Files.isDirectory(modsDir)) {
            Log.warn("Mods directory not found at " + modsDir
                + "; no demand pruning will be inferred.");
            return;
        }
        try {
            modJars(modsDir).forEach(this::classifyAndScan);
        } catch (Throwable t) {
            Log.warn("Failed scanning mods directory " + modsDir + ": " + t);
        }
    }

    /** The top-level jars of the mods folder. */
    static List<Path> modJars(Path modsDir) throws IOException {
        // Not recursive, and the extension check ignores case; sorting by path fixes the scan
        // order, and with it the iteration order of every set and summary.
        try (Stream<Path> stream = Files.list(modsDir)) {
            return stream.filter(Files::isRegularFile)
                .filter(path -> {
                    String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                    return name.endsWith(".jar");
                })
                .sorted()
                .toList();
        }
    }

    private void classifyAndScan(Path jar) {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            boolean forgeRuntime = jarFile.getEntry("META-INF/mods.toml") != null;
            boolean fabricPrimary = jarFile.getEntry("fabric.mod.json") != null;
            boolean quilt = jarFile.getEntry("quilt.mod.json") != null;
            // Jars without mods.toml are not recorded anywhere.
            if (!forgeRuntime) return;
            // A jar that also carries Fabric or Quilt metadata is only listed; neither its classes
            // nor its nested jars contribute demand.
            if (fabricPrimary || quilt) {
                fabricOwnedDualMetadataJars.add(jar);
                Log.debug("Ignoring Fabric/multiloader jar as Forge demand source: " + jar.getFileName());
                return;
            }
            forgeOwnedJars.add(jar);
            ZipEntry modsToml = jarFile.getEntry("META-INF/mods.toml");
            if (modsToml != null) {
                try (InputStream in = jarFile.getInputStream(modsToml)) {
                    String metadata = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher matcher = MOD_ID.matcher(metadata);
                    while (matcher.find()) forgeOwnedIds.add(matcher.group(1));
                }
            }
            // The source label is the file name only; nested jars get file!entry labels, so
            // witnesses from the two stay distinct.
            scanJar(jarFile, jar.getFileName().toString());
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only one level of nesting is followed: jars under META-INF/jarjar/ are read for
                // their classes, and jars inside them are not opened.
                if (entry.isDirectory() || !name.startsWith("META-INF/jarjar/") || !name.endsWith(".jar")) continue;
                try (InputStream in = jarFile.getInputStream(entry)) {
                    scanNestedJar(in.readAllBytes(), jar.getFileName().toString() + "!" + name);
                } catch (Throwable t) {
                    Log.debug("Unable to scan nested JarJar " + name + " in " + jar.getFileName() + ": " + t);
                }
            }
        } catch (Throwable t) {
            Log.debug("Skipping unreadable candidate " + jar + ": " + t);
        }
    }

    private void scanJar(JarFile jarFile, String source) throws IOException {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            // An IOException on one entry ends the scan of this jar, and the nested-jar loop in
            // classifyAndScan is skipped with it.
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
            try (InputStream in = jarFile.getInputStream(entry)) {
                scanClass(in.readAllBytes(), source, entry.getName());
            }
        }
    }

    private void scanNestedJar(byte[] jarBytes, String source) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jarBytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
                // On a ZipInputStream, readAllBytes reads only the current entry, up to its end.
                scanClass(zip.readAllBytes(), source, entry.getName());
            }
        }
    }

    private void scanClass(byte[] bytes, String source, String entryName) {
        if (entryName != null && entryName.endsWith(".class")) {
            // Entry names are stored as internal class names; classes from nested jars are
            // recorded too, so they also count as Forge-owned at runtime.
            forgeOwnedClassNames.add(entryName.substring(0, entryName.length() - ".class".length()));
        }
        Set<String> values = ClassUtf8Scanner.utf8(bytes);
        rawUtf8.addAll(values);
        ClassUtf8Scanner.collectForgeRefs(bytes, directForgeRefs);
        boolean foodValueHook = contains(values, "getFoodProperties");
        boolean foodDataApi = contains(values, "net/minecraft/world/food/FoodData")
            || contains(values, "net/minecraft/class_1702");
        boolean livingEntityApi = contains(values, "net/minecraft/world/entity/LivingEntity")
            || contains(values, "net/minecraft/class_1309");
        // A class is a witness if any of its strings contains getFoodProperties, or if it mentions
        // both FoodData and LivingEntity in either name form. Substring matching means a
        // descriptor such as (Lnet/minecraft/world/entity/LivingEntity;)V is enough.
        if (foodValueHook || (foodDataApi && livingEntityApi)) {
            entityAwareFoodDemandWitnesses.add(source + ":" + entryName);
        }
        boolean mentionsPillager = contains(values, "net/minecraft/world/entity/monster/Pillager")
            || contains(values, "net/minecraft/class_1604");
        boolean mentionsCrossbow = contains(values, "net/minecraft/world/item/CrossbowItem")
            || contains(values, "net/minecraft/class_1764");
        String directSuper = ClassUtf8Scanner.directSuperName(bytes);
        // Only the direct superclass is checked, so a class that extends a subclass of
        // CrossbowItem is not a witness.
        boolean extendsCrossbow = "net/minecraft/world/item/CrossbowItem".equals(directSuper)
            || "net/minecraft/class_1764".equals(directSuper);
        String witness = source + ":" + entryName;
        if (mentionsPillager) pillagerWitnessesByOwner
            .computeIfAbsent(source, ignored -> new LinkedHashSet<>()).add(entryName);
        if (extendsCrossbow) customCrossbowWitnessesByOwner
            .computeIfAbsent(source, ignored -> new LinkedHashSet<>()).add(entryName);
        if (mentionsPillager && mentionsCrossbow) pillagerCrossbowDirectWitnesses.add(witness);
        if (usesWitherBossLifecycle(bytes)) witherBossLifecycleDemandWitnesses.add(witness);
        if (usesForgeTextRenderTypes(bytes)) forgeTextRenderTypeDemandWitnesses.add(witness);
    }

    private static boolean usesForgeTextRenderTypes(byte[] bytes) {
        try {
            ClassNode node = new ClassNode();
            // Frames and debug data are skipped because only the instruction stream is examined.
            new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
            if (node.methods == null) return false;
            for (MethodNode method : node.methods) {
                AbstractInsnNode insn = method.instructions == null ? null : method.instructions.getFirst();
                while (insn != null) {
                    // Returns on the first call to one of the six text getters on
                    // ForgeRenderTypes, in either the Forge or the NeoForge package, or on the
                    // first access to its enableTextTextureLinearFiltering field.
                    if (insn instanceof MethodInsnNode m
                        && (isForgeTextRenderTypeOwner(m.owner) && isForgeTextRenderTypeMethod(m.name))) {
                        return true;
                    }
                    if (insn instanceof FieldInsnNode f
                        && (isForgeTextRenderTypeOwner(f.owner) && "enableTextTextureLinearFiltering".equals(f.name))) {
                        return true;
                    }
                    insn = insn.getNext();
                }
            }
            return false;
        } catch (Throwable t) {
            Log.debug("Unable to classify ForgeRenderTypes text usage: " + t);
            return false;
        }
    }

    private static boolean isForgeTextRenderTypeOwner(String owner) {
        return "net/minecraftforge/client/ForgeRenderTypes".equals(owner)
            || "net/neoforged/neoforge/client/ForgeRenderTypes".equals(owner);
    }

    private static boolean isForgeTextRenderTypeMethod(String name) {
        return "getText".equals(name)
            || "getTextIntensity".equals(name)
            || "getTextPolygonOffset".equals(name)
            || "getTextIntensityPolygonOffset".equals(name)
            || "getTextSeeThrough".equals(name)
            || "getTextIntensitySeeThrough".equals(name);
    }

    private static boolean usesWitherBossLifecycle(byte[] bytes) {
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
            // Counts as a witness when the class directly extends WitherBoss, creates one with
            // NEW, or makes any non-static call owned by WitherBoss; static calls and field
            // accesses alone do not count.
            if ("net/minecraft/world/entity/boss/wither/WitherBoss".equals(node.superName)) return true;
            if (node.methods == null) return false;
            for (MethodNode method : node.methods) {
                AbstractInsnNode insn = method.instructions.getFirst();
                while (insn != null) {
                    if (insn instanceof TypeInsnNode type
                        && type.getOpcode() == Opcodes.NEW
                        && "net/minecraft/world/entity/boss/wither/WitherBoss".equals(type.desc)) return true;
                    if (insn instanceof MethodInsnNode m
                        && "net/minecraft/world/entity/boss/wither/WitherBoss".equals(m.owner)
                        && m.getOpcode() != Opcodes.INVOKESTATIC) return true;
                    insn = insn.getNext();
                }
            }
            return false;
        } catch (Throwable t) {
            Log.debug("Unable to classify WitherBoss usage shape: " + t);
            return false;
        }
    }

    /**
     * Substring test, so a string that embeds the fragment inside a longer descriptor or name also
     * matches.
     */
    private static boolean contains(Set<String> values, String fragment) {
        for (String value : values) if (value.contains(fragment)) return true;
        return false;
    }

    private void computeForgeClosure() {
        closureForgeRefs.addAll(directForgeRefs);
        // These nine classes are always kept in the closure, even when no mod references them
        // directly.
        for (String mandatory : new String[] {
            "net/minecraftforge/fml/ModContainer",
            "net/minecraftforge/fml/javafmlmod/FMLModContainer",
            "net/minecraftforge/forgespi/language/IModInfo",
            "net/minecraftforge/fml/common/Mod",
            "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext",
            "net/minecraftforge/fml/ModLoadingContext",
            "net/minecraftforge/eventbus/api/IEventBus",
            "net/minecraftforge/common/MinecraftForge",
            "net/minecraftforge/registries/GameData"
        }) closureForgeRefs.add(mandatory);

        Path kiltJar = findKiltJar();
        // Without the Kilt jar, or if it can't be read, the closure stays at the direct references
        // plus the mandatory list.
        if (kiltJar == null) return;
        Map<String, byte[]> canonicalForge = new HashMap<>();
        try (JarFile jarFile = new JarFile(kiltJar.toFile())) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only classes under net/minecraftforge/ are loaded, keyed by internal name, so
                // references outside that package stay in the closure but are never expanded.
                if (entry.isDirectory() || !name.startsWith(FORGE_PREFIX) || !name.endsWith(".class")) continue;
                try (InputStream in = jarFile.getInputStream(entry)) {
                    canonicalForge.put(name.substring(0, name.length() - ".class".length()), in.readAllBytes());
                }
            }
        } catch (Throwable t) {
            Log.warn("Could not read Kilt canonical Forge classes for demand closure: " + t);
            return;
        }
        // Breadth-first walk. add() returns true only for new references, so each one is queued
        // once, and visited guards the seeded entries. For example, with direct {A}, where A
        // refers to B and B refers back to A, B is added and A is not re-queued.
        ArrayDeque<String> pending = new ArrayDeque<>(closureForgeRefs);
        Set<String> visited = new HashSet<>();
        while (!pending.isEmpty()) {
            String className = pending.removeFirst();
            if (!visited.add(className)) continue;
            byte[] classBytes = canonicalForge.get(className);
            // A name with no bytes in the Kilt jar remains in the closure as a leaf.
            if (classBytes == null) continue;
            LinkedHashSet<String> refs = new LinkedHashSet<>();
            ClassUtf8Scanner.collectForgeRefs(classBytes, refs);
            for (String ref : refs) {
                if (closureForgeRefs.add(ref)) pending.addLast(ref);
            }
        }
    }

    private static Path findKiltJar() {
        return KiltLocation.locateJar();
    }

    /**
     * Order of precedence: the weave.modsDir property, then the Fabric game directory plus "mods",
     * then user.dir plus "mods", with "." used when user.dir is unset.
     */
    static Path modsDir() {
        String override = System.getProperty("weave.modsDir");
        if (override != null && !override.isBlank()) return Path.of(override);
        try {
            // Reflection keeps this working when the Fabric loader is absent from the classpath.
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            Object gameDir = loader.getMethod("getGameDir").invoke(instance);
            if (gameDir instanceof Path path) return path.resolve("mods");
        } catch (Throwable ignored) {
            // Fabric loader unavailable; fall back to the working directory.
        }
        return Path.of(System.getProperty("user.dir", "."), "mods");
    }
}
