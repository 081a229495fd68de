/*
 * Builds a block grid once at class initialization for a 112 by 112 room spanning heights -28 to
 * 74, storing each column trimmed to its highest non-air block. compose decides every block by
 * checking regions in a fixed order where the first match wins: the bridge and supports, the
 * strips beside the deck, the wall band, the end walls, the side bays and finally the outer shell.
 * Lookups index the stored columns, treating anything outside the room or above a column's top as
 * air.
 */
package dev.carmen.core.boss;

import java.util.Arrays;
import java.util.Optional;

/**
 * Ruins of Argalia room composition in room-local coordinates; {@link #columnAtWorld} maps world
 * positions to the nearest room center from {@link BossArenaLayout}.
 */
public final class ArgaliaArenaLayout {
	public static final int BRIDGE_LENGTH = 64;
	public static final int BRIDGE_WIDTH = 24;
	public static final int OUTER_HALF_SIZE = 56;
	public static final int FOUNDATION_BOTTOM = -28;
	public static final int MAX_HEIGHT = 74;

	public enum Material { AIR, WOOD, DARK_WOOD, BOOKS, STONE, GOLD, LIGHT }

	/**
	 * Cached so each stored byte maps back to a material by ordinal without values() copying the
	 * array on every lookup.
	 */
	private static final Material[] MATERIALS = Material.values();
	/**
	 * Room width in blocks (112), used as the row stride of COLUMNS.
	 */
	private static final int SIDE = OUTER_HALF_SIZE * 2;

	private record BookHeap(int x, int z, int radius, int height, int seed) {}

	/** Low, irregular book stacks. */
	private static final BookHeap[] BOOK_HEAPS = {
		new BookHeap(-43, -14, 5, 3, 7), new BookHeap(-28, -13, 2, 1, 13),
		new BookHeap(-7, -14, 7, 4, 19), new BookHeap(2, -13, 2, 1, 23),
		new BookHeap(24, -14, 3, 2, 31), new BookHeap(42, -13, 6, 3, 37),
		new BookHeap(-38, 13, 3, 2, 43), new BookHeap(-19, 14, 6, 3, 47),
		new BookHeap(-11, 12, 2, 1, 53), new BookHeap(13, 13, 8, 4, 59),
		new BookHeap(31, 14, 2, 1, 61), new BookHeap(45, 13, 4, 2, 67)
	};

	public static final class Column {
		private final byte[] data;

		private Column(byte[] data, int top) {
			// Keeps only the entries from FOUNDATION_BOTTOM up to top; a column topping out at y =
			// 0 keeps 29 bytes.
			this.data = Arrays.copyOf(data, top - FOUNDATION_BOTTOM + 1);
		}

		public int surfaceY() { return FOUNDATION_BOTTOM + data.length - 1; }

		public Material materialAt(int y) {
			return y < FOUNDATION_BOTTOM || y > surfaceY() ? Material.AIR
				: MATERIALS[data[y - FOUNDATION_BOTTOM]];
		}
	}

	/**
	 * Must stay after BOOK_HEAPS, because build runs during static initialization and reads the
	 * heaps through bookHeapAt. Null entries mark columns that are air all the way up.
	 */
	private static final Column[] COLUMNS = build();

	private static Material bookHeapAt(int x, int y, int z) {
		if (y < 1 || y > 4) return Material.AIR;
		for (BookHeap heap : BOOK_HEAPS) {
			// Distance is normalized by the heap radius along x and scaled by a fixed 0.22 along
			// z. At the heap center it is 0, which gives the full height.
			double distance = (double) Math.abs(x - heap.x()) / heap.radius()
				+ Math.abs(z - heap.z()) * 0.22;
			int variation = Math.floorMod(x * 31 + z * 17 + heap.seed(), 5);
			// One column in five loses a block from the top. The first heap whose top covers y
			// decides the block, and one block in five is dark wood.
			int top = Math.max(0, (int) Math.ceil(heap.height() * (1.0 - distance)) - (variation == 0 ? 1 : 0));
			if (y <= top)
				return Math.floorMod(x + z * 3 + y + heap.seed(), 5) == 0
					? Material.DARK_WOOD : Material.BOOKS;
		}
		return Material.AIR;
	}

