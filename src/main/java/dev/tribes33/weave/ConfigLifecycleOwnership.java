/*
 * Filters a config-lifecycle pass so that each config runs in only one host: Kilt's Forge
 * lifecycle or the Fabric config API port. The host is inferred by walking the call stack, and the
 * phase comes from the innermost ConfigTracker frame. Ownership comes from the config's mod id,
 * read by reflection and checked in ForgeOwnershipDemandIndex. When the host or owner cannot be
 * determined, the config runs.
 */
package dev.tribes33.weave;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Consumer;

public final class ConfigLifecycleOwnership {
   private ConfigLifecycleOwnership() {
   }

   public static void forEachOwned(Set<?> configs, Consumer<Object> lifecycle) {
      if (configs == null || lifecycle == null) {
         return;
      }
      // Setting -Dweave.disableConfigOwnershipFirewall=true turns the filter off, and every config
      // runs.
      if (Boolean.getBoolean("weave.disableConfigOwnershipFirewall")) {
         configs.forEach(lifecycle);
         return;
      }
      Domain domain = lifecycleDomain();
      if (domain == Domain.UNKNOWN) {
         configs.forEach(lifecycle);
         return;
      }
      String phase = lifecyclePhase();

      for (Object config : configs) {
         Boolean owner = isForgeOwned(config);
         if (owner == null) {
            lifecycle.accept(config);
            continue;
         }
         // Kilt runs Forge-owned configs (plus non-Forge SERVER configs in server phases); the Fabric port runs the rest
         boolean allowed = domain == Domain.KILT_FORGE
            && owner
            || domain == Domain.KILT_FORGE && !owner && isServerConfig(config) && isServerLifecyclePhase(phase)
            || domain != Domain.KILT_FORGE && !owner;
         // Example: inside ConfigTracker.loadConfigs under Kilt, a non-Forge mod's SERVER config
         // runs while its CLIENT config is skipped; under the Fabric port the same mod's configs
         // run and Forge-owned ones are skipped.
         if (allowed) {
            lifecycle.accept(config);
         } else {
            // The log key is built from domain, phase, mod id and file name, so different configs
            // or phases produce distinct keys.
            String modId = modId(config);
            Log.once(
               "config-owner-skip-" + domain + "-" + phase + "-" + modId + "-" + fileName(config),
               "KILT-FAIL-025 config ownership firewall: skipped " + phase + " for " + describe(config) + " in " + domain + " lifecycle; ABI/config discovery stays shared, lifecycle ownership does not."
            );
         }
      }
   }

   private static boolean isServerConfig(Object config) {
      // True only when getType returns an enum constant named SERVER; a missing method or a
      // non-enum result yields false.
      return invokeNoArg(config, "getType") instanceof Enum<?> value && value.name().equals("SERVER");
   }

   private static boolean isServerLifecyclePhase(String phase) {
      return phase.equals("loadConfigs") || phase.equals("unloadConfigs") || phase.equals("loadDefaultServerConfigs");
   }

   private static Boolean isForgeOwned(Object config) {
      String modId = modId(config);
      // A null or blank mod id, or a lookup that throws, yields null, which forEachOwned treats as
      // unclassified and runs.
      if (modId != null && !modId.isBlank()) {
         try {
            return ForgeOwnershipDemandIndex.get().isForgeOwnedNamespace(modId);
         } catch (Throwable failure) {
            if (Boolean.getBoolean("weave.configOwnershipDiagnostics")) {
               Log.warn("KILT-FAIL-025 could not classify config owner for " + modId + ": " + failure);
            }
            return null;
         }
      }
      return null;
   }

   private static Domain lifecycleDomain() {
      try {
         // Every frame is inspected; a Kilt class or Forge's ServerLifecycleHooks anywhere on the
         // stack selects KILT_FORGE, even if the Fabric port also appears.
         return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> {
            boolean kilt = false;
            boolean fabricConfig = false;

            for (StackWalker.StackFrame frame : (Iterable<StackWalker.StackFrame>) frames::iterator) {
               String owner = frame.getClassName();
               if (owner.startsWith("xyz.bluspring.kilt.")) {
                  kilt = true;
               }
               if (owner.equals("net.minecraftforge.server.ServerLifecycleHooks")) {
                  kilt = true;
               }
               if (owner.startsWith("fuzs.forgeconfigapiport.")) {
                  fabricConfig = true;
               }
            }
            if (kilt) {
               return Domain.KILT_FORGE;
            }
            if (fabricConfig) {
               return Domain.FABRIC_CONFIG_API;
            }
            return Domain.UNKNOWN;
         });
      } catch (Throwable failure) {
         return Domain.UNKNOWN;
      }
   }

   private static String lifecyclePhase() {
      try {
         // Returns the method name of the first matching ConfigTracker frame from the top of the
         // stack, or the generic "config-lifecycle" label, which isServerLifecyclePhase never
         // treats as a server phase.
         return StackWalker.getInstance().walk(frames -> frames.filter(f -> f.getClassName().equals("net.minecraftforge.fml.config.ConfigTracker"))
            .map(StackWalker.StackFrame::getMethodName)
            .filter(name -> name.equals("loadConfigs") || name.equals("unloadConfigs") || name.equals("loadDefaultServerConfigs"))
            .findFirst()
            .orElse("config-lifecycle"));
      } catch (Throwable failure) {
         return "config-lifecycle";
      }
   }

   private static String modId(Object config) {
      return invokeNoArg(config, "getModId") instanceof String value ? value : null;
   }

   private static String fileName(Object config) {
      return invokeNoArg(config, "getFileName") instanceof String value ? value : "<unknown-file>";
   }

   private static String describe(Object config) {
      return "config " + modId(config) + "/" + fileName(config);
   }

   private static Object invokeNoArg(Object target, String name) {
      if (target == null) {
         return null;
      }
      try {
         // getMethod finds only public methods, so a non-public getter reads as absent and yields
         // null.
         Method method = target.getClass().getMethod(name);
         return method.invoke(target);
      } catch (Throwable failure) {
         return null;
      }
   }

   private enum Domain {
      KILT_FORGE,
      FABRIC_CONFIG_API,
      UNKNOWN
   }
}
