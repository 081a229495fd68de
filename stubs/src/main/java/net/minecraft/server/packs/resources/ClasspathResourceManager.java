// Stand-in for the game's resource manager: reads <root>/<namespace>/<path> from the classpath (folders or jars).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * Serves resource lookups straight from the class loader under the pack type's root folder, with
 * no pack list: listResourceStacks walks every classpath root that has that folder, opening jars
 * as file systems, and listResources keeps the first root's file for each id.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    public ClasspathResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        listResourceStacks(folder, filter).forEach((id, stack) -> found.put(id, stack.getFirst()));
        return found;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> found = new TreeMap<>();
        try {
            for (URL root : Collections.list(loader.getResources(type.getDirectory()))) {
                Path base = path(root);
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                        Path start = namespace.resolve(folder);
                        if (!Files.isDirectory(start)) continue;
                        String ns = namespace.getFileName().toString().replace("/", "");
                        try (Stream<Path> files = Files.walk(start)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                Identifier id = Identifier.fromNamespaceAndPath(ns,
                                        namespace.relativize(file).toString().replace('\\', '/'));
                                if (filter.test(id)) found.computeIfAbsent(id, key -> new ArrayList<>()).add(new Resource(file.toUri().toURL()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** The folder behind a classpath URL, opening its jar as a file system when needed. */
    private static Path path(URL root) throws IOException {
        try {
            if (!"jar".equals(root.getProtocol())) return Path.of(root.toURI());
            FileSystem jar;
            try {
                jar = FileSystems.newFileSystem(root.toURI(), Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                jar = FileSystems.getFileSystem(root.toURI());
            }
            return jar.getPath(root.getPath().substring(root.getPath().indexOf("!/") + 1));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
