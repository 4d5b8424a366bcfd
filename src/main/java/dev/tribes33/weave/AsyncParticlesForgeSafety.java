/*
 * Static facade over ForgeParticleBehaviorClassifier: both sync checks pass straight through,
 * while GPU rendering also needs the weave.disableForgeParticleGpu system property to be absent or
 * anything but "true".
 */
package dev.tribes33.weave;

public final class AsyncParticlesForgeSafety {
   private AsyncParticlesForgeSafety() {
   }

   public static boolean shouldForceRenderSync(Class<?> particleClass) {
      return ForgeParticleBehaviorClassifier.shouldForceRenderSync(particleClass);
   }

   public static boolean shouldForceTickSync(Class<?> particleClass) {
      return ForgeParticleBehaviorClassifier.shouldForceTickSync(particleClass);
   }

   public static boolean canGpuRender(Class<?> particleClass) {
      return !Boolean.getBoolean("weave.disableForgeParticleGpu") && ForgeParticleBehaviorClassifier.canGpuRender(particleClass);
   }
}
