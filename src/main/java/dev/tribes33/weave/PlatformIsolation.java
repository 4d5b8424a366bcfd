/*
 * Replacements for class loading, resource lookup and FabricLoader.isModLoaded that make anything
 * under net.minecraftforge and the "forge" mod id look absent, delegating all other requests
 * unchanged. Class lookups fail with ClassNotFoundException, resource lookups return null, and the
 * isModLoaded method is resolved reflectively once during class initialization.
 */
package dev.tribes33.weave;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

public final class PlatformIsolation {

    private static final String FORGE_DOT = "net.minecraftforge.";
    private static final String FORGE_SLASH = "net/minecraftforge/";
    /**
     * Resolved during static initialization; if FabricLoader cannot be found, the class fails to
     * initialize and every method here becomes unusable.
     */
    private static final Method FABRIC_IS_MOD_LOADED = resolveFabricIsModLoaded();

    private PlatformIsolation() {
    }

    public static Class<?> forName(final String name)
            throws ClassNotFoundException {
        rejectForgeClassProbe(name);
        return Class.forName(name);
    }

    public static Class<?> forName(final String name, final boolean initialize, final ClassLoader loader)
            throws ClassNotFoundException {
        rejectForgeClassProbe(name);
        return Class.forName(name, initialize, loader);
    }

    public static Class<?> loadClass(final ClassLoader loader, final String name)
            throws ClassNotFoundException {
        rejectForgeClassProbe(name);
        return loader.loadClass(name);
    }

    public static boolean isFabricModLoaded(final Object fabricLoader, final String id) {
        // Forge is always reported as absent to the native Fabric domain.
        if ("forge".equalsIgnoreCase(id)) {
            return false;
        }
        try {
            // fabricLoader is the receiver; a null or non-Boolean result counts as false, and
            // reflective failures are rethrown unchecked with the id in the message.
            return Boolean.TRUE.equals(FABRIC_IS_MOD_LOADED.invoke(fabricLoader, id));
        } catch (final ReflectiveOperationException e) {
            throw new RuntimeException("Unable to delegate FabricLoader.isModLoaded(" + id + ")", e);
        }
    }

    public static URL getResource(final ClassLoader loader, final String name) {
        // A null result matches what the loader returns for a missing resource.
        return isForgeResourceProbe(name) ? null : loader.getResource(name);
    }

    public static InputStream getResourceAsStream(final ClassLoader loader, final String name) {
        return isForgeResourceProbe(name) ? null : loader.getResourceAsStream(name);
    }

    private static Method resolveFabricIsModLoaded() {
        try {
            final Class<?> type = Class.forName(
                    "net.fabricmc.loader.api.FabricLoader",
                    false,
                    PlatformIsolation.class.getClassLoader());
            final Method method = type.getMethod("isModLoaded", String.class);
            method.setAccessible(true);
            return method;
        } catch (final ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void rejectForgeClassProbe(final String name)
            throws ClassNotFoundException {
        if (isForgeClassProbe(name)) {
            // The message marks the class as hidden rather than truly missing.
            throw new ClassNotFoundException(name + " (hidden from native Fabric domain by Weave)");
        }
    }

    public static boolean isForgeClassProbe(final String name) {
        // Matches both binary names with dots and internal names with slashes; a null name is not
        // treated as Forge and goes on to the real lookup.
        return name != null && (name.startsWith(FORGE_DOT) || name.startsWith(FORGE_SLASH));
    }

    public static boolean isForgeResourceProbe(final String name) {
        if (name == null) {
            return false;
        }
        // Strips one leading slash, so "/net/minecraftforge/x.json" is hidden just like
        // "net/minecraftforge/x.json".
        final String normalized = name.startsWith("/") ? name.substring(1) : name;
        return normalized.startsWith(FORGE_SLASH) || normalized.startsWith(FORGE_DOT);
    }
}
