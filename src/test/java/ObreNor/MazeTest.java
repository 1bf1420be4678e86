package ObreNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

public class MazeTest {
	static final int[][] SIZES = {{2, 2}, {5, 9}, {20, 13}, {50, 47}};

	/** A maze whose generator takes this seed instead of the clock. */
	static Maze seeded(long seed) throws Exception {
		Maze maze = new Maze();
		Field rng = Maze.class.getDeclaredField("rng");
		rng.setAccessible(true);
		rng.set(maze, new Random() {
			public void setSeed(long clock) {
				super.setSeed(seed);
			}
		});
		return maze;
	}

	@Test
	public void everyCellIsReachableFromTheEntrance() throws Exception {
		for (int[] size : SIZES) {
			Maze maze = new Maze();
			maze.generate(size[0], size[1]);
			assertReachable(maze, size[0], size[1]);
		}
		// a restart once took a recorded cell off the stack that still had an unvisited neighbour
		Maze restarted = seeded(48250);
		restarted.generate(6, 4);
		assertReachable(restarted, 6, 4);
		// this seed draws -2^23 first, which once scaled onto the border row as the start cell
		Maze edge = seeded(14885420);
		edge.generate(6, 4);
		assertReachable(edge, 6, 4);
	}

	static void assertReachable(Maze maze, int cols, int rows) {
		byte[][] grid = maze.grid;
		boolean[][] seen = new boolean[cols + 2][rows + 2];
		int[] stack = new int[cols * rows * 4 + 1];
		int top = 0;
		int reached = 1;
		seen[1][1] = true;
		stack[top++] = 1 << 8 | 1;
		while (top > 0) {
			int x = stack[--top] >> 8;
			int y = stack[top] & 0xff;
			// bit 0 is the wall towards the previous second index, bit 1 towards the previous first
			int[][] moves = {{x, y - 1, grid[x][y] & 1}, {x - 1, y, grid[x][y] & 2}, {x, y + 1, grid[x][y + 1] & 1}, {x + 1, y, grid[x + 1][y] & 2}};
			for (int[] m : moves) {
				if (m[2] == 0 && m[0] >= 1 && m[0] <= cols && m[1] >= 1 && m[1] <= rows && !seen[m[0]][m[1]]) {
					seen[m[0]][m[1]] = true;
					reached++;
					stack[top++] = m[0] << 8 | m[1];
				}
			}
		}
		assertEquals(cols + "x" + rows, cols * rows, reached);
	}

	@Test
	public void walkerAndRunnerReachTheExit() {
		for (int[] size : SIZES) {
			Maze maze = new Maze();
			maze.generate(size[0], size[1]);
			maze.walkerRow = maze.walkerCol = maze.runnerRow = maze.runnerCol = 1;
			for (int i = 0; i < 16 * size[0] * size[1] + 100; i++) {
				maze.stepWalker();
				maze.stepRunner();
			}
			assertTrue(maze.walkerDone && maze.runnerDone);
			assertEquals(size[0] + 1, maze.walkerRow);
			assertEquals(size[1], maze.walkerCol);
			assertEquals(size[0] + 1, maze.runnerRow);
			assertEquals(size[1], maze.runnerCol);
		}
	}
}
