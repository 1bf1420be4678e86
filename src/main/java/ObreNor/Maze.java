package ObreNor;

import java.util.Random;

/**
 * Random maze generator with two wall-following cursors.
 * <p>
 * Each cell of the grid is a byte of flags: bit 0 is the wall towards the
 * previous column, bit 1 the wall towards the previous row and bit 3 marks a
 * cell visited during generation.
 * <p>
 * After generation, the walker and the runner cursors can each be advanced
 * one step at a time. They follow the walls on opposite sides and stop once
 * they reach the exit cell.
 */
class Maze
{
	// =========================================================================
	// Public walker/runner state
	// =========================================================================

	/** Grid coordinates of the "walker" cursor. */
	public int walkerRow;
	public int walkerCol;

	/** Direction of the walker (0..3). */
	public int walkerDir;

	/** True once the walker has reached the exit cell. */
	public boolean walkerDone = false;

	/** True right after the walker stepped into a side opening and turned. */
	public boolean walkerTurned = false;

	/** Grid coordinates of the "runner" cursor. */
	public int runnerRow;
	public int runnerCol;

	/** Direction of the runner (0..3). */
	public int runnerDir;

	/** True once the runner has reached the exit cell. */
	public boolean runnerDone = false;

	/** True right after the runner stepped into a side opening and turned. */
	public boolean runnerTurned = false;

	// =========================================================================
	// Maze data
	// =========================================================================

	/**
	 * 2D byte grid of cell flags.
	 * Dimensions are (size_x + 2) x (size_y + 2) for the requested size,
	 * including the border cells.
	 */
	public byte [][] grid;

	/** First grid index of the exit cell (in the last row of the grid). */
	private int exitRow;

	/** Second grid index of the exit cell. */
	private int exitCol;

	// =========================================================================
	// Internal RNG and cell-value constants
	// =========================================================================

	/** Random number generator for maze creation. */
	private Random rng = new Random();

	/** Cell value: no walls. */
	private static final byte CELL_NONE = 0;

	/** Cell value: only the wall towards the previous column. */
	private static final byte CELL_WEST = 1;

	/** Cell value: only the wall towards the previous row. */
	private static final byte CELL_NORTH = 2;

	/** Cell value: both walls. */
	private static final byte CELL_BOTH = 3;

	// =========================================================================
	// Maze cell flag bit masks (packed into a single byte per cell)
	// =========================================================================

	/** Bit 0: wall between this cell and the one in the previous column. */
	private static final byte WALL_WEST = 0x01;

	/** Bit 1: wall between this cell and the one in the previous row. */
	private static final byte WALL_NORTH = 0x02;

	/** Bit 2: set on border cells and on cells where generation (re)started. */
	private static final byte BORDER = 0x04;

	/** Bit 3: cell has been visited by the generation algorithm. */
	private static final byte VISITED = 0x08;

	/** Mask clearing {@link #WALL_WEST}. */
	private static final byte CLEAR_WEST = 0x0E;

	/** Mask clearing {@link #WALL_NORTH}. */
	private static final byte CLEAR_NORTH = 0x0D;

	/** Visited border cell with the wall towards the previous column. */
	private static final byte BORDER_WEST = 0x0D;

	/** Visited border cell with the wall towards the previous row. */
	private static final byte BORDER_NORTH = 0x0E;

	/** All four low bits set. */
	private static final byte ALL_WALLS = 0x0F;

	/** Both walls, not visited: initial state of an inner cell. */
	private static final byte WEST_NORTH = 0x03;

	/** Visited border cell without walls. */
	private static final byte VISITED_BORDER = 0x0C;

	// =========================================================================
	// Direction flags used during generation
	// =========================================================================

	/** Towards the previous column. */
	private static final int FLAG_WEST = 0x01;

	/** Towards the previous row. */
	private static final int FLAG_NORTH = 0x02;

	/** Towards the next row. */
	private static final int FLAG_SOUTH = 0x04;

	/** Towards the next column. */
	private static final int FLAG_EAST = 0x08;

	// =========================================================================
	// Public direction indices
	// =========================================================================

	public static final int EAST = 0;

	public static final int NORTH_EAST = 1;

	public static final int NORTH = 2;

	public static final int NORTH_WEST = 3;

	public static final int WEST = 4;

	public static final int SOUTH_WEST = 5;

	public static final int SOUTH = 6;

	public static final int SOUTH_EAST = 7;

	// =========================================================================
	// Generation method
	// =========================================================================

