// Stand-in for Brigadier's ArgumentBuilder: collects a node's children, requirement and command before it is built.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final CommandNode<S> children = new CommandNode<>("", null, source -> true, null);
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    /** Builds the child now and adds it, merging children of the same name. */
    public T then(ArgumentBuilder<S, ?> argument) {
        children.addChild(argument.build());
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

    protected CommandNode<S> build(CommandNode<S> node) {
        children.getChildren().forEach(node::addChild);
        return node;
    }

    public abstract CommandNode<S> build();
}
