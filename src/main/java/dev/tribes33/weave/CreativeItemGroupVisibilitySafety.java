/*
 * Wraps Fabric's creative-screen button visibility check so that one specific NullPointerException
 * hides the paging buttons for that call instead of propagating. That exception is the one thrown
 * by Objects.requireNonNull directly inside CreativeInventoryScreen.fabric_isButtonVisible. Every
 * other NullPointerException is rethrown unchanged.
 */
package dev.tribes33.weave;

import net.fabricmc.fabric.impl.client.itemgroup.CreativeGuiExtensions;
import net.fabricmc.fabric.impl.client.itemgroup.FabricCreativeGuiComponents;

public final class CreativeItemGroupVisibilitySafety {
   private CreativeItemGroupVisibilitySafety() {
   }

   public static boolean safeIsButtonVisible(CreativeGuiExtensions screen, FabricCreativeGuiComponents.Type type) {
      try {
         return screen.fabric_isButtonVisible(type);
      } catch (NullPointerException failure) {
         if (isDisplayContextRequireNonNull(failure)) {
            Log.once(
               "creative-itemgroup-null-context",
               "KILT-FAIL-021 prevented: Fabric creative-tab paging rendered during a transient null ItemGroups.displayContext; paging buttons are hidden for that frame instead of crashing."
            );
            return false;
         }
         throw failure;
      }
   }

   private static boolean isDisplayContextRequireNonNull(NullPointerException failure) {
      StackTraceElement[] stack = failure.getStackTrace();
      // The top frame must be Objects.requireNonNull and the next one fabric_isButtonVisible in
      // CreativeInventoryScreen; a trace with fewer than two frames never matches.
      if (stack == null || stack.length < 2) {
         return false;
      }
      StackTraceElement objects = stack[0];
      StackTraceElement creativeScreen = stack[1];
      return "java.util.Objects".equals(objects.getClassName())
         && "requireNonNull".equals(objects.getMethodName())
         && "net.minecraft.client.gui.screen.ingame.CreativeInventoryScreen".equals(creativeScreen.getClassName())
         && "fabric_isButtonVisible".equals(creativeScreen.getMethodName());
   }
}
