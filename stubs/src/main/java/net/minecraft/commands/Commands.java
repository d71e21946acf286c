// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

/** The server's command dispatcher, and running a typed command with the game's error lines. */
public class Commands {
    /**
     * Starts empty, unlike the game's Commands, whose constructor registers the vanilla commands.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs "/cmd" or "cmd"; errors go to the source as the game shows them (message, then where). */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        return performCommand(dispatcher, source, command.startsWith("/") ? command.substring(1) : command);
    }

    public static int performCommand(CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source, String command) {
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                StringBuilder context = new StringBuilder();
                if (cursor > CommandSyntaxException.CONTEXT_AMOUNT) {
                    context.append("...");
                }
                context.append(e.getInput(), Math.max(0, cursor - CommandSyntaxException.CONTEXT_AMOUNT), cursor);
                context.append(e.getInput().substring(cursor));
                // Plain text here; the game colours this line, underlines the text after the
                // cursor and uses a translated marker.
                context.append("<--[HERE]");
                source.sendFailure(Component.literal(context.toString()));
            }
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            System.out.println("[error] " + e);
            return 0;
        }
    }
}
