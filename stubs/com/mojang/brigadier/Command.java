// Stand-in for Mojang's Brigadier command library: only the members Evtetro calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a node runs when a typed command ends on it. */
@FunctionalInterface
public interface Command<S> {
    /**
     * Unlike Brigadier's Command, this stub has no SINGLE_SUCCESS constant.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
