/*
 * Bridges to an optional shop mod's money utility through reflection, so balances can be read,
 * debited and credited without compiling against it. Balance, debit and credit calls first check
 * that the mod is loaded, then look up its static methods once and cache them. Reading and
 * debiting need both getMoney and removeMoney; crediting also needs addMoney, which may be absent.
 * Reflective or runtime failures turn into a zero balance or a false result instead of
 * propagating.
 */
package com.calbedor.compat;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/** Guarded VSS bridge so this mod does not gain a hard dependency on Viscript Shop. */
public final class VssCurrencyCompat {
    public static final ResourceLocation MONEY_ID =
            ResourceLocation.fromNamespaceAndPath("viscript_shop", "money");
    private static final ResourceLocation SHORT_MONEY_ID =
            ResourceLocation.fromNamespaceAndPath("vss", "money");

    private static Method getMoney;
    private static Method removeMoney;
    private static Method addMoney;
    /**
     * Marks that lookup has been attempted, whether or not it found the methods.
     */
    private static boolean resolved;

    private VssCurrencyCompat() {}

    public static boolean isCurrency(ResourceLocation id) {
        return MONEY_ID.equals(id) || SHORT_MONEY_ID.equals(id);
    }

    public static boolean isAvailable() {
        if (!ModList.get().isLoaded("viscript_shop")) {
            return false;
        }
        resolve();
        return getMoney != null && removeMoney != null;
    }

    public static int getBalance(ServerPlayer player) {
        if (!isAvailable()) {
            return 0;
        }
        try {
            // The cast expects an Integer; any other result type throws and is caught here, and
            // negative balances are clamped to 0.
            return Math.max(0, (Integer) getMoney.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static boolean consume(ServerPlayer player, int amount) {
        // Non-positive amounts succeed as no-ops, so consume(player, 0) returns true even when the
        // mod is absent.
        if (amount <= 0) {
            return true;
        }
        // A balance of 5 against an amount of 8 returns false without calling removeMoney.
        if (getBalance(player) < amount) {
            return false;
        }
        try {
            removeMoney.invoke(null, player, amount);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean grant(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return true;
        }
        if (!isAvailable() || addMoney == null) {
            return false;
        }
        try {
            addMoney.invoke(null, player, amount);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set before the lookup so a failed lookup is not retried on later calls.
        resolved = true;
        try {
            Class<?> utility = Class.forName("com.viscriptshop.util.ViScriptShopServerUtil");
            getMoney = utility.getMethod("getMoney", ServerPlayer.class);
            removeMoney = utility.getMethod("removeMoney", ServerPlayer.class, int.class);
            try {
                addMoney = utility.getMethod("addMoney", ServerPlayer.class, int.class);
            } catch (NoSuchMethodException ignored) {
                addMoney = null;
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            getMoney = null;
            removeMoney = null;
            addMoney = null;
        }
    }
}
