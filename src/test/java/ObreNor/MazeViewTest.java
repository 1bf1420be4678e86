package ObreNor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MazeViewTest {
	/** A maze of 4 x 4 cells of 256 units; cell (1, 1) has walls on its right and bottom sides. */
	MazeView view() {
		MazeView view = new MazeView(true, 0);
		view.allocateColumns(64);
		view.setHeight(48);
		view.setup(4, 4, 256, 196);
		view.markWall(2, 1, MazeView.FLAG_HORIZONTAL_WALL);
		view.markWall(1, 2, MazeView.FLAG_VERTICAL_WALL);
		return view;
	}

	/** Moves the viewpoint from one point to another through the wall check; returns where it ends. */
	int[] move(int fromX, int fromY, int toX, int toY) {
		MazeView view = view();
		view.viewpoint.posX = fromX;
		view.viewpoint.posY = fromY;
		view.updateViewpoint();
		view.viewpoint.posX = toX;
		view.viewpoint.posY = toY;
		view.tryMove();
		return new int[] {view.viewpoint.posX, view.viewpoint.posY};
	}

	static void assertAt(int x, int y, int[] at) {
		assertEquals(x + "," + y, x + "," + y, at[0] + "," + at[1]);
	}

	@Test
	public void theViewpointCannotPassAWall() {
		assertAt(384, 384, move(384, 384, 600, 384));
		assertAt(384, 384, move(384, 384, 384, 600));
		assertAt(384, 384, move(384, 384, 520, 520));
		// a quarter cell from the wall at most
		assertAt(448, 448, move(384, 384, 480, 480));
		// open sides let it through
		assertAt(150, 300, move(384, 384, 150, 300));
	}

	@Test
	public void theViewpointCannotLeaveTheMaze() {
		assertAt(64, 64, move(100, 100, -100, 10));
		assertAt(960, 960, move(900, 900, 1100, 1000));
	}
}
