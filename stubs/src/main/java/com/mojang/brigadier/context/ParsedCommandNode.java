/* Stand-in for Brigadier's ParsedCommandNode: a node the parser passed through and the text it read. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> getNode, StringRange getRange) {
}
