/*
 * Finds the file path of the jar that holds Kilt's main class, or null when it cannot be
 * determined; every exception is swallowed into null.
 */
package dev.tribes33.weave;

import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/** Locates Kilt's outer jar from the URL of its main class. */
final class KiltLocation {
  private KiltLocation() {}

  static Path locateJar() {
    try {
      URL resource = KiltLocation.class.getClassLoader().getResource("xyz/bluspring/kilt/Kilt.class");
      if (resource == null) return null;
      // Standard jar URLs resolve through JarURLConnection; other schemes fall through to parsing
      // the text before "!/".
      if ("jar".equalsIgnoreCase(resource.getProtocol())) {
        URL jarUrl = ((JarURLConnection) resource.openConnection()).getJarFileURL();
        Path path = Path.of(jarUrl.toURI());
        return Files.isRegularFile(path) ? path : null;
      }
      String spec = resource.toString();
      int bang = spec.indexOf("!/");
      if (bang <= 0) return null;
      String jarSpec = spec.substring(0, bang);
      // Example: scheme:/x.jar!/a.class becomes scheme:/x.jar, with a leading jar: also removed.
      if (jarSpec.startsWith("jar:")) jarSpec = jarSpec.substring(4);
      Path path = Path.of(URI.create(jarSpec));
      return Files.isRegularFile(path) ? path : null;
    } catch (Throwable ignored) {
      return null;
    }
  }
}