	/**
	 * Generates a new random maze.
	 * <p>
	 * All inner cells start with both walls; border cells are marked visited so
	 * the generator stays inside. Starting from a random cell, the generator
	 * moves to random unvisited neighbours, removing the wall between them,
	 * until it gets stuck. It then restarts from a random recorded cell, until
	 * all cells are visited or no recorded cell is left. Finally the entrance
	 * and the exit are opened.
	 *
	 * @param size_x Number of cells along the first grid index.
	 * @param size_y Number of cells along the second grid index.
	 */
	public final void generate(int size_x, int size_y)
	{
		// Candidate directions of the current cell
		int[] iDirections = new int[4];

		// Seed the RNG with the current wall-clock time
		rng.setSeed(System.currentTimeMillis());

		// Expand dimensions by one to include the border
		size_x += 1;
		size_y += 1;

		// Allocate the maze grid with an extra row/column for the border
		grid = new byte[size_x + 1][size_y + 1];

		// stepsx/stepsy record every cell visited during generation
		// so we can pick a fresh starting point when stuck
		int iStackSize = 0;
		// There is one slot per inner cell plus one. A requested 10 x 8 maze gives size_x 11,
		// size_y 9, a 12 x 10 grid and 81 slots. Only moves push an entry, and each move reaches a
		// new cell, so at most 79 entries are stored.
		int[] stepsx = new int[(size_x - 1) * (size_y - 1) + 1];
		int[] stepsy = new int[stepsx.length];

		// --- Initialise the grid: set wall states for all cells ---
		for (int x = 0; x <= size_x; x++) {
			if (x == size_x) {
				// Last row is the visited border
				for (int y = 0; y < size_y; y++) {
					// In the last row, columns 1 to size_y - 1 become 0x0E: visited, with a wall
					// towards the previous row. The generator never enters them.
					if (x != 0 && y != 0 && x != size_x)
						grid[x][y] = CELL_NORTH;
					else if (x != 0 && y != 0)
						grid[x][y] = BORDER_NORTH;
					else
						grid[x][y] = VISITED_BORDER;

					// The corner cell of the last row and last column is 0x0C: visited, with no
					// walls.
					grid[x][size_y] = VISITED_BORDER;
				}
			} else {
				// y is declared outside the loop because its final value, size_y, is reused below.
				// The last-column cell becomes 0x0D (visited, with a wall towards the previous
				// column) in every row but row 0, which gets 0x0C.
				int y;
				for (y = 0; y < size_y; y++) {
					// Row 0 and column 0 are visited border cells without walls (0x0C). Every
					// inner cell starts as 0x03: both walls up, not visited.
					if (x != 0 && y != 0 && x != size_x) {
						// Inner cell: start fully walled but not visited
						grid[x][y] = WEST_NORTH;
					} else if (x != 0 && y != 0) {
						grid[x][y] = ALL_WALLS;
					} else {
						// First row or first column: visited border
						grid[x][y] = VISITED_BORDER;
					}
				}

				// The last column of this row is a visited border cell
				if (x != 0 && y != 0)
					grid[x][size_y] = BORDER_WEST;
				else
					grid[x][size_y] = VISITED_BORDER;
			}
		}

		// Pick a random starting cell
		int iPosX = (((rng.nextInt() >>> 9) * (size_x - 1)) >> 23) + 1;
		// The top 23 bits, taken unsigned, are below 2^23, so (r * (size - 1)) >> 23 scales them onto
		// 0..size - 2, and the +1 skips the border. For example, size_x 11 with r = 2^22 gives row
		// 6. The product fits in an int only while size - 1 is below 256.
		int iPosY = (((rng.nextInt() >>> 9) * (size_y - 1)) >> 23) + 1;

		// The start cell counts as visited; it is pushed on the restart stack when a path leaves it.
		int cells_visited = 1;
		boolean bOK = true;

		// Main loop — continues until every cell has been visited
		while (bOK) {
			// Any exception in here ends the current path. The code below then either stops or
			// restarts from a recorded cell.
			try {
				// Mark starting cell visited, preserve existing wall bits
				grid[iPosX][iPosY] = (byte)(grid[iPosX][iPosY] | VISITED_BORDER);

				// Inner corridor-building loop: follows a single random path
				// until no unvisited neighbours are available
				boolean bPathOpen = true;
				while (bPathOpen) {
					// Border cells carry bit 3, so the neighbour tests never pick one. While the
					// position is an inner cell, the indexes below stay inside the grid.
					int iSize = 0;

					// Check previous column
					if ((grid[iPosX][iPosY - 1] & VISITED) != VISITED) {
						iDirections[iSize] = FLAG_WEST;
						iSize++;
					}
					// Check previous row
					if ((grid[iPosX - 1][iPosY] & VISITED) != VISITED) {
						iDirections[iSize] = FLAG_NORTH;
						iSize++;
					}
					// Check next row
					if ((grid[iPosX + 1][iPosY] & VISITED) != VISITED) {
						iDirections[iSize] = FLAG_SOUTH;
						iSize++;
					}
					// Check next column
					if ((grid[iPosX][iPosY + 1] & VISITED) != VISITED) {
						iDirections[iSize] = FLAG_EAST;
						iSize++;
					}

					if (iSize == 0) {
						// Dead end — no unvisited neighbours
						bPathOpen = false;
					} else {
						// Pick a random unvisited neighbour, remove the wall between and move to it
						int rand = ((rng.nextInt() >>> 9) * iSize) >> 23;
						// Record the cell being left in the step stack for restart points, as it
						// may still have unvisited neighbours. This covers the start cell and a
						// restart cell, which left the stack when it was picked.
						stepsx[iStackSize] = iPosX;
						stepsy[iStackSize] = iPosY;
						iStackSize++;
						switch (iDirections[rand]) {
							case FLAG_WEST:
								iPosY--;
								// Walls live on the cell with the larger index. After stepping to
								// the previous column, the wall to clear is the west bit of the
								// cell just left, at iPosY + 1.
								grid[iPosX][iPosY + 1] = (byte)(grid[iPosX][iPosY + 1] & CLEAR_WEST);
								break;
							case FLAG_NORTH:
								iPosX--;
								// Likewise, the north wall between the two rows belongs to the
								// cell just left, at iPosX + 1.
								grid[iPosX + 1][iPosY] = (byte)(grid[iPosX + 1][iPosY] & CLEAR_NORTH);
								break;
							case FLAG_SOUTH:
								iPosX++;
								// Moving to the next row or column clears the wall on the new cell
								// instead. CLEAR_NORTH and CLEAR_WEST leave bits 2 and 3 as they
								// were.
								grid[iPosX][iPosY] = (byte)(grid[iPosX][iPosY] & CLEAR_NORTH);
								break;
							case FLAG_EAST:
								iPosY++;
								grid[iPosX][iPosY] = (byte)(grid[iPosX][iPosY] & CLEAR_WEST);
								break;
							default:
								break;
						}
						// Mark new cell visited
						grid[iPosX][iPosY] = (byte)(grid[iPosX][iPosY] | VISITED);
						cells_visited++;
					}
				}
			} catch (Exception e) {
				// Out-of-range accesses end the current path
			}

			// Continue until every cell in the grid interior has been visited
			if (cells_visited >= (size_x - 1) * (size_y - 1)) {
				bOK = false;
			} else if (iStackSize != 0) {
				// Restart from a random previously-visited cell
				bOK = true;
				try {
					// This uses the same scaling as the start cell, onto 0..iStackSize - 1. Once
					// iStackSize passes 256 the product wraps, the shift yields -256..255, and
					// negative picks are clamped to 0.
					int x = ((rng.nextInt() >>> 9) * iStackSize) >> 23;
					if (x < 0)
						x = 0;
					if (x > (size_x - 1) * (size_y - 1))
						x = (size_x - 1) * (size_y - 1);
					iPosX = stepsx[x];
					iPosY = stepsy[x];
					// Overwrite the chosen slot with the end of the stack so it is
					// not selected again
					stepsx[x] = stepsx[iStackSize - 1];
					stepsy[x] = stepsy[iStackSize - 1];
					iStackSize--;
				} catch (Exception e) {
					// Out-of-range accesses are ignored
				}
			} else {
				// Stack is empty — no more restart points
				bOK = false;
			}
		}

		// Open the entrance above cell [1][1]
		grid[1][1] = (byte)(grid[1][1] & CLEAR_NORTH);
		// Removing the north wall of [1][1] opens it to row 0. West walls on [0][1] and [0][2],
		// plus a north bit on [0][1], close that border cell off, so it is a dead-end pocket off
		// [1][1].
		grid[0][1] = (byte)(grid[0][1] | WALL_WEST | WALL_NORTH);
		grid[0][2] = (byte)(grid[0][2] | WALL_WEST);

		// Open the exit cell in the last row
		grid[size_x][size_y - 1] = (byte)(grid[size_x][size_y - 1] & CLEAR_NORTH);
		// The exit is the border-row cell below the last inner cell of the last column. Its north
		// wall is removed, and west walls on it and on its right neighbour shut it in, so it can
		// be reached only from the inner cell above.
		grid[size_x][size_y - 1] = (byte)(grid[size_x][size_y - 1] | WALL_WEST);
		grid[size_x][size_y]     = (byte)(grid[size_x][size_y]     | WALL_WEST);

		// Retain the exit position for the wall followers
		this.exitRow = size_x;
		// These are grid indexes, compared with walkerRow/runnerRow as the first index and
		// walkerCol/runnerCol as the second.
		this.exitCol = size_y - 1;
	}

