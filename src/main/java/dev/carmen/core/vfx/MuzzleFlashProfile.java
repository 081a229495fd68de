/*
 * Holds bounded settings for a muzzle flash and its smoke, and derives from an action timeline
 * which authored cues are flashing now. The constructor rejects any out-of-range value, emphasized
 * scales sizes within those same limits, and emissions turns each started stage's matching markers
 * into fire times in ticks, from which progress takes the first live one and burstProgress splits
 * off the early burst phase.
 */
package dev.carmen.core.vfx;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionTimeline;

import java.util.ArrayList;
import java.util.List;

/** Authored muzzle flash data. */
public record MuzzleFlashProfile(String stage, String marker, Point firstRight, Point firstLeft,
        Point thirdRight, Point thirdLeft, double length, double width, double durationTicks,
        double burstTicks, double ringDiameter, double smokeWidth, double smokeHeight,
        double smokeTicks, int smokePuffs, double smokeEmitTicks, double smokeOpacity, int frames,
        String sideTexture, String ringTexture, String smokeTexture, List<String> markers) {
    /**
     * Every number must be finite and inside its cap, the burst must be shorter than the whole
     * flash, and each texture must pass the texture check; any failure throws.
     */
    public MuzzleFlashProfile(String stage, String marker, Point firstRight, Point firstLeft,
            Point thirdRight, Point thirdLeft, double length, double width, double durationTicks,
            double burstTicks, double ringDiameter, double smokeWidth, double smokeHeight,
            double smokeTicks, int smokePuffs, double smokeEmitTicks, double smokeOpacity, int frames,
            String sideTexture, String ringTexture, String smokeTexture, List<String> markers) {
        if (stage == null || stage.isBlank() || marker == null || marker.isBlank()
                || firstRight == null || firstLeft == null || thirdRight == null
                || thirdLeft == null || !positive(length) || length > 8 || !positive(width)
                || width > 4 || !positive(durationTicks)
                || durationTicks > 8 || frames < 1 || frames > 8 || !positive(burstTicks)
                || burstTicks >= durationTicks || !positive(ringDiameter) || ringDiameter > 2
                || !positive(smokeWidth) || smokeWidth > 2 || !positive(smokeHeight)
                || smokeHeight > 2 || !positive(smokeTicks) || smokeTicks > 80
                || smokePuffs < 1 || smokePuffs > 8 || !Double.isFinite(smokeEmitTicks)
                || smokeEmitTicks < 0 || smokeEmitTicks > 4 || !positive(smokeOpacity)
                || smokeOpacity > 1 || !texture(sideTexture) || !texture(ringTexture)
                || !texture(smokeTexture)) throw new IllegalArgumentException("Invalid muzzle flash profile");
        // Without a list the single marker is used; a given list must hold 1 to 32 distinct
        // nonblank ids including marker, and is stored as an immutable copy.
        markers = markers == null ? List.of(marker) : markers;
        if (markers.isEmpty() || markers.size() > 32 || !markers.contains(marker)
                || markers.stream().anyMatch(value -> value == null || value.isBlank())
                || markers.stream().distinct().count() != markers.size())
            throw new IllegalArgumentException("Invalid muzzle flash markers");
        markers = List.copyOf(markers);
        this.stage = stage; this.marker = marker; this.firstRight = firstRight;
        this.firstLeft = firstLeft; this.thirdRight = thirdRight; this.thirdLeft = thirdLeft;
        this.length = length; this.width = width; this.durationTicks = durationTicks;
        this.burstTicks = burstTicks; this.ringDiameter = ringDiameter;
        this.smokeWidth = smokeWidth; this.smokeHeight = smokeHeight; this.smokeTicks = smokeTicks;
        this.smokePuffs = smokePuffs; this.smokeEmitTicks = smokeEmitTicks;
        this.smokeOpacity = smokeOpacity; this.frames = frames; this.sideTexture = sideTexture;
        this.ringTexture = ringTexture; this.smokeTexture = smokeTexture; this.markers = markers;
    }

    /** Larger, denser variant with longer-lived smoke, capped at the validation limits. */
    public MuzzleFlashProfile emphasized() {
        // Scaled values are capped at the constructor's limits so the result validates; a width of
        // 3 becomes 4 rather than 5.4, and 5 smoke puffs become 8 rather than 10. Timing fields
        // are kept, so the burst stays shorter than the flash.
        return new MuzzleFlashProfile(stage, marker, firstRight, firstLeft, thirdRight, thirdLeft,
                Math.min(8, length * 1.65), Math.min(4, width * 1.8), durationTicks, burstTicks,
                Math.min(2, ringDiameter * 1.6), Math.min(2, smokeWidth * 1.7),
                Math.min(2, smokeHeight * 1.7), Math.min(80, smokeTicks * 1.5),
                Math.min(8, smokePuffs * 2), smokeEmitTicks,
                Math.min(1, smokeOpacity * 1.85), frames, sideTexture, ringTexture, smokeTexture, markers);
    }

    /** Author-space muzzle anchor offset. */
    public record Point(double x, double y, double z) {
        /**
         * Each coordinate must be finite and within 4 units of zero.
         */
        public Point { if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) > 4)
            throw new IllegalArgumentException("Invalid muzzle anchor"); }
    }

    private static boolean positive(double value) { return Double.isFinite(value) && value > 0; }
    /**
     * The pattern allows dots in paths, so a .. sequence is refused separately.
     */
    private static boolean texture(String value) {
        return value != null && value.matches("[a-z0-9_.-]+:textures/[a-z0-9_./-]+\\.png")
                && !value.contains("..");
    }

    /**
     * The first flag picks the firstLeft/firstRight pair over the third pair, and left picks that
     * pair's left point.
     */
    public Point anchor(boolean first, boolean left) {
        return first ? left ? firstLeft : firstRight : left ? thirdLeft : thirdRight;
    }

    /**
     * value is flash progress; during the burst this returns the burst's own progress, else -1.
     * With 6 duration and 2 burst ticks, 0.25 gives age 1.5 and 0.75, while 0.5 gives age 3 and
     * -1.
     */
    public double burstProgress(double value) {
        double age = value * durationTicks;
        return value >= 0 && age < burstTicks ? age / burstTicks : -1;
    }

    /** Progress of the first active emission, or -1 when none is active. */
    public double progress(ActionTimeline timeline, double received, double now) {
        // First means the lowest started stage, then marker order within it.
        List<Emission> live = emissions(timeline, received, now);
        return live.isEmpty() ? -1 : live.getFirst().progress();
    }

    /** One executed cue with its flash progress. */
    public record Emission(String id, double progress) {}
    /**
     * Started stage i maps to definition stage entryStage + i, and a marker fires at that stage's
     * start plus its seconds at 20 ticks per second divided by speed. Cues received more than 4
     * ticks late are dropped, and age counts from the later of firing and receipt: start 100,
     * marker 0.5 s, speed 1, received 112, now 113 gives age 1 and, over 4 ticks, progress 0.25.
     */
    public List<Emission> emissions(ActionTimeline timeline, double received, double now) {
        if (timeline == null || timeline.finished(now)) return List.of();
        ArrayList<Emission> out = new ArrayList<>();
        for (int i = 0; i < timeline.starts().size(); i++) {
            ActionDefinition.Stage live = timeline.definition().stages().get(timeline.entryStage() + i);
            if (!stage.equals(live.id())) continue;
            for (ActionDefinition.Marker hit : live.markers()) {
                if (!markers.contains(hit.id())) continue;
                double firedAt = timeline.starts().get(i) + hit.seconds() * 20D / timeline.speed();
                if (received > firedAt + 4 || now < firedAt) continue;
                double age = now - Math.max(firedAt, received);
                if (age >= 0 && age < durationTicks) out.add(new Emission(i + "/" + hit.id(), age / durationTicks));
            }
        }
        return List.copyOf(out);
    }
}
