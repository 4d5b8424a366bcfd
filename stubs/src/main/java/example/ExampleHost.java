// Example host: plays the host's part for Weave, doing what Fabric Loader, MixinSquared and Fabric
// ASM do for it and no more. It reads fabric.mod.json from the class path, constructs the
// MixinSquared cancellers and adjusters, runs the mm:early_risers, prints the mixin and injector
// decisions for the Kilt jar's mixins, then applies the registered transformations.
package example;

import com.bawnorton.mixinsquared.adjuster.tools.AdjustableAnnotationNode;
import com.bawnorton.mixinsquared.adjuster.tools.AdjustableRedirectNode;
import com.bawnorton.mixinsquared.api.MixinAnnotationAdjuster;
import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import xyz.bluspring.fork.mm.api.ClassTinkerers;

public final class ExampleHost {
    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        ClassLoader loader = ExampleHost.class.getClassLoader();
        List<String> risers = new ArrayList<>();
        List<MixinCanceller> cancellers = new ArrayList<>();
        List<MixinAnnotationAdjuster> adjusters = new ArrayList<>();
        // Only fabric.mod.json files this class loader can see are read, whereas Fabric Loader
        // also finds mods in the jars of the mods folder.
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            String json;
            try (InputStream in = url.openStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            risers.addAll(entrypoints(json, "mm:early_risers"));
            for (String name : entrypoints(json, "mixinsquared")) cancellers.add((MixinCanceller) create(loader, name));
            for (String name : entrypoints(json, "mixinsquared-adjuster")) adjusters.add((MixinAnnotationAdjuster) create(loader, name));
        }
        for (String name : risers) ((Runnable) create(loader, name)).run();

        URL kiltClass = loader.getResource("xyz/bluspring/kilt/Kilt.class");
        try (JarFile kilt = ((JarURLConnection) kiltClass.openConnection()).getJarFile()) {
            for (JarEntry entry : Collections.list(kilt.entries())) {
                if (!entry.getName().endsWith(".class")) continue;
                ClassNode mixin = new ClassNode();
                try (InputStream in = kilt.getInputStream(entry)) {
                    new ClassReader(in.readAllBytes()).accept(mixin, 0);
                }
                List<String> targets = mixinTargets(mixin);
                if (targets == null) continue;
                String name = mixin.name.replace('/', '.');
                boolean cancel = false;
                for (MixinCanceller canceller : cancellers) cancel |= canceller.shouldCancel(targets, name);
                System.out.println((cancel ? "CANCEL " : "APPLY  ") + name);
                if (!cancel) adjustInjectors(adjusters, targets, name, mixin);
            }
        }

        for (String target : ClassTinkerers.targets()) {
            byte[] bytes = classBytes(loader, target);
            if (bytes == null) {
                System.out.println("ABSENT      " + target);
                continue;
            }
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            try {
                ClassTinkerers.apply(node);
                System.out.println("TRANSFORMED " + target);
            } catch (Throwable failure) {
                System.out.println("FAILED      " + target + ": " + failure.getMessage());
            }
        }
    }

    private static Object create(ClassLoader loader, String name) throws Exception {
        // Needs a public no-argument constructor; Fabric Loader's default language adapter also
        // accepts Class::member names for static fields and methods, which Class.forName here
        // cannot load.
        return Class.forName(name, true, loader).getConstructor().newInstance();
    }

    /**
     * A regular expression takes the first array under the key anywhere in the text, then every
     * quoted string inside it; Fabric Loader parses the JSON, so an entrypoint written as an
     * object counts as one entry there, while here each of its quoted keys and values becomes a
     * separate name.
     */
    private static List<String> entrypoints(String json, String key) {
        List<String> names = new ArrayList<>();
        Matcher list = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\[([^\\]]*)]").matcher(json);
        if (!list.find()) return names;
        Matcher name = Pattern.compile("\"([^\"]+)\"").matcher(list.group(1));
        while (name.find()) names.add(name.group(1));
        return names;
    }

    /** The class names a @Mixin names, or null when the class is not a mixin. */
    private static List<String> mixinTargets(ClassNode node) {
        List<AnnotationNode> annotations = new ArrayList<>();
        if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
        if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
        for (AnnotationNode annotation : annotations) {
            if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(annotation.desc)) continue;
            List<String> targets = new ArrayList<>();
            for (int i = 0; annotation.values != null && i + 1 < annotation.values.size(); i += 2) {
                if (!(annotation.values.get(i + 1) instanceof List<?> values)) continue;
                for (Object value : values) {
                    targets.add(value instanceof Type type ? type.getClassName() : String.valueOf(value));
                }
            }
            return targets;
        }
        return null;
    }

    private static void adjustInjectors(List<MixinAnnotationAdjuster> adjusters, List<String> targets, String name,
                                        ClassNode mixin) {
        for (MethodNode method : mixin.methods) {
            List<AnnotationNode> annotations = new ArrayList<>();
            if (method.visibleAnnotations != null) annotations.addAll(method.visibleAnnotations);
            if (method.invisibleAnnotations != null) annotations.addAll(method.invisibleAnnotations);
            for (AnnotationNode annotation : annotations) {
                if (!annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                        && !annotation.desc.startsWith("Lcom/llamalad7/mixinextras/injector/")) continue;
                String before = body(method);
                AdjustableAnnotationNode adjusted = annotation.desc.equals("Lorg/spongepowered/asm/mixin/injection/Redirect;")
                        ? new AdjustableRedirectNode(annotation) : new AdjustableAnnotationNode(annotation);
                for (MixinAnnotationAdjuster adjuster : adjusters) {
                    if (adjusted != null) adjusted = adjuster.adjust(targets, name, method, adjusted);
                }
                String decision = adjusted == null ? "PRUNE  " : before.equals(body(method)) ? "KEEP   " : "REWRITE";
                System.out.println("  " + decision + " " + name + "." + method.name);
            }
        }
    }

    private static String body(MethodNode method) {
        StringBuilder out = new StringBuilder();
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            out.append(insn.getOpcode());
            if (insn instanceof MethodInsnNode call) out.append(call.owner).append('.').append(call.name).append(call.desc);
            out.append(';');
        }
        return out.toString();
    }

    /** The class's bytes from the class path, else from a jar in the mods folder. */
    private static byte[] classBytes(ClassLoader loader, String internalName) throws Exception {
        String entry = internalName + ".class";
        try (InputStream in = loader.getResourceAsStream(entry)) {
            if (in != null) return in.readAllBytes();
        }
        String override = System.getProperty("weave.modsDir");
        Path mods = override != null && !override.isBlank() ? Path.of(override)
                : FabricLoader.getInstance().getGameDir().resolve("mods");
        if (!Files.isDirectory(mods)) return null;
        try (Stream<Path> jars = Files.list(mods)) {
            for (Path jar : jars.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    JarEntry found = file.getJarEntry(entry);
                    if (found == null) continue;
                    try (InputStream in = file.getInputStream(found)) {
                        return in.readAllBytes();
                    }
                }
            }
        }
        return null;
    }
}
