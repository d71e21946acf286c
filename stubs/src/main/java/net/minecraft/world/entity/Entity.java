// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private CompoundTag persistentData = new CompoundTag();
    private Vec3 position = Vec3.ZERO;
    private boolean shiftKeyDown;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public RandomSource getRandom() {
        return random;
    }

    /** NeoForge: per-entity data that the game keeps in the entity's save file. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Host: replaces the persistent data (read back from the player's file). */
    public void setPersistentData(CompoundTag data) {
        this.persistentData = data;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public void sendSystemMessage(Component message) {
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    /** Drops the stack on the ground: printed as "[drop] <count>x <item id>"; no item entity exists. */
    public Entity spawnAtLocation(ItemStack stack) {
        if (!stack.isEmpty()) {
            System.out.println("[drop] " + stack.getCount() + "x " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        return null;
    }
}
