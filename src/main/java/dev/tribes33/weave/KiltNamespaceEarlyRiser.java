/*
 * Rebinds Forge classes that the game actually references to the copies shipped in the Kilt jar.
 * ensureInitialized loads every Forge class file from that jar into a map keyed by internal name.
 * It then walks the sorted demanded Forge names and filters each shipped one through eligible and
 * the exclusion set. It reads the copy the context class loader currently sees and, when the bytes
 * differ, registers a ClassTinkerers replacement whose replaceWith overwrites the class node with
 * Kilt's contents. The STARTED flag limits all of this to the first call, and any throwable ends
 * as a logged warning.
 */
package dev.tribes33.weave;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/**
 * Demand-bounded Forge/Kilt namespace setup.
 *
 * <p>For every demanded Forge class that the stock Kilt jar also ships, the bytes
 * visible through the context class loader are compared with Kilt's copy. Eligible
 * classes whose bytes differ are replaced with Kilt's canonical class through
 * ClassTinkerers. Runs at most once and fails open on any error.</p>
 */
public final class KiltNamespaceEarlyRiser implements Runnable {
    /**
     * Set by the first call to ensureInitialized and never cleared, even when that call returns
     * early or fails, so later calls never retry.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Jar entry prefix that readCanonical keeps; it uses slashes because map keys must match the
     * slash-separated internal names from the demand index.
     */
    private static final String FORGE_PREFIX = "net/minecraftforge/";

    /** Classes that are never rebound, even when otherwise eligible. */
    private static final Set<String> KILT_SPECIAL_REPLACEMENTS = Set.of(
            "net/minecraftforge/eventbus/IEventListenerFactory",
            "net/minecraftforge/eventbus/BusBuilderImpl",
            "net/minecraftforge/fml/config/ConfigFileTypeHandler",
            "net/minecraftforge/fml/config/ConfigFileTypeHandler$ConfigWatcher",
            "net/minecraftforge/fml/config/ConfigTracker",
            "net/minecraftforge/fml/config/IConfigSpec",
            "net/minecraftforge/fml/config/ModConfig",
            "net/minecraftforge/common/ForgeConfigSpec",
            "net/minecraftforge/common/ForgeConfigSpec$Builder"
    );

    /**
     * Runnable entry point; delegating means repeated runs share the same one-shot guard.
     */
    @Override
    public void run() {
        ensureInitialized();
    }

