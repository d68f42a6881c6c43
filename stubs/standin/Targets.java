// Part of the stand-in game: the players argument of its tellraw command, standing in for
// Minecraft's entity selector argument. It reads @s, @a or a player's name.
package standin;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

final class Targets implements ArgumentType<String> {
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String targets = reader.getString().substring(start, reader.getCursor());
        if (targets.isEmpty()) throw reader.error("Expected a player");
        return targets;
    }
}
