/*
 * Writes a saved record into the "D" record store as if an earlier Exit had stored it, then checks
 * that the running MIDlet takes its progress, level and settings from that record. It then changes
 * the graphics setting, presses Exit, checks that the MIDlet has ended, and reads record 1 back to
 * confirm that Exit wrote the new values.
 */
package ObreNor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit ends the MIDlet, so this job has a run of the host to itself. */
public class ExitRestoreTest {
	@Test
	public void job8StartRestoresAndExitSavesProgressAndSettings() throws Exception {
		StrangeMaze midlet = Phone.start();
		Calendar today = Calendar.getInstance();
		// as an earlier Exit left it: progress 5, level 4, cruise Off, Practice, graphics "4 High", trial
		byte[] saved = {5, 4, 1, 1, 3, 1, (byte) (today.get(Calendar.YEAR) % 1000), (byte) (today.get(Calendar.MONTH) + 1), (byte) today.get(Calendar.DATE), 0, 0, 0, 0, 0, 0, 0};
		// The record is added through the RMS API before the main menu is reached, and the checks
		// below rely on it being the one that is read.
		RecordStore store = RecordStore.openRecordStore("D", true);
		store.addRecord(saved, 0, saved.length);
		store.closeRecordStore();

		Phone.menu();
		assertEquals(5, midlet.progressLevel);
		assertEquals(4, midlet.currentLevel);
		MazeCanvas game = MidletJobsTest.newGame();
		assertFalse(game.cruiseControl);
		assertFalse(game.humanPlays);
		assertEquals(2, MidletJobsTest.world(game).columnStep);

		// Going from "4 High" to "2 Low" should turn the fifth saved byte from 3 into 1, which the
		// final check looks for.
		MidletJobsTest.setting("Graphics", "2 Low");
		Phone.menu();
		Phone.press("Exit");
		try {
			// A NullPointerException here means the display no longer has a screen for the ended
			// MIDlet, so reaching the fail call means Exit did not end it.
			Display.getDisplay(midlet).getCurrent();
			fail("the MIDlet still runs");
		} catch (NullPointerException ended) {
		}
		store = RecordStore.openRecordStore("D", false);
		byte[] record = store.getRecord(1);
		// Only the first six bytes are compared: the same progress, level and mode bytes, with
		// graphics now 1.
		assertArrayEquals(new byte[] {5, 4, 1, 1, 1, 1}, Arrays.copyOf(record, 6));
	}
}
