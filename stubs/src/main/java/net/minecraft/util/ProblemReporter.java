// Stand-in for Minecraft's ProblemReporter: where problems found while reading saved data are told.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = message -> {
    };

    void report(String message);
}
