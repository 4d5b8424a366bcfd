/*
 * Detects, during Kilt-hosted Forge startup, that Fabric's client networking has no play addon
 * yet. It does this by calling the static getClientPlayAddon, which is resolved once by reflection
 * and cached. isPlayUnavailable is the raw probe and is shared with ClientLoadingKeyBarrier;
 * shouldSuppressSend adds a log line and tells the caller to drop the send. Probe failures answer
 * false.
 */
package dev.tribes33.weave;

import java.lang.reflect.Method;

public final class ClientPlayReadinessBarrier {
   private static volatile Method GET_PLAY_ADDON;
   private static volatile boolean LOOKUP_DONE;

   private ClientPlayReadinessBarrier() {
   }

   /**
    * True only when Kilt is detected, Forge-owned mods exist and the probe finds no play addon;
    * every other case lets the send proceed.
    */
   public static boolean shouldSuppressSend() {
      if (!KiltFingerprint.supported()) {
         return false;
      }
      if (!ForgeOwnershipDemandIndex.get().hasForgeOwnedMods()) {
         return false;
      }
      if (!isPlayUnavailable()) {
         return false;
      }
      Log.once(
         "pre-play-fabric-network-send",
         "KILT-FAIL-014 prevented: a native Fabric ClientPlayNetworking.send call occurred before a client play network handler existed during Kilt-hosted Forge startup. The impossible pre-play packet was discarded instead of crashing the client; connected play traffic is not intercepted."
      );
      return true;
   }

   public static boolean isPlayUnavailable() {
      if (!KiltFingerprint.supported()) {
         return false;
      }
      if (!ForgeOwnershipDemandIndex.get().hasForgeOwnedMods()) {
         return false;
      }
      try {
         Method getter = getPlayAddonMethod();
         if (getter == null) {
            return false;
         }
         Object addon = getter.invoke(null);
         // A null addon means no play handler exists yet; a non-null one means connected play,
         // which is never suppressed.
         return addon == null;
      } catch (Throwable failure) {
         Log.once(
            "pre-play-fabric-network-probe-failed",
            "KILT-FAIL-014 networking readiness probe failed open; Fabric networking behavior was left unchanged: " + failure
         );
         return false;
      }
   }

   private static Method getPlayAddonMethod() throws Exception {
      if (LOOKUP_DONE) {
         return GET_PLAY_ADDON;
      }
      synchronized (ClientPlayReadinessBarrier.class) {
         if (LOOKUP_DONE) {
            return GET_PLAY_ADDON;
         }
         Class<?> type = Class.forName(
            "net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl",
            false,
            ClientPlayReadinessBarrier.class.getClassLoader()
         );
         // getDeclaredMethod with setAccessible reaches the method even if it is not public, but
         // only if ClientNetworkingImpl itself declares it.
         Method getter = type.getDeclaredMethod("getClientPlayAddon");
         getter.setAccessible(true);
         GET_PLAY_ADDON = getter;
         LOOKUP_DONE = true;
         return GET_PLAY_ADDON;
      }
   }
}
