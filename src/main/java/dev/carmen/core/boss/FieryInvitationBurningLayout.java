/*
 * Builds the post-awakening arena once at class load over the same 216 by 216 grid and height
 * range. Bridge deck cells copy the solid shape of FieryInvitationArenaLayout at and below y = 0
 * as scorched or ember bricks, then add low ruins on top. Every other cell gets blackstone ground
 * with rubble near its surface and, in a few bands, broken brick walls. Reading the pre-awakening
 * arena makes that class initialise first; lookups mirror its relative and world-coordinate forms.
 */
package dev.carmen.core.boss;

import java.util.Arrays;
import java.util.Optional;

/**
 * Immutable after-awakening arena for The Fiery Invitation. It shares the exact
 * pre-awakening bridge deck and ring size, then replaces flanks and edge heaps
 * with a deterministic burning wasteland and ruined perimeter.
 */
public final class FieryInvitationBurningLayout {
	public static final int OUTER_HALF_SIZE = 108;
	public static final int FOUNDATION_BOTTOM = -48;
	public static final int MAX_HEIGHT = 112;
	public static final int WASTELAND_SURFACE = -20;
	public static final FieryInvitationArenaLayout.Arrival PLAYER_AWAKENING =
			new FieryInvitationArenaLayout.Arrival(-5, 1, 0.0, -90);
	public static final FieryInvitationArenaLayout.Arrival BOSS_AWAKENING =
			new FieryInvitationArenaLayout.Arrival(5, 1, 0.0, 90);

	public enum Material { AIR, SCORCHED_BRICKS, EMBER_BRICKS, BLACKSTONE, RUBBLE }
	private static final Material[] MATERIALS = Material.values();
	private static final int SIDE = OUTER_HALF_SIZE * 2;
	private static final int HEIGHT = MAX_HEIGHT - FOUNDATION_BOTTOM + 1;

	public static final class Column {
		private final byte[] data;
		private Column(byte[] data, int top) { this.data = Arrays.copyOf(data, top + 1); }
		public int surfaceY() { return FOUNDATION_BOTTOM + data.length - 1; }
		public Material materialAt(int y) {
			return y < FOUNDATION_BOTTOM || y > surfaceY() ? Material.AIR : MATERIALS[data[y - FOUNDATION_BOTTOM]];
		}
	}

	private static final Column[] COLUMNS = build();
	private static Column[] build() {
		Column[] result = new Column[SIDE * SIDE];
		for (int x = -OUTER_HALF_SIZE; x < OUTER_HALF_SIZE; x++) {
			for (int z = -OUTER_HALF_SIZE; z < OUTER_HALF_SIZE; z++) {
				byte[] data = new byte[HEIGHT];
				if (FieryInvitationArenaLayout.isBridgeDeck(x, z)) {
					// Every deck cell is solid from y = -3 to 0 in the pre-awakening arena, so
					// this column exists.
					var original = FieryInvitationArenaLayout.columnAt(x, z).orElseThrow();
					// The data index y + 48 is the offset from FOUNDATION_BOTTOM.
					for (int y = -48; y <= 0; y++) if (original.materialAt(y)
							!= FieryInvitationArenaLayout.Material.AIR) data[y + 48] = (byte) brickAt(x, y, z).ordinal();
					for (int y = 1; y <= bridgeRuinHeight(x, z); y++) data[y + 48] = (byte) brickAt(x, y, z).ordinal();
				} else {
					int top = groundHeight(x, z);
					// The top three levels become rubble in about 4 of every 17 cells.
					for (int y = -48; y <= top; y++) data[y + 48] = (byte) (y >= top - 2 && Math.floorMod(x * 13 + z * 7 + y * 3, 17) < 4
							? Material.RUBBLE : Material.BLACKSTONE).ordinal();
					int wall = ruinedWallHeight(x, z);
					for (int y = top + 1; y <= top + wall; y++) data[y + 48] = (byte) brickAt(x, y, z).ordinal();
				}
				int top = HEIGHT - 1;
				while (top >= 0 && data[top] == 0) top--;
				if (top >= 0) result[(x + OUTER_HALF_SIZE) * SIDE + z + OUTER_HALF_SIZE] = new Column(data, top);
			}
		}
		return result;
	}

	public static int groundHeight(int x, int z) {
		double depth = Math.abs(z + 0.5);
		// Covers z = -38 to 37 with heights -25 to -22 stepping in 9 by 4 blocks, so -25 at the
		// origin; beyond that the ground is flat at -21.
		if (depth >= 38.0) return WASTELAND_SURFACE - 1;
		return WASTELAND_SURFACE - 5 + Math.floorMod(Math.floorDiv(x, 9) + Math.floorDiv(z, 4), 4);
	}

	private static int bridgeRuinHeight(int x, int z) {
		double distance = Math.abs(z + 0.5);
		// The outer two deck rows on each side, z 22, 23 and -23, -24, get ruins 1 or 2 high with
		// periodic gaps; rows 20, 21, -21 and -22 get sparse 1-high blocks.
		if (distance >= 22.0) {
			int block = Math.floorMod(x + (z < 0 ? 3 : 0), 9);
			if (Math.floorMod(Math.floorDiv(x + 13, 5) + z, 19) == 0) return 0;
			return block < 3 ? 2 : 1;
		}
		if (distance >= 20.0 && Math.floorMod(x * 7 + z * 3, 17) < 3) return 1;
		return 0;
	}

	private static int ruinedWallHeight(int x, int z) {
		boolean axialDamage = (x >= -102 && x <= -99 || x >= 99 && x <= 102)
				&& Math.abs(z + 0.5) >= 29.0 && Math.abs(z + 0.5) <= 49.0;
		// Both bands lie off the deck; hit cells get walls 3 to 7 high, or none where the pattern
		// is 0.
		boolean lateralDamage = (z >= 30 && z <= 32 || z >= -33 && z <= -31) && Math.abs(x + 0.5) > 73;
		if (!axialDamage && !lateralDamage) return 0;
		int pattern = Math.floorMod(Math.floorDiv(x + 3, 4) + Math.floorDiv(z, 3), 6);
		return pattern == 0 ? 0 : 2 + pattern;
	}

	private static Material brickAt(int x, int y, int z) {
		// A wavy offset of roughly -7 to 7 along x that bends the diagonal ember seams.
		int crack = (int) StrictMath.round(5.0 * StrictMath.sin(x * 0.071) + 2.0 * StrictMath.sin(x * 0.21));
		boolean emberSeam = Math.floorMod(z - crack + y / 3, 23) == 0 && Math.floorMod(x + y * 3, 19) < 13;
		return emberSeam ? Material.EMBER_BRICKS : Material.SCORCHED_BRICKS;
	}

	public static Optional<Column> columnAt(int x, int z) {
		if (x < -OUTER_HALF_SIZE || x >= OUTER_HALF_SIZE || z < -OUTER_HALF_SIZE || z >= OUTER_HALF_SIZE)
			return Optional.empty();
		return Optional.ofNullable(COLUMNS[(x + OUTER_HALF_SIZE) * SIDE + z + OUTER_HALF_SIZE]);
	}

	public static Optional<Column> columnAtWorld(int x, int z) {
		var center = BossArenaLayout.nearestCenter(x, z);
		return columnAt(x - center.x(), z - center.z());
	}

	public static Material materialAt(int x, int y, int z) {
		return columnAt(x, z).map(column -> column.materialAt(y)).orElse(Material.AIR);
	}

	private FieryInvitationBurningLayout() {}
}
