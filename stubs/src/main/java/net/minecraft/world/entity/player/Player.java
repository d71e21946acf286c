// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected Inventory inventory = new Inventory(this);
    protected Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int totalExperience;
    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.inventoryMenu = new InventoryMenu(this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    /** Throws the stack out: printed as "[drop] <count>x <item id>". */
    public Entity drop(ItemStack stack, boolean includeThrowerName) {
        // Always returns null here; the game returns the thrown item entity, or null for an empty
        // stack.
        return spawnAtLocation(stack);
    }

    /** Prints "[actionbar] text" (above the hotbar) or "[chat] text". */
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public void awardStat(Stat<?> stat) {
    }

    public void awardStat(ResourceLocation stat, int amount) {
    }

    public void giveExperiencePoints(int amount) {
        // Only totalExperience changes here, floored at 0; the game also updates the score, level
        // and level progress.
        totalExperience = Math.max(0, totalExperience + amount);
    }

    /** Luck: +1 per level of Luck, -1 per level of Bad Luck. */
    public float getLuck() {
        // Luck comes from the two effects alone here; the game reads the luck attribute, which
        // other modifiers can change too.
        float luck = 0;
        MobEffectInstance good = getEffect(MobEffects.LUCK);
        MobEffectInstance bad = getEffect(MobEffects.UNLUCK);
        if (good != null) {
            luck += good.getAmplifier() + 1;
        }
        if (bad != null) {
            luck -= bad.getAmplifier() + 1;
        }
        return luck;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + gameProfile.getName() + "]";
    }
}
