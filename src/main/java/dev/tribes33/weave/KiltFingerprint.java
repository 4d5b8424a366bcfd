/*
 * Decides once per process whether the loaded Kilt matches known SHA-256 fingerprints; supported
 * is the entry point other code consults. supported caches the verify result in a volatile field
 * with double-checked locking, so hashing runs at most once. verify compares hashes of two class
 * resources and, when the outer jar can be found, of the whole jar; any mismatch or exception
 * yields false.
 */
package dev.tribes33.weave;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;

/** Verifies that the loaded Kilt is the expected stock build; any mismatch fails open. */
final class KiltFingerprint {
  static final String EXPECTED_KILT_20_1_18_SHA256 =
      "7b2ce653cc04bf8a55a67894d35f04ebab6bf59b24c194de69b4a7e4d6b7490f";
  static final String EXPECTED_PLUGIN_CLASS_SHA256 =
      "7359f7ac0ed1be8c3b2ef6f5feba1623d12247e8d6feb698a1c8e4f18f399ccb";
  static final String EXPECTED_PLAYER_INJECT_CLASS_SHA256 =
      "fc433e4e0a99b64f83e438be5a321b030a0b3ee4a3503cc73c743db452396b9f";

  /**
   * Null means not yet verified; once set it never changes.
   */
  private static volatile Boolean supported;

  private KiltFingerprint() {}

  static boolean supported() {
    Boolean cached = supported;
    if (cached != null) return cached;
    synchronized (KiltFingerprint.class) {
      // Rechecked under the lock because another thread may have finished verification while this
      // one waited.
      if (supported != null) return supported;
      supported = verify();
      return supported;
    }
  }

  private static boolean verify() {
    // The property skips all hashing and reports supported.
    if (Boolean.getBoolean("weave.ignoreKiltFingerprint")) {
      Log.warn("Kilt fingerprint check bypassed by system property; this is unsupported.");
      return true;
    }
    try {
      String pluginHash = resourceSha256("xyz/bluspring/kilt/KiltMixinPlugin.class");
      String playerHash = resourceSha256("xyz/bluspring/kilt/forgeinjects/world/entity/player/PlayerInject.class");
      if (!EXPECTED_PLUGIN_CLASS_SHA256.equals(pluginHash)
          || !EXPECTED_PLAYER_INJECT_CLASS_SHA256.equals(playerHash)) {
        Log.warn("Unsupported/modified Kilt class fingerprints. plugin=" + pluginHash
            + " playerInject=" + playerHash + ". Demand Guard will fail open.");
        return false;
      }

      // The jar check only adds a requirement: a located jar with a different hash fails even when
      // both class hashes matched.
      Path jar = KiltLocation.locateJar();
      if (jar != null && Files.isRegularFile(jar)) {
        String fileHash = fileSha256(jar);
        if (!EXPECTED_KILT_20_1_18_SHA256.equals(fileHash.toLowerCase(Locale.ROOT))) {
          Log.warn("Kilt class fingerprints match 20.1.18 but outer jar hash differs: " + fileHash
              + ". Demand Guard will fail open for safety.");
          return false;
        }
        Log.info("Verified stock Kilt 20.1.18 (jar + class fingerprints).");
      } else {
        // Without a locatable outer jar, the class fingerprints alone are accepted.
        Log.info("Verified stock Kilt 20.1.18 by exact executable class fingerprints (outer jar URL unavailable).");
      }
      return true;
    } catch (Throwable throwable) {
      // Any failure, such as an unreadable jar or missing digest algorithm, reports unsupported
      // instead of propagating.
      Log.warn("Unable to verify Kilt executable classes (" + throwable
          + "). Demand Guard will fail open.");
      return false;
    }
  }

  private static String resourceSha256(final String resource) throws Exception {
    try (InputStream input = KiltFingerprint.class.getClassLoader().getResourceAsStream(resource)) {
      // A missing resource yields a marker string that can never equal an expected hash, so verify
      // fails rather than throws.
      if (input == null) return "<missing:" + resource + ">";
      return sha256(input);
    }
  }

  private static String fileSha256(final Path file) throws Exception {
    try (InputStream input = Files.newInputStream(file)) {
      return sha256(input);
    }
  }

  private static String sha256(final InputStream input) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[1 << 17];
    int n;
    while ((n = input.read(buffer)) >= 0) if (n > 0) digest.update(buffer, 0, n);
    StringBuilder out = new StringBuilder(64);
    // Each digest byte becomes two lowercase hex digits, giving a 64-character string comparable
    // to the constants.
    for (byte b : digest.digest()) out.append(String.format("%02x", b));
    return out.toString();
  }
}
