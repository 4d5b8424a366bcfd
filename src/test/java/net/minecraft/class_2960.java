/*
 * Namespace-and-path pair compared by value. equals needs another class_2960 with equal namespace
 * and path strings, and hashCode hashes the same two fields, so equal pairs hash alike. toString
 * joins them with a colon, so namespace "mod" and path "item" print as mod:item.
 */
package net.minecraft;

import java.util.Objects;

/** Test type for Minecraft's ResourceLocation (intermediary name). */
public final class class_2960 {
    private final String namespace;
    private final String path;

    public class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
