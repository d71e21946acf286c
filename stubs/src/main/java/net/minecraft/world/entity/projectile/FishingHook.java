// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The bobber of a fishing rod; only its owner and position matter here. */
public class FishingHook extends Entity {
    private final Player owner;

    public FishingHook(Player owner, Level level) {
        super(level);
        this.owner = owner;
        // Starts at the owner's feet; the game starts it just in front of the eyes.
        setPos(owner.position().x, owner.position().y, owner.position().z);
    }

    public Player getPlayerOwner() {
        return owner;
    }
}
