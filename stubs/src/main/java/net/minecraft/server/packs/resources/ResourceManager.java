// Stand-in for Minecraft's ResourceManager: finds pack files by id and lists folders.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every file under the folder of every namespace whose id passes the filter, by id. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    /** Like listResources, with every pack's file for each id, in pack order (tags are merged from these). */
    Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(Identifier id) throws IOException {
        return getResourceOrThrow(id).open();
    }

    default BufferedReader openAsReader(Identifier id) throws IOException {
        return getResourceOrThrow(id).openAsReader();
    }
}