    /**
     * One-shot setup; every outcome is reported through logging, never thrown, so callers cannot
     * tell success from failure.
     */
    static void ensureInitialized() {
        // compareAndSet lets exactly one caller through even under concurrent calls; the flag is
        // set before the fingerprint check, so an unsupported Kilt also ends all later attempts.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        if (!KiltFingerprint.supported()) {
            return;
        }
        try {
            Path kiltJar = KiltLocation.locateJar();
            // A missing jar is turned into an exception so it reaches the warning in the catch
            // block rather than returning silently.
            if (kiltJar == null) {
                throw new IllegalStateException("Unable to locate stock Kilt jar");
            }
            Map<String, byte[]> stock = readCanonical(kiltJar);
            ClassLoader gameLoader = Thread.currentThread().getContextClassLoader();
            // A thread with no context class loader falls back to the loader of this class for
            // resource lookups.
            if (gameLoader == null) {
                gameLoader = KiltNamespaceEarlyRiser.class.getClassLoader();
            }
            // demanded counts names Kilt ships and splits into declined plus eligibleCount;
            // eligibleCount in turn splits into missing, aligned and bound.
            int demanded = 0, eligibleCount = 0, aligned = 0, bound = 0, declined = 0, missing = 0;
            ArrayList<String> forgeNames = new ArrayList<>(
                    ForgeOwnershipDemandIndex.get().closureForgeRefs);
            // Sorting a copy gives a stable processing and log order whatever order the index
            // collection iterates in.
            Collections.sort(forgeNames);
            for (String forgeName : forgeNames) {
                byte[] replacement = stock.get(forgeName);
                // Demanded names that Kilt does not ship are skipped and counted nowhere.
                if (replacement == null) {
                    continue;
                }
                demanded++;
                // Eligibility is judged from Kilt's copy, not from the currently visible class.
                if (!eligible(replacement) || KILT_SPECIAL_REPLACEMENTS.contains(forgeName)) {
                    declined++;
                    continue;
                }
                eligibleCount++;
                String resource = forgeName + ".class";
                // The URL only feeds the log line that names where the current copy came from; the
                // bytes themselves are read separately below.
                URL selected = gameLoader.getResource(resource);
                byte[] current = readResource(gameLoader, resource);
                if (current == null) {
                    missing++;
                } else if (Arrays.equals(replacement, current)) {
                    aligned++;
                } else {
                    // The lambda captures Kilt's bytes for this name; replaceWith copies them onto
                    // whichever node the transformer is given.
                    ClassTinkerers.addReplacement(forgeName,
                            node -> replaceWith(node, replacement));
                    bound++;
                    Log.info("BIND demanded Forge ABI " + forgeName.replace('/', '.')
                            + " <- stock Kilt canonical; Knot winner was " + sourceOf(selected));
                }
            }
            Log.info("Demand-bound Forge namespace: demanded=" + demanded
                    + ", eligible=" + eligibleCount + ", alreadyCanonical=" + aligned
                    + ", rebound=" + bound + ", metadata/bootstrapSkipped=" + declined
                    + ", missing=" + missing + ".");
        } catch (Throwable failure) {
            // Throwable rather than Exception is caught so errors such as a missing linked class
            // also end here instead of escaping the runner.
            Log.warn("Demand-bound Forge namespace setup failed open: " + failure);
        }
    }

    /**
     * Decides from the class header alone whether Kilt's class may replace the current one.
     * Example: a Kilt enum returns false unless it is one of the two names accepted first. A plain
     * class outside the coremod and fml/loading packages returns true.
     */
    private static boolean eligible(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Only the name and access flags are read, so skipping code, debug info and frames keeps
        // parsing cheap.
        new ClassReader(bytes).accept(node,
                ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // These two names are accepted before the flag test, so they pass whatever their access
        // flags are.
        if (node.name.equals("net/minecraftforge/client/extensions/common/IClientItemExtensions")
                || node.name.equals("net/minecraftforge/client/extensions/common/IClientItemExtensions$FontContext")) {
            return true;
        }
        // Interfaces, annotations, enums and records are never rebound.
        if ((node.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ANNOTATION
                | Opcodes.ACC_ENUM | Opcodes.ACC_RECORD)) != 0) {
            return false;
        }
        // Package and module descriptors and the two listed package trees are declined.
        if (node.name.endsWith("/package-info") || node.name.equals("module-info")
                || node.name.startsWith("net/minecraftforge/coremod/")
                || node.name.startsWith("net/minecraftforge/fml/loading/")) {
            return false;
        }
        return true;
    }

    /**
     * Reads every non-directory class entry under FORGE_PREFIX into memory. For example,
     * net/minecraftforge/common/ForgeConfigSpec.class is keyed as
     * net/minecraftforge/common/ForgeConfigSpec. I/O errors propagate to the caller's catch.
     */
    private static Map<String, byte[]> readCanonical(Path jar) throws Exception {
        Map<String, byte[]> bytes = new HashMap<>();
        try (JarFile source = new JarFile(jar.toFile())) {
            Enumeration<JarEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.startsWith(FORGE_PREFIX)
                        && name.endsWith(".class")) {
                    try (InputStream stream = source.getInputStream(entry)) {
                        // Trimming the .class suffix makes keys match the demanded names; a
                        // repeated entry name would overwrite the earlier bytes.
                        bytes.put(name.substring(0, name.length() - ".class".length()), stream.readAllBytes());
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * Returns null both when the resource is absent and when reading fails, so the caller counts
     * either case as missing.
     */
    private static byte[] readResource(ClassLoader loader, String path) {
        try (InputStream stream = loader.getResourceAsStream(path)) {
            return stream == null ? null : stream.readAllBytes();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reduces a jar URL to the jar location for logging, e.g. jar:file:/x/y.jar!/a/B.class becomes
     * file:/x/y.jar. marker > 4 requires something between the prefix and the separator; other
     * URLs are returned unchanged.
     */
    private static String sourceOf(URL url) {
        if (url == null) return "<unknown>";
        String text = url.toString();
        int marker = text.indexOf("!/");
        return text.startsWith("jar:") && marker > 4
                ? text.substring(4, marker) : text;
    }

    /**
     * Parses Kilt's bytes fully (flag 0 keeps code, debug info and frames) and copies each
     * class-level ClassNode field shown onto the node being transformed, so the loaded class takes
     * Kilt's members and metadata. Lists are copied into new ArrayLists so the target does not
     * share list instances with the temporary source node. Their element objects are still shared.
     */
    private static void replaceWith(ClassNode target, byte[] replacementBytes) {
        ClassNode source = new ClassNode();
        new ClassReader(replacementBytes).accept(source, 0);
        target.version = source.version;
        target.access = source.access;
        target.name = source.name;
        target.signature = source.signature;
        target.superName = source.superName;
        target.interfaces = copy(source.interfaces);
        target.sourceFile = source.sourceFile;
        target.sourceDebug = source.sourceDebug;
        target.module = source.module;
        target.outerClass = source.outerClass;
        target.outerMethod = source.outerMethod;
        target.outerMethodDesc = source.outerMethodDesc;
        target.visibleAnnotations = copy(source.visibleAnnotations);
        target.invisibleAnnotations = copy(source.invisibleAnnotations);
        target.visibleTypeAnnotations = copy(source.visibleTypeAnnotations);
        target.invisibleTypeAnnotations = copy(source.invisibleTypeAnnotations);
        target.attrs = copy(source.attrs);
        target.innerClasses = copy(source.innerClasses);
        target.nestHostClass = source.nestHostClass;
        target.nestMembers = copy(source.nestMembers);
        target.permittedSubclasses = copy(source.permittedSubclasses);
        target.recordComponents = copy(source.recordComponents);
        target.fields = copy(source.fields);
        target.methods = copy(source.methods);
    }

    /**
     * Shallow copy that keeps null as null, since ClassNode leaves several of these lists null
     * when the class has no such entries.
     */
    private static <T> List<T> copy(List<T> values) {
        return values == null ? null : new ArrayList<>(values);
    }
}
