// Stand-in for Fabric Loader's FabricLoader: mods are the fabric.mod.json files on the class
// path, and the game directory is the working directory.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return ClassPathLoader.INSTANCE;
    }

    boolean isModLoaded(String id);

    Path getGameDir();

    /** The one instance: answers from the class path as it is at each call. */
    final class ClassPathLoader implements FabricLoader {
        static final ClassPathLoader INSTANCE = new ClassPathLoader();
        private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

        private ClassPathLoader() {}

        /**
         * Checks the first id of each class-path fabric.mod.json; Fabric Loader also lists
         * built-ins like minecraft and java.
         */
        @Override
        public boolean isModLoaded(String id) {
            try {
                Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        Matcher matcher = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        if (matcher.find() && matcher.group(1).equals(id)) return true;
                    }
                }
                return false;
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }

        @Override
        public Path getGameDir() {
            return Path.of(System.getProperty("user.dir"));
        }
    }
}
