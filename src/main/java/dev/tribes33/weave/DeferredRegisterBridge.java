/*
 * Hooks a Forge DeferredRegister onto an event bus entirely through reflection, resolving every
 * Forge type from the register's own class loader. It adds a NORMAL-priority listener that
 * forwards RegisterEvent to the register's addEntries. Only when the registryFactory field is set
 * does it add a second listener forwarding NewRegistryEvent to createRegistry. Reflection failures
 * during setup become a RuntimeException.
 */
package dev.tribes33.weave;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class DeferredRegisterBridge {
   private DeferredRegisterBridge() {
   }

   public static void register(Object source, Object eventBus) {
      if (source == null || eventBus == null) {
         throw new IllegalArgumentException("DeferredRegister/bus must not be null");
      }

      try {
         ClassLoader cl = source.getClass().getClassLoader();
         Class<?> priorityType = Class.forName("net.minecraftforge.eventbus.api.EventPriority", false, cl);
         Enum<?> priority = Enum.valueOf(priorityType.asSubclass(Enum.class), "NORMAL");
         Class<?> registerEventType = Class.forName("net.minecraftforge.registries.RegisterEvent", false, cl);
         Class<?> newRegistryEventType = Class.forName("net.minecraftforge.registries.NewRegistryEvent", false, cl);
         // The bus needs a public addListener(EventPriority, boolean, Class, Consumer); the
         // declared-member lookups below search only source's own runtime class, so that class
         // itself must declare addEntries, createRegistry and registryFactory.
         Method addListener = eventBus.getClass().getMethod("addListener", priorityType, boolean.class, Class.class, Consumer.class);
         Method addEntries = source.getClass().getDeclaredMethod("addEntries", registerEventType);
         addEntries.setAccessible(true);
         Consumer<Object> registerHandler = event -> invoke(addEntries, source, event);
         addListener.invoke(eventBus, priority, false, registerEventType, registerHandler);

         Field factory = source.getClass().getDeclaredField("registryFactory");
         factory.setAccessible(true);
         // Without a registryFactory, only the RegisterEvent listener is installed.
         if (factory.get(source) != null) {
            Method createRegistry = source.getClass().getDeclaredMethod("createRegistry", newRegistryEventType);
            createRegistry.setAccessible(true);
            Consumer<Object> registryHandler = event -> invoke(createRegistry, source, event);
            addListener.invoke(eventBus, priority, false, newRegistryEventType, registryHandler);
         }
      } catch (ReflectiveOperationException failure) {
         throw new RuntimeException("Weave could not install canonical DeferredRegister listeners", failure);
      }
   }

   private static void invoke(Method method, Object receiver, Object event) {
      try {
         method.invoke(receiver, event);
      } catch (InvocationTargetException failure) {
         Throwable cause = failure.getCause();
         if (cause instanceof RuntimeException runtime) {
            throw runtime;
         }
         if (cause instanceof Error error) {
            throw error;
         }
         throw new RuntimeException(cause);
      } catch (ReflectiveOperationException failure) {
         throw new RuntimeException(failure);
      }
   }
}
