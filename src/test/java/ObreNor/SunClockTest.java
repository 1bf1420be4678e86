/*
 * Checks SunClock's fixed-point trigonometry, angle wrapping and heading-based movement, where a
 * full turn is 21600 units and 1.0 is 65536.
 */
package ObreNor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SunClockTest {
	SunClock clock = new SunClock();

	@Test
	public void sineAndCosineTakeTheSignsOfTheirQuadrant() {
		// angle, sign of sine, sign of cosine; 21600 units a turn, so 2700 is 45 degrees
		int[][] cases = {{2700, 1, 1}, {8100, 1, -1}, {13500, -1, -1}, {18900, -1, 1}};
		for (int[] c : cases) {
			clock.computeTrig(c[0]);
			// 65536 times the sine of 45 degrees is about 46341; a tolerance of 200 allows for
			// table rounding.
			assertEquals("sin " + c[0], c[1] * 46341, clock.getSin(), 200);
			assertEquals("cos " + c[0], c[2] * 46341, clock.getCos(), 200);
		}
		clock.computeTrig(5400);
		assertEquals(65536, clock.getSin());
		assertEquals(0, clock.getCos());
	}

	@Test
	public void wrapAngleBringsAnglesBackIntoOneTurn() {
		assertEquals(21300, clock.wrapAngle(-300));
		assertEquals(300, clock.wrapAngle(21900));
		// Wrapping keeps a full turn of 21600 as it is, so the range runs up to and including one
		// turn.
		assertEquals(21600, clock.wrapAngle(21600));
		assertEquals(10800, clock.wrapAngle(10800));
	}

	@Test
	public void stepsFollowTheHeadingAndTurnsWrap() {
		clock.setup(1000, 1000, 0);
		// At heading 0 moving forward lowers posY; after a quarter turn right it raises posX, and
		// reversing undoes that step exactly.
		clock.moveForward(32);
		assertEquals(1000, clock.posX);
		assertEquals(968, clock.posY);
		clock.turnRight(5400);
		clock.moveForward(32);
		assertEquals(1032, clock.posX);
		clock.moveReverse(32);
		assertEquals(1000, clock.posX);
		assertEquals(968, clock.posY);
		clock.turnLeft(5400);
		clock.turnLeft(0);
		assertEquals(21300, clock.heading);
	}
}
