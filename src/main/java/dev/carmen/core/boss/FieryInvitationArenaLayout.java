/*
 * Builds the pre-awakening arena once at class load as a 216 by 216 grid of block columns centred
 * on the origin, spanning y from -48 to 112. build layers the book-pile floor and ceiling, the
 * bridge with its edge heaps, the leaning spires and the shelved library walls into per-cell byte
 * arrays; later writes replace earlier ones. Each array is then trimmed to its top non-air block.
 * Lookups take arena-relative coordinates, or world coordinates shifted by the nearest boss ring
 * centre; anything outside the grid or in an all-air column reads as empty or air.
 */
package dev.carmen.core.boss;

import java.util.Arrays;
import java.util.Optional;

/**
 * Immutable arena used by The Fiery Invitation: towering book walls, vaults and a transit bridge.
 * The geometry is deterministic so every caller agrees by construction.
 */
public final class FieryInvitationArenaLayout {
	public static final int BRIDGE_WIDTH = 48;
	public static final int BRIDGE_MIN_X = -106;
	public static final int BRIDGE_MAX_X = 105;
	/**
	 * Inclusive span: 105 - (-106) + 1 = 212 columns.
	 */
	public static final int BRIDGE_LENGTH = BRIDGE_MAX_X - BRIDGE_MIN_X + 1;
	public static final int BRIDGE_HEAPS_TOP = 11;
	public static final int OUTER_HALF_SIZE = 108;
	public static final int FOUNDATION_BOTTOM = -48;
	public static final int MAX_HEIGHT = 112;
	public static final int ENCLOSURE_MIN_Z = -84;
	public static final int ENCLOSURE_MAX_Z = 83;
	public static final int LOWER_HEAPS_TOP = -30;
	public static final int UPPER_HEAPS_BOTTOM = 90;

	public enum Material { AIR, BOOK_PILE, FRAME, TRIM, LIGHT }
	private static final Material[] MATERIALS = Material.values();
	/**
	 * 216 cells per axis, covering x and z from -108 to 107.
	 */
	private static final int SIDE = OUTER_HALF_SIZE * 2;
	private static final int HEIGHT = MAX_HEIGHT - FOUNDATION_BOTTOM + 1;
	public record Arrival(double x, double y, double z, float yaw) {}

	public static final Arrival PLAYER_ENTRANCE = new Arrival(-18.5, 1.0, 0.0, -90.0F);
	public static final Arrival BOSS_ARRIVAL = new Arrival(9.5, 1.0, 0.0, 90.0F);
	/** Read-only view of one column of the immutable arena. */
	public static final class Column {
		private final byte[] data;
		/**
		 * Only levels up to the top non-air block are kept, so the array length fixes surfaceY.
		 */
		private Column(byte[] data, int top) { this.data = Arrays.copyOf(data, top + 1); }
		public int surfaceY() { return FOUNDATION_BOTTOM + data.length - 1; }
		public Material materialAt(int y) {
			return y < FOUNDATION_BOTTOM || y > surfaceY() ? Material.AIR : MATERIALS[data[y - FOUNDATION_BOTTOM]];
		}
	}

	private record Spire(int x, int z, int top, double radius, double bend, double phase) {}
	private static final Spire[] SPIRES = {new Spire(-75, -44, 88, 12, -15, 0.4), new Spire(-34, -49, 64, 9, 15, 1.7),
			new Spire(10, -51, 94, 10, -12, 2.4), new Spire(49, -49, 77, 8, 14, 0.8),
			new Spire(83, -41, 106, 12, -16, 3.1), new Spire(-38, 51, 74, 10, -14, 2.1),
			new Spire(35, 57, 92, 11, 16, 0.2)};

