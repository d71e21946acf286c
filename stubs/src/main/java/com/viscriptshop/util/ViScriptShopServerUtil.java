// Stand-in for Viscript Shop written for the TRS mod; not the real code.
package com.viscriptshop.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Keeps the shop money per player (by UUID), starting at 0. */
public final class ViScriptShopServerUtil {
    private static final Map<UUID, Integer> MONEY = new HashMap<>();

    private ViScriptShopServerUtil() {
    }

    public static synchronized int getMoney(ServerPlayer player) {
        return MONEY.getOrDefault(player.getUUID(), 0);
    }

    /** Takes the amount; the balance does not go below 0. */
    public static synchronized void removeMoney(ServerPlayer player, int amount) {
        MONEY.put(player.getUUID(), Math.max(0, getMoney(player) - Math.max(0, amount)));
    }

    /** Adds the amount (host side: this is how balances are credited). */
    public static synchronized void addMoney(ServerPlayer player, int amount) {
        MONEY.put(player.getUUID(), Math.addExact(getMoney(player), Math.max(0, amount)));
    }
}
