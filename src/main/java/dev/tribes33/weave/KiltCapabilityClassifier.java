/*
 * Sorts Kilt forgeinject mixin class names into capability families by their package path below a
 * fixed prefix, then decides per family whether a mixin stays enabled. family strips the prefix
 * and tests paths in a fixed order, so earlier tests win: any name under world.level.block
 * containing RailBlockInject is a rail mixin even when it also sits under block.entity.
 * familyEnabled applies system-property overrides first, then routes each family to a check on the
 * ForgeOwnershipDemandIndex. The target-based checks share targetDemand, which infers a
 * net.minecraft class name from the mixin name, and describe turns a family into a lowercase log
 * label.
 */
package dev.tribes33.weave;

import java.util.List;
import java.util.Locale;

/** Classifies Kilt forgeinject mixins into capability families. */
final class KiltCapabilityClassifier {
  /**
   * Names without this prefix are CORE in family and yield no inferred target in
   * inferredNamedTarget.
   */
  private static final String PREFIX = "xyz.bluspring.kilt.forgeinjects.";

  enum Family {
    CORE,
    SPECIAL_MONSTER,
    SPECIAL_ANIMAL,
    SPECIAL_NPC,
    SPECIAL_BOSS,
    SPECIAL_DECORATION,
    SPECIAL_VEHICLE,
    SPECIAL_RAIL,
    SPECIAL_BLOCK,
    SPECIAL_BLOCK_ENTITY,
    DATAGEN,
    GAMETEST,
    SERVER_ADMIN
  }

  private KiltCapabilityClassifier() {}

  static Family family(final String className) {
    // Null or non-prefixed names fall back to CORE, so family never returns null.
    if (className == null || !className.startsWith(PREFIX)) return Family.CORE;
    String relative = className.substring(PREFIX.length());
    if (relative.startsWith("gametest.")) return Family.GAMETEST;
    if (relative.startsWith("data.")) {
      // Worldgen data and the vanilla registries mixin count as core; every other data mixin is
      // DATAGEN, which familyEnabled never enables without an override.
      return relative.startsWith("data.worldgen.")
             || relative.equals("data.registries.VanillaRegistriesInject")
          ? Family.CORE : Family.DATAGEN;
    }
    if (relative.startsWith("server.gui.") || relative.startsWith("server.rcon.")) {
      return Family.SERVER_ADMIN;
    }
    if (relative.startsWith("world.entity.monster.")) {
      // Only these two base mixins stay core; for example ...monster.ZombieInject becomes
      // SPECIAL_MONSTER and is decided by target demand.
      return relative.equals("world.entity.monster.MonsterInject")
          || relative.equals("world.entity.monster.CrossbowAttackMobInject")
          ? Family.CORE : Family.SPECIAL_MONSTER;
    }
    if (relative.startsWith("world.entity.animal.")) {
      return relative.equals("world.entity.animal.AnimalInject") ? Family.CORE : Family.SPECIAL_ANIMAL;
    }
    if (relative.startsWith("world.entity.npc.")) return Family.SPECIAL_NPC;
    if (relative.startsWith("world.entity.boss.")) return Family.SPECIAL_BOSS;
    if (relative.startsWith("world.entity.decoration.")) return Family.SPECIAL_DECORATION;
    if (relative.startsWith("world.entity.vehicle.")
        || relative.equals("core.dispenser.BoatDispenseItemBehaviorInject")
        || relative.startsWith("world.item.MinecartItemInject")) return Family.SPECIAL_VEHICLE;
    if (relative.startsWith("world.level.block.")) {
      // Tested before the block-entity branch, so a rail name anywhere under world.level.block is
      // classified as rail.
      if (relative.contains("RailBlockInject") || relative.contains("RailStateInject")) return Family.SPECIAL_RAIL;
      if (relative.startsWith("world.level.block.entity.")) {
        return relative.equals("world.level.block.entity.BlockEntityInject")
            || relative.equals("world.level.block.entity.BaseContainerBlockEntityInject")
            ? Family.CORE : Family.SPECIAL_BLOCK_ENTITY;
      }
      // Block-state mixins and the listed base block mixins are core; any other block mixin is
      // SPECIAL_BLOCK.
      return relative.startsWith("world.level.block.state.")
          || relative.equals("world.level.block.BlockInject")
          || relative.equals("world.level.block.BlocksInject")
          || relative.equals("world.level.block.BucketPickupInject")
          || relative.equals("world.level.block.SoundTypeInject") ? Family.CORE : Family.SPECIAL_BLOCK;
    }
    // Anything not matched above, such as client or player mixins, is core.
    return Family.CORE;
  }

