/*
 * Decides whether gameplay key input is swallowed while a Kilt-hosted Forge client is still
 * starting. Isolation applies only when Kilt is detected and Forge-owned mods exist. It then holds
 * either when ClientPlayReadinessBarrier reports no play handler or when Forge's
 * ClientModLoader.isLoading returns true; that method is found once by reflection and cached. Any
 * probe failure answers false and leaves input untouched.
 */
package dev.tribes33.weave;

import java.lang.reflect.Method;

public final class ClientLoadingKeyBarrier {
   /**
    * Written before LOOKUP_DONE, so a reader that sees LOOKUP_DONE true also sees the resolved
    * method through the volatile write order.
    */
   private static volatile Method IS_LOADING;
   private static volatile boolean LOOKUP_DONE;

   private ClientLoadingKeyBarrier() {
   }

   public static boolean suppressClick(Object key) {
      if (!shouldIsolate()) {
         return false;
      }
      Log.once(
         "pre-ready-key-click",
         "KILT-FAIL-008 prevented: gameplay KeyMapping click state was suppressed while Kilt's Forge client loader is still active (key="
            + safeKey(key)
            + "). Native Fabric tick callbacks cannot observe a synthetic pre-ready press from Kilt's extended startup window."
      );
      return true;
   }

   public static boolean suppressSet(Object key, boolean down) {
      // Only presses are blocked; set(false) always passes, so a key pressed before loading can
      // still be released.
      if (!down || !shouldIsolate()) {
         return false;
      }
      Log.once(
         "pre-ready-key-held",
         "KILT-FAIL-008 held-state isolation active: KeyMapping.set(true) is suppressed during Kilt's Forge client-loading window; releases continue normally (key="
            + safeKey(key)
            + ")."
      );
      return true;
   }

   private static boolean shouldIsolate() {
      if (!KiltFingerprint.supported()) {
         return false;
      }
      if (!ForgeOwnershipDemandIndex.get().hasForgeOwnedMods()) {
         return false;
      }
      if (ClientPlayReadinessBarrier.isPlayUnavailable()) {
         return true;
      }
      try {
         Method loading = isLoadingMethod();
         if (loading == null) {
            return false;
         }
         Object value = loading.invoke(null);
         // Anything other than Boolean.TRUE, including null, counts as not loading.
         return Boolean.TRUE.equals(value);
      } catch (Throwable failure) {
         Log.once("pre-ready-key-probe-failed", "KILT-FAIL-008 readiness probe failed open; gameplay input was not suppressed: " + failure);
         return false;
      }
   }

   private static Method isLoadingMethod() throws Exception {
      if (LOOKUP_DONE) {
         return IS_LOADING;
      }
      // Double-checked lookup: a failed forName or getMethod throws before LOOKUP_DONE is set, so
      // the next call tries the lookup again.
      synchronized (ClientLoadingKeyBarrier.class) {
         if (LOOKUP_DONE) {
            return IS_LOADING;
         }
         Class<?> type = Class.forName("net.minecraftforge.client.loading.ClientModLoader", false, ClientLoadingKeyBarrier.class.getClassLoader());
         Method isLoading = type.getMethod("isLoading");
         isLoading.setAccessible(true);
         IS_LOADING = isLoading;
         LOOKUP_DONE = true;
         return IS_LOADING;
      }
   }

   private static String safeKey(Object key) {
      try {
         return String.valueOf(key);
      } catch (Throwable failure) {
         return key == null ? "null" : key.getClass().getName();
      }
   }
}
