/*
 * Command completion for editor command fields, reached by name from the Battleworks command
 * editor. A draft may hold the placeholders the runtime fills in ({player}, {uuid}, @npc, ...),
 * so before the client's command dispatcher parses it they are replaced the same way the runtime
 * does, with the local player and the previewed NPC. Suggestions for the word being typed are
 * then mapped back onto the draft as written, so each one is the whole draft with its last word
 * completed. usageGuides lists, without waiting, the usage of every command branch that can
 * follow; request asks the dispatcher for real suggestions, which may be answered later, and
 * hands them over as a Result unless cancel or a newer request came first.
 */
package net.lorvifen.cnpcirons.foundation.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.foundation.runtime.DialogueCommandPlaceholders;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Command suggestions and usage guides for command drafts. */
final class ClientCommandCompletion {
    /** Levels of a usage chain followed before the rest is left out. */
    private static final int USAGE_DEPTH = 8;

    /** Completed drafts, in the dispatcher's order and without duplicates. */
    record Result(List<String> suggestions) {
    }

    private CompletableFuture<Suggestions> pending;
    /** Bumped by every request and cancel; an answer for an older value is dropped. */
    private long generation;

    ClientCommandCompletion() {
    }

    /**
     * Usage of each branch that can follow the last complete word, for example "<targets> <item>
     * [<count>]" after "give ". Branches the source may not use are left out; an empty draft lists
     * every command.
     */
    static List<String> usageGuides(String query, CommandDispatcher<?> dispatcher, Object source) {
        if (dispatcher == null) return List.of();
        return guides(dispatcher, source, parseable(query, ""));
    }

    /** Replaces any answer still pending with the answer for this draft. */
    void request(String query, CommandDispatcher<?> dispatcher, Object source, String npcUuid, Consumer<Object> callback) {
        cancel();
        long token = generation;
        String written = query == null ? "" : query;
        String command = parseable(written, npcUuid);
        CompletableFuture<Suggestions> future = suggestions(dispatcher, source, command);
        pending = future;
        future.thenAccept(found -> {
            if (token != generation || found == null) return;
            Set<String> drafts = new LinkedHashSet<>();
            // The suggestions replace the end of the parsed command from their range start; the
            // same tail is cut from the draft as written, which differs only in placeholders.
            String typed = command.substring(Math.min(command.length(), found.getRange().getStart()));
            if (written.endsWith(typed)) {
                String head = written.substring(0, written.length() - typed.length());
                for (Suggestion suggestion : found.getList()) drafts.add(head + suggestion.getText());
            }
            callback.accept(new Result(List.copyOf(drafts)));
        });
    }

    void cancel() {
        generation++;
        if (pending != null) pending.cancel(false);
        pending = null;
    }

    /**
     * The draft as the runtime will run it: without leading slashes and with the placeholders
     * filled in.
     */
    private static String parseable(String query, String npcUuid) {
        String command = query == null ? "" : query;
        int start = 0;
        while (start < command.length() && command.charAt(start) == '/') start++;
        LocalPlayer player = Minecraft.getInstance().player;
        String name = player == null ? "" : player.getName().getString();
        String uuid = player == null ? "" : player.getUUID().toString();
        return DialogueCommandPlaceholders.expand(command.substring(start), name, uuid, npcUuid);
    }

    @SuppressWarnings("unchecked")
    private static <S> CompletableFuture<Suggestions> suggestions(CommandDispatcher<?> raw, Object source, String command) {
        if (raw == null) return CompletableFuture.completedFuture(null);
        CommandDispatcher<S> dispatcher = (CommandDispatcher<S>) raw;
        return dispatcher.getCompletionSuggestions(dispatcher.parse(command, (S) source));
    }

    @SuppressWarnings("unchecked")
    private static <S> List<String> guides(CommandDispatcher<?> raw, Object rawSource, String command) {
        CommandDispatcher<S> dispatcher = (CommandDispatcher<S>) raw;
        S source = (S) rawSource;
        ParseResults<S> parse = dispatcher.parse(command, source);
        // The word being typed starts after the last node that ends before the end of the input;
        // its parent is the node whose children can complete it.
        CommandNode<S> parent = dispatcher.getRoot();
        for (ParsedCommandNode<S> node : parse.getContext().getNodes()) {
            if (node.getRange().getEnd() >= command.length()) break;
            parent = node.getNode();
        }
        List<String> result = new ArrayList<>();
        for (CommandNode<S> child : usable(parent, source)) result.add(usage(child, source, 0));
        return result;
    }

    /**
     * A node's usage followed by its only child's, recursively; several children are listed as
     * "(a|b)", and a node that can already run puts what follows in brackets.
     */
    private static <S> String usage(CommandNode<S> node, S source, int depth) {
        String own = node.getUsageText();
        List<CommandNode<S>> children = usable(node, source);
        if (children.isEmpty() || depth >= USAGE_DEPTH) return own;
        String tail;
        if (children.size() == 1) {
            tail = usage(children.get(0), source, depth + 1);
        } else {
            List<String> names = new ArrayList<>();
            for (CommandNode<S> child : children) names.add(child.getUsageText());
            tail = "(" + String.join("|", names) + ")";
        }
        return own + " " + (node.getCommand() != null ? "[" + tail + "]" : tail);
    }

    private static <S> List<CommandNode<S>> usable(CommandNode<S> node, S source) {
        List<CommandNode<S>> result = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            try {
                if (child.canUse(source)) result.add(child);
            } catch (RuntimeException ignored) {
                // A requirement that cannot judge this source hides the branch.
            }
        }
        return result;
    }
}
