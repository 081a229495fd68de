// Stand-in for Minecraft's ProfilerFiller: timing sections of work (nothing is timed here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };
}
