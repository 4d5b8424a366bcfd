// Stand-in for Kilt's remapper: names are already runtime names here, so they come back unchanged.
package xyz.bluspring.kilt.loader.remap;

public final class KiltRemapper {
    public static final KiltRemapper INSTANCE = new KiltRemapper();

    private KiltRemapper() {}

    public String remapClass(String name, boolean toIntermediary, boolean throwIfMissing) {
        return name;
    }
}
