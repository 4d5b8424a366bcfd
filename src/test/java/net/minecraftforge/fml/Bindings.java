/*
 * getForgeBus hands out a supplier that always yields the one shared FORGE_BUS object.
 */
package net.minecraftforge.fml;

import java.util.function.Supplier;

public final class Bindings {
    public static final Object FORGE_BUS = new Object();

    private Bindings() {}

    public static Supplier<Object> getForgeBus() {
        return () -> FORGE_BUS;
    }
}
