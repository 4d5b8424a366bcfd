/*
 * A holder that cannot be instantiated; its nested Loader exposes one shared INSTANCE, created
 * when the class initializes.
 */
package net.minecraftforge.client.model;

public final class SeparateTransformsModel {
    private SeparateTransformsModel() {}

    public static final class Loader {
        public static final Loader INSTANCE = new Loader();
    }
}
