// Stand-in for a Kilt extension interface, part of the stand-in Kilt jar's mixins.
package xyz.bluspring.kilt.injections.world.entity;

public interface LivingEntityInjection {
    void kilt$finishEating();
}
