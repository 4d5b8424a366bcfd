/*
 * Builds test inputs on disk and in memory: jars from name-to-bytes maps, mods.toml text, and ASM
 * class nodes that are read, built from scratch or written with frames recomputed. The nodes can
 * then be verified and defined in a child loader that prefers its own bytes. supportedWithMods and
 * supportedWithForgeMod set JVM-wide system properties, which stay set after the test. stdout and
 * stderr swap one standard stream for the action's duration and put it back in finally.
 */
package dev.tribes33.weave;

import fixtures.ForgeOwned;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

/** Test inputs: jars, class nodes of a target's shape, bytecode checks and loading. */
final class TestSupport {
    private TestSupport() {}

    /** Points the demand scan at a fresh mods folder and bypasses the fingerprint, before first use. */
    static Path supportedWithMods(Path mods) {
        System.setProperty("weave.ignoreKiltFingerprint", "true");
        System.setProperty("weave.modsDir", mods.toString());
        return mods;
    }

    /** As supportedWithMods, with one Forge-owned mod (id forgemod) holding fixtures.ForgeOwned. */
    static Path supportedWithForgeMod(Path mods) throws IOException {
        supportedWithMods(mods);
        jar(mods, "forge-mod.jar", Map.of("META-INF/mods.toml", modsToml("forgemod"),
                entryName(ForgeOwned.class), bytesOf(ForgeOwned.class)));
        return mods;
    }

    /** Applies what the early risers registered for the node's class, then checks the result. */
    static ClassNode transformed(ClassNode node) throws AnalyzerException {
        ClassTinkerers.apply(node);
        verify(node);
        return node;
    }

    /**
     * Writes one jar entry per map entry, creating or overwriting the file; no manifest is added,
     * and Map.of gives no fixed entry order.
     */
    static Path jar(Path dir, String name, Map<String, byte[]> entries) throws IOException {
        Path jar = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new JarEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return jar;
    }

