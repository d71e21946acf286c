/*
 * Registers a rebindable key (G by default) and a tint for voucher items, then checks on each
 * client tick whether the key was pressed to close the tidal screen or ask the server to open it.
 * init must run first: it attaches key-mapping and color registration to the mod bus, and the tick
 * handler and inventory tab hook to the game bus. The key mapping only reports presses once
 * registration has run. Opening never builds a screen locally; a zeroed InteractCardPayload is
 * sent to the server instead.
 */
package com.calbedor.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.calbedor.config.TrsSetConfig;
import com.calbedor.item.TidalVoucherItem;
import com.calbedor.network.InteractCardPayload;
import com.calbedor.registry.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 客户端按键处理：按 G 打开/关闭起潮界面。
 * InputConstants.KEY_G = 71
 */
public final class ClientKeyHandler {

    /** G 键：切换起潮界面显示。 */
    private static final KeyMapping TOGGLE_TIDAL_SCREEN = new KeyMapping(
            "key.trs.toggle_tidal_screen",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            "key.categories.trs"
    );

    private ClientKeyHandler() {
    }

    /**
     * 注册 MOD 事件总线上的监听器。
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(ClientKeyHandler::onRegisterKeyMappings);
        modBus.addListener(ClientKeyHandler::onRegisterItemColors);

        NeoForge.EVENT_BUS.addListener(ClientKeyHandler::onClientTick);
        NeoForge.EVENT_BUS.addListener(InventoryTidalTab::onScreenInit);
    }

    /**
     * 判断给定按键是否为起潮界面键。
     */
    public static boolean matchesToggleKey(final int keyCode, final int scanCode) {
        // KeyMapping.matches compares against the current binding, so a player who rebinds the key
        // is still matched.
        return TOGGLE_TIDAL_SCREEN.matches(keyCode, scanCode);
    }

    private static void onRegisterKeyMappings(final RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_TIDAL_SCREEN);
    }

    private static void onRegisterItemColors(final RegisterColorHandlersEvent.Item event) {
        final ItemColor voucherColor = (stack, tintIndex) -> {
            // Only tint layer 0 is recolored; other layers get opaque white, which leaves their
            // texture colors as drawn.
            if (tintIndex != 0) {
                return 0xFFFFFFFF;
            }

            final Item item = stack.getItem();
            if (item instanceof TidalVoucherItem voucher) {
                // The tint is the configured color for the voucher's level.
                return TrsSetConfig.getLevelColor(voucher.getLevel());
            }
            return 0xFFFFFFFF;
        };

        event.register(voucherColor, ModItems.getVoucherItems());
    }

    private static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();

        // The loop drains every press queued since the last tick, so presses made with no player
        // are consumed and dropped rather than replayed later.
        while (TOGGLE_TIDAL_SCREEN.consumeClick()) {
            if (mc.player == null) {
                continue;
            }

            // A press while the tidal screen is open closes it and wipes the cached data, so the
            // next open starts from fresh server values.
            if (mc.screen instanceof TidalScreen) {
                mc.setScreen(null);
                TidalClientData.clear();
                continue;
            }

            // Any other open screen, such as chat or a container, blocks the key so typing G there
            // does nothing.
            if (mc.screen != null) {
                continue;
            }

            // The zeroed interaction payload is the open request.
            PacketDistributor.sendToServer(new InteractCardPayload(0, 0, 0));
        }

    }
}
