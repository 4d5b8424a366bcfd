/*
 * Reads the located Kilt jar twice. The first pass caches the bytes of Forge and injection classes
 * by internal name. The second parses each class under the forgeinjects path into a Node recording
 * its targets, the members and interfaces it provides, and those it consumes. Provider maps keyed
 * by member and by interface turn each consumption into a dependency edge, and a breadth-first
 * walk from the direct roots yields the selected set. The graph is built lazily once per class
 * loader, is read-only afterwards, and any failure while building yields a fail-open instance with
 * empty contents.
 */
package dev.tribes33.weave;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Builds a demand graph over Kilt's Forge mixins.
 *
 * <p>A mixin is a direct root when its capability family is enabled and it
 * either has no Forge references, references a Forge class that the
 * {@link ForgeOwnershipDemandIndex} requires, or is a known semantic root.
 * Roots then pull in every mixin that provides members or interfaces they
 * consume, transitively.
 *
 * <p>If the graph cannot be built, {@link #shouldApply} keeps every mixin.
 */
final class KiltMixinDemandGraph {
    private static final String MIXIN_PREFIX = "xyz.bluspring.kilt.forgeinjects.";
    private static final String MIXIN_PATH = "xyz/bluspring/kilt/forgeinjects/";

    /**
     * Volatile so that the unsynchronized read in get sees a fully constructed graph published by
     * another thread.
     */
    private static volatile KiltMixinDemandGraph INSTANCE;

    private final Map<String, Node> nodes;
    private final Set<String> selected;
    private final int directRoots;
    private final int providerEdges;
    private final boolean failOpen;

    /**
     * Double-checked lazy initialization: the common path reads the volatile once into a local and
     * returns it; only early callers take the class lock, and build runs once because it catches
     * every Throwable and always returns an instance.
     */
    static KiltMixinDemandGraph get() {
        KiltMixinDemandGraph instance = INSTANCE;
        if (instance != null) return instance;
        synchronized (KiltMixinDemandGraph.class) {
            if (INSTANCE == null) INSTANCE = build();
            return INSTANCE;
        }
    }

    /**
     * The targets argument is not consulted; the decision rests on the class name alone. Names
     * outside the mixin package, and null, are always kept; inside it, a mixin is kept when
     * failing open, when the keep-all system property is true at call time, or when the walk
     * selected it.
     */
    boolean shouldApply(List<String> targets, String mixinClassName) {
        if (mixinClassName == null || !mixinClassName.startsWith(MIXIN_PREFIX)) return true;
        return failOpen || Boolean.getBoolean("weave.keepAllKiltMixins") || selected.contains(mixinClassName);
    }

    int selectedCount() { return selected.size(); }

    int nodeCount() { return nodes.size(); }

    int directRootCount() { return directRoots; }

    int providerEdgeCount() { return providerEdges; }

    /**
     * Builds the graph in four stages: cache Forge class bytes, parse every mixin into a Node,
     * invert provided members and interfaces into provider maps to derive dependency edges, then
     * close the root set over those edges.
     */
    private static KiltMixinDemandGraph build() {
        try {
            Path kilt = KiltLocation.locateJar();
            if (kilt == null) {
                throw new IllegalStateException("Unable to locate stock Kilt jar");
            }

            ForgeOwnershipDemandIndex ownership = ForgeOwnershipDemandIndex.get();
            Map<String, byte[]> classBytes = new HashMap<>();
            LinkedHashMap<String, Node> discovered = new LinkedHashMap<>();

            // Only Forge and Kilt injection classes are cached, since those are the interfaces
            // whose members the second pass resolves from classBytes.
            try (JarFile jar = new JarFile(kilt.toFile())) {
                for (Enumeration<JarEntry> it = jar.entries(); it.hasMoreElements();) {
                    JarEntry entry = it.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory() || !name.endsWith(".class")
                            || !(name.startsWith("net/minecraftforge/")
                                    || name.startsWith("xyz/bluspring/kilt/injections/"))) {
                        continue;
                    }
                    try (InputStream input = jar.getInputStream(entry)) {
                        // Strips ".class" to key the map by internal name, e.g.
                        // "net/minecraftforge/Foo.class" becomes "net/minecraftforge/Foo".
                        classBytes.put(name.substring(0, name.length() - ".class".length()), input.readAllBytes());
                    }
                }
            }

            // The second pass must follow the first completely, because collectInterfaceMembers
            // reads classBytes while mixins are being parsed.
            try (JarFile jar = new JarFile(kilt.toFile())) {
                for (Enumeration<JarEntry> it = jar.entries(); it.hasMoreElements();) {
                    JarEntry entry = it.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory() || !name.startsWith(MIXIN_PATH) || !name.endsWith(".class")) continue;
                    byte[] bytes;
                    try (InputStream input = jar.getInputStream(entry)) {
                        bytes = input.readAllBytes();
                    }

                    ClassNode node = new ClassNode();
                    // Method code is kept, with no SKIP_CODE, because collectConsumers walks
                    // instructions; debug info and frames are not needed for that.
                    new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    String binaryName = node.name.replace('/', '.');
                    Set<String> targets = mixinTargets(node);
                    // A class in the mixin package with no @Mixin targets gets no node, so it
                    // never enters selected and shouldApply rejects it unless failing open or
                    // forced by the property.
                    if (targets.isEmpty()) continue;

                    LinkedHashSet<String> rawReferences = new LinkedHashSet<>();
                    ClassUtf8Scanner.collectForgeRefs(bytes, rawReferences);
                    // No Forge references at all makes the mixin demanded by default; otherwise
                    // one referenced Forge class that the ownership index requires is enough.
                    boolean directDemand = rawReferences.isEmpty() || rawReferences.stream()
                            .anyMatch(ownership::requiresForgeClass);
                    boolean familyEnabled = KiltCapabilityClassifier.familyEnabled(binaryName,
                            targets.stream().map(type -> type.replace('/', '.')).toList(), ownership);
                    boolean semanticRoot = semanticRoot(binaryName, ownership);
                    // The family check gates both cases, so a mixin in a disabled family is never
                    // a direct root, even as a semantic root, though another root can still pull
                    // it in as a dependency.
                    directDemand = familyEnabled && (directDemand || semanticRoot);

                    Node graphNode = new Node(binaryName, node.name, targets, directDemand);
                    if (node.interfaces != null) graphNode.implementedInterfaces.addAll(node.interfaces);

                    // Shadow, injector, overwrite and unique methods are skipped, as are
                    // constructors and static initializers. Every remaining method is recorded on
                    // every target; for example, one plain method in a mixin with two targets
                    // yields two MemberKeys.
                    if (node.methods != null) {
                        for (MethodNode method : node.methods) {
                            if (method.name.equals("<init>") || method.name.equals("<clinit>")) continue;
                            if (isShadow(method.visibleAnnotations) || isShadow(method.invisibleAnnotations)) continue;
                            if (isInjector(method.visibleAnnotations) || isInjector(method.invisibleAnnotations)) continue;
                            if (isOverwrite(method.visibleAnnotations) || isOverwrite(method.invisibleAnnotations)) continue;
                            if (isUnique(method.visibleAnnotations) || isUnique(method.invisibleAnnotations)) continue;
                            for (String target : targets) {
                                graphNode.providedMembers.add(MemberKey.method(target, method.name, method.desc));
                            }
                        }
                    }

                    // Fields follow the same rule, but only shadow and unique fields are skipped.
                    if (node.fields != null) {
                        for (FieldNode field : node.fields) {
                            if (isShadow(field.visibleAnnotations) || isShadow(field.invisibleAnnotations)) continue;
                            if (isUnique(field.visibleAnnotations) || isUnique(field.invisibleAnnotations)) continue;
                            for (String target : targets) {
                                graphNode.providedMembers.add(MemberKey.field(target, field.name, field.desc));
                            }
                        }
                    }

                    // Each interface the mixin implements also counts as providing its methods,
                    // inherited ones included, on every target. A fresh visiting set per interface
                    // still shares the node's cache, so an interface is parsed at most once per
                    // mixin.
                    for (String itf : graphNode.implementedInterfaces) {
                        collectInterfaceMembers(itf, classBytes, new HashSet<>(), graphNode.interfaceMembers);
                        for (MemberSig sig : graphNode.interfaceMembers.getOrDefault(itf, Set.of())) {
                            for (String target : targets) {
                                graphNode.providedMembers.add(MemberKey.method(target, sig.name, sig.desc));
                            }
                        }
                    }

                    collectConsumers(node, graphNode);
                    discovered.put(binaryName, graphNode);
                }
            }

            // Inverts the nodes: member key to providing mixins, and interface to implementing
            // mixins, both in discovery order.
            HashMap<MemberKey, LinkedHashSet<String>> providers = new HashMap<>();
            HashMap<String, LinkedHashSet<String>> interfaceProviders = new HashMap<>();
            for (Node provider : discovered.values()) {
                for (MemberKey key : provider.providedMembers) {
                    providers.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(provider.binaryName);
                }
                for (String itf : provider.implementedInterfaces) {
                    interfaceProviders.computeIfAbsent(itf, ignored -> new LinkedHashSet<>()).add(provider.binaryName);
                }
            }

            // Self-edges are dropped, and an edge is counted only when the dependency set grows. A
            // provider reached through two consumed keys therefore counts once.
            int providerEdges = 0;
            for (Node consumer : discovered.values()) {
                for (MemberKey key : consumer.consumedMembers) {
                    Set<String> found = providers.get(key);
                    if (found == null) continue;
                    for (String provider : found) {
                        if (!provider.equals(consumer.binaryName) && consumer.dependencies.add(provider)) providerEdges++;
                    }
                }
                for (String itf : consumer.consumedInterfaces) {
                    Set<String> found = interfaceProviders.get(itf);
                    if (found == null) continue;
                    for (String provider : found) {
                        if (!provider.equals(consumer.binaryName) && consumer.dependencies.add(provider)) providerEdges++;
                    }
                }
            }

            // Breadth-first closure. Each name enters the queue at most once because entry is
            // gated on a successful add to selectedNames, so the queue size before the loop equals
            // the number of direct roots.
            Set<String> selectedNames = new LinkedHashSet<>();
            ArrayDeque<String> queue = new ArrayDeque<>();
            for (Node node : discovered.values()) {
                if (node.directDemand && selectedNames.add(node.binaryName)) queue.addLast(node.binaryName);
            }
            int directRoots = queue.size();
            while (!queue.isEmpty()) {
                Node node = discovered.get(queue.removeFirst());
                // Dependencies come from discovered names, so this guard only skips a name that
                // has no node.
                if (node == null) continue;
                for (String dependency : node.dependencies) {
                    if (selectedNames.add(dependency)) queue.addLast(dependency);
                }
            }

            Log.info("Generalized Kilt mixin demand graph: " + discovered.size() + " mixin node(s), "
                    + directRoots + " direct Forge-demand root(s), " + providerEdges
                    + " provider edge(s), " + selectedNames.size() + " dependency-closed active mixin(s).");
            return new KiltMixinDemandGraph(discovered, selectedNames, directRoots, providerEdges);
        } catch (Throwable error) {
            Log.warn("Unable to build generalized Kilt mixin demand graph; failing open: " + error);
            return new KiltMixinDemandGraph(Map.of(), Set.of(), 0, 0, true);
        }
    }

    private KiltMixinDemandGraph(Map<String, Node> nodes, Set<String> selected,
            int directRoots, int providerEdges) {
        this(nodes, selected, directRoots, providerEdges, false);
    }

    private KiltMixinDemandGraph(Map<String, Node> nodes, Set<String> selected, int directRoots,
            int providerEdges, boolean failOpen) {
        // Copies the collections into insertion-ordered sets and maps and wraps them read-only, so
        // the caller's working collections are not held.
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
        this.selected = Collections.unmodifiableSet(new LinkedHashSet<>(selected));
        this.directRoots = directRoots;
        this.providerEdges = providerEdges;
        this.failOpen = failOpen;
    }

    /**
     * The only hard-coded root: OptionsInject is a semantic root just when the ownership index
     * requires RegisterKeyMappingsEvent.
     */
    private static boolean semanticRoot(String className, ForgeOwnershipDemandIndex ownership) {
        return className.equals("xyz.bluspring.kilt.forgeinjects.client.OptionsInject")
                && ownership.requiresForgeClass("net/minecraftforge/client/event/RegisterKeyMappingsEvent");
    }

    /**
     * The annotation values list alternates name and value, so the loop steps by two and stops
     * before an unpaired tail. The value entry holds class literals, of which only object types
     * are kept; the targets entry holds dotted names, which are converted to internal form.
     */
    private static Set<String> mixinTargets(ClassNode node) {
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        ArrayList<AnnotationNode> annotations = new ArrayList<>();
        if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
        if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
        for (AnnotationNode annotation : annotations) {
            if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(annotation.desc) || annotation.values == null) continue;
            for (int index = 0; index + 1 < annotation.values.size(); index += 2) {
                String name = String.valueOf(annotation.values.get(index));
                Object value = annotation.values.get(index + 1);
                if ("value".equals(name) && value instanceof List<?> values) {
                    for (Object item : values) if (item instanceof Type type && type.getSort() == Type.OBJECT) {
                        targets.add(type.getInternalName());
                    }
                } else if ("targets".equals(name) && value instanceof List<?> values) {
                    for (Object item : values) {
                        if (item instanceof String target) targets.add(target.replace('.', '/'));
                    }
                }
            }
        }
        return targets;
    }

    /**
     * Null lists, null entries and null descriptors count as no match.
     */
    private static boolean hasAnnotation(List<AnnotationNode> annotations, Predicate<String> predicate) {
        if (annotations == null) return false;
        for (AnnotationNode annotation : annotations) {
            if (annotation != null && annotation.desc != null && predicate.test(annotation.desc)) return true;
        }
        return false;
    }

    private static boolean isShadow(List<AnnotationNode> annotations) {
        return hasAnnotation(annotations, desc -> desc.equals("Lorg/spongepowered/asm/mixin/Shadow;"));
    }

    private static boolean isUnique(List<AnnotationNode> annotations) {
        return hasAnnotation(annotations, desc -> desc.equals("Lorg/spongepowered/asm/mixin/Unique;"));
    }

    private static boolean isOverwrite(List<AnnotationNode> annotations) {
        return hasAnnotation(annotations, desc -> desc.equals("Lorg/spongepowered/asm/mixin/Overwrite;"));
    }

    /**
     * Prefix matching treats every annotation in the Mixin injection package or the MixinExtras
     * injector package as an injector.
     */
    private static boolean isInjector(List<AnnotationNode> annotations) {
        return hasAnnotation(annotations, desc -> desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                || desc.startsWith("Lcom/llamalad7/mixinextras/injector/"));
    }

    /**
     * Recursive, memoized lookup of an interface's method signatures, merged with those of its
     * parent interfaces. For example, if A extends B and B declares m()V, A's set includes m()V.
     * Classes missing from classBytes are cached as empty, and a name already being visited
     * returns early, so a cycle adds nothing. Only signatures are needed, so code is skipped.
     */
    private static void collectInterfaceMembers(String internalName, Map<String, byte[]> classBytes,
            Set<String> visiting, Map<String, Set<MemberSig>> cache) {
        if (internalName == null || !visiting.add(internalName) || cache.containsKey(internalName)) return;
        byte[] bytes = classBytes.get(internalName);
        if (bytes == null) {
            cache.put(internalName, Set.of());
            return;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        LinkedHashSet<MemberSig> members = new LinkedHashSet<>();
        if (node.methods != null) {
            for (MethodNode method : node.methods) {
                if (!method.name.equals("<init>") && !method.name.equals("<clinit>")) {
                    members.add(new MemberSig(method.name, method.desc));
                }
            }
        }
        if (node.interfaces != null) {
            for (String parent : node.interfaces) {
                collectInterfaceMembers(parent, classBytes, visiting, cache);
                members.addAll(cache.getOrDefault(parent, Set.of()));
            }
        }
        cache.put(internalName, members);
    }

    /**
     * Records what a mixin's bytecode uses. Calls and field accesses whose owner is under
     * net/minecraft become consumed keys in the same owner form that providers use for targets.
     * Owners and type-instruction operands in the extension-interface packages mark the interface
     * itself as consumed.
     */
    private static void collectConsumers(ClassNode node, Node graphNode) {
        if (node.methods == null) return;
        for (MethodNode method : node.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null;
                    instruction = instruction.getNext()) {
                if (instruction instanceof MethodInsnNode call) {
                    if (call.owner.startsWith("net/minecraft/")) {
                        graphNode.consumedMembers.add(MemberKey.method(call.owner, call.name, call.desc));
                    }
                    if (isExtensionInterface(call.owner)) graphNode.consumedInterfaces.add(call.owner);
                } else if (instruction instanceof FieldInsnNode field) {
                    if (field.owner.startsWith("net/minecraft/")) {
                        graphNode.consumedMembers.add(MemberKey.field(field.owner, field.name, field.desc));
                    }
                    if (isExtensionInterface(field.owner)) graphNode.consumedInterfaces.add(field.owner);
                } else if (instruction instanceof TypeInsnNode type && isExtensionInterface(type.desc)) {
                    graphNode.consumedInterfaces.add(type.desc);
                }
            }
        }
    }

    private static boolean isExtensionInterface(String owner) {
        return owner != null && (owner.startsWith("xyz/bluspring/kilt/injections/")
                || owner.startsWith("net/minecraftforge/common/extensions/")
                || owner.startsWith("net/minecraftforge/client/extensions/"));
    }

    /**
     * The field flag keeps a method key and a field key with the same owner, name and descriptor
     * distinct; record equality makes these usable as map keys.
     */
    private record MemberKey(String owner, String name, String desc, boolean field) {
        static MemberKey method(String owner, String name, String desc) {
            return new MemberKey(owner, name, desc, false);
        }
        static MemberKey field(String owner, String name, String desc) {
            return new MemberKey(owner, name, desc, true);
        }
    }

    private record MemberSig(String name, String desc) {}

    private static final class Node {
        final String binaryName;
        final String internalName;
        final Set<String> targets;
        final boolean directDemand;
        final Set<String> implementedInterfaces = new LinkedHashSet<>();
        /**
         * Per-mixin cache from interface internal name to its method signatures, inherited ones
         * included, filled by collectInterfaceMembers.
         */
        final Map<String, Set<MemberSig>> interfaceMembers = new HashMap<>();
        final Set<MemberKey> providedMembers = new LinkedHashSet<>();
        final Set<MemberKey> consumedMembers = new LinkedHashSet<>();
        final Set<String> consumedInterfaces = new LinkedHashSet<>();
        /**
         * Names of the other mixins this one consumes from, filled during edge derivation; it
         * drives the closure walk.
         */
        final Set<String> dependencies = new LinkedHashSet<>();

        Node(String binaryName, String internalName, Set<String> targets, boolean directDemand) {
            this.binaryName = binaryName;
            this.internalName = internalName;
            this.targets = targets;
            this.directDemand = directDemand;
        }
    }
}
