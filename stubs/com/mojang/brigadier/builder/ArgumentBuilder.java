// Stand-in for Mojang's Brigadier command library: only the members Evtetro calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Builds a command node. then, executes and requires are declared here only and return T, as in
 * the real library, so calls compiled against this class link against the real one.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    // A child is built when it is added, so what is added to its builder later doesn't count.
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.addChild(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Collection<CommandNode<S>> getArguments() {
        return arguments.getChildren();
    }

    public abstract CommandNode<S> build();
}