	private static Column[] build() {
		Column[] result = new Column[SIDE * SIDE];
		// Stores each column at (x + 56) * 112 + (z + 56), the same index that columnAt reads.
		for (int x = -OUTER_HALF_SIZE; x < OUTER_HALF_SIZE; x++)
			for (int z = -OUTER_HALF_SIZE; z < OUTER_HALF_SIZE; z++) {
				byte[] data = new byte[MAX_HEIGHT - FOUNDATION_BOTTOM + 1];
				// Starts below the foundation so that a column with no solid block is never
				// stored.
				int top = FOUNDATION_BOTTOM - 1;
				for (int y = FOUNDATION_BOTTOM; y <= MAX_HEIGHT; y++) {
					Material material = compose(x, y, z);
					data[y - FOUNDATION_BOTTOM] = (byte) material.ordinal();
					if (material != Material.AIR) top = y;
				}
				if (top >= FOUNDATION_BOTTOM) result[(x + OUTER_HALF_SIZE) * SIDE + z + OUTER_HALF_SIZE] = new Column(data, top);
			}
		return result;
	}

	private static Material compose(int x, int y, int z) {
		// Half-block offsets measure from block centers, so x and -1 - x mirror each other. radius
		// is the distance in the x-y plane from a horizontal axis at y = 20; below that height it
		// equals ax.
		double ax = Math.abs(x + 0.5), az = Math.abs(z + 0.5);
		double radius = StrictMath.hypot(x + 0.5, Math.max(0, y - 20));
		// Everything outside these limits is air, which also clips the later shapes.
		if (ax > 53 || az > 45 || radius > OUTER_HALF_SIZE - 2) return Material.AIR;

		// Access bridge deck and its arched supports.
		if (az < 12 && y <= 0 && y >= -3 && ax < 50)
			return y == 0 ? Material.WOOD : (y == -2 ? Material.GOLD : Material.DARK_WOOD);
		if (az < 11 && ax < 50 && y < -3) {
			// bay is the position inside a 16-block bay, from -7.5 to 7.5. Openings are the 12
			// middle columns below y = -14, capped by a radius-6 arch centered at y = -14.
			double bay = Math.floorMod(x + 32, 16) + 0.5 - 8;
			boolean opening = Math.abs(bay) < 6
				&& (y < -14 || bay * bay + (y + 14) * (y + 14) < 36);
			// Solid parts of the supports get a gold band at y = -4.
			if (!opening) return y == -4 ? Material.GOLD : Material.STONE;
		}
		// Beside the deck there is a dark wood rim from y = -2 to 0, with book heaps above it.
		// Other blocks here fall through to the later checks.
		if (az >= 12 && az < 15 && ax < 48) {
			if (y >= -2 && y <= 0) return Material.DARK_WOOD;
			Material heap = bookHeapAt(x, y, z);
			if (heap != Material.AIR) return heap;
		}

		// Arcaded stone wall with a gold band.
		if (az >= 30 && az < 35 && ax < 50) {
			if (y >= 7 && y <= 9) return y == 8 ? Material.GOLD : Material.STONE;
			if (y < 7) {
				double bay = Math.floorMod(x + 48, 16) + 0.5 - 8;
				// Piers are the outer 4 columns of each 16-block bay. Above y = -3 the opening is
				// capped by a radius-8 arch, so at the middle of the bay the gap reaches y = 4.
				if (Math.abs(bay) > 6 || (y > -3 && bay * bay + (y + 3) * (y + 3) > 64)) return Material.STONE;
			}
		}

		if (az >= 43) {
			// The window region lies within 30 blocks of a point at height 33, at y = 11 or above,
			// with ax under 30. Gold divides it every 12 blocks in x and along y = 33. The rest of
			// the end wall is books with a gold grid every 8 blocks in x and every 7 in y.
			boolean skylight = ax < 30 && y >= 11
				&& StrictMath.hypot(x + 0.5, Math.max(0, y - 33)) < 30;
			if (skylight) return Math.floorMod(x + 30, 12) != 0 && y != 33 ? Material.LIGHT : Material.GOLD;
			return Math.floorMod(x + 52, 8) != 0
				&& Math.floorMod(y + 28, 7) != 0 ? Material.BOOKS : Material.GOLD;
		}

		// Side bookshelf bays in four alternating variants.
		int bay = Math.floorDiv(z + 43, 11), u = Math.floorMod(z + 43, 11);
		int variant = Math.floorMod(bay + (x < 0 ? 1 : 0), 4);
		int inner = variant == 0 ? 36 : variant == 1 ? 41
			: variant == 2 ? 38 : 43;
		int crown = variant == 0 ? 29 : variant == 1 ? 41
			: variant == 2 ? 23 : 35;
		int width = variant % 2 == 0 ? 8 : 9;
		// Each bay is four blocks deep from inner: the front layer stays open, the middle two hold
		// books and the back is dark wood. A frame runs along the bay edges and middle, the top
		// two rows and every fifth y. For example, variant 0 spans ax 36 to 40, 8 rows of z, up to
		// y = 29.
		if (ax >= inner && ax < inner + 4 && u < width && y >= -20 && y <= crown) {
			boolean frame = u == 0 || u == width - 1 || u == width / 2
				|| y == crown || y == crown - 1 || Math.floorMod(y + 20, 5) == 0;
			if (frame || ax >= inner + 3) return Material.DARK_WOOD;
			if (ax >= inner + 1) return Material.BOOKS;
			return Material.AIR;
		}

		// Outer shelf shell, vaulted above y = 20.
		double arc = StrictMath.atan2(Math.max(0, y - 20), ax) * 50;
		int tier = y <= 20 ? Math.floorDiv(y + 28, 9) : (int) (arc / 10);
		// Every other tier shifts the vertical dividers by 5 blocks, staggering them like
		// brickwork. inset thins the shell by up to 2 blocks, varying by tier and bay.
		int shifted = Math.floorMod(z + 44 + Math.floorMod(tier, 2) * 5, 11);
		int inset = Math.floorMod(tier + bay, 3);
		// Below y = 20 the shell is the band where ax is at least 49 - inset; above it, where
		// radius is at least 50 - inset. Both are cut off by the earlier outer limits.
		boolean shell = y <= 20 ? ax >= OUTER_HALF_SIZE - 7 - inset : radius >= OUTER_HALF_SIZE - 6 - inset;
		if (!shell) return Material.AIR;
		boolean edge = shifted == 0 || shifted == 10, shelf = y <= 20
			? Math.floorMod(y + 28, 9) == 0 : arc % 10 < 1.2;
		return edge || shelf ? Material.DARK_WOOD : Material.BOOKS;
	}

