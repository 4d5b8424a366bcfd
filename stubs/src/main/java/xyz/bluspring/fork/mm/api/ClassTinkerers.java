// Stand-in for ClassTinkerers of Kilt's bundled Fabric ASM: keeps the registered transformations
// per internal class name and lets the host's part apply them to a class node.
package xyz.bluspring.fork.mm.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.objectweb.asm.tree.ClassNode;

public final class ClassTinkerers {
    private static final Map<String, List<Consumer<ClassNode>>> REPLACEMENTS = new LinkedHashMap<>();
    private static final Map<String, List<Consumer<ClassNode>>> TRANSFORMATIONS = new LinkedHashMap<>();

    private ClassTinkerers() {}

    public static synchronized void addTransformation(String target, Consumer<ClassNode> transformer) {
        TRANSFORMATIONS.computeIfAbsent(target, ignored -> new ArrayList<>()).add(transformer);
    }

    public static synchronized void addReplacement(String target, Consumer<ClassNode> replacer) {
        REPLACEMENTS.computeIfAbsent(target, ignored -> new ArrayList<>()).add(replacer);
    }

    /** Host side: every internal class name something was registered for. */
    public static synchronized Set<String> targets() {
        Set<String> names = new LinkedHashSet<>(REPLACEMENTS.keySet());
        names.addAll(TRANSFORMATIONS.keySet());
        return names;
    }

    /** Host side: applies the replacements, then the transformations, registered for the node's name. */
    public static void apply(ClassNode node) {
        List<Consumer<ClassNode>> all = new ArrayList<>();
        synchronized (ClassTinkerers.class) {
            all.addAll(REPLACEMENTS.getOrDefault(node.name, List.of()));
            all.addAll(TRANSFORMATIONS.getOrDefault(node.name, List.of()));
        }
        for (Consumer<ClassNode> step : all) step.accept(node);
    }
}