	// =========================================================================
	// Solver steps
	// =========================================================================

	/**
	 * Advances the walker by one step along the wall on its side.
	 * <p>
	 * If the side next to the walker is open and it has not just turned, it
	 * steps into that opening and turns about, to walk back along the other
	 * face of the wall it followed. Otherwise it steps forward, or rotates to
	 * the next direction when the way ahead is blocked.
	 */
	public final void stepWalker()
	{
		int iWalk_X = 0;
		int iWalk_Y = 0;
		boolean bBlocked = false;

		// Once walkerDone is set, every further call does nothing. generate() leaves all cursor
		// fields untouched, so the caller sets position, direction and flags.
		if (!walkerDone) {
			// Compute the side cell for the current direction
			iWalk_Y = walkerRow;
			iWalk_X = walkerCol;
			// Side cell by direction: 0 previous column, 1 next row, 2 next column, 3 previous
			// row. Checks towards a next row or column read that neighbour's wall bit. Only 0..3
			// are handled; other values check nothing and leave bBlocked false.
			switch (walkerDir) {
				case 0:
					bBlocked = (grid[walkerRow][walkerCol] & WALL_WEST) == WALL_WEST;
					if (!bBlocked)
						iWalk_X = walkerCol - 1;
					break;
				case 1:
					bBlocked = (grid[walkerRow + 1][walkerCol] & WALL_NORTH) == WALL_NORTH;
					if (!bBlocked)
						iWalk_Y = walkerRow + 1;
					break;
				case 2:
					bBlocked = (grid[walkerRow][walkerCol + 1] & WALL_WEST) == WALL_WEST;
					if (!bBlocked)
						iWalk_X = walkerCol + 1;
					break;
				case 3:
					bBlocked = (grid[walkerRow][walkerCol] & WALL_NORTH) == WALL_NORTH;
					if (!bBlocked)
						iWalk_Y = walkerRow - 1;
					break;
				default:
					break;
			}

			// The flag is cleared only when the side is closed. So after a turn, the walker keeps
			// stepping forward past open sides until it first meets a closed one.
			if (bBlocked && walkerTurned)
				walkerTurned = false;

			if (bBlocked || walkerTurned) {
				// === Side closed or just turned: try to step forward ===
				boolean bBlocked2 = false;
				int iWalk_Y2 = walkerRow;
				int iWalk_X2 = walkerCol;
				// Forward cell by direction: 0 next row, 1 next column, 2 previous row, 3 previous
				// column.
				switch (walkerDir) {
					case 0:
						bBlocked2 = (grid[walkerRow + 1][walkerCol] & WALL_NORTH) == WALL_NORTH;
						if (!bBlocked2)
							iWalk_Y2 = walkerRow + 1;
						break;
					case 1:
						bBlocked2 = (grid[walkerRow][walkerCol + 1] & WALL_WEST) == WALL_WEST;
						if (!bBlocked2)
							iWalk_X2 = walkerCol + 1;
						break;
					case 2:
						bBlocked2 = (grid[walkerRow][walkerCol] & WALL_NORTH) == WALL_NORTH;
						if (!bBlocked2)
							iWalk_Y2 = walkerRow - 1;
						break;
					case 3:
						bBlocked2 = (grid[walkerRow][walkerCol] & WALL_WEST) == WALL_WEST;
						if (!bBlocked2)
							iWalk_X2 = walkerCol - 1;
						break;
					default:
						break;
				}
				// A call either moves one cell or rotates in place, never both. Rotation here is
				// (dir + 1) mod 4.
				if (bBlocked2) {
					// Blocked ahead too: rotate to the next direction
					if (walkerDir == 3)
						walkerDir = 0;
					else
						walkerDir += 1;
				} else {
					// Can step forward in current direction
					walkerRow = iWalk_Y2;
					walkerCol = iWalk_X2;
				}
			} else {
				// === Side open: step into it and turn about, round the end of the wall ===
				walkerRow = iWalk_Y;
				walkerCol = iWalk_X;
				// The new direction is (dir + 2) mod 4; for example, 1 becomes 3 and 3 becomes 1.
				if (walkerDir > 1)
					walkerDir -= 2;
				else if (walkerDir == 1)
					walkerDir = 3;
				else if (walkerDir == 0)
					walkerDir = 2;
				walkerTurned = true;
			}

			// Check if we have reached the exit — freeze the walker here
			if (walkerRow == exitRow && walkerCol == exitCol)
				walkerDone = true;
		}
	}

