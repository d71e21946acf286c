/*
 * Holds the state of one card slot as mutable public fields and moves it to and from an NBT
 * compound. toTag and fromTag use the same keys, and fields that toTag leaves out when zero or
 * blank read back as 0 or an empty string through the tag getters' defaults.
 */
package com.calbedor.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class CardData {
    public enum State {
        GRAY, WHITE, BLACK_REDEEMED, BLACK_ABANDONED, BLACK_SPUN
    }

    public State state = State.GRAY;
    public int previewLevel = -1;
    public int revealedLevel = -1;
    public ItemStack revealedItem = ItemStack.EMPTY;
    public String rewardType = "item";
    public String rewardTarget = "";
    public int rewardDuration = 0;
    public int rewardAmplifier = 0;
    public int rewardValue = 0;
    public int revealedCount = 0;
    public int buyPrice = 0;
    public int spinResult = -1;
    public int randomLevel = -1;
    public boolean preserved = false;

    public void fromTag(CompoundTag tag, HolderLookup.Provider registries) {
        // The state is stored as its enum ordinal, so reordering State changes the meaning of
        // saved data; out-of-range indices are clamped, e.g. 9 reads as BLACK_SPUN and -3 as GRAY.
        if (tag.contains("State", Tag.TAG_INT)) {
            int idx = tag.getInt("State");
            this.state = State.values()[Math.min(Math.max(0, idx), State.values().length - 1)];
        }
        this.previewLevel = tag.getInt("Preview");
        this.revealedLevel = tag.getInt("RevealedLevel");
        // A missing Item key resets the stack to EMPTY rather than keeping a previous value, since
        // toTag omits the key for an empty stack.
        if (tag.contains("Item", Tag.TAG_COMPOUND)) {
            this.revealedItem = ItemStack.parseOptional(registries, tag.getCompound("Item"));
        } else {
            this.revealedItem = ItemStack.EMPTY;
        }
        this.rewardType = tag.contains("RewardType", Tag.TAG_STRING) ? tag.getString("RewardType") : "item";
        this.rewardTarget = tag.getString("RewardTarget");
        this.rewardDuration = Math.max(0, tag.getInt("RewardDuration"));
        this.rewardAmplifier = Math.max(0, tag.getInt("RewardAmplifier"));
        this.rewardValue = Math.max(0, tag.getInt("RewardValue"));
        this.revealedCount = tag.getInt("Count");
        this.buyPrice = tag.getInt("Price");
        this.spinResult = tag.getInt("SpinResult");
        // RandomLevel falls back to -1 only when the key is absent; an explicitly stored value is
        // kept as is.
        this.randomLevel = tag.contains("RandomLevel", Tag.TAG_INT) ? tag.getInt("RandomLevel") : -1;
        this.preserved = tag.getBoolean("Preserved");
    }

    public void toTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("State", state.ordinal());
        tag.putInt("Preview", previewLevel);
        tag.putInt("RevealedLevel", revealedLevel);
        // Only a one-item copy of the stack is written; the real quantity lives in revealedCount
        // under Count, and the field's own stack is left untouched.
        if (!revealedItem.isEmpty()) {
            ItemStack displayPrototype = revealedItem.copy();
            displayPrototype.setCount(1);
            tag.put("Item", displayPrototype.saveOptional(registries));
        }
        // Null or blank types are written as item, matching the default fromTag uses when the key
        // is missing.
        tag.putString("RewardType", rewardType == null || rewardType.isBlank() ? "item" : rewardType);
        if (rewardTarget != null && !rewardTarget.isBlank()) {
            tag.putString("RewardTarget", rewardTarget);
        }
        if (rewardDuration > 0) {
            tag.putInt("RewardDuration", rewardDuration);
        }
        if (rewardAmplifier > 0) {
            tag.putInt("RewardAmplifier", rewardAmplifier);
        }
        if (rewardValue > 0) {
            tag.putInt("RewardValue", rewardValue);
        }
        tag.putInt("Count", revealedCount);
        tag.putInt("Price", buyPrice);
        tag.putInt("SpinResult", spinResult);
        tag.putInt("RandomLevel", randomLevel);
        tag.putBoolean("Preserved", preserved);
    }

}