	/** side: -1 north, 1 south. inset shifts the heap's peak away from the bridge edge. */
	private record Heap(int x, int side, int radius, int height, int inset) {}
	private static final Heap[] HEAPS = {new Heap(-99, -1, 11, 10, 0), new Heap(-84, -1, 10, 7, 1),
			new Heap(-69, -1, 12, 9, 0), new Heap(-51, -1, 9, 6, 1), new Heap(-36, -1, 11, 8, 0),
			new Heap(-20, -1, 9, 5, 1), new Heap(-6, -1, 12, 7, 0), new Heap(13, -1, 9, 6, 1),
			new Heap(28, -1, 14, 10, 0), new Heap(47, -1, 10, 7, 1), new Heap(62, -1, 12, 9, 0),
			new Heap(80, -1, 10, 8, 1), new Heap(98, -1, 13, 11, 0), new Heap(-98, 1, 12, 9, 0),
			new Heap(-80, 1, 9, 6, 1), new Heap(-65, 1, 11, 8, 0), new Heap(-48, 1, 10, 5, 1),
			new Heap(-31, 1, 12, 7, 0), new Heap(-13, 1, 9, 6, 1), new Heap(2, 1, 11, 8, 0),
			new Heap(19, 1, 8, 5, 1), new Heap(33, 1, 12, 9, 0), new Heap(51, 1, 9, 6, 1),
			new Heap(66, 1, 12, 8, 0), new Heap(84, 1, 10, 7, 1), new Heap(100, 1, 13, 10, 0)};

	/**
	 * Declared after SPIRES and HEAPS because static fields initialise in textual order and build
	 * reads both; declared earlier, they would still be null.
	 */
	private static final Column[] COLUMNS = build();
	public static int bridgeWidthAt(int x) { return x >= BRIDGE_MIN_X && x <= BRIDGE_MAX_X ? BRIDGE_WIDTH : 0; }
	/**
	 * Half-width 24 gives deck rows z = -24 to 23, 48 in all, and no deck outside the bridge's x
	 * range.
	 */
	public static boolean isBridgeDeck(int x, int z) { int h = bridgeWidthAt(x) / 2; return h > 0 && z >= -h && z < h; }
	private static Column[] build() {
		byte[][] blocks = new byte[SIDE * SIDE][];
		buildEnclosure(blocks);
		buildBridge(blocks);
		// Order matters because put overwrites: spires replace floor and bridge blocks, and
		// library walls are laid last over everything.
		for (Spire spire : SPIRES) buildSpire(blocks, spire);
		buildLibrary(blocks);
		Column[] result = new Column[blocks.length];
		for (int i = 0; i < blocks.length; i++) {
			if (blocks[i] == null) continue;
			// Scans down for the last non-zero byte, zero being AIR; a column with none stays
			// null.
			int top = HEIGHT - 1;
			while (top >= 0 && blocks[i][top] == 0) top--;
			if (top >= 0) result[i] = new Column(blocks[i], top);
		}
		return result;
	}

	private static void buildEnclosure(byte[][] blocks) {
		for (int x = -OUTER_HALF_SIZE; x < OUTER_HALF_SIZE; x++) for (int z = ENCLOSURE_MIN_Z; z <= ENCLOSURE_MAX_Z; z++) {
			double ridge = (StrictMath.sin(x * 0.073 + z * 0.031) + StrictMath.cos(z * 0.097 - x * 0.024) + 2) / 4;
			double overhang = (StrictMath.cos(x * 0.061 - z * 0.047) + StrictMath.sin(z * 0.089 + x * 0.035) + 2) / 4;
			int floorStack = Math.floorMod(Math.floorDiv(x, 5) + Math.floorDiv(z + 2, 4), 3);
			int ceilingStack = Math.floorMod(Math.floorDiv(x + 3, 7) - Math.floorDiv(z, 5), 4);
			double cornerNear = Math.max(Math.abs(x + 0.5) / OUTER_HALF_SIZE, Math.abs(z + 0.5) / 84.0);
			// Base -44 plus ridge, stacking and corner terms, never above -30.
			int floorTop = Math.min(LOWER_HEAPS_TOP, FOUNDATION_BOTTOM + 4 + (int) (10 * ridge) + floorStack + (int) (3 * cornerNear * cornerNear));
			// Mirrors the floor from above: at most 108, never below 90.
			int ceilingBottom = Math.max(UPPER_HEAPS_BOTTOM, MAX_HEIGHT - 4 - (int) (11 * overhang) - ceilingStack - (int) (4 * cornerNear * cornerNear));
			for (int y = FOUNDATION_BOTTOM; y <= floorTop; y++) put(blocks, x, y, z, Material.BOOK_PILE);
			for (int y = ceilingBottom; y <= MAX_HEIGHT; y++) put(blocks, x, y, z, Material.BOOK_PILE);
		}
	}

