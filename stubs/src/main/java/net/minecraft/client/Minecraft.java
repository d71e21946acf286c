// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client: the player, the open screen and a fixed scaled window of 640x360. The host drives it
 * with the helpers at the end (render, click, press, type, scroll, tick).
 */
public class Minecraft {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;
    private final ClientPacketListener connection = new ClientPacketListener(RegistryAccess.BUILTIN);
    private final Deque<Runnable> pending = new ArrayDeque<>();
    private int busy;
    private int mouseX = -1;
    private int mouseY = -1;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The connection to the server; null while no player is logged in. */
    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    public void setScreen(Screen newScreen) {
        busy++;
        try {
            Screen old = this.screen;
            if (old != null && old != newScreen) {
                old.removed();
            }
            this.screen = newScreen;
            if (newScreen != null) {
                System.out.println("[screen] opened " + newScreen.getClass().getSimpleName());
                newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
            } else if (old != null) {
                System.out.println("[screen] closed");
            }
        } finally {
            busy--;
        }
        runPending();
    }

    /**
     * Host side: runs client work (a received payload) now, or after the screen change in progress, as
     * the game handles packets between frames rather than in the middle of one.
     */
    public void execute(Runnable work) {
        if (busy > 0) {
            pending.add(work);
        } else {
            work.run();
        }
    }

    private void runPending() {
        while (busy == 0 && !pending.isEmpty()) {
            pending.poll().run();
        }
    }

    /** Host side: renders the open screen at the last mouse position; null when no screen is open. */
    public GuiGraphics renderScreen() {
        if (screen == null) {
            return null;
        }
        GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        screen.render(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /** Host side: moves the mouse (for hover effects in the next render). */
    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** Host side: left click (press and release) at x,y on the open screen. */
    public boolean click(int x, int y) {
        moveMouse(x, y);
        if (screen == null) {
            return false;
        }
        renderScreen(); // the game draws a frame with the mouse there before the click lands
        Screen target = screen;
        boolean handled = target.mouseClicked(x, y, 0);
        if (screen == target) {
            target.mouseReleased(x, y, 0);
        }
        return handled;
    }

    /** Host side: a key press; goes to the open screen, else to the key mappings (clicks counted). */
    public boolean pressKey(int keyCode) {
        if (screen != null) {
            renderScreen();
            return screen.keyPressed(keyCode, 0, 0);
        }
        KeyMapping.click(keyCode);
        return true;
    }

    /** Host side: types the text into the open screen, one character at a time. */
    public void type(String text) {
        for (int i = 0; i < text.length() && screen != null; i++) {
            screen.charTyped(text.charAt(i), 0);
        }
    }

    /** Host side: mouse wheel at x,y; positive amount scrolls up. */
    public boolean scroll(int x, int y, double amount) {
        moveMouse(x, y);
        renderScreen();
        return screen != null && screen.mouseScrolled(x, y, 0.0, amount);
    }

    /** Host side: one client tick (posts ClientTickEvent.Pre and .Post on NeoForge.EVENT_BUS). */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
