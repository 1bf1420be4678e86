/*
 * Plays the game through the MIDlet's own screens in a single host run shared by every test. The
 * tests depend on each other through that shared state: progress won in job 2 is read by job 3,
 * and settings left by one job are seen by the next. NAME_ASCENDING keeps that order, so a new job
 * needs a name that sorts into the right place. Small helpers build on Phone to open settings,
 * start games and levels, and force a level to end by moving the viewpoint into the exit cell.
 */
package ObreNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the game, played through the MIDlet in one run of the host, in job order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletJobsTest {
	/**
	 * The prefix of the form shown when a trial game goes past what the trial allows.
	 */
	static final String TRIAL_TEXT = "This trial version is limited to 2 levels";

	/**
	 * Set once for the whole class so that every job drives the same MIDlet.
	 */
	static StrangeMaze midlet;

	@BeforeClass
	public static void startHost() {
		midlet = Phone.start();
	}

	/**
	 * Reads the private MazeView of a game; a new level replaces it with a new object.
	 */
	static MazeView world(MazeCanvas game) {
		return (MazeView) Phone.get(game, "world");
	}

	static int field(MazeCanvas game, String name) {
		return ((Integer) Phone.get(game, name)).intValue();
	}

	/** Puts the viewpoint past the middle of the exit cell and returns the message that follows. */
	static String reachExit(MazeCanvas game) {
		MazeView world = world(game);
		// Cells are 256 units wide, so adding 128 puts the viewpoint in the middle of the exit row
		// and adding 192 puts it three quarters across the exit column; with exitCol 3, posX
		// becomes 3 * 256 + 192 = 960.
		world.viewpoint.posY = (field(game, "exitRow") << 8) + 128;
		world.viewpoint.posX = (field(game, "exitCol") << 8) + 192;
		java.util.List<?>[] text = new java.util.List<?>[1];
		// The one-slot array lets the lambda keep the last frame text it read. The wait ends only
		// after a new world has been built and the first drawn string no longer starts with
		// "Level", so the end-of-level message is captured.
		Phone.waitFor("the level to end", () -> world(game) != world && !(text[0] = Phone.frameText(game)).isEmpty() && !text[0].get(0).toString().startsWith("Level"));
		return text[0].toString();
	}

	static void setting(String setting, String choice) {
		Phone.menu();
		Phone.choose("Settings");
		Phone.screen("Settings");
		Phone.choose(setting);
		Phone.screen(setting);
		Phone.choose(choice);
		// Each choice is confirmed by an alert before the Settings list comes back.
		assertEquals(choice + "\nselected.", Phone.alert());
		Phone.screen("Settings");
	}

	static MazeCanvas newGame() {
		Phone.menu();
		Phone.choose("New game");
		return Phone.game();
	}

	/** Starts a level through the Level menu: a range, then a level of it. */
	static MazeCanvas level(String range, String level) {
		Phone.menu();
		Phone.choose("Level");
		List ranges = (List) Phone.screen("Level");
		Phone.choose(range);
		// The range and the level share a single list lookup by prefix, so the test waits for the
		// range list to be replaced before choosing a level.
		Phone.waitFor("the levels", () -> Phone.current() != ranges);
		Phone.choose(level);
		return Phone.game();
	}

	@Test
	public void job1StartRunsTheDemoThenOpensTheMainMenu() throws Exception {
		MazeCanvas demo = Phone.game();
		// Before the menu the canvas runs a demo, and only later does the MIDlet switch to its
		// benchmark robot, whose frame shows the title.
		assertTrue(demo.tutorialMode);
		assertTrue(Phone.frameText(demo).contains("presents"));
		Phone.waitFor("the demo robot", () -> midlet.benchmarkMode);
		assertTrue(Phone.frameText(demo).contains(midlet.title));

		Phone.press("Start");
		List menu = (List) Phone.screen(midlet.title);
		assertEquals(6, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("Unlock", menu.getString(5));
		// The store named "D" must already exist once the demo has run.
		assertEquals("D", RecordStore.listRecordStores()[0]);
	}

	@Test
	public void job2NewGameIsWonAheadOfTheRobotsAndLostBehindThem() throws Exception {
		MazeCanvas game = newGame();
		assertEquals(1, game.levelNumber);
		assertEquals("[Level 1, Race]", Phone.frameText(game).toString());
		Phone.waitFor("the map", () -> !game.showingMessage);
		// The robots do not move until the player presses a key, so after 200 ms the first robot's
		// X is unchanged.
		int robotX = world(game).getSlotX(0);
		Thread.sleep(200);
		assertEquals(robotX, world(game).getSlotX(0));

		Phone.key('4');
		Phone.waitFor("the robots", () -> world(game).getSlotX(0) != robotX);
		assertEquals("[You win, Next level]", reachExit(game));
		assertEquals(2, game.levelNumber);
		assertEquals(2, midlet.progressLevel);

		Phone.waitFor("the map", () -> !game.showingMessage);
		Phone.key('4');
		// Robot positions count as past the exit once they are beyond the middle of the exit cell
		// and in its row; only then is the player moved in, so the result is a loss and the level
		// and progress stay at 2.
		int exitX = (field(game, "exitCol") << 8) + 128;
		int exitRow = field(game, "exitRow");
		Phone.waitFor("both robots at the exit", () -> {
			MazeView world = world(game);
			return world.getSlotX(0) > exitX && world.getSlotY(0) >> 8 == exitRow && world.getSlotX(1) > exitX && world.getSlotY(1) >> 8 == exitRow;
		});
		assertEquals("[You lose, Try again]", reachExit(game));
		assertEquals(2, game.levelNumber);
		assertEquals(2, midlet.progressLevel);
	}

	@Test
	public void job3LevelListsRangesThenLevelsAndStartsTheChosenOne() {
		int progress = midlet.progressLevel;
		// Progress below 10 means the star sits on the first range and on the level equal to
		// progress in its level list.
		assertTrue(progress < 10);
		Phone.menu();
		Phone.choose("Level");
		List ranges = (List) Phone.screen("Level");
		assertEquals(10, ranges.size());
		assertEquals("Level 1-10 *", ranges.getString(0));
		assertEquals("Level 11-20", ranges.getString(1));
		assertEquals("Level 91-100", ranges.getString(9));

		Phone.choose("Level 1-10");
		Phone.waitFor("the levels", () -> Phone.current() != ranges);
		List levels = (List) Phone.current();
		assertEquals(10, levels.size());
		assertEquals("Level " + progress + " *", levels.getString(progress - 1));
		assertEquals("Level " + (progress + 1), levels.getString(progress));
		Phone.press("Back");
		Phone.choose("Level 11-20");
		Phone.waitFor("the levels", () -> Phone.current() != ranges);
		Phone.choose("Level 13");
		assertEquals(13, Phone.game().levelNumber);
		Phone.key('4');
		// Level 13 is beyond the trial limit, so the first key press ends the game with the trial
		// text.
		assertTrue(Phone.form().startsWith(TRIAL_TEXT));

		// The finally block restores trial mode, because later jobs and the About text expect a
		// trial build.
		midlet.trial = false;
		try {
			level("Level 11-20", "Level 13");
			Phone.key('4');
			assertEquals("You have not progressed to level 13 yet. You are currently on level " + progress + ".", Phone.form());
		} finally {
			midlet.trial = true;
		}
	}

	@Test
	public void job4CruiseControlKeepsTheSpeedAndBackRestoresTheChoice() throws Exception {
		setting("Cruise control", "Off");
		MazeCanvas game = newGame();
		assertFalse(game.cruiseControl);
		Phone.waitFor("the map", () -> !game.showingMessage);
		// The key is pressed and released directly on the canvas so it can be held down while the
		// viewpoint moves beyond its start X of 64.
		game.keyPressed('2');
		Phone.waitFor("moving", () -> world(game).viewpoint.posX > 64);
		game.keyReleased('2');
		// After release the position is read once it has settled, and it must stay the same for
		// 300 ms when cruise control is off.
		Thread.sleep(100);
		int stopped = world(game).viewpoint.posX;
		Thread.sleep(300);
		assertEquals(stopped, world(game).viewpoint.posX);

		Phone.menu();
		Phone.choose("Settings");
		Phone.choose("Cruise control");
		List cruise = (List) Phone.screen("Cruise control");
		// The list's selection is changed to item 0, but Back must drop that change and keep index
		// 1, the choice made before.
		cruise.setSelectedIndex(0, true);
		Phone.press("Back");
		Phone.screen("Settings");
		assertEquals(1, cruise.getSelectedIndex());

		setting("Cruise control", "On");
		MazeCanvas cruising = newGame();
		Phone.waitFor("the map", () -> !cruising.showingMessage);
		Phone.key('2');
		Phone.waitFor("moving", () -> world(cruising).viewpoint.posX > 64);
		int released = world(cruising).viewpoint.posX;
		// With cruise control on, a single press and release keeps the viewpoint moving more than
		// 50 units past where it was on release.
		Phone.waitFor("cruising on", () -> world(cruising).viewpoint.posX > released + 50);
	}

	@Test
	public void job4GameModePracticeRunsWithoutRobots() throws Exception {
		setting("Game mode", "Practice");
		try {
			MazeCanvas game = newGame();
			assertEquals("[Level 1, Practice]", Phone.frameText(game).toString());
			Phone.waitFor("the map", () -> !game.showingMessage);
			Phone.key('4');
			Thread.sleep(200);
			// An X of 0 in both robot slots shows that Practice places no robots.
			assertEquals(0, world(game).getSlotX(0));
			assertEquals(0, world(game).getSlotX(1));
			assertEquals("[Completed, Next level]", reachExit(game));
			assertEquals(2, game.levelNumber);
		} finally {
			// Race is put back even if the job fails, since later jobs expect robots.
			setting("Game mode", "Race");
		}
	}

	@Test
	public void job4GraphicsSetTheColumnStep() {
		String[] choices = {"1 Lowest", "2 Low", "3 Medium", "4 High", "5 Highest"};
		// Each graphics choice, in order, gives a new game's view the column step at the same
		// index.
		int[] steps = {8, 6, 4, 2, 1};
		for (int i = 0; i < choices.length; i++) {
			setting("Graphics", choices[i]);
			assertEquals(choices[i], steps[i], world(newGame()).columnStep);
		}
		setting("Graphics", "1 Lowest");
	}

	@Test
	public void job5InstructionsAndAboutShowTheirTexts() {
		Phone.menu();
		Phone.choose("Instructions");
		assertEquals("2/8 fwd/back\n4/6 left/right\n5 map,stop\nRace to maze exit.\nBeat robots to progress to next level.\n", Phone.form());

		Phone.menu();
		Phone.choose("About");
		String about = Phone.form();
		assertTrue(about, about.startsWith(midlet.title + "\nv1.04.02\n(Generic)\nTrial\n"));
		// FPS is compared rounded to a whole number, half up: 125 gives 13 and 124 gives 12.
		int fps = midlet.fps % 10 > 4 ? midlet.fps / 10 + 1 : midlet.fps / 10;
		assertTrue(about, about.endsWith("\n\nBenchmark:\nFPS = " + fps + "\nSize = 176x176"));
	}

	@Test
	public void job6UnlockRefusesBadCodesAndMismatchedEmails() {
		Phone.menu();
		Phone.choose("Unlock");
		((TextBox) Phone.screen("Unlock code")).setString("1234567890");
		Phone.press("OK");
		assertEquals("Code not valid", Phone.alert());
		Phone.menu();

		Phone.choose("Unlock");
		((TextBox) Phone.screen("Unlock code")).setString("1253345467");
		Phone.press("OK");
		((TextBox) Phone.screen("Email (chars 1-3)")).setString("abc");
		Phone.press("OK");
		assertEquals("The email does not match the unlock code.", Phone.form());
		assertTrue(midlet.trial);
		Phone.menu();
		assertEquals("Unlock", ((List) Phone.current()).getString(5));
	}

	@Test
	public void job7TrialEndsGamesFromLevel3AndOnQuit() {
		setting("Game mode", "Practice");
		try {
			// Practice mode does not lift the trial limit: starting level 3 still ends with the
			// trial text.
			level("Level 1-10", "Level 3");
			Phone.key('4');
			assertTrue(Phone.form().startsWith(TRIAL_TEXT));
		} finally {
			setting("Game mode", "Race");
		}
		newGame();
		// Quitting a running trial game also shows the trial form.
		Phone.press("Quit");
		assertTrue(Phone.form().startsWith(TRIAL_TEXT));
	}

	@Test
	public void job9PauseStopsTheGameAndShowsTheMainMenu() {
		MazeCanvas game = newGame();
		// Calling pauseApp directly must both show the main menu and clear the canvas's private
		// running flag.
		midlet.pauseApp();
		Displayable menu = Phone.screen(midlet.title);
		assertTrue(menu instanceof List);
		assertEquals(Boolean.FALSE, Phone.get(game, "running"));
	}

	@Test
	public void mazeSizeGrowsByLevelAndIsClampedToTheScreen() {
		int[][] sizes = new int[3][];
		String[][] picks = {{"Level 1-10", "Level 1"}, {"Level 1-10", "Level 2"}, {"Level 91-100", "Level 100"}};
		for (int i = 0; i < picks.length; i++) {
			MazeCanvas game = level(picks[i][0], picks[i][1]);
			sizes[i] = new int[] {field(game, "mazeCols"), field(game, "mazeRows")};
		}
		assertEquals(2, sizes[0][0]);
		assertEquals(2, sizes[0][1]);
		// Level 1 is 2 x 2 cells, and level 2 adds one cell to a single side.
		assertEquals(5, sizes[1][0] + sizes[1][1]);
		// the 3D view is 176 x 146 here; each map cell takes 3 pixels
		assertTrue((sizes[2][0] + 3) * 3 <= 176);
		// Level 100 is limited by the screen: 146 / 3 = 48 map rows, minus 1, gives 47 rows.
		assertEquals(146 / 3 - 1, sizes[2][1]);
	}
}