  /**
   * Decides whether a mixin's family is enabled. The system properties {@code weave.keepAllKiltMixins}
   * and {@code weave.forceMixins} (comma-separated names or suffixes) force mixins on; otherwise the
   * decision depends on the family and the Forge ownership demand.
   */
  static boolean familyEnabled(final String className, final List<String> targets,
      final ForgeOwnershipDemandIndex demand) {
    if (Boolean.getBoolean("weave.keepAllKiltMixins")) return true;
    String forced = System.getProperty("weave.forceMixins", "");
    if (!forced.isBlank()) {
      for (String pattern : forced.split(",")) {
        String trimmed = pattern.trim();
        // Each entry is trimmed and empty entries are skipped; a match is by exact name or suffix,
        // so an entry of PillagerInject forces every mixin whose name ends that way.
        if (!trimmed.isEmpty() && (className.equals(trimmed) || className.endsWith(trimmed))) return true;
      }
    }
    // Without an override, core mixins need only some Forge-owned mod, rail mixins need the rail
    // hooks, and the datagen, gametest and server admin families stay off.
    return switch (family(className)) {
      case CORE -> demand.hasForgeOwnedMods();
      case SPECIAL_MONSTER -> specialMonsterNeeded(className, targets, demand);
      case SPECIAL_ANIMAL, SPECIAL_NPC, SPECIAL_DECORATION, SPECIAL_VEHICLE,
           SPECIAL_BLOCK, SPECIAL_BLOCK_ENTITY -> targetDemand(className, targets, demand);
      case SPECIAL_BOSS -> specialBossNeeded(className, targets, demand);
      case SPECIAL_RAIL -> demand.needsRailHooks();
      case DATAGEN, GAMETEST, SERVER_ADMIN -> false;
    };
  }

  private static boolean specialMonsterNeeded(final String className, final List<String> targets,
      final ForgeOwnershipDemandIndex demand) {
    // The Pillager mixin is kept only when a Forge-owned mod needs the modded-crossbow hook.
    if (className.endsWith(".PillagerInject")) return demand.needsModdedCrossbowPillagerHook();
    return targetDemand(className, targets, demand);
  }

  private static boolean specialBossNeeded(final String className, final List<String> targets,
      final ForgeOwnershipDemandIndex demand) {
    // Only this boss mixin uses the lifecycle demand; any other boss mixin goes through
    // targetDemand.
    if (className.endsWith(".WitherBossInject")) {
      boolean required = demand.needsWitherBossLifecycleHooks();
      if (Log.DEBUG) {
        Log.debug("WitherBoss lifecycle demand=" + required
            + " witnesses=" + demand.witherBossLifecycleWitnessSummary());
      }
      return required;
    }
    return targetDemand(className, targets, demand);
  }

  private static boolean targetDemand(final String className, final List<String> targets,
      final ForgeOwnershipDemandIndex demand) {
    // Example: ...world.entity.animal.CowInject infers net.minecraft.world.entity.animal.Cow; the
    // mixin stays if the index directly references that class or any declared target.
    String inferred = inferredNamedTarget(className);
    if (inferred != null && demand.directlyReferencesTarget(inferred)) return true;
    if (targets != null) {
      for (String target : targets) if (demand.directlyReferencesTarget(target)) return true;
    }
    // Without an inferable target name, any declared target keeps the mixin enabled.
    return inferred == null && targets != null && !targets.isEmpty();
  }

  private static String inferredNamedTarget(final String className) {
    if (className == null || !className.startsWith(PREFIX)) return null;
    String relative = className.substring(PREFIX.length());
    // A nested mixin such as FooInject$Bar is mapped by its outer class name.
    int nested = relative.indexOf('$');
    if (nested >= 0) relative = relative.substring(0, nested);
    // Names not ending in Inject yield null, which makes targetDemand fall back to the declared
    // target list alone.
    if (!relative.endsWith("Inject")) return null;
    String simple = relative.substring(0, relative.length() - "Inject".length());
    // Maps e.g. "world.entity.FooInject" to "net.minecraft.world.entity.Foo".
    return simple.isEmpty() ? null : "net.minecraft." + simple;
  }

  static String describe(final String className) {
    // Locale.ROOT keeps the label stable under any default locale; SPECIAL_RAIL gives
    // special_rail.
    return family(className).name().toLowerCase(Locale.ROOT);
  }
}
