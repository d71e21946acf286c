// Stand-in for FTB Library written for the TRS mod; not the real code.
package dev.ftb.mods.ftblibrary.integration.currency;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/** Keeps a currency balance per player (by UUID), starting at 0. */
public class CurrencyProvider {
    private final Map<UUID, Integer> balances = new HashMap<>();

    public boolean isValidProvider() {
        return true;
    }

    public synchronized int getTotalCurrency(Player player) {
        return balances.getOrDefault(player.getUUID(), 0);
    }

    /** Takes the amount if the player has it all; false (nothing taken) otherwise. */
    public synchronized boolean takeCurrency(Player player, int amount) {
        int balance = getTotalCurrency(player);
        if (amount < 0 || balance < amount) {
            return false;
        }
        balances.put(player.getUUID(), balance - amount);
        return true;
    }

    /** Adds the amount (host side: this is how balances are credited). */
    public synchronized boolean giveCurrency(Player player, int amount) {
        if (amount < 0) {
            return false;
        }
        balances.put(player.getUUID(), Math.addExact(getTotalCurrency(player), amount));
        return true;
    }

    public synchronized void setCurrency(Player player, int amount) {
        balances.put(player.getUUID(), Math.max(0, amount));
    }
}