	/**
	 * Advances the runner by one step along the wall on its side.
	 * <p>
	 * This is the mirror image of {@link #stepWalker()}: the runner checks the
	 * opposite side and rotates the other way when the way ahead is blocked.
	 */
	public final void stepRunner()
	{
		int iWalk_X = 0;
		int iWalk_Y = 0;
		boolean bBlocked = false;

		// Once runnerDone is set, every further call does nothing.
		if (!runnerDone) {
			// Compute the side cell for the current direction
			iWalk_Y = runnerRow;
			iWalk_X = runnerCol;
			// The side cells mirror the walker's: 0 next column, 1 previous row, 2 previous
			// column, 3 next row.
			switch (runnerDir) {
				case 0:
					bBlocked = (grid[runnerRow][runnerCol + 1] & WALL_WEST) == WALL_WEST;
					if (!bBlocked)
						iWalk_X = runnerCol + 1;
					break;
				case 1:
					bBlocked = (grid[runnerRow][runnerCol] & WALL_NORTH) == WALL_NORTH;
					if (!bBlocked)
						iWalk_Y = runnerRow - 1;
					break;
				case 2:
					bBlocked = (grid[runnerRow][runnerCol] & WALL_WEST) == WALL_WEST;
					if (!bBlocked)
						iWalk_X = runnerCol - 1;
					break;
				case 3:
					bBlocked = (grid[runnerRow + 1][runnerCol] & WALL_NORTH) == WALL_NORTH;
					if (!bBlocked)
						iWalk_Y = runnerRow + 1;
					break;
				default:
					break;
			}

			// As for the walker, the turned flag survives open sides and is cleared only by a
			// closed one.
			if (bBlocked && runnerTurned)
				runnerTurned = false;

			if (bBlocked || runnerTurned) {
				// === Side closed or just turned: try to step forward ===
				boolean bBlocked2 = false;
				int iWalk_Y2 = runnerRow;
				int iWalk_X2 = runnerCol;
				// Forward cells are the same as the walker's: 0 next row, 1 next column, 2
				// previous row, 3 previous column.
				switch (runnerDir) {
					case 0:
						bBlocked2 = (grid[runnerRow + 1][runnerCol] & WALL_NORTH) == WALL_NORTH;
						if (!bBlocked2)
							iWalk_Y2 = runnerRow + 1;
						break;
					case 1:
						bBlocked2 = (grid[runnerRow][runnerCol + 1] & WALL_WEST) == WALL_WEST;
						if (!bBlocked2)
							iWalk_X2 = runnerCol + 1;
						break;
					case 2:
						bBlocked2 = (grid[runnerRow][runnerCol] & WALL_NORTH) == WALL_NORTH;
						if (!bBlocked2)
							iWalk_Y2 = runnerRow - 1;
						break;
					case 3:
						bBlocked2 = (grid[runnerRow][runnerCol] & WALL_WEST) == WALL_WEST;
						if (!bBlocked2)
							iWalk_X2 = runnerCol - 1;
						break;
					default:
						break;
				}
				// Rotation is (dir + 3) mod 4, the opposite way to the walker's.
				if (bBlocked2) {
					// Blocked ahead too: rotate to the previous direction
					if (runnerDir == 0)
						runnerDir = 3;
					else
						runnerDir -= 1;
				} else {
					// Can step forward
					runnerRow = iWalk_Y2;
					runnerCol = iWalk_X2;
				}
			} else {
				// === Side open: step into it and turn about, round the end of the wall ===
				runnerRow = iWalk_Y;
				runnerCol = iWalk_X;
				// This is the same turn as the walker's: (dir + 2) mod 4.
				if (runnerDir > 1)
					runnerDir -= 2;
				else if (runnerDir == 1)
					runnerDir = 3;
				else if (runnerDir == 0)
					runnerDir = 2;
				runnerTurned = true;
			}

			// Check if runner has reached the exit
			if (runnerRow == exitRow && runnerCol == exitCol)
				runnerDone = true;
		}
	}
}
