// Stand-in for Sodium's ByteIterator: walks a list of bytes as ints.
package net.caffeinemc.mods.sodium.client.util.iterator;

public interface ByteIterator {
    boolean hasNext();

    int nextByteAsInt();
}