    static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] modsToml(String modId) {
        // For modsToml("forgemod") the text is modLoader="javafml", a [[mods]] table and
        // modId="forgemod", each on its own line; the id is inserted without escaping.
        return text("modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + modId + "\"\n");
    }

    static String internalName(Class<?> type) {
        // For fixtures.ForgeOwned this gives fixtures/ForgeOwned; a nested class keeps its $ name,
        // as in fixtures/Models$CustomModel.
        return type.getName().replace('.', '/');
    }

    static String entryName(Class<?> type) {
        return internalName(type) + ".class";
    }

    static byte[] bytesOf(Class<?> type) throws IOException {
        // Reads the class file through the class's own loader, so the result is the bytes on the
        // class path, not a copy defined later by load.
        try (InputStream in = type.getClassLoader().getResourceAsStream(entryName(type))) {
            return in.readAllBytes();
        }
    }

    static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 keep debug information and stack map frames as read.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** A public class of the given name with no members. */
    static ClassNode newClass(String name) {
        ClassNode node = new ClassNode();
        // Uses the Java 17 class format, with Object as superclass and no interfaces.
        node.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
        return node;
    }

    /** A class of a mod jar whose code names the given strings. */
    static byte[] classNaming(String name, String... constants) {
        ClassNode node = newClass(name);
        InsnList body = new InsnList();
        for (String constant : constants) {
            // Each constant is pushed by LDC and popped at once, so it lands in the constant pool
            // without changing stack depth; classNaming("a/B", "x", "y") yields LDC x, POP, LDC y,
            // POP, RETURN in a static method names().
            body.add(new LdcInsnNode(constant));
            body.add(new InsnNode(Opcodes.POP));
        }
        body.add(new InsnNode(Opcodes.RETURN));
        method(node, Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "names", "()V", body);
        return write(node);
    }

    /** Adds a method whose body is the given instructions. */
    static MethodNode method(ClassNode owner, int access, String name, String desc, InsnList body) {
        MethodNode method = new MethodNode(access, name, desc, null, null);
        method.instructions.add(body);
        // verify's Analyzer sizes its frames from these bounds, while write recomputes them; the
        // bodies built here never go deeper than one stack slot.
        method.maxStack = 4;
        method.maxLocals = 8;
        owner.methods.add(method);
        return method;
    }

    /** Runs ASM's analyzer with the basic verifier over every method with code. */
    static void verify(ClassNode node) throws AnalyzerException {
        for (MethodNode method : node.methods) {
            // Methods without instructions, such as abstract or native ones, are skipped, since
            // the analyzer needs code.
            if (method.instructions.size() > 0) new Analyzer<>(new BasicVerifier()).analyze(node.name, method);
        }
    }

    /** A public class with a public no-argument constructor. */
    static ClassNode emptyClass(String name) {
        ClassNode node = newClass(name);
        // The constructor body calls Object's constructor on this and returns.
        method(node, Opcodes.ACC_PUBLIC, "<init>", "()V", insns(new VarInsnNode(Opcodes.ALOAD, 0),
                new MethodInsnNode(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false),
                new InsnNode(Opcodes.RETURN)));
        return node;
    }

    static InsnList insns(AbstractInsnNode... nodes) {
        InsnList list = new InsnList();
        for (AbstractInsnNode node : nodes) list.add(node);
        return list;
    }

    interface Action {
        /**
         * Lets callers pass method references that throw checked exceptions, such as a singleton
         * getter.
         */
        void run() throws Throwable;
    }

    /** What the action prints to standard output. */
    static String stdout(Action action) throws Throwable {
        return capture(false, action);
    }

    /** What the action prints to standard error. */
    static String stderr(Action action) throws Throwable {
        return capture(true, action);
    }

    private static String capture(boolean error, Action action) throws Throwable {
        PrintStream original = error ? System.err : System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes in UTF-8, the same charset used to decode the buffer below, so the returned text
        // matches what was printed.
        PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8);
        if (error) System.setErr(capture); else System.setOut(capture);
        try {
            action.run();
        } finally {
            // Restored in finally, so a throwing action doesn't leave the capture stream
            // installed; its exception still propagates to the caller.
            if (error) System.setErr(original); else System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static byte[] write(ClassNode node) {
        // COMPUTE_FRAMES and COMPUTE_MAXS replace any frames and stack or local bounds already on
        // the node.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
            @Override
            protected String getCommonSuperClass(String first, String second) {
                // Every merge of two reference types becomes Object, so frame computation never
                // has to load the classes named in the bytecode.
                return "java/lang/Object";
            }
        };
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Defines the nodes in a new loader under the test's loader and returns the first class. */
    static Class<?> load(ClassNode... nodes) throws ClassNotFoundException {
        Loader loader = new Loader();
        // All nodes are registered before the first load, so classes among them that reference
        // each other resolve inside this loader.
        for (ClassNode node : nodes) loader.add(node.name.replace('/', '.'), write(node));
        return loader.loadClass(nodes[0].name.replace('/', '.'));
    }

    /**
     * Child-first for its pending names: a class whose bytes were added is defined here even when
     * the parent could load a class of the same name, as with a patched copy of a class on the
     * test class path.
     */
    private static final class Loader extends ClassLoader {
        private final Map<String, byte[]> pending = new java.util.HashMap<>();

        Loader() {
            super(TestSupport.class.getClassLoader());
        }

        void add(String name, byte[] bytes) {
            pending.put(name, bytes);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Takes the per-name loading lock so that two threads cannot define the same name
            // twice.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                // Removing the bytes means each name is defined only once; a later request finds
                // the class through findLoadedClass.
                byte[] bytes = pending.remove(name);
                if (bytes != null) return defineClass(name, bytes, 0, bytes.length);
                // Names with no pending bytes go to the parent, which is the loader of
                // TestSupport.
                return super.loadClass(name, resolve);
            }
        }
    }
}
