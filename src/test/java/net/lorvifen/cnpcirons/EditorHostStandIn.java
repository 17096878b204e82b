package net.lorvifen.cnpcirons;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.lorvifen.cnpcirons.foundation.api.EditorActionContext;
import net.lorvifen.cnpcirons.foundation.api.EditorActionRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * A test mod standing in for the editor host that runs the editor actions a mod registers (the
 * optional external editor, absent here, calls them when its Apply or Remove button is pressed):
 * `/editor_action EDITOR ACTION ENTITY_ID PAYLOAD_JSON` runs one as the player.
 */
public final class EditorHostStandIn implements ModInitializer {
    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher.register(Commands.literal("editor_action")
                .then(Commands.argument("editor", StringArgumentType.word())
                        .then(Commands.argument("action", StringArgumentType.word())
                                .then(Commands.argument("entity", IntegerArgumentType.integer())
                                        .then(Commands.argument("payload", StringArgumentType.greedyString())
                                                .executes(context -> run(context.getSource(), new EditorActionContext(context.getSource().getPlayer(),
                                                        IntegerArgumentType.getInteger(context, "entity"), StringArgumentType.getString(context, "editor"),
                                                        StringArgumentType.getString(context, "action"), StringArgumentType.getString(context, "payload"))))))))));
    }

    private static int run(CommandSourceStack source, EditorActionContext action) {
        try {
            if (EditorActionRegistry.execute(action)) return 1;
            source.sendFailure(Component.literal("no editor action " + action.editorId() + ":" + action.actionId()));
        } catch (RuntimeException rejected) {
            source.sendFailure(Component.literal(rejected.getMessage()));
        }
        return 0;
    }
}
