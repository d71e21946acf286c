/*
 * A client-side dialogue screen for a river god encounter shows a question with one fixed safe
 * answer and three answers looked up by id. It sends the player's pick to the server once, then
 * shows the outcome the server returns and reveals the reward item cards one at a time. Layout is
 * recomputed at the start of every frame from the current screen size. The choice buttons and the
 * close button are rebuilt while drawing, so click handling always tests the rectangles from the
 * latest frame. State moves one way: a choice sets waitingForServer, a matching showResult clears
 * it and stores the result, and only then can Escape or the collect button close the screen.
 */
package com.calbedor.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.calbedor.network.RiverGodChoicePayload;
import com.calbedor.network.RiverGodResultPayload;
import com.calbedor.rivergod.RiverGodDialogue;
import com.calbedor.rivergod.RiverGodManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RiverGodScreen extends Screen {
	private static final ResourceLocation CHARACTER = ResourceLocation.fromNamespaceAndPath("trs",
			"textures/gui/river_god_character_v4.png");
	private static final ResourceLocation BUTTON_TEXTURE = ResourceLocation.fromNamespaceAndPath("trs",
			"textures/gui/river_god_button.png");

	/**
	 * Pixel sizes of the two images, passed to blit as both the UV region and the full texture
	 * size so each whole image is stretched into its target rectangle.
	 */
	private static final int CHARACTER_TEXTURE_WIDTH = 1024;
	private static final int CHARACTER_TEXTURE_HEIGHT = 1536;
	private static final int BUTTON_TEXTURE_WIDTH = 1774;
	private static final int BUTTON_TEXTURE_HEIGHT = 887;

	/**
	 * ARGB colours with full alpha, shared by text, highlights and borders.
	 */
	private static final int GOLD = 0xFFF0D28A;
	private static final int TEXT = 0xFFE7F5F2;
	private static final int MUTED = 0xFF9FC8C4;
	private static final int BORDER = 0xFF4FA6A8;

	/**
	 * Ties this screen to one server session: choices are sent with it and results carrying any
	 * other id are ignored.
	 */
	private final long sessionId;
	private final int questionId;
	/**
	 * Answer ids resolved through RiverGodDialogue.answer for the three non-safe buttons.
	 */
	private final int answerOne;
	private final int answerTwo;
	private final int answerThree;
	private final boolean familiar;
	/**
	 * Cleared and refilled each time the choices are drawn, so it only holds last frame's hit
	 * areas; it stays empty until the first render.
	 */
	private final List<ChoiceButton> buttons = new ArrayList<>();

	/**
	 * Copies of the result's stacks, so drawing here works on its own instances.
	 */
	private List<ItemStack> rewards = List.of();
	private RiverGodResultPayload result;
	/**
	 * Wall-clock milliseconds when the result arrived; drives both the card reveal in renderResult
	 * and the collect gate in mouseClicked.
	 */
	private long resultStartedAt;
	/**
	 * True from submitting a choice until a matching result arrives; blocks further choices and
	 * hover highlighting.
	 */
	private boolean waitingForServer;
	/**
	 * Stays null until the first result frame is drawn.
	 */
	private Rect closeButton;
	private int dialogueX;
	private int dialogueY;
	private int dialogueWidth;
	private int dialogueHeight;

	public RiverGodScreen(long sessionId, int questionId, int answerOne, int answerTwo, int answerThree, boolean familiar) {
		super(Component.translatable("screen.trs.river_god.title"));
		this.sessionId = sessionId;
		this.questionId = questionId;
		this.answerOne = answerOne;
		this.answerTwo = answerTwo;
		this.answerThree = answerThree;
		this.familiar = familiar;
	}

	public long sessionId() {
		return sessionId;
	}

	public void showResult(RiverGodResultPayload payload) {
		// A result for another session leaves the screen unchanged, still waiting if it was.
		if (payload.sessionId() != sessionId) {
			return;
		}
		this.result = payload;
		this.rewards = payload.rewards().stream().map(ItemStack::copy).toList();
		// Starting the clock here makes the first card show at once and later ones follow at fixed
		// steps.
		this.resultStartedAt = System.currentTimeMillis();
		waitingForServer = false;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Must run first because the character, frame, choices and result all position themselves
		// from the dialogue fields.
		calculateLayout();
		// Translucent tint over the whole screen; with renderBackground left empty, this is the
		// only backdrop.
		graphics.fill(0, 0, width, height, 0x45020A0E);
		renderCharacter(graphics);
		renderDialogueFrame(graphics);
		if (result == null) {
			renderChoices(graphics, mouseX, mouseY);
		} else {
			renderResult(graphics, mouseX, mouseY);
		}
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Left empty so the default background is not drawn under the tint.
	 */
	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	private void renderCharacter(GuiGraphics graphics) {
		// Character is 78% of screen height, capped at 540, keeping the image's 2:3 ratio. With
		// height 480: 374 tall, 249 wide, x = -34, so part of it sits off the left edge.
		int characterHeight = Math.min(height * 78 / 100, 540);
		int characterWidth = characterHeight * CHARACTER_TEXTURE_WIDTH / CHARACTER_TEXTURE_HEIGHT;
		int characterX = -characterWidth * 14 / 100;
		// Overlaps the box top by a fifth of the box height but never goes above y = 2; with
		// height 480 the raw value is -58, so 2 is used.
		int characterY = Math.max(2, dialogueY - characterHeight + dialogueHeight / 5);
		graphics.blit(CHARACTER, characterX, characterY, characterWidth, characterHeight, 0.0F, 0.0F,
				CHARACTER_TEXTURE_WIDTH, CHARACTER_TEXTURE_HEIGHT, CHARACTER_TEXTURE_WIDTH,
				CHARACTER_TEXTURE_HEIGHT);
	}

	private void renderDialogueFrame(GuiGraphics graphics) {
		graphics.fill(dialogueX, dialogueY, dialogueX + dialogueWidth, dialogueY + dialogueHeight,
				0xD80A1013);
		graphics.fill(dialogueX, dialogueY, dialogueX + dialogueWidth, dialogueY + 1, BORDER);
		graphics.fill(dialogueX, dialogueY + dialogueHeight - 1, dialogueX + dialogueWidth,
				dialogueY + dialogueHeight, 0xFF173D43);
		// The name tab is a quarter of the box width, at most 122 px, and sits 19 px above the
		// box.
		int nameWidth = Math.min(122, dialogueWidth / 4);
		graphics.fill(dialogueX, dialogueY - 19, dialogueX + nameWidth, dialogueY, 0xE30A1013);
		graphics.fill(dialogueX, dialogueY - 19, dialogueX + nameWidth, dialogueY - 18, BORDER);
		graphics.drawString(font, Component.translatable("screen.trs.river_god.name"), dialogueX + 10,
				dialogueY - 14, GOLD, true);
		// Glints are drawn last so they lie over the box's top border.
		renderWaterGlints(graphics);
	}

	private void renderChoices(GuiGraphics graphics, int mouseX, int mouseY) {
		int textX = dialogueX + 14;
		int textY = dialogueY + 14;
		int textWidth = dialogueWidth - 28;
		RiverGodDialogue.Question question = RiverGodDialogue.question(questionId);
		Component prompt = familiar
				? Component.translatable("screen.trs.river_god.familiar_prompt", Component.translatable(question.promptKey()))
				: Component.translatable(question.promptKey());
		// drawWrapped returns the y below the last line, so the hint starts 4 px under the prompt.
		int afterOpening = drawWrapped(graphics, prompt, textX, textY, textWidth, TEXT);
		// The hint is drawn only when the box is at least 145 px tall and skipped on shorter
		// boxes.
		if (dialogueHeight >= 145) {
			drawWrapped(graphics, Component.translatable(question.hintKey()), textX, afterOpening + 4, textWidth, MUTED);
		}

		buttons.clear();
		int gap = 8;
		// A quarter of the box height clamped to 38..50; with box height 194 that is 48. Four
		// buttons share the width minus padding and three gaps: width 624 gives (624-28-24)/4 =
		// 143 each.
		int buttonHeight = Math.min(50, Math.max(38, dialogueHeight / 4));
		int buttonY = dialogueY + dialogueHeight - buttonHeight - 12;
		int buttonWidth = (dialogueWidth - 28 - gap * 3) / 4;
		int firstX = dialogueX + 14;
		// The safe answer is always the leftmost button, matching key 1.
		addChoice(graphics, mouseX, mouseY, firstX, buttonY, buttonWidth, buttonHeight, RiverGodManager.CHOICE_SAFE,
				Component.translatable("screen.trs.river_god.answer.safe_return"));
		RiverGodDialogue.Answer firstAnswer = RiverGodDialogue.answer(answerOne);
		RiverGodDialogue.Answer secondAnswer = RiverGodDialogue.answer(answerTwo);
		RiverGodDialogue.Answer thirdAnswer = RiverGodDialogue.answer(answerThree);
		addChoice(graphics, mouseX, mouseY, firstX + buttonWidth + gap, buttonY, buttonWidth, buttonHeight, RiverGodManager.CHOICE_RANDOM_ONE,
				Component.translatable(firstAnswer.labelKey()));
		addChoice(graphics, mouseX, mouseY, firstX + (buttonWidth + gap) * 2, buttonY, buttonWidth, buttonHeight, RiverGodManager.CHOICE_RANDOM_TWO,
				Component.translatable(secondAnswer.labelKey()));
		addChoice(graphics, mouseX, mouseY, firstX + (buttonWidth + gap) * 3, buttonY, buttonWidth, buttonHeight, RiverGodManager.CHOICE_RANDOM_THREE,
				Component.translatable(thirdAnswer.labelKey()));
		// The waiting notice sits in a strip 20 to 4 px above the buttons.
		if (waitingForServer) {
			graphics.fill(textX, buttonY - 20, textX + textWidth, buttonY - 4, 0xB010252C);
			graphics.drawCenteredString(font, Component.translatable("screen.trs.river_god.waiting"),
					dialogueX + dialogueWidth / 2, buttonY - 17, MUTED);
		}
	}

	private void addChoice(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, int height,
			int choice, Component label) {
		Rect rect = new Rect(x, y, width, height);
		// Hover is suppressed while waiting so the buttons don't look clickable.
		boolean hovered = rect.contains(mouseX, mouseY) && !waitingForServer;
		renderButtonTexture(graphics, rect, hovered);
		// Wrap width never drops below 8 even on very narrow buttons.
		List<FormattedCharSequence> lines = font.split(label, Math.max(8, width - 10));
		// Lines that don't fit are dropped: height 48 with a 9 px line height gives (48-6)/10 = 4
		// lines at most.
		int maxLines = Math.max(1, (height - 6) / (font.lineHeight + 1));
		int lineCount = Math.min(lines.size(), maxLines);
		// Block height counts 1 px gaps between lines only, so the text centres vertically in the
		// button.
		int textHeight = lineCount * font.lineHeight + Math.max(0, lineCount - 1);
		int textY = y + (height - textHeight) / 2;
		for (int i = 0; i < lineCount; i++) {
			FormattedCharSequence line = lines.get(i);
			graphics.drawString(font, line, x + (width - font.width(line)) / 2, textY
					+ i * (font.lineHeight + 1), hovered ? GOLD : TEXT, false);
		}
		// The hit area is exactly the drawn rectangle, which mouseClicked tests later.
		buttons.add(new ChoiceButton(choice, rect));
	}

	private void renderResult(GuiGraphics graphics, int mouseX, int mouseY) {
		Component headline;
		Component description;
		int headlineColor;
		// Any outcome value not matched above falls through to the confiscated texts.
		if (result.outcome() == RiverGodResultPayload.OUTCOME_SAFE) {
			headline = Component.translatable("screen.trs.river_god.result.safe.title");
			description = Component.translatable("screen.trs.river_god.result.safe.description");
			headlineColor = TEXT;
		} else if (result.outcome() == RiverGodResultPayload.OUTCOME_BLESSING) {
			headline = Component.translatable("screen.trs.river_god.result.blessing.title");
			description = Component.translatable("screen.trs.river_god.result.blessing.description");
			headlineColor = GOLD;
		} else if (result.outcome() == RiverGodResultPayload.OUTCOME_BOUNTY) {
			headline = Component.translatable("screen.trs.river_god.result.bounty.title");
			description = Component.translatable("screen.trs.river_god.result.bounty.description");
			headlineColor = GOLD;
		} else if (result.outcome() == RiverGodResultPayload.OUTCOME_GIFT) {
			headline = Component.translatable("screen.trs.river_god.result.gift.title");
			description = Component.translatable("screen.trs.river_god.result.gift.description");
			headlineColor = GOLD;
		} else if (result.outcome() == RiverGodResultPayload.OUTCOME_MISFORTUNE) {
			headline = Component.translatable("screen.trs.river_god.result.misfortune.title");
			description = Component.translatable("screen.trs.river_god.result.misfortune.description");
			headlineColor = 0xFFCF8D88;
		} else {
			headline = Component.translatable("screen.trs.river_god.result.confiscated.title");
			description = Component.translatable("screen.trs.river_god.result.confiscated.description");
			headlineColor = 0xFFCF8D88;
		}

		int contentX = dialogueX + 14;
		graphics.drawString(font, headline, contentX, dialogueY + 13, headlineColor, true);
		// The width leaves 130 px on the right for the collect button or the revealing label.
		drawWrapped(graphics, description, contentX, dialogueY + 28, dialogueWidth - 130, MUTED);
		// Clamped at zero in case the clock steps backwards.
		long elapsed = Math.max(0, System.currentTimeMillis() - resultStartedAt);
		// One card per 420 ms, the first at once: at 900 ms, 1 + 2 = 3 cards are visible.
		int visibleCount = Math.min(rewards.size(), 1 + (int) (elapsed / 420L));
		int renderLimit = Math.min(6, visibleCount);
		int gap = 6;
		// Box height minus 76, clamped to 38..48.
		int cardHeight = Math.min(48, Math.max(38, dialogueHeight - 76));
		int availableWidth = dialogueWidth - 28;
		// Visible cards split the width, each capped at 122. With width 596 and three cards,
		// (596-12)/3 = 194, so 122 is used. With no rewards the loop never runs and the 90 is
		// unused.
		int cardWidth = renderLimit <= 0 ? 90 : Math.min(122,
				(availableWidth - gap * Math.max(0, renderLimit - 1)) / renderLimit);
		int cardsY = dialogueY + dialogueHeight - cardHeight - 12;
		ItemStack hoveredStack = ItemStack.EMPTY;
		for (int i = 0; i < renderLimit; i++) {
			int x = contentX + i * (cardWidth + gap);
			Rect card = new Rect(x, cardsY, cardWidth, cardHeight);
			boolean hovered = card.contains(mouseX, mouseY);
			graphics.fill(x, cardsY, x + cardWidth, cardsY + cardHeight, hovered ? 0xE0245560 : 0xD013343D);
			graphics.fill(x, cardsY, x + cardWidth, cardsY + 1, hovered ? GOLD : BORDER);
			ItemStack stack = rewards.get(i);
			graphics.renderItem(stack, x + 6, cardsY + 7);
			graphics.renderItemDecorations(font, stack, x + 6, cardsY + 7);
			// The name is cut to the width right of the 27 px icon column, at least 20 px.
			String name = font.plainSubstrByWidth(stack.getHoverName().getString(), Math.max(20, cardWidth - 29));
			graphics.drawString(font, name, x + 27, cardsY + 7, TEXT, false);
			graphics.drawString(font, "×" + stack.getCount(), x + 27, cardsY + 23, GOLD, false);
			if (hovered) {
				hoveredStack = stack;
			}
		}
		// Revealed rewards beyond the six drawn are shown as a count: 8 visible gives 2.
		if (visibleCount > 6) {
			graphics.drawString(font, Component.translatable("screen.trs.river_god.rewards_stored",
					visibleCount - 6), dialogueX + dialogueWidth - 118,
					cardsY + cardHeight - 10, MUTED, false);
		}

		boolean allRevealed = visibleCount >= rewards.size();
		// Assigned on every result frame even before all cards show, which is why mouseClicked
		// checks the timing again.
		closeButton = new Rect(dialogueX + dialogueWidth - 100, dialogueY + 10, 86, 22);
		if (allRevealed) {
			boolean hovered = closeButton.contains(mouseX, mouseY);
			renderButtonTexture(graphics, closeButton, hovered);
			graphics.drawCenteredString(font, Component.translatable("screen.trs.river_god.collect"),
					closeButton.x() + closeButton.width() / 2, closeButton.y() + 7, hovered ? GOLD : TEXT);
		} else {
			graphics.drawString(font, Component.translatable("screen.trs.river_god.revealing"),
					dialogueX + dialogueWidth - 112, dialogueY + 17, MUTED, false);
		}
		// Drawn last so the tooltip overlays the cards.
		if (!hoveredStack.isEmpty()) {
			graphics.renderTooltip(font, hoveredStack, mouseX, mouseY);
		}
	}

	/**
	 * Steps lineHeight + 2 per line and returns the y after the last line; text with no lines
	 * returns y.
	 */
	private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
		List<FormattedCharSequence> lines = font.split(text, maxWidth);
		int currentY = y;
		for (FormattedCharSequence line : lines) {
			graphics.drawString(font, line, x, currentY, color, false);
			currentY += font.lineHeight + 2;
		}
		return currentY;
	}

	private void renderButtonTexture(GuiGraphics graphics, Rect rect, boolean hovered) {
		graphics.blit(BUTTON_TEXTURE, rect.x(), rect.y(), rect.width(), rect.height(), 0.0F, 0.0F,
				BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT, BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
		if (hovered) {
			// The hover overlay is inset 2 px so the texture's edge stays visible.
			graphics.fill(rect.x() + 2, rect.y() + 2, rect.x() + rect.width() - 2,
					rect.y() + rect.height() - 2, 0x303FC8C8);
		}
	}

	/**
	 * The box spans the screen with 8 px margins, at least 180 wide. Its top is the lower of 58%
	 * of the height and 210 px above the bottom, and it fills down to 8 px above the bottom, at
	 * least 96 tall. Height 480 gives top 278 and height 194.
	 */
	private void calculateLayout() {
		dialogueX = 8;
		dialogueWidth = Math.max(180, width - 16);
		dialogueY = Math.max(height * 58 / 100, height - 210);
		dialogueHeight = Math.max(96, height - dialogueY - 8);
	}

	private void renderWaterGlints(GuiGraphics graphics) {
		// Advances every 100 ms; each of the 14 glints moves 1 to 3 px per step by i % 3.
		long tick = System.currentTimeMillis() / 100L;
		int y = dialogueY + 3;
		for (int i = 0; i < 14; i++) {
			// floorMod keeps x within the box width minus 24 even when the product is negative;
			// Math.max avoids a zero modulus.
			int x = dialogueX + 12 + Math.floorMod(i * 79 + (int) tick * (i % 3 + 1), Math.max(1, dialogueWidth - 24));
			// Alpha between 45 and 109, fixed per glint.
			int alpha = 45 + Math.floorMod(i * 19, 65);
			graphics.fill(x, y + (i % 3), x + 2 + i % 4, y + (i % 3) + 1, (alpha << 24) | 0x66DDE0);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Only the left button is handled here.
		if (button != 0) {
			return super.mouseClicked(mouseX, mouseY, button);
		}
		if (result == null && !waitingForServer) {
			for (ChoiceButton choice : buttons) {
				if (choice.bounds().contains(mouseX, mouseY)) {
					// The first button containing the point decides, and submitChoice's result
					// reports whether the click was used.
					return submitChoice(choice.choice());
				}
			}
		} else if (result != null && closeButton != null && closeButton.contains(mouseX, mouseY)) {
			// Collecting is only possible once every reward card has been revealed
			if (System.currentTimeMillis() - resultStartedAt >= Math.max(0, rewards.size() - 1) * 420L) {
				// The threshold (n-1)*420 ms is the moment visibleCount reaches n: 3 rewards gives
				// 840 ms, and no rewards allows collecting at once.
				onClose();
				return true;
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Keys 1 to 4 and the matching numpad keys map to the buttons left to right; -1 marks any
		// other key.
		int choice = switch (keyCode) {
			case InputConstants.KEY_1, InputConstants.KEY_NUMPAD1 -> RiverGodManager.CHOICE_SAFE;
			case InputConstants.KEY_2, InputConstants.KEY_NUMPAD2 -> RiverGodManager.CHOICE_RANDOM_ONE;
			case InputConstants.KEY_3, InputConstants.KEY_NUMPAD3 -> RiverGodManager.CHOICE_RANDOM_TWO;
			case InputConstants.KEY_4, InputConstants.KEY_NUMPAD4 -> RiverGodManager.CHOICE_RANDOM_THREE;
			default -> -1;
		};
		// A rejected submit falls through to super, so other keys such as Escape still work.
		if (choice >= 0 && submitChoice(choice)) {
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	private boolean submitChoice(int choice) {
		// Guard ensuring at most one choice is sent per screen.
		if (result != null || waitingForServer) {
			return false;
		}
		waitingForServer = true;
		// The session id lets the server match the choice to its session.
		PacketDistributor.sendToServer(new RiverGodChoicePayload(sessionId, choice));
		return true;
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Escape only closes once a result is shown.
		return result != null;
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this screen is open.
		return false;
	}

	private record Rect(int x, int y, int width, int height) {
		boolean contains(double mouseX, double mouseY) {
			// Right and bottom edges are excluded, so adjacent buttons separated by a gap never
			// both match.
			return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
		}
	}

	/**
	 * Pairs a choice constant with the bounds it was last drawn at.
	 */
	private record ChoiceButton(int choice, Rect bounds) {
	}
}
