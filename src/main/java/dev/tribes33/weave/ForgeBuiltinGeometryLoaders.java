/*
 * Fills missing forge:* entries into a geometry loader map in place; bytecode spliced in just
 * before the map is frozen calls it. ensureRegistered builds each key with the key class's
 * two-String constructor, taking the type of an existing key or else a class loaded by name. It
 * skips ids already present and reads each loader from its provider's public static field.
 * Existing entries are never replaced, and any throwable ends the repair with a warning instead of
 * reaching the caller.
 */
package dev.tribes33.weave;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Runtime repair for Forge's standard custom geometry providers missing from the geometry loader map. */
public final class ForgeBuiltinGeometryLoaders {
    private record Builtin(String loader, String provider, String field) {}

    // Forge's standard geometry loaders: id, provider class and the static field holding the loader.
    private static final Builtin[] BUILTINS = {
            new Builtin("empty", "net.minecraftforge.client.model.EmptyModel", "LOADER"),
            new Builtin("elements", "net.minecraftforge.client.model.ElementsModel$Loader", "INSTANCE"),
            new Builtin("obj", "net.minecraftforge.client.model.obj.ObjLoader", "INSTANCE"),
            new Builtin("fluid_container", "net.minecraftforge.client.model.DynamicFluidContainerModel$Loader", "INSTANCE"),
            new Builtin("composite", "net.minecraftforge.client.model.CompositeModel$Loader", "INSTANCE"),
            new Builtin("item_layers", "net.minecraftforge.client.model.ItemLayerModel$Loader", "INSTANCE"),
            new Builtin("separate_transforms", "net.minecraftforge.client.model.SeparateTransformsModel$Loader", "INSTANCE")
    };

    private ForgeBuiltinGeometryLoaders() {}

    public static void ensureRegistered(Map map) {
        // Setting the system property weave.disableForgeBuiltinGeometryLoaders=true turns the
        // repair off; a null map is ignored.
        if (map == null || Boolean.getBoolean("weave.disableForgeBuiltinGeometryLoaders")) return;
        // Without Forge-owned mods this repair leaves the caller's map untouched.
        if (!ForgeOwnershipDemandIndex.get().hasForgeOwnedMods()) return;
        try {
            Class<?> keyClass = findKeyClass(map);
            if (keyClass == null) {
                Log.warn("KILT-FAIL-016 geometry provider repair skipped: unable to resolve the runtime ResourceLocation key class.");
                return;
            }
            // Keys are built as (namespace, path), so the first builtin produces the key
            // forge:empty.
            Constructor<?> constructor = keyClass.getDeclaredConstructor(String.class, String.class);
            constructor.setAccessible(true);
            List<String> restored = new ArrayList<>();
            List<String> alreadyPresent = new ArrayList<>();
            for (Builtin builtin : BUILTINS) {
                Object key = constructor.newInstance("forge", builtin.loader());
                // The toString comparison also catches a key of another class that prints as
                // forge:<id>, which equals against the constructed key would miss.
                if (map.containsKey(key) || containsKeyString(map, "forge:" + builtin.loader())) {
                    alreadyPresent.add(builtin.loader());
                    continue;
                }
                Object loader;
                try {
                    // A missing class or field skips only that one id, and the loop continues with
                    // the rest.
                    loader = staticField(builtin.provider(), builtin.field());
                } catch (ReflectiveOperationException unresolved) {
                    loader = null;
                }
                if (loader == null) {
                    Log.warn("KILT-FAIL-016 could not resolve Forge built-in geometry loader forge:" + builtin.loader() + " from " + builtin.provider() + "." + builtin.field());
                    continue;
                }
                // If the map rejects put, for instance an immutable map throwing
                // UnsupportedOperationException, the outer catch ends the repair. Ids put before
                // that point stay in the map.
                map.put(key, loader);
                restored.add(builtin.loader());
            }
            if (!restored.isEmpty()) {
                // separate_transforms is reported as available when it was either restored now or
                // already present.
                Log.once("forge-builtin-geometry-loaders-restored",
                        "KILT-FAIL-016 Forge built-in geometry provider closure restored missing loader(s): "
                                + restored + ". separate_transforms=" + (restored.contains("separate_transforms") || alreadyPresent.contains("separate_transforms"))
                                + ". Existing registrations were preserved; model JSON and item renderers are untouched.");
            } else if (Log.DEBUG) {
                Log.debug("Forge built-in geometry providers already present: " + alreadyPresent);
            }
        } catch (Throwable throwable) {
            // Keep the stock Kilt loader map available rather than making a diagnostic repair fatal.
            Log.warn("KILT-FAIL-016 geometry provider repair failed safely; stock Kilt loader map left otherwise unchanged: " + throwable);
        }
    }

    private static boolean containsKeyString(Map<?, ?> map, String candidate) {
        for (Object key : map.keySet()) if (key != null && candidate.equals(key.toString())) return true;
        return false;
    }

    private static Class<?> findKeyClass(Map<?, ?> map) {
        // An empty map, or one holding only null keys, falls back to the two named classes in
        // order, loaded without initialization. The method returns null if neither loads.
        for (Object key : map.keySet()) if (key != null) return key.getClass();
        ClassLoader loader = ForgeBuiltinGeometryLoaders.class.getClassLoader();
        for (String name : new String[] {"net.minecraft.class_2960", "net.minecraft.resources.ResourceLocation"}) {
            try { return Class.forName(name, false, loader); } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object staticField(String owner, String field) throws ReflectiveOperationException {
        // getField sees only public fields, including inherited ones. Loading with initialize=true
        // runs the provider's static initializer before the field is read with a null receiver.
        Class<?> type = Class.forName(owner, true, ForgeBuiltinGeometryLoaders.class.getClassLoader());
        Field value = type.getField(field);
        value.setAccessible(true);
        return value.get(null);
    }
}
