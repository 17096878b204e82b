/*
 * Stand-in for Minecraft's ResourceManager: the client's resources, read from assets/<namespace>/
 * on the class path (the game's and the mods' jars and folders).
 */
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft, where ResourceManager is an interface backed by the loaded resource packs,
 * this stub is a class that reads resources straight from one class loader, so pack order and pack
 * selection play no part.
 */
public class ResourceManager implements ResourceProvider {
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(Identifier location) {
        URL url = loader.getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    /** Every resource under assets/<namespace>/<directory>/ whose id the filter accepts, by id. */
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
        try {
            Enumeration<URL> roots = loader.getResources("assets/");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    listFolder(Path.of(root.toURI()), directory, filter, found);
                } else if ("jar".equals(root.getProtocol())) {
                    listJar(((JarURLConnection) root.openConnection()).getJarFile(), directory, filter, found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private void listFolder(Path assets, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> found) throws IOException {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path namespace : namespaces.toList()) {
                Path start = namespace.resolve(directory);
                if (!Files.isDirectory(start)) continue;
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String path = namespace.relativize(file).toString().replace(File.separatorChar, '/');
                        add(namespace.getFileName().toString(), path, filter, found);
                    }
                }
            }
        }
    }

    private void listJar(JarFile jar, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> found) {
        for (JarEntry entry : java.util.Collections.list(jar.entries())) {
            String name = entry.getName();
            if (entry.isDirectory() || !name.startsWith("assets/")) continue;
            int slash = name.indexOf('/', "assets/".length());
            if (slash < 0) continue;
            String path = name.substring(slash + 1);
            if (path.startsWith(directory + "/")) add(name.substring("assets/".length(), slash), path, filter, found);
        }
    }

    private void add(String namespace, String path, Predicate<Identifier> filter, Map<Identifier, Resource> found) {
        Identifier id = Identifier.tryParse(namespace + ":" + path);
        if (id == null || !filter.test(id)) return;
        getResource(id).ifPresent(resource -> found.putIfAbsent(id, resource));
    }
}