	private static void buildBridge(byte[][] blocks) {
		for (int x = BRIDGE_MIN_X; x <= BRIDGE_MAX_X; x++) {
			int half = bridgeWidthAt(x) / 2;
			for (int z = -half; z < half; z++) {
				double distance = Math.abs(z + 0.5) / half;
				// At x = 0, z = 0: distance is 0.5 / 24, so 7 + 64 / 12 = 12, plus 3 near the
				// centre, plus 0 from the pattern gives 15, filling y = -15 to 0.
				int depth = 7 + (Math.clamp(x, -64, 63) + 64) / 12 + (int) (4 * (1 - distance)) + Math.floorMod(x / 3 + z / 2, 4);
				// The top four levels are always solid; below them only the outer 12 percent of
				// the width gets periodic gaps.
				for (int y = -depth; y <= 0; y++) if (y >= -3 || distance <= 0.88 || Math.floorMod(x / 4 + y / 2, 5) != 0)
					put(blocks, x, y, z, Material.BOOK_PILE);
				int top = edgeHeapHeight(x, z, half);
				for (int y = 1; y <= top; y++) put(blocks, x, y, z, Material.BOOK_PILE);
			}
		}
	}

	private static int edgeHeapHeight(int x, int z, int half) {
		// Depth counts rows inward from the nearer edge, 0 on the edge row; heaps stop six rows
		// in.
		int depth = z < 0 ? z + half : half - 1 - z;
		if (depth >= 6) return 0;
		int side = z < 0 ? -1 : 1;
		int result = 0;
		for (Heap heap : HEAPS) if (heap.side() == side) {
			double normalX = Math.abs(x - heap.x()) / (double) heap.radius();
			double normalZ = Math.abs(depth - heap.inset()) / (5.5 - heap.inset());
			double normal = Math.sqrt(normalX * normalX + normalZ * normalZ);
			int shelf = Math.floorMod(Math.floorDiv(x + heap.x(), 3) + depth, 3) == 0 ? 1 : 0;
			// Each heap on this side is an ellipse inside which height falls with distance, at
			// least 1 and one lower on shelf rows. At x = -99 on the north edge row, heap (-99,
			// -1, 11, 10, 0) gives normal 0 and height 10, minus 1 for a shelf row, so 9; the
			// establishing ridge there is -1, so 9 is returned.
			if (normal < 1) result = Math.max(result, Math.max(1, (int) Math.ceil(heap.height() * (1 - normal)) - shelf));
		}
		int groupX = Math.floorDiv(x + (side < 0 ? 5 : 11), 9);
		int shifted = x + (side < 0 ? 5 : 11);
		int localX = Math.floorMod(shifted, 9);
		int targetX = 2 + Math.floorMod(groupX * 7 + side, 4);
		int targetDepth = 3 + Math.floorMod(groupX + side, 2);
		// A diamond up to 3 high placed once per 9-column group at a shifted x and depth, giving
		// stretches between heaps a low ridge.
		int establishingRidge = 3 - Math.abs(localX - targetX) - Math.abs(depth - targetDepth);
		return Math.min(BRIDGE_HEAPS_TOP, Math.max(result, establishingRidge));
	}

	private static void buildSpire(byte[][] blocks, Spire spire) {
		for (int y = FOUNDATION_BOTTOM; y <= spire.top(); y++) {
			double height = (y - FOUNDATION_BOTTOM) / (double) (spire.top() - FOUNDATION_BOTTOM);
			// Subtracting sin(phase) zeroes the sway at the base, and scaling by height keeps each
			// spire's foot on its own x, z.
			double offset = StrictMath.sin(height * Math.PI * 2.2 + spire.phase()) - StrictMath.sin(spire.phase());
			double centreX = spire.x() + spire.bend() * offset * height;
			double centreZ = spire.z() + 5 * StrictMath.sin(height * 7 + spire.phase()) * height;
			// Tapers to 6 percent of the base radius plus a wobble, never below 0.65.
			double radius = Math.max(0.65, spire.radius() * (1 - 0.94 * height) + 1.5 * StrictMath.sin(height * 19 + spire.phase()));
			double shelf = Math.floorMod(y, 5) < 2 ? 1.4 : 0;
			int span = (int) Math.ceil(radius + shelf + 1);
			for (int x = (int) centreX - span; x <= (int) centreX + span; x++)
				for (int z = (int) centreZ - span; z <= (int) centreZ + span; z++) {
					double dx = Math.abs(x + 0.5 - centreX), dz = Math.abs(z + 0.5 - centreZ);
					boolean ragged = Math.floorMod(x * 13 + z * 19 + y / 3, 7) == 0;
					// An ellipse pinched in z by the 1.3 factor; ragged cells shrink the radius by
					// 0.8, and shelf levels, two of every five, widen it by 1.4.
					if (dx * dx + dz * dz * 1.3 <= (radius + shelf - (ragged ? 0.8 : 0)) * (radius + shelf - (ragged ? 0.8 : 0)))
						put(blocks, x, y, z, Material.BOOK_PILE);
				}
		}
	}

