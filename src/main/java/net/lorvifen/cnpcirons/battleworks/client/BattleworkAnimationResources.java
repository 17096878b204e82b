/*
 * Turns a configured animation file reference into a resource identifier, then loads that resource
 * through the client resource manager and returns the animation names it declares. resourceId
 * normalizes the text and location parses it. read opens the resource and passes a UTF-8 reader to
 * names, which pulls out the keys of the JSON "animations" object. The resource lookup and stream
 * opening go through reflection, and method tries its first name before its second.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

final class BattleworkAnimationResources {
    private BattleworkAnimationResources() {
    }

    static Identifier location( String configured ) {
        String path = resourceId( configured );
        if ( path == null ) return null;
        try {
            return Identifier.parse( path );
        } catch ( RuntimeException invalid ) {
            return null;
        }
    }

    static String resourceId( String configured ) {
        // Null becomes empty, which fails the colon check below and yields null. Backslashes
        // become slashes, so "assets\mymod\animations\boss.json" ends up as
        // "mymod:animations/boss.json".
        String path = configured == null ? "" : configured.trim().replace( '\\', '/' );
        if ( path.startsWith( "assets/" ) ) {
            int slash = path.indexOf( '/', "assets/".length() );
            // "assets/" with no further slash cannot be split into namespace and path, so it is
            // rejected.
            if ( slash < 0 ) return null;
            path = path.substring( "assets/".length(), slash ) + ":" + path.substring( slash + 1 );
        }
        if ( !path.contains( ":" ) ) return null;
        // Only lowercase namespaces and paths are accepted, so "MyMod:x" or a path containing
        // spaces returns null.
        return path.matches( "[a-z0-9_.-]+:[a-z0-9/._-]+" ) ? path : null;
    }

    static List<String> read( Identifier location ) throws IOException, ReflectiveOperationException {
        Object manager = Minecraft.getInstance().getResourceManager();
        Method lookup = method( ResourceProvider.class, "getResource", "getResource", Identifier.class );
        Object value = lookup.invoke( manager, location );
        // A missing resource, or a lookup result that is not an Optional, falls through to the
        // not-found IOException.
        if ( value instanceof Optional<?> resource && !resource.isEmpty() ) {
            Method open = method( Resource.class, "open", "open" );
            // Try-with-resources closes both the stream and the reader once names has consumed
            // them.
            try ( InputStream stream = (InputStream) open.invoke( resource.get() );
                  Reader reader = new InputStreamReader( stream, StandardCharsets.UTF_8 ) ) {
                return names( reader );
            }
        }
        throw new IOException( "Animation resource not found: " + location );
    }

    static List<String> names( Reader reader ) throws IOException {
        try {
            JsonElement root = JsonParser.parseReader( reader );
            // This IOException is not a RuntimeException, so it passes straight out and the catch
            // below does not wrap it again.
            if ( !root.isJsonObject() || !root.getAsJsonObject().has( "animations" )
                    || !root.getAsJsonObject().get( "animations" ).isJsonObject() ) {
                throw new IOException( "Animation JSON has no animations object" );
            }
            // Blank keys are dropped and the order ignores case, so keys "walk", "Idle", "attack"
            // give ["attack", "Idle", "walk"]. The returned list is unmodifiable.
            return root.getAsJsonObject().getAsJsonObject( "animations" ).keySet().stream()
                    .filter( name -> !name.isBlank() )
                    .sorted( String.CASE_INSENSITIVE_ORDER )
                    .toList();
        } catch ( RuntimeException invalid ) {
            // Gson reports malformed JSON as a runtime exception, and it reaches callers as an
            // IOException with the cause kept.
            throw new IOException( "Invalid animation JSON", invalid );
        }
    }

    private static Method method( Class<?> owner, String mapped, String named, Class<?>... arguments )
            throws NoSuchMethodException {
        try {
            // Looks up the first name and falls back to the second only when the first is not
            // found. Other reflective failures propagate.
            return ReflectionAccess.getMethod( owner, mapped, arguments );
        } catch ( NoSuchMethodException ignored ) {
            return ReflectionAccess.getMethod( owner, named, arguments );
        }
    }
}
