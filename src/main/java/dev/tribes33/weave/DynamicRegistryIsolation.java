/*
 * Decides whether an entry may be added to a dynamic registry, limiting Forge biome and structure
 * modifiers to the minecraft namespace or Forge-owned namespaces. Reflective accessors are
 * resolved per runtime class and cached in ClassValue instances. The two Forge modifier classes
 * are loaded lazily once and shared. A flag object supplied by the caller gates everything, other
 * values pass, and only the two modifier kinds have their key's namespace checked.
 */
package dev.tribes33.weave;

import java.lang.reflect.Method;

public final class DynamicRegistryIsolation {
   private static volatile Class<?> biomeModifierClass;
   private static volatile Class<?> structureModifierClass;
   /**
    * Each ClassValue computes its lookup once per receiver class; a missing method surfaces as
    * IllegalStateException from get, which the ReflectiveOperationException catch in
    * shouldRegister does not intercept.
    */
   private static final ClassValue<Method> BOOLEAN_REF_GET = new ClassValue<Method>() {
      @Override
      protected Method computeValue(Class<?> type) {
         return DynamicRegistryIsolation.findUnchecked(type, "get", 0);
      }
   };
   private static final ClassValue<Method> RESOURCE_KEY_LOCATION = new ClassValue<Method>() {
      @Override
      protected Method computeValue(Class<?> type) {
         return DynamicRegistryIsolation.findUnchecked(type, "method_29177", 0);
      }
   };
   private static final ClassValue<Method> ID_NAMESPACE = new ClassValue<Method>() {
      @Override
      protected Method computeValue(Class<?> type) {
         return DynamicRegistryIsolation.findUnchecked(type, "method_12836", 0);
      }
   };

   private DynamicRegistryIsolation() {
   }

   public static boolean shouldRegister(Object registry, Object key, Object modifier, Object lifecycle, Object info) {
      try {
         // info must be non-null, and its no-arg get must return Boolean.TRUE; false, null or any
         // non-Boolean result refuses the entry.
         if (!Boolean.TRUE.equals(BOOLEAN_REF_GET.get(info.getClass()).invoke(info))) {
            return false;
         }
         if (modifier == null) {
            return true;
         }
         ClassLoader loader = modifier.getClass().getClassLoader();
         Class<?> biomeModifier = biomeModifier(loader);
         Class<?> structureModifier = structureModifier(loader);
         if (!biomeModifier.isInstance(modifier) && !structureModifier.isInstance(modifier)) {
            return true;
         }
         // key must be non-null here. The namespace comes from calling method_29177 on the key and
         // method_12836 on that result; "minecraft" passes, and any other namespace passes only if
         // ForgeOwnershipDemandIndex reports it Forge-owned.
         Object location = RESOURCE_KEY_LOCATION.get(key.getClass()).invoke(key);
         String namespace = String.valueOf(ID_NAMESPACE.get(location.getClass()).invoke(location));
         return "minecraft".equals(namespace) || ForgeOwnershipDemandIndex.get().isForgeOwnedNamespace(namespace);
      } catch (ReflectiveOperationException failure) {
         throw new RuntimeException("Weave dynamic-registry isolation failed", failure);
      }
   }

   private static Class<?> biomeModifier(ClassLoader loader) throws ClassNotFoundException {
      // The class loaded through the first caller's loader is cached and reused for every later
      // loader; a failed forName leaves the field null, so a later call tries again.
      Class<?> local = biomeModifierClass;
      if (local != null) {
         return local;
      }
      synchronized (DynamicRegistryIsolation.class) {
         if (biomeModifierClass == null) {
            biomeModifierClass = Class.forName("net.minecraftforge.common.world.BiomeModifier", false, loader);
         }
         return biomeModifierClass;
      }
   }

   private static Class<?> structureModifier(ClassLoader loader) throws ClassNotFoundException {
      Class<?> local = structureModifierClass;
      if (local != null) {
         return local;
      }
      synchronized (DynamicRegistryIsolation.class) {
         if (structureModifierClass == null) {
            structureModifierClass = Class.forName("net.minecraftforge.common.world.StructureModifier", false, loader);
         }
         return structureModifierClass;
      }
   }

   private static Method findUnchecked(Class<?> type, String name, int parameterCount) {
      try {
         return find(type, name, parameterCount);
      } catch (NoSuchMethodException failure) {
         throw new IllegalStateException(failure);
      }
   }

   /**
    * Public methods, including inherited ones, are searched first, then every method declared
    * along the superclass chain; the first name and parameter-count match wins and is made
    * accessible, with no check of parameter types.
    */
   private static Method find(Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
      for (Method method : type.getMethods()) {
         if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
            method.setAccessible(true);
            return method;
         }
      }

      for (Class<?> current = type; current != null; current = current.getSuperclass()) {
         for (Method method : current.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
               method.setAccessible(true);
               return method;
            }
         }
      }

      throw new NoSuchMethodException(type.getName() + "." + name + "/" + parameterCount);
   }
}
