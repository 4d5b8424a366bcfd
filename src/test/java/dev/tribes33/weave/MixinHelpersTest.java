/*
 * Calls three helpers directly: config loading filtered by the calling domain, a Fabric
 * creative-screen button check that hides only one shaped NullPointerException, and Sodium lock
 * selection by model type. Config and Type are local types fed to the config callers, and the
 * DefaultModel and CustomModel fixtures drive the lock choice. The system property toggled in the
 * config test is cleared in finally so the other tests see the default.
 */
package dev.tribes33.weave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixtures.Models.CustomModel;
import fixtures.Models.DefaultModel;
import fuzs.forgeconfigapiport.PortConfigs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.impl.client.itemgroup.CreativeGuiExtensions;
import net.fabricmc.fabric.impl.client.itemgroup.FabricCreativeGuiComponents;
import net.minecraftforge.fml.config.ConfigTracker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.bluspring.kilt.KiltConfigs;

/** Jobs 21-23: the helpers Weave's own three mixins call. */
class MixinHelpersTest {
    @TempDir
    static Path mods;

    @BeforeAll
    static void forgeMod() throws Exception {
        TestSupport.supportedWithForgeMod(mods);
    }

    public enum Type { COMMON, SERVER }

    /**
     * The components are named getModId, getFileName and getType, so the record's accessors carry
     * those getter names.
     */
    public record Config(String getModId, String getFileName, Type getType) {
    }

    /**
     * Runs caller with the config set and a sink that records each config it is handed; the list
     * keeps the order in which the caller ran them.
     */
    private static List<Object> run(BiConsumer<Set<?>, Consumer<Object>> caller, Set<?> configs) {
        List<Object> ran = new ArrayList<>();
        caller.accept(configs, ran::add);
        return ran;
    }

    @Test
    void configLifecycleRunsOnlyTheCallingDomainsConfigs() {
        Config forge = new Config("forgemod", "forgemod-common.toml", Type.COMMON);
        Config fabric = new Config("fabricmod", "fabricmod-common.toml", Type.COMMON);
        Config fabricServer = new Config("fabricmod", "fabricmod-server.toml", Type.SERVER);
        // A LinkedHashSet keeps insertion order, so the expected lists below check order as well
        // as membership.
        Set<Config> configs = new LinkedHashSet<>(List.of(forge, fabric, fabricServer));

        // The Kilt caller runs the forgemod config and the fabricmod server config, but skips the
        // fabricmod common one.
        assertEquals(List.of(forge, fabricServer), run(KiltConfigs::load, configs));
        // The port caller runs both fabricmod configs and skips forgemod.
        assertEquals(List.of(fabric, fabricServer), run(PortConfigs::load, configs));
        // A caller of neither domain runs everything.
        assertEquals(List.of(forge, fabric, fabricServer), run(ConfigTracker::loadConfigs, configs));
        // With this property set, the Kilt caller runs every config.
        System.setProperty("weave.disableConfigOwnershipFirewall", "true");
        try {
            assertEquals(List.of(forge, fabric, fabricServer), run(KiltConfigs::load, configs));
        } finally {
            // Cleared so later tests see the filter switched on.
            System.clearProperty("weave.disableConfigOwnershipFirewall");
        }
    }

    @Test
    void onlyTheNullDisplayContextFailureHidesPagingButtons() {
        CreativeGuiExtensions transientContext = type -> {
            NullPointerException failure = new NullPointerException();
            // The frames place Objects.requireNonNull directly under
            // CreativeInventoryScreen.fabric_isButtonVisible; a failure of this shape is answered
            // with false rather than thrown.
            failure.setStackTrace(new StackTraceElement[] {
                    new StackTraceElement("java.util.Objects", "requireNonNull", null, -1),
                    new StackTraceElement("net.minecraft.client.gui.screen.ingame.CreativeInventoryScreen", "fabric_isButtonVisible", null, -1)});
            throw failure;
        };
        assertFalse(CreativeItemGroupVisibilitySafety.safeIsButtonVisible(transientContext, FabricCreativeGuiComponents.Type.NEXT));
        // Differs from the case above in message and stack trace, and it is rethrown.
        CreativeGuiExtensions broken = type -> {
            throw new NullPointerException("another bug");
        };
        assertThrows(NullPointerException.class,
                () -> CreativeItemGroupVisibilitySafety.safeIsButtonVisible(broken, FabricCreativeGuiComponents.Type.NEXT));
        // Without a failure, the extension's own answer passes through.
        assertTrue(CreativeItemGroupVisibilitySafety.safeIsButtonVisible(type -> true, FabricCreativeGuiComponents.Type.PREVIOUS));
    }

    @Test
    void defaultModelDataSharesAChunkStripeAndTheRestKeepKiltsLock() {
        Object kiltLock = new Object();
        // A DefaultModel gets a stripe object, not kiltLock.
        Object stripe = KiltSodiumLockNarrowing.select(kiltLock, new DefaultModel(), 2, -1);
        assertNotSame(kiltLock, stripe);
        // The same trailing arguments return the same stripe object on a second call.
        assertSame(stripe, KiltSodiumLockNarrowing.select(kiltLock, new DefaultModel(), 2, -1));
        assertSame(kiltLock, KiltSodiumLockNarrowing.select(kiltLock, new CustomModel(), 2, -1));
        // A null model keeps Kilt's lock.
        assertSame(kiltLock, KiltSodiumLockNarrowing.select(kiltLock, null, 2, -1));
        // With no Kilt lock, a DefaultModel still gets a non-null stripe.
        assertNotNull(KiltSodiumLockNarrowing.select(null, new DefaultModel(), 2, -1));
    }
}
