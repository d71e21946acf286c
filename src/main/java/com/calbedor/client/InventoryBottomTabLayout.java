/*
 * Places tabs from several mods along the bottom edge of the inventory panel, in the fixed order
 * listed in ORDER. The last loaded mod in that order takes the rightmost spot, and each earlier
 * loaded one sits one 24-pixel step further left. Mods that are not loaded leave no gap.
 */
package com.calbedor.client;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.fml.ModList;

public final class InventoryBottomTabLayout {

    public static final String TRS = "trs";

    public static final String TC = "tidalcommission";

    public static final String RE = "reveal";

    public static final int TAB_WIDTH = 22;

    public static final int TAB_HEIGHT = 22;

    public static final int TAB_GAP = 2;

    public static final int TAB_STEP = TAB_WIDTH + TAB_GAP;

    public static final int RIGHT_INSET = 2;

    private static final String[] ORDER = { TRS, TC, RE };

    private InventoryBottomTabLayout() {
    }

    /**
     * Counts the loaded mods listed after this one. For example, trs with both others loaded gives
     * 2, and a mod id not in ORDER throws.
     */
    public static int slotsToRight(final String selfModId) {
        int selfIndex = -1;
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i].equals(selfModId)) {
                selfIndex = i;
                break;
            }
        }

        if (selfIndex < 0) {
            throw new IllegalArgumentException("Unknown inventory tab owner: " + selfModId);
        }

        int count = 0;
        for (int i = selfIndex + 1; i < ORDER.length; i++) {
            if (ModList.get().isLoaded(ORDER[i])) {
                count++;
            }
        }
        return count;
    }

    public static int rightmostX(final InventoryScreen screen) {
        // The rightmost tab ends RIGHT_INSET pixels inside the panel's right edge.
        return screen.getGuiLeft() + screen.getXSize() - RIGHT_INSET - TAB_WIDTH;
    }

    public static int x(final InventoryScreen screen, final String modId) {
        // For example, with two loaded mods to the right, x is rightmostX − 2 × 24 = rightmostX −
        // 48.
        return rightmostX(screen) - slotsToRight(modId) * TAB_STEP;
    }

    public static int y(final InventoryScreen screen) {
        // The panel's bottom edge, so the tab hangs just below the inventory.
        return screen.getGuiTop() + screen.getYSize();
    }
}
