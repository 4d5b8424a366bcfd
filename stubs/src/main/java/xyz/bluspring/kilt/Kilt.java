// Stand-in for Kilt's main class: an empty marker, so the jar holding it is taken as Kilt's jar.
package xyz.bluspring.kilt;

public final class Kilt {
    private Kilt() {}
}
