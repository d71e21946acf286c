// Stand-in for NeoForge written for the TRS mod; not the real code.
package net.neoforged.neoforge.common;

public class ItemAbilities {
    public static final ItemAbility FISHING_ROD_CAST = ItemAbility.get("fishing_rod_cast");
}