	private static void buildLibrary(byte[][] blocks) {
		// Each level gets walls on both z sides running along x and, only within the enclosure's z
		// range, on both x sides running along z.
		for (int x = -OUTER_HALF_SIZE; x < OUTER_HALF_SIZE; x++) for (int y = FOUNDATION_BOTTOM; y <= MAX_HEIGHT; y++) for (int side : new int[]{-1, 1}) {
			wallColumn(blocks, x, y, side, true);
			if (x >= ENCLOSURE_MIN_Z && x <= ENCLOSURE_MAX_Z) wallColumn(blocks, x, y, side, false);
		}
	}

	private static void wallColumn(byte[][] blocks, int along, int y, int side, boolean acrossX) {
		// Bays are 16 wide and their first two columns are frame.
		int bay = Math.floorMod(along + OUTER_HALF_SIZE - 4, 16);
		boolean frame = bay < 2;
		boolean shelf = Math.floorMod(y - FOUNDATION_BOTTOM, 5) == 0;
		boolean trim = Math.floorMod(y - FOUNDATION_BOTTOM, 30) < 2 || y >= MAX_HEIGHT - 1;
		for (int depth = 0; depth < 4; depth++) {
			// The inner two depths appear only on frame, shelf or trim rows, so plain book
			// sections sit two blocks recessed.
			if (depth < 2 && !frame && !shelf && !trim) continue;
			Material material = frame ? Material.FRAME : (trim || shelf ? Material.TRIM : Material.BOOK_PILE);
			// Depth 0 is innermost: z walls fill 80 to 83 and -81 to -84, x walls 104 to 107 and
			// -105 to -108.
			int across = side > 0 ? (acrossX ? ENCLOSURE_MAX_Z - 3 : OUTER_HALF_SIZE - 4) + depth
					: -(acrossX ? ENCLOSURE_MAX_Z - 2 : OUTER_HALF_SIZE - 3) - depth;
			if (acrossX) put(blocks, along, y, across, material);
			else put(blocks, across, y, along, material);
		}
	}

	private static void put(byte[][] blocks, int x, int y, int z, Material material) {
		// Out-of-grid writes are dropped silently, so generators may overshoot the bounds.
		if (x < -OUTER_HALF_SIZE || x >= OUTER_HALF_SIZE || z < -OUTER_HALF_SIZE || z >= OUTER_HALF_SIZE
				|| y < FOUNDATION_BOTTOM || y > MAX_HEIGHT) return;
		// x-major index: (-108, -108) maps to 0 and (0, 0) to 108 * 216 + 108 = 23436; columnAt
		// uses the same formula.
		int index = (x + OUTER_HALF_SIZE) * SIDE + z + OUTER_HALF_SIZE;
		// Columns are allocated on first write, so untouched cells stay null.
		if (blocks[index] == null) blocks[index] = new byte[HEIGHT];
		blocks[index][y - FOUNDATION_BOTTOM] = (byte) material.ordinal();
	}

	public static Optional<Column> columnAt(int x, int z) {
		if (x < -OUTER_HALF_SIZE || x >= OUTER_HALF_SIZE || z < -OUTER_HALF_SIZE || z >= OUTER_HALF_SIZE) return Optional.empty();
		return Optional.ofNullable(COLUMNS[(x + OUTER_HALF_SIZE) * SIDE + z + OUTER_HALF_SIZE]);
	}

	/** Coordinates outside the selected Boss ring are intentionally not part of the arena. */
	public static Optional<Column> columnAtWorld(int x, int z) {
		// Shifts the world position by the ring centre from BossArenaLayout.nearestCenter before
		// the relative lookup.
		var center = BossArenaLayout.nearestCenter(x, z);
		return columnAt(x - center.x(), z - center.z());
	}

	/** Relative coordinates outside the large floor are treated as ordinary air. */
	public static Material materialAt(int x, int y, int z) {
		return columnAt(x, z).map(column -> column.materialAt(y)).orElse(Material.AIR);
	}

	private FieryInvitationArenaLayout() {}
}
