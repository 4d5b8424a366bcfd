/*
 * Annotation with a nested subscriber annotation whose Bus enum names FORGE and MOD; bus() always
 * throws UnsupportedOperationException for both constants.
 */
package net.minecraftforge.fml.common;

import java.util.function.Supplier;

public @interface Mod {
    @interface EventBusSubscriber {
        enum Bus {
            FORGE,
            MOD;

            public Supplier<Object> bus() {
                throw new UnsupportedOperationException("Kilt-only Bus.bus()");
            }
        }
    }
}
