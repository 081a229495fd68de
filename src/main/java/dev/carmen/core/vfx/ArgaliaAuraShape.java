package dev.carmen.core.vfx;

/** Scales the player-sized aura mesh to Argalia's body height in each phase. */
public final class ArgaliaAuraShape {
    /** Height of a standard player model, the size the aura mesh is built for. */
    public static final double REFERENCE_BODY_HEIGHT = 1.8D;

    public record Profile(double footY, double crownY) {
        public double scale() {
            // For example, the second phase gives (3.338 - 0.3) / 1.8, about 1.69.
            return (crownY - footY) / REFERENCE_BODY_HEIGHT;
        }

        /**
         * Scales uniformly, then lifts the mesh so its base sits at footY. UVs are unchanged.
         */
        public RedMistAuraMesh.Vertex transform(RedMistAuraMesh.Vertex source) {
            var scale = scale();
            return new RedMistAuraMesh.Vertex(
                    (float) (source.x() * scale),
                    (float) (footY + source.y() * scale),
                    (float) (source.z() * scale),
                    source.u(),
                    source.v());
        }
    }

    /** Foot and crown heights of the first phase body. */
    private static final Profile FIRST_PHASE =
            new Profile(-0.00164560161911D, 3.00233619094D);

    /**
     * The second-phase body stands 0.3 above the entity origin.
     */
    private static final Profile SECOND_PHASE =
            new Profile(0.3D, 3.3380871717049976D);

    public static Profile profile(boolean secondPhase) {
        return secondPhase ? SECOND_PHASE : FIRST_PHASE;
    }

    private ArgaliaAuraShape() {}
}
