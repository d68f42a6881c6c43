// Stand-in for Mojang's Brigadier command library: only the members Evtetro calls, and what the
// stand-in game needs to parse and run a typed command.
package com.mojang.brigadier.exceptions;

/** A typed command that can't be parsed or run: unknown, incomplete, or a bad argument. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        // The real message also points at where the input went wrong.
        super(message + " at position " + cursor + ": "
                + input.substring(Math.max(0, cursor - 10), Math.min(cursor, input.length())) + "<--[HERE]");
    }
}
