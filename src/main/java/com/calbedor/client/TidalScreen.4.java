package com.calbedor.client;

import com.mojang.math.Axis;
import com.calbedor.config.TidalSpinConfig;
import com.calbedor.network.TidalSpinPayload;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class TidalScreen extends Screen {
    private static final ResourceLocation TRIAL_KEY_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "trial_key");
    private static final ResourceLocation NAUTILUS_SHELL_ID = ResourceLocation.fromNamespaceAndPath("minecraft", "nautilus_shell");
    private static final ResourceLocation MOON_PHASES_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/moon_phases.png");
    private long drawFinishedAtMs;
    private long drawLastFrameMs;
    private int drawLastSoundSlot = Integer.MIN_VALUE;
    private float drawSpinnerAngle;
    private boolean batchConfirmOpen;
    private int spinEntryConfirmIndex = -1;
    private int spinMirrorSlot = -1;
    private boolean spinSettleConfirmOpen;
    private TidalSpinPayload spinAnimFrom;
    private TidalSpinPayload spinAnimTo;
    private long spinAnimStartMs;
    private int spinLastTickStep = -1;
    private final boolean[] spinAnimSlots = new boolean[5];

    private void fillRingSector(GuiGraphics graphics, int cx, int cy, int inner, int outer, int sector, int color) {
        int start = sector * 90 - 135;
        int end = start + 90;
        for (int yy = -outer; yy <= outer; ++yy) {
            int x;
            int runStart = Integer.MIN_VALUE;
            for (x = -outer; x <= outer; ++x) {
                int distSq = x * x + yy * yy;
                boolean inside = distSq <= outer * outer && distSq >= inner * inner && this.angleInSector(x, yy, start, end);
                if (inside && runStart == Integer.MIN_VALUE) {
                    runStart = x;
                    continue;
                }
                if (inside || runStart == Integer.MIN_VALUE) continue;
                graphics.fill(cx + runStart, cy + yy, cx + x, cy + yy + 1, color);
                runStart = Integer.MIN_VALUE;
            }
            if (runStart == Integer.MIN_VALUE) continue;
            graphics.fill(cx + runStart, cy + yy, cx + outer + 1, cy + yy + 1, color);
        }
    }

    private boolean angleInSector(int x, int y, int start, int end) {
        double angle = Math.toDegrees(Math.atan2(y, x));
        // Shift into the range [-135, 225) so the sectors starting at -135 are contiguous
        if (angle < -135.0) {
            angle += 360.0;
        }
        return angle >= (double)start && angle < (double)end;
    }

    private void drawRingSectorEdges(GuiGraphics graphics, int cx, int cy, int inner, int outer, int sector, int color) {
        double startAngle = Math.toRadians(sector * 90 - 135);
        double endAngle = Math.toRadians(sector * 90 - 45);
        this.drawRadialLine(graphics, cx, cy, inner, outer, startAngle, color);
        this.drawRadialLine(graphics, cx, cy, inner, outer, endAngle, color);
    }

    private void drawRadialLine(GuiGraphics graphics, int cx, int cy, int inner, int outer, double angle, int color) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        for (int r = inner; r <= outer; ++r) {
            int x = cx + (int)Math.round(cos * (double)r);
            int y = cy + (int)Math.round(sin * (double)r);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private void fillCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int yy = -radius; yy <= radius; ++yy) {
            int span = (int)Math.sqrt(radius * radius - yy * yy);
            graphics.fill(cx - span, cy + yy, cx + span + 1, cy + yy + 1, color);
        }
    }

    private void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int i = 0; i < 96; ++i) {
            double angle = Math.PI * 2 * (double)i / 96.0;
            int x = cx + (int)Math.round(Math.cos(angle) * (double)radius);
            int y = cy + (int)Math.round(Math.sin(angle) * (double)radius);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private List<Component> getOrbTooltip(TidalSpinPayload spin, int slot) {
        int op = slot < spin.orbs().length ? spin.orbs()[slot] : 0;
        int cost = slot < spin.orbCosts().length ? spin.orbCosts()[slot] : 0;
        boolean creative = Minecraft.getInstance().player != null && Minecraft.getInstance().player.isCreative();
        ArrayList<Component> lines = new ArrayList<Component>();
        lines.add(Component.literal(this.spinOrbName(spin, slot)));
        lines.add(op == 4 ? Component.translatable("screen.trs.spin.orb.copy") : (cost <= 0 ? Component.translatable("screen.trs.spin.tooltip_free") : (creative ? Component.translatable("screen.trs.spin.creative_bypass") : Component.translatable("screen.trs.spin.tooltip_cost", Integer.valueOf(cost)))));
        lines.add(Component.translatable("screen.trs.spin.orb.desc." + Math.floorMod(op, 5)));
        Component range = this.spinOrbRangeDescription(spin, slot);
        if (range != null) {
            lines.add(range);
        }
        return lines;
    }

    private int getSpinOrbSector(double mouseX, double mouseY) {
        TidalSpinPayload spin = TidalClientData.getSpin();
        if (spin == null) {
            return -1;
        }
        int[] overlay = this.getSpinOverlayRect();
        int centerX = overlay[0] + overlay[2] / 2;
        int centerY = overlay[1] + overlay[3] - 126;
        double dx = mouseX - (double)centerX;
        double dy = mouseY - (double)centerY;
        double distSq = dx * dx + dy * dy;
        // Only the ring between radius 30 and 72 counts as an orb sector
        if (distSq < 900.0 || distSq > 5184.0) {
            return -1;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0.0 ? 1 : 3;
        }
        return dy > 0.0 ? 2 : 0;
    }

    private int getSpinLockHoverSlot(double mouseX, double mouseY) {
        int[] overlay = this.getSpinOverlayRect();
        int slotW = 58;
        int slotH = 58;
        int lockH = 16;
        int gap = 10;
        int slotsTotal = slotW * 5 + gap * 4;
        int startX = overlay[0] + (overlay[2] - slotsTotal) / 2;
        int lockY = this.getSpinSlotY(overlay[1]) + slotH + 5;
        for (int i = 0; i < 5; ++i) {
            int sx = startX + i * (slotW + gap);
            if (!this.isMouseOver(mouseX, mouseY, sx + 5, lockY, slotW - 10, lockH)) continue;
            return i;
        }
        return -1;
    }

    private List<Component> getLockTooltip(TidalSpinPayload spin, int slot) {
        boolean locked = slot >= 0 && slot < spin.locked().length && spin.locked()[slot];
        ArrayList<Component> lines = new ArrayList<Component>();
        lines.add(Component.translatable(locked ? "screen.trs.spin.tooltip_unlock" : "screen.trs.spin.tooltip_lock"));
        if (!locked) {
            lines.add(Component.translatable("screen.trs.spin.tooltip_cost", this.nextLockCost(spin)));
        }
        lines.add(Component.translatable(locked ? "screen.trs.spin.tooltip_unlock_desc" : "screen.trs.spin.tooltip_lock_desc"));
        lines.add(Component.translatable("screen.trs.spin.creative_bypass"));
        return lines;
    }

    private int nextLockCost(TidalSpinPayload spin) {
        int lockedCount = 0;
        for (boolean value : spin.locked()) {
            if (!value) continue;
            ++lockedCount;
        }
        return TidalSpinConfig.lockCost(lockedCount, spin.lockActions(), spin.moonPhase());
    }

    private int getSpinSlotY(int overlayY) {
        return overlayY + 72;
    }

    private ItemStack renderSpinSettleConfirm(GuiGraphics graphics, TidalSpinPayload spin, int overlayX, int overlayY, int overlayW, int overlayH, double mouseX, double mouseY) {
        int w = 210;
        int h = 112;
        int x = overlayX + (overlayW - w) / 2;
        int y = overlayY + (overlayH - h) / 2;
        ItemStack hoveredStack = ItemStack.EMPTY;
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 3000.0f);
        graphics.fill(overlayX, overlayY, overlayX + overlayW, overlayY + overlayH, -1207959552);
        graphics.fill(x - 3, y - 3, x + w + 3, y + h + 3, -301660921);
        graphics.fill(x, y, x + w, y + h, -15001056);
        this.drawOutline(graphics, x, y, w, h, -4613533);
        this.drawCenteredText(graphics, this.tr("screen.trs.spin.confirm_settle"), x + w / 2, y + 12, -793668, false);
        this.drawCenteredText(graphics, this.tr("screen.trs.spin.hand", this.spinHandName(spin.handType())), x + w / 2, y + 29, -2701668, false);
        ItemStack reward = this.getSpinRewardStack(spin);
        if (!reward.isEmpty()) {
            this.renderScaledItem(graphics, reward, x + 28, y + 44, 1.25f);
            graphics.drawString(this.font, reward.getHoverName().getString() + " x" + spin.rewardAmount(), x + 56, y + 51, -1514535, false);
        } else {
            this.drawCenteredText(graphics, this.tr("screen.trs.spin.no_reward"), x + w / 2, y + 54, -4675446, false);
        }
        int[] yes = this.getSpinSettleYesRect();
        int[] no = this.getSpinSettleNoRect();
        this.drawButton(graphics, yes[0], yes[1], yes[2], yes[3], -11174067, this.tr("screen.trs.spin.confirm_settle"), this.isMouseOver(mouseX, mouseY, yes[0], yes[1], yes[2], yes[3]), false);
        this.drawButton(graphics, no[0], no[1], no[2], no[3], -9669766, this.tr("screen.trs.spin.back_to_spin"), this.isMouseOver(mouseX, mouseY, no[0], no[1], no[2], no[3]), false);
        if (!reward.isEmpty() && this.isMouseOver(mouseX, mouseY, x + 28, y + 44, 24, 24)) {
            hoveredStack = reward;
        }
        graphics.pose().popPose();
        return hoveredStack;
    }

    private boolean isModalDialogOpen() {
        return this.batchConfirmOpen || this.spinEntryConfirmIndex >= 0 || this.spinSettleConfirmOpen;
    }

    private ItemStack getSpinRewardStack(TidalSpinPayload spin) {
        if (spin.rewardAmount() <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack((ItemLike)BuiltInRegistries.ITEM.get(spin.rewardItem()), spin.rewardAmount());
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    private int[] getSpinSettleYesRect() {
        int[] overlay = this.getSpinOverlayRect();
        int x = overlay[0] + (overlay[2] - 210) / 2;
        int y = overlay[1] + (overlay[3] - 112) / 2;
        return new int[]{x + 22, y + 82, 76, 20};
    }

    private int[] getSpinSettleNoRect() {
        int[] overlay = this.getSpinOverlayRect();
        int x = overlay[0] + (overlay[2] - 210) / 2;
        int y = overlay[1] + (overlay[3] - 112) / 2;
        return new int[]{x + 112, y + 82, 76, 20};
    }

    public void receiveSpinPayload(TidalSpinPayload payload) {
        TidalSpinPayload previous = TidalClientData.getSpin();
        TidalClientData.setSpin(payload);
        this.spinEntryConfirmIndex = -1;
        this.spinMirrorSlot = -1;
        this.spinSettleConfirmOpen = false;
        this.startSpinAnimation(previous, payload);
    }

    private void startSpinAnimation(TidalSpinPayload previous, TidalSpinPayload next) {
        int i;
        this.spinAnimFrom = null;
        this.spinAnimTo = null;
        this.spinAnimStartMs = 0L;
        this.spinLastTickStep = -1;
        for (i = 0; i < this.spinAnimSlots.length; ++i) {
            this.spinAnimSlots[i] = false;
        }
        // Only animate when the same card was updated
        if (previous == null || next == null || previous.cardIndex() != next.cardIndex()) {
            return;
        }
        boolean changed = false;
        for (i = 0; i < this.spinAnimSlots.length; ++i) {
            int before = i < previous.symbols().length ? previous.symbols()[i] : 0;
            int after = i < next.symbols().length ? next.symbols()[i] : 0;
            boolean rolled = i < next.rollingSlots().length && next.rollingSlots()[i];
            this.spinAnimSlots[i] = rolled || before != after;
            changed |= this.spinAnimSlots[i];
        }
        if (!changed) {
            return;
        }
        this.spinAnimFrom = previous;
        this.spinAnimTo = next;
        this.spinAnimStartMs = System.currentTimeMillis();
    }

    private boolean isSpinAnimationActive() {
        if (this.spinAnimTo == null || this.spinAnimStartMs <= 0L) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - this.spinAnimStartMs;
        if (elapsed >= 1050L) {
            this.finishSpinAnimation();
            return false;
        }
        return true;
    }

    private void finishSpinAnimation() {
        int i;
        this.spinAnimFrom = null;
        this.spinAnimTo = null;
        this.spinAnimStartMs = 0L;
        this.spinLastTickStep = -1;
        for (i = 0; i < this.spinAnimSlots.length; ++i) {
            this.spinAnimSlots[i] = false;
        }
    }

    private int getRenderedSpinSymbol(TidalSpinPayload spin, int slot) {
        int target = slot < spin.symbols().length ? spin.symbols()[slot] : 0;
        if (this.spinAnimTo == null || !this.isSpinAnimationActive() || slot < 0 || slot >= this.spinAnimSlots.length || !this.spinAnimSlots[slot]) {
            return target;
        }
        long elapsed = Math.max(0L, System.currentTimeMillis() - this.spinAnimStartMs);
        float progress = Math.max(0.0f, Math.min(1.0f, (float)elapsed / 1050.0f));
        if (progress > 0.93f) {
            return target;
        }
        // Steps get slower as the animation progresses
        int step = (int)(elapsed / (45L + (long)(progress * progress * 120.0f))) + slot * 2;
        if (step != this.spinLastTickStep) {
            this.spinLastTickStep = step;
            this.playClientSound("minecraft:entity.item_frame.rotate_item", 0.2f, 1.05f + (float)(step % 5) * 0.04f);
        }
        return Math.floorMod(step, this.spinSymbolCount(spin));
    }

    private int spinSymbolCount(TidalSpinPayload spin) {
        int mode = spin == null ? 1 : spin.spinMode();
        return Math.max(3, Math.min(SPIN_SYMBOL_ITEMS.length, TidalSpinConfig.symbolCount(mode)));
    }

    private boolean isSpinSlotRolling(int slot) {
        return this.spinAnimTo != null && this.isSpinAnimationActive() && slot >= 0 && slot < this.spinAnimSlots.length && this.spinAnimSlots[slot];
    }

    private void renderSpinReel(GuiGraphics graphics, TidalSpinPayload spin, int slot, int x, int y, int w, int h, int overlayOriginX, int overlayOriginY, float overlayScale) {
        long elapsed = Math.max(0L, System.currentTimeMillis() - this.spinAnimStartMs);
        float progress = Math.max(0.0f, Math.min(1.0f, (float)elapsed / 1050.0f));
        int target = slot < spin.symbols().length ? spin.symbols()[slot] : 0;
        graphics.enableScissor(overlayOriginX + Math.round((float)(x + 2) * overlayScale), overlayOriginY + Math.round((float)(y + 2) * overlayScale), overlayOriginX + Math.round((float)(x + w - 2) * overlayScale), overlayOriginY + Math.round((float)(y + h - 2) * overlayScale));
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, -15657957);
        graphics.fill(x + 3, y + h / 2 - 18, x + w - 3, y + h / 2 + 18, 857741840);
        if (progress > 0.84f) {
            // Final phase: ease the target symbol into place
            float settle = this.smoothStep((progress - 0.84f) / 0.16f);
            int offset = (int)((1.0f - settle) * -30.0f);
            this.renderSpinSymbolIcon(graphics, target, x + w / 2 - 16, y + 12 + offset, 2.0f);
            int trailing = Math.floorMod(target - 1, this.spinSymbolCount(spin));
            this.renderSpinSymbolIcon(graphics, trailing, x + w / 2 - 16, y + 42 + offset, 2.0f);
            graphics.disableScissor();
            return;
        }
        float travel = (float)(progress * 8.0f + (1.0 - Math.pow(1.0f - progress, 3.0)) * 22.0);
        int baseStep = (int)travel + slot * 2;
        int spriteFrame = (int)((travel - (float)((int)travel)) * 32.0f);
        for (int row = -2; row <= 3; ++row) {
            int symbol = Math.floorMod(baseStep + row, this.spinSymbolCount(spin));
            int itemY = y + h / 2 - 16 + row * 32 - spriteFrame;
            if (itemY <= y - 28 || itemY >= y + h + 12) continue;
            this.renderSpinSymbolIcon(graphics, symbol, x + w / 2 - 16, itemY, 2.0f);
        }
        graphics.disableScissor();
    }

    private void renderSpinSymbolIcon(GuiGraphics graphics, int symbol, int x, int y, float scale) {
        Item item = (Item)BuiltInRegistries.ITEM.get(SPIN_SYMBOL_ITEMS[Math.floorMod(symbol, SPIN_SYMBOL_ITEMS.length)]);
        ItemStack stack = new ItemStack(item);
        if (stack.isEmpty()) {
            return;
        }
        this.renderScaledItem(graphics, stack, x, y, scale);
    }

    private void renderMoonPhaseIcon(GuiGraphics graphics, int phase, int x, int y, int size) {
        int clamped = Math.floorMod(phase, 8);
        int u = clamped % 4 * 16;
        int v = clamped / 4 * 16;
        graphics.blit(MOON_PHASES_TEXTURE, x, y, size, size, u, v, 16, 16, 64, 32);
    }

    private List<Component> getMoonBuffTooltip(int phase) {
        ArrayList<Component> lines = new ArrayList<Component>();
        int clamped = Math.floorMod(phase, 8);
        lines.add(Component.translatable("screen.trs.spin.moon", this.moonPhaseName(clamped)));
        switch (clamped) {
            case 2: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.2.1"));
                lines.add(Component.translatable("screen.trs.spin.moon_buff.2.2"));
                break;
            }
            case 0: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.0.1"));
                break;
            }
            case 4: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.4.1"));
                lines.add(Component.translatable("screen.trs.spin.moon_buff.4.2"));
                break;
            }
            case 5: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.5.1"));
                break;
            }
            case 7: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.7.1"));
                break;
            }
            default: {
                lines.add(Component.translatable("screen.trs.spin.moon_buff.none"));
            }
        }
        return lines;
    }

    private float drawTravelCurve(float progress) {
        float clamped = Math.max(0.0f, Math.min(1.0f, progress));
        return 1.0f - (float)Math.pow(1.0f - clamped, 4.2);
    }

    private void renderScaledItem(GuiGraphics graphics, ItemStack stack, float x, float y, float scale) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.renderItem(stack, 0, 0);
        graphics.renderItemDecorations(this.font, stack, 0, 0);
        graphics.pose().popPose();
    }

    private void renderTrialKeyPointer(GuiGraphics graphics, int centerX, int y) {
        Item item = (Item)BuiltInRegistries.ITEM.get(TRIAL_KEY_ID);
        ItemStack pointer = new ItemStack(item);
        if (pointer.isEmpty()) {
            graphics.fill(centerX - 1, y, centerX + 1, y + 24, -1518694);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate((float)centerX - 10.0f, (float)y, 0.0f);
        graphics.pose().scale(1.25f, 1.25f, 1.0f);
        graphics.renderItem(pointer, 0, 0);
        graphics.pose().popPose();
    }

    private void renderDrawSpinner(GuiGraphics graphics, int centerX, int centerY, long now, boolean stopped) {
        long delta = Math.max(0L, Math.min(50L, now - this.drawLastFrameMs));
        this.drawLastFrameMs = now;
        float stopProgress = stopped ? Math.max(0.0f, Math.min(1.0f, (float)(now - this.drawFinishedAtMs) / 900.0f)) : 0.0f;
        float speed = stopped ? 1.0f - this.smoothStep(stopProgress) : 1.0f;
        this.drawSpinnerAngle = (this.drawSpinnerAngle + (float)delta * 1.55f * speed) % 360.0f;
        Item item = (Item)BuiltInRegistries.ITEM.get(NAUTILUS_SHELL_ID);
        ItemStack shell = new ItemStack(item);
        if (shell.isEmpty()) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY, 0.0f);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(this.drawSpinnerAngle));
        graphics.pose().scale(2.0f, 2.0f, 1.0f);
        graphics.renderItem(shell, -8, -8);
        graphics.pose().popPose();
    }

    private float smoothStep(float value) {
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    private void playDrawTickSounds(int currentSlot, boolean stopped) {
        if (stopped || currentSlot < 0) {
            this.drawLastSoundSlot = currentSlot;
            return;
        }
        if (this.drawLastSoundSlot == Integer.MIN_VALUE) {
            this.drawLastSoundSlot = currentSlot;
            return;
        }
        if (currentSlot == this.drawLastSoundSlot) {
            return;
        }
        int direction = currentSlot > this.drawLastSoundSlot ? 1 : -1;
        int steps = Math.min(4, Math.abs(currentSlot - this.drawLastSoundSlot));
        for (int i = 0; i < steps; ++i) {
            float pitch = 1.02f + (float)Math.min(4, (currentSlot + i) % 5) * 0.04f;
            this.playClientSound("minecraft:entity.item_frame.rotate_item", 0.22f, pitch);
        }
        this.drawLastSoundSlot = currentSlot + (steps - 1) * direction;
        if (this.drawLastSoundSlot != currentSlot) {
            this.drawLastSoundSlot = currentSlot;
        }
    }
}
