/*
 * Wires the mod into NeoForge as it is constructed. Currency providers are bootstrapped, then
 * items, creative tabs and network payloads are registered on the mod bus, and player,
 * server-stopping and command handlers are attached to the game bus. Next, five JSON configs and
 * the analytics store are loaded from a per-mod config folder. During inter-mod processing it
 * accepts currency providers sent by other mods, and on the client only it starts the key handler
 * through reflection.
 */
package com.calbedor;

import com.calbedor.api.currency.CurrencyProvider;
import com.calbedor.api.currency.TidalCurrencyApi;
import com.calbedor.config.RiverGodConfig;
import com.calbedor.config.TidalLevelsConfig;
import com.calbedor.config.TidalPoolsConfig;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.data.TidalAnalytics;
import com.calbedor.network.NetworkHandler;
import com.calbedor.registry.ModCreativeTabs;
import com.calbedor.registry.ModItems;
import com.calbedor.rivergod.RiverGodManager;
import com.calbedor.rivergod.RiverGodNetworkHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

@Mod(TRSMod.MODID)
public class TRSMod {
    public static final String MODID = "trs";

    public TRSMod(IEventBus bus) {
        // Bootstrap runs first so the built-in item, VSS and FTB providers hold their ids before
        // any IMC message is read. A later provider reusing one of those ids makes
        // registerProvider throw.
        TidalCurrencyApi.bootstrap();
        ModItems.register(bus);
        ModCreativeTabs.register(bus);
        bus.addListener(NetworkHandler::registerPayloads);
        bus.addListener(RiverGodNetworkHandler::registerPayloads);
        bus.addListener(this::processInterModComms);
        registerClientHooks(bus);

        NeoForge.EVENT_BUS.addListener(NetworkHandler::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(NetworkHandler::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(NetworkHandler::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(NetworkHandler::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(NetworkHandler::onServerStopping);
        NeoForge.EVENT_BUS.addListener(NetworkHandler::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(RiverGodManager::onItemFished);
        NeoForge.EVENT_BUS.addListener(RiverGodManager::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(RiverGodManager::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(RiverGodManager::onRegisterCommands);

        // Load configs
        Path configDir = FMLPaths.CONFIGDIR.get().resolve(MODID);
        // The folder sits under the game's config directory and is named by MODID. If it cannot be
        // created, mod construction stops with a RuntimeException before any config is loaded.
        try { Files.createDirectories(configDir); } catch (IOException e) { throw new RuntimeException("Failed to create config directory for " + MODID, e); }
        // Each name goes through preferJson5, so a folder that still holds only a legacy .json
        // file keeps using it.
        TidalLevelsConfig.load(preferJson5(configDir, "tidal_levels"));
        TidalPoolsConfig.load(preferJson5(configDir, "tidal_pools"));
        TidalSpinConfig.load(preferJson5(configDir, "tidal_spin"));
        TrsSetConfig.load(preferJson5(configDir, "trsset"));
        RiverGodConfig.load(preferJson5(configDir, "river_god"));
        // Analytics receives the folder itself rather than a single file path.
        TidalAnalytics.init(configDir);
    }

    private void processInterModComms(final InterModProcessEvent event) {
        // enqueueWork defers the reading to the main thread. Only messages whose method is
        // IMC_REGISTER_PROVIDER are read. A supplied value of any other type is skipped silently,
        // and a provider whose id is taken by another instance makes registerProvider throw.
        event.enqueueWork(() -> InterModComms.getMessages(MODID,
                        methodName -> TidalCurrencyApi.IMC_REGISTER_PROVIDER.equals(methodName))
                .forEach(message -> {
                    Object value = message.getMessageSupplier().get();
                    if (value instanceof CurrencyProvider provider) {
                        TidalCurrencyApi.registerProvider(provider);
                    }
                }));
    }

    private static void registerClientHooks(IEventBus bus) {
        // The client class is named only as a string and loaded reflectively, so a dedicated
        // server never loads it. A missing class or init(IEventBus) method stops startup with
        // IllegalStateException.
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        try {
            Class<?> clientHelper = Class.forName("com.calbedor.client.ClientKeyHandler");
            clientHelper.getMethod("init", IEventBus.class).invoke(null, bus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize client key handler", e);
        }
    }

    /**
     * Picks baseName.json5 if it exists, then baseName.json, and otherwise returns the .json5 path
     * even though it is absent. For example, with only tidal_spin.json on disk it returns that
     * file, and with neither file it returns tidal_spin.json5.
     */
    private static java.nio.file.Path preferJson5(java.nio.file.Path configDir, String baseName) {
        java.nio.file.Path json5 = configDir.resolve(baseName + ".json5");
        if (java.nio.file.Files.exists(json5)) {
            return json5;
        }
        java.nio.file.Path legacyJson = configDir.resolve(baseName + ".json");
        if (java.nio.file.Files.exists(legacyJson)) {
            return legacyJson;
        }
        return json5;
    }
}