	public static boolean contains(double x, double z) {
		// Accepts the half-open room-local square [-56, 56) on both axes and rejects NaN or
		// infinite input.
		return Double.isFinite(x) && Double.isFinite(z)
			&& x >= -OUTER_HALF_SIZE && x < OUTER_HALF_SIZE
			&& z >= -OUTER_HALF_SIZE && z < OUTER_HALF_SIZE;
	}

	/**
	 * Empty both outside the room and for columns that were air all the way up.
	 */
	public static Optional<Column> columnAt(int x, int z) {
		return x < -OUTER_HALF_SIZE || x >= OUTER_HALF_SIZE
			|| z < -OUTER_HALF_SIZE || z >= OUTER_HALF_SIZE
			? Optional.empty()
			: Optional.ofNullable(COLUMNS[(x + OUTER_HALF_SIZE) * SIDE + z + OUTER_HALF_SIZE]);
	}

	public static Optional<Column> columnAtWorld(int x, int z) {
		// Takes the room center from BossArenaLayout and converts to room-local coordinates before
		// the lookup.
		BossArenaLayout.Center center = BossArenaLayout.nearestCenter(x, z);
		return columnAt(x - center.x(), z - center.z());
	}

	public static Material materialAt(int x, int y, int z) {
		// Takes room-local coordinates; anything without a stored column is air.
		return columnAt(x, z).map(column -> column.materialAt(y)).orElse(Material.AIR);
	}

	private ArgaliaArenaLayout() {}
}
