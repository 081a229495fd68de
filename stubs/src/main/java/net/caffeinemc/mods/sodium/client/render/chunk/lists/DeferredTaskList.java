// Stand-in for Sodium's DeferredTaskList: section updates waiting to be scheduled.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.ArrayList;

public class DeferredTaskList extends ArrayList<Runnable> {
}
