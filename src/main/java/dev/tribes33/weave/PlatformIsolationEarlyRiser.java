package dev.tribes33.weave;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/**
 * Early-riser that hides Kilt's Forge from native Fabric code. Every class of a native Fabric
 * jar in the mods folder that probes for Forge has its probe calls routed through
 * {@link PlatformIsolation}, which answers "absent" for Forge names. Kilt's jar and Weave's own
 * classes keep seeing Forge.
 */
public final class PlatformIsolationEarlyRiser implements Runnable {
    /**
     * Set before the fingerprint check, so concurrent calls from run() and ensureInitialized()
     * register transformations at most once per class loader.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    private static final String ISOLATION = "dev/tribes33/weave/PlatformIsolation";
    private static final String WEAVE = "dev/tribes33/weave/";

    @Override
    public void run() {
        ensureInitialized();
    }

    static void ensureInitialized() {
        // Registers once; a failed fingerprint check also consumes the flag.
        if (!STARTED.compareAndSet(false, true)) return;
        if (!KiltFingerprint.supported()) return;
        Path modsDir = ForgeOwnershipDemandIndex.modsDir();
        Path kiltJar = KiltLocation.locateJar();
        int classes = 0;
        int jars = 0;
        if (Files.isDirectory(modsDir)) {
            // Top-level jars only; nested jars are not native Fabric classes here.
            try {
                for (Path jar : ForgeOwnershipDemandIndex.modJars(modsDir)) {
                    // Kilt's own jar is never armed, so Kilt keeps seeing Forge. An IOException
                    // from isSameFile ends the whole scan, not just this jar.
                    if (kiltJar != null && Files.isSameFile(jar, kiltJar)) continue;
                    int armed = armJar(jar);
                    // A jar is counted only when at least one of its classes was armed.
                    if (armed > 0) {
                        classes += armed;
                        jars++;
                    }
                }
            } catch (Throwable t) {
                // Classes registered before the failure stay armed. Jars not yet reached are left
                // unpatched and keep seeing Forge.
                Log.warn("Fabric-domain isolation scan of " + modsDir + " failed open: " + t);
            }
        }
        Log.info("Fabric-domain isolation armed: " + classes + " Forge-probing native Fabric class(es) in " + jars
                + " jar(s) now see Forge as absent; Kilt and Weave keep seeing Forge.");
    }

    /**
     * A jar is native Fabric when it carries fabric.mod.json or quilt.mod.json at its root,
     * dual-metadata jars included.
     */
    private static int armJar(Path jar) {
        int armed = 0;
        try (JarFile file = new JarFile(jar.toFile())) {
            // A Forge-only jar returns 0 here before any class entry is read.
            if (file.getEntry("fabric.mod.json") == null && file.getEntry("quilt.mod.json") == null) return 0;
            for (JarEntry entry : Collections.list(file.entries())) {
                String name = entry.getName();
                // Weave's own classes are excluded so the isolation helper and Weave code keep
                // seeing Forge.
                if (entry.isDirectory() || !name.endsWith(".class") || name.startsWith(WEAVE)) continue;
                byte[] bytes;
                try (InputStream in = file.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                if (!probesForge(bytes)) continue;
                // Transformations are keyed by internal name, e.g. "a/b/C.class" becomes "a/b/C".
                ClassTinkerers.addTransformation(name.substring(0, name.length() - ".class".length()),
                        PlatformIsolationEarlyRiser::isolate);
                armed++;
            }
        } catch (Throwable t) {
            // The count so far is still returned, matching the transformations already registered
            // from this jar.
            Log.debug("Skipping unreadable native Fabric jar " + jar + ": " + t);
        }
        return armed;
    }

    /** A Forge name or the "forge" mod id in the constant pool, and a probe call in the code. */
    private static boolean probesForge(byte[] bytes) {
        boolean forgeName = false;
        for (String value : ClassUtf8Scanner.utf8(bytes)) {
            if (PlatformIsolation.isForgeClassProbe(value) || value.equals("forge")) {
                forgeName = true;
                break;
            }
        }
        if (!forgeName) return false;
        ClassNode node = new ClassNode();
        // Only instructions are inspected, so debug info and frames are skipped.
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                // Uses the same replacement() test as isolate(), so every armed class has at least
                // one call to rewrite.
                if (insn instanceof MethodInsnNode call && replacement(call) != null) return true;
            }
        }
        return false;
    }

    private static void isolate(ClassNode node) {
        if (node.methods == null) return;
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                if (!(insn instanceof MethodInsnNode call)) continue;
                MethodInsnNode isolated = replacement(call);
                if (isolated == null) continue;
                // The receiver of an instance call is already below the arguments, so it becomes
                // the helper's first argument and the stack shape is unchanged.
                method.instructions.set(call, isolated);
                // InsnList.set unlinks the old node, so the walk must resume from the new one.
                // Otherwise it stops after the first rewrite.
                insn = isolated;
            }
        }
    }

    /**
     * The PlatformIsolation call for a probe call, or null. A super call (INVOKESPECIAL) inside a
     * class loader is left alone, since the helper would dispatch back into the overriding method.
     */
    private static MethodInsnNode replacement(MethodInsnNode call) {
        if (call.getOpcode() == Opcodes.INVOKESPECIAL) return null;
        // Owners must match exactly; a call with an owner such as java/net/URLClassLoader is not
        // matched. Instance calls gain the receiver as the first parameter, e.g. loadClass(String)
        // becomes (ClassLoader, String).
        return switch (call.owner + "." + call.name + call.desc) {
            case "java/lang/Class.forName(Ljava/lang/String;)Ljava/lang/Class;" ->
                    isolation("forName", "(Ljava/lang/String;)Ljava/lang/Class;");
            case "java/lang/Class.forName(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;" ->
                    isolation("forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
            case "java/lang/ClassLoader.loadClass(Ljava/lang/String;)Ljava/lang/Class;" ->
                    isolation("loadClass", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/lang/Class;");
            case "java/lang/ClassLoader.getResource(Ljava/lang/String;)Ljava/net/URL;" ->
                    isolation("getResource", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/net/URL;");
            case "java/lang/ClassLoader.getResourceAsStream(Ljava/lang/String;)Ljava/io/InputStream;" ->
                    isolation("getResourceAsStream", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/io/InputStream;");
            case "net/fabricmc/loader/api/FabricLoader.isModLoaded(Ljava/lang/String;)Z" ->
                    isolation("isFabricModLoaded", "(Ljava/lang/Object;Ljava/lang/String;)Z");
            default -> null;
        };
    }

    private static MethodInsnNode isolation(String name, String desc) {
        // The isModLoaded call was an interface call. Its replacement is a plain static call on a
        // class, hence itf is false.
        return new MethodInsnNode(Opcodes.INVOKESTATIC, ISOLATION, name, desc, false);
    }
}
