/*
 * Registers one creative-mode tab under the "trs" namespace through a deferred register. The tab
 * sits after the tools-and-utilities tab and lists twelve mod items in a fixed order. The tab
 * exists only once register hands the deferred register to an event bus, and the holder resolves
 * only after that registration has run.
 */
package com.calbedor.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "trs");

    /**
     * The icon and display lambdas call ModItems get() lazily, so those items must already be
     * registered when the tab is built or shown.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TIDAL_OBSERVATION_TAB = CREATIVE_MODE_TABS.register("tidal_observation_card", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.trs"))
            .icon(() -> ModItems.TIDAL_OBSERVATION_CARD.get().getDefaultInstance())
            .withTabsBefore(CreativeModeTabs.TOOLS_AND_UTILITIES)
            .displayItems((params, output) -> {
                // Items appear in the tab in the order they are accepted here.
                output.accept(ModItems.TIDAL_OBSERVATION_CARD.get());
                output.accept(ModItems.OBSERVE_VOUCHER_1.get());
                output.accept(ModItems.OBSERVE_VOUCHER_2.get());
                output.accept(ModItems.OBSERVE_VOUCHER_3.get());
                output.accept(ModItems.OBSERVE_VOUCHER_4.get());
                output.accept(ModItems.OBSERVE_VOUCHER_5.get());
                output.accept(ModItems.REDEEM_VOUCHER_1.get());
                output.accept(ModItems.REDEEM_VOUCHER_2.get());
                output.accept(ModItems.REDEEM_VOUCHER_3.get());
                output.accept(ModItems.REDEEM_VOUCHER_4.get());
                output.accept(ModItems.REDEEM_VOUCHER_5.get());
                output.accept(ModItems.DRIFT_BOTTLE.get());
            })
            .build());

    private ModCreativeTabs() {
    }

    /**
     * Pass the mod event bus so the register receives its registration event.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
