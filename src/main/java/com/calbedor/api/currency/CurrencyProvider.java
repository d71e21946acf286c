/*
 * Contract for one source of currency, found by id() and asked per currency id for balance,
 * removal, optional granting and display. By default a provider is available, cannot grant, and
 * shows a gold nugget.
 */
package com.calbedor.api.currency;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public interface CurrencyProvider {
    ResourceLocation id();

    default boolean isAvailable() {
        return true;
    }

    String displayTranslationKey(ResourceLocation currencyId);

    int balance(ServerPlayer player, ResourceLocation currencyId);

    boolean consume(ServerPlayer player, ResourceLocation currencyId, int amount);

    default boolean canGrant(ResourceLocation currencyId) {
        return false;
    }

    /**
     * Returns false by default, matching the false default of canGrant.
     */
    default boolean grant(ServerPlayer player, ResourceLocation currencyId, int amount) {
        return false;
    }

    default ItemStack displayIcon(ResourceLocation currencyId) {
        return new ItemStack(Items.GOLD_NUGGET);
    }
}
