/*
 * Maps an event-bus enum constant to a live bus object by reflection, so callers need no
 * compile-time link to the bus types. resolve dispatches on the constant's name. MOD asks the
 * given mod object for its bus through a getEventBus accessor cached per class. FORGE loads a
 * global bus once and keeps it in a volatile field shared by all callers. Each path throws rather
 * than return a null bus.
 */
package dev.tribes33.weave;

import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class EventBusResolver {
    private static volatile Object forgeBus;
    /**
     * ClassValue looks up the public getEventBus Method once per concrete mod class. A failed
     * lookup comes out of get as IllegalStateException, which the catch in invokeModBus does not
     * intercept because that catch only handles ReflectiveOperationException.
     */
    private static final ClassValue<Method> MOD_BUS_GETTER = new ClassValue<>() {
        @Override protected Method computeValue(Class<?> modClass) {
            try {
                Method method = modClass.getMethod("getEventBus");
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to resolve mod event bus accessor for " + modClass.getName(), e);
            }
        }
    };

    private EventBusResolver() {}

    public static Object resolve(Enum<?> bus, Object forgeMod) {
        if (bus == null) throw new IllegalArgumentException("EventBusSubscriber bus is null");
        // Matching on name() rather than on enum identity accepts any enum whose constants are
        // named MOD or FORGE.
        String name = bus.name(); // Forge targets: MOD | FORGE.
        if ("MOD".equals(name)) return invokeModBus(forgeMod);
        if ("FORGE".equals(name)) return forgeBus();
        throw new IllegalArgumentException("Unknown EventBusSubscriber bus: " + name);
    }

    private static Object invokeModBus(Object forgeMod) {
        if (forgeMod == null) throw new IllegalArgumentException("Forge mod is null");
        try {
            Object bus = MOD_BUS_GETTER.get(forgeMod.getClass()).invoke(forgeMod);
            if (bus == null) throw new IllegalStateException(forgeMod.getClass().getName() + ".getEventBus() returned null");
            return bus;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to resolve mod event bus from " + forgeMod.getClass().getName(), e);
        }
    }

    private static Object forgeBus() {
        // Double-checked locking: the volatile field is read once into a local, and only a null
        // result takes the lock. The second read inside the lock stops concurrent first callers
        // from loading the bus twice.
        Object bus = forgeBus;
        if (bus != null) return bus;
        synchronized (EventBusResolver.class) {
            bus = forgeBus;
            if (bus != null) return bus;
            try {
                // initialize=true runs the class's static initializer before getForgeBus is
                // invoked statically with a null receiver. Only a non-null result is stored, so a
                // failure leaves the field null and the next call tries again.
                Class<?> bindings = Class.forName("net.minecraftforge.fml.Bindings", true, EventBusResolver.class.getClassLoader());
                Object supplier = bindings.getMethod("getForgeBus").invoke(null);
                if (!(supplier instanceof Supplier<?> typed)) {
                    throw new IllegalStateException("Bindings.getForgeBus() did not return Supplier: " + supplier);
                }
                bus = typed.get();
                if (bus == null) throw new IllegalStateException("Bindings.getForgeBus().get() returned null");
                return forgeBus = bus;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to resolve Kilt global Forge event bus", e);
            }
        }
    }
}
