/*
 * Asks the class loader for every URL that supplies each of several Forge class files and prints
 * them, sorted, with a count. More than one supplier for a file adds a collision line. Each probe
 * is handled on its own, so one failing lookup is logged and the loop moves on to the next.
 */
package dev.tribes33.weave;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Prints every classpath provider of a few core Forge classes so a native Fabric jar that
 * shadows Kilt's copy shows up in the log.
 */
public final class ForgeNamespaceProvenanceEarlyRiser implements Runnable {
    private static final String[] PROBES = new String[]{
            "net/minecraftforge/fml/ModContainer.class",
            "net/minecraftforge/fml/ModLoader.class",
            "net/minecraftforge/eventbus/api/Event.class",
            "net/minecraftforge/eventbus/api/IEventBus.class",
            "net/minecraftforge/forgespi/language/IModInfo.class"
    };

    @Override
    public void run() {
        // Falls back to this class's own loader when the thread has no context loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ForgeNamespaceProvenanceEarlyRiser.class.getClassLoader();
        }

        System.out.println("[Weave] Alpha 24.1 Forge namespace provenance diagnostic armed.");
        for (String probe : PROBES) {
            List<String> providers = new ArrayList<>();
            try {
                for (Enumeration<URL> resources = loader.getResources(probe); resources.hasMoreElements(); ) {
                    providers.add(String.valueOf(resources.nextElement()));
                }
            } catch (Throwable throwable) {
                System.out.println("[Weave] Forge namespace probe failed for " + probe + ": " + throwable);
                continue;
            }

            // Sorting keeps the listing independent of the loader's enumeration order, so logs
            // from different runs line up.
            Collections.sort(providers);
            System.out.println("[Weave] FORGE-PROVIDER " + probe + " count=" + providers.size());
            for (String provider : providers) {
                System.out.println("[Weave] FORGE-PROVIDER   " + provider);
            }
            // A count of one is the expected case; zero is printed as count=0 without a collision
            // line.
            if (providers.size() > 1) {
                System.out.println("[Weave] FORGE-NAMESPACE-COLLISION: " + probe + " has "
                        + providers.size() + " providers. Kilt must be the canonical provider; a native "
                        + "Fabric jar bundling this class can cause NoSuchMethodError/ABI corruption.");
            }
        }
    }
}
