/*
 * Drives autocompletion for a command text field, reaching a completion helper and the client's
 * command dispatcher through reflection. Each update first fills suggestions with synchronous
 * usage guides. It then asks the helper for real suggestions, and the callback replaces the guides
 * only if it belongs to the latest update and found something. A generation counter links the two
 * steps: update and cancel both bump it, so late callbacks from older queries are discarded. If
 * the helper class cannot be created, the editor still tracks the query but never produces
 * suggestions.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;

final class BattleworkCommandEditor {
    final Consumer<String> apply;
    final String npcUuid;
    String query;
    List<String> suggestions = List.of();
    boolean guideOnly;
    int selected;
    /**
     * Null when the helper could not be constructed, in which case every reflective call below is
     * skipped.
     */
    private Object completion;
    private Class<?> type;
    /**
     * Incremented on each query and each cancel. A callback acts only if the value it captured is
     * still current.
     */
    private long generation;

    BattleworkCommandEditor( String command, String npcUuid, Consumer<String> apply ) {
        this.query = command;
        this.npcUuid = npcUuid;
        this.apply = apply;
        try {
            this.type = ReflectionAccess.forName( "net.lorvifen.cnpcirons.foundation.client.ClientCommandCompletion" );
            Constructor<?> ctor = this.type.getDeclaredConstructor();
            ctor.setAccessible( true );
            this.completion = ctor.newInstance();
        } catch ( ReflectiveOperationException error ) {
            CnpcIronsSpellBridgeMod.log( "Battleworks command completion unavailable: " + error );
        }
    }

    void update( String value ) {
        // Suggestions and selection are reset before any lookup, so a failure leaves an empty list
        // rather than stale entries.
        this.query = value == null ? "" : value;
        this.suggestions = List.of();
        this.selected = 0;
        this.guideOnly = false;
        long token = ++this.generation;
        if ( this.completion == null ) return;
        try {
            Object connection = Minecraft.getInstance().getConnection();
            if ( connection == null ) return;
            CommandDispatcher<?> dispatcher = null;
            // The dispatcher is taken from the first public no-argument method found that returns
            // a CommandDispatcher, not looked up by name.
            for ( Method method : connection.getClass().getMethods() )
                if ( method.getParameterCount() == 0 && CommandDispatcher.class.isAssignableFrom( method.getReturnType() ) ) {
                    dispatcher = (CommandDispatcher<?>) method.invoke( connection );
                    break;
                }
            Object source = ReflectionAccess.getMethod( connection.getClass(), "getSuggestionsProvider" ).invoke( connection );
            // Without a dispatcher or a suggestion provider there is nothing to complete against.
            if ( dispatcher == null || source == null ) return;
            Method guides = ReflectionAccess.getDeclaredMethod( this.type, "usageGuides",
                    String.class, CommandDispatcher.class, Object.class );
            guides.setAccessible( true );
            this.suggestions = strings( guides.invoke( null, this.query, dispatcher, source ) );
            // guideOnly marks that the list currently holds usage guides rather than completions.
            this.guideOnly = !this.suggestions.isEmpty();
            Method request = ReflectionAccess.getDeclaredMethod( this.type, "request",
                    String.class, CommandDispatcher.class, Object.class, String.class, Consumer.class );
            request.setAccessible( true );
            request.invoke( this.completion, this.query, dispatcher, source, this.npcUuid, (Consumer<Object>) result -> {
                // A result from an earlier update, or one arriving after cancel, is ignored.
                if ( this.generation != token ) return;
                try {
                    Method accessor = ReflectionAccess.getDeclaredMethod( result.getClass(), "suggestions" );
                    accessor.setAccessible( true );
                    List<String> found = strings( accessor.invoke( result ) );
                    // An empty result keeps the guides on screen instead of clearing them.
                    if ( !found.isEmpty() ) {
                        this.suggestions = found;
                        this.guideOnly = false;
                        this.selected = 0;
                    }
                } catch ( ReflectiveOperationException ignored ) {
                }
            } );
        } catch ( ReflectiveOperationException | RuntimeException error ) {
            // Any reflective or runtime failure is logged and leaves whatever suggestions were
            // already set.
            CnpcIronsSpellBridgeMod.log( "Battleworks command suggestions failed: " + error );
        }
    }

    void cancel() {
        // Bumped first so that any pending callback becomes stale.
        ++this.generation;
        if ( this.completion == null ) return;
        try {
            Method method = ReflectionAccess.getDeclaredMethod( this.type, "cancel" );
            method.setAccessible( true );
            method.invoke( this.completion );
        } catch ( ReflectiveOperationException ignored ) {
        }
    }

    private static List<String> strings( Object value ) {
        // Anything other than a List yields an empty list. Elements go through String.valueOf, so
        // a null element becomes "null".
        return value instanceof List<?> list ? list.stream().map( String::valueOf ).toList() : List.of();
    }
}
