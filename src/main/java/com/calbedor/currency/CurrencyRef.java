/*
 * Identifies a currency as a pair of provider id and currency id. It supplies fixed ids and
 * factory methods for the item provider and for two preset provider and currency pairs.
 */
package com.calbedor.currency;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record CurrencyRef(ResourceLocation providerId, ResourceLocation currencyId) {

    public static final ResourceLocation ITEM_PROVIDER = ResourceLocation.fromNamespaceAndPath("trs", "item");
    public static final ResourceLocation VSS_PROVIDER = ResourceLocation.fromNamespaceAndPath("trs", "vss");
    public static final ResourceLocation FTB_PROVIDER = ResourceLocation.fromNamespaceAndPath("trs", "ftb_library");
    public static final ResourceLocation VSS_MONEY = ResourceLocation.fromNamespaceAndPath("viscript_shop", "money");
    public static final ResourceLocation FTB_CURRENCY = ResourceLocation.fromNamespaceAndPath("ftblibrary", "active_currency");

    /**
     * Both ids are required; passing null for either throws NullPointerException naming the
     * missing component, so every instance carries two usable ids.
     */
    public CurrencyRef {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(currencyId, "currencyId");
    }

    public static CurrencyRef item(ResourceLocation itemId) {
        return new CurrencyRef(ITEM_PROVIDER, itemId);
    }

    public static CurrencyRef vssMoney() {
        return new CurrencyRef(VSS_PROVIDER, VSS_MONEY);
    }

    public static CurrencyRef ftbCurrency() {
        return new CurrencyRef(FTB_PROVIDER, FTB_CURRENCY);
    }

    /**
     * Only the provider is compared, so any currency id under the item provider counts as an item
     * currency.
     */
    public boolean isItem() {
        return ITEM_PROVIDER.equals(providerId);
    }
}
