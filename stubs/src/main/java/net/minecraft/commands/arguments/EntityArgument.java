// Stand-in for Minecraft written for the TRS mod; not the real code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A single-player argument: a player name, @s or @p. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char type = reader.canRead() ? reader.read() : ' ';
            // @s, @p and @r all give an unnamed selector, and any [...] arguments are left unread;
            // the game keeps each type and parses them.
            if (type == 's' || type == 'p' || type == 'r') {
                return new EntitySelector(null);
            }
            if (type == 'a' || type == 'e') {
                reader.setCursor(start);
                throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one",
                        reader.getString(), start);
            }
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown selector type '@" + type + "'", reader.getString(), start);
        }
        String name = reader.readUnquotedString();
        // A UUID fails here; the game also accepts one.
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new EntitySelector(name);
    }
}
