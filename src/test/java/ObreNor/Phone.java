/*
 * Starts the MIDlet inside the MicroEmulator headless host and plays it the way a player would: it
 * finds the current screen, waits for titles, presses commands by label, picks list items, presses
 * keys and reads alerts, forms and painted text. Each action waits on a polling waitFor rather
 * than on events, because the MIDlet changes screens on its own threads. Private fields and
 * methods are reached through reflection with get and call. Every other helper goes through start
 * or StrangeMaze.instance, so the host must already be running.
 */
package ObreNor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Assert;

/**
 * Test helper: starts the MIDlet once per JVM the way MicroEmulator's headless host does, and
 * drives it as a player: screens, their commands, list items and keys.
 */
final class Phone {
	/**
	 * Cached by start, so every test class in the JVM shares a single MIDlet.
	 */
	static StrangeMaze midlet;

	interface Condition {
		/**
		 * Allowed to throw, so reflective lookups can be used inside a wait.
		 */
		boolean holds() throws Exception;
	}

	/**
	 * Synchronized so that only one host is ever launched; the host keeps RMS in memory and uses
	 * the system class loader, and start returns only once the MIDlet instance exists and its
	 * canvas is on screen.
	 */
	static synchronized StrangeMaze start() {
		if (midlet == null) {
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ObreNor.StrangeMaze"});
			waitFor("the demo", () -> StrangeMaze.instance != null && current() instanceof MazeCanvas);
			midlet = StrangeMaze.instance;
		}
		return midlet;
	}

	static Displayable current() {
		return Display.getDisplay(StrangeMaze.instance).getCurrent();
	}

	/**
	 * Polls every 20 ms for up to 60 seconds. A timeout fails through an AssertionError, which
	 * passes through the catch because it is not an Exception; exceptions thrown by the condition
	 * are wrapped with its description.
	 */
	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!condition.holds()) {
				Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/** Waits until the current screen has this title and returns it. */
	static Displayable screen(String title) {
		waitFor("screen " + title, () -> current() != null && title.equals(current().getTitle()));
		return current();
	}

	static MazeCanvas game() {
		waitFor("the game", () -> current() instanceof MazeCanvas);
		return (MazeCanvas) current();
	}

	/** The command labelled so on the current screen; waits until it is there. */
	static Command command(String label) {
		Command[] found = new Command[1];
		waitFor("command " + label, () -> {
			// The screen's command Vector is read through reflection, looking up the class chain;
			// if two commands share the label, the last one wins.
			for (Object c : (Vector<?>) call(current(), "getCommands")) {
				if (((Command) c).getLabel().equals(label)) {
					found[0] = (Command) c;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void press(String label) {
		Command c = command(label);
		Displayable d = current();
		((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
	}

	/** Selects the item that starts with this text in the current list. */
	static void choose(String item) {
		int[] index = {-1};
		List[] list = new List[1];
		waitFor("item " + item, () -> {
			if (current() instanceof List) {
				list[0] = (List) current();
				// Scanning from the end means the lowest matching index wins, so "Level 1" selects
				// "Level 1" rather than "Level 10", and "Level 1-10" still matches "Level 1-10 *".
				for (int i = list[0].size(); --i >= 0;) {
					if (list[0].getString(i).startsWith(item)) {
						index[0] = i;
					}
				}
			}
			return index[0] >= 0;
		});
		list[0].setSelectedIndex(index[0], true);
		// The selection is sent straight to the MIDlet's commandAction as List's select command.
		midlet.commandAction(List.SELECT_COMMAND, list[0]);
	}

	static boolean isMenu() {
		return current() instanceof List && midlet.title.equals(current().getTitle());
	}

	static void menu() {
		start();
		// Backs out in at most nine steps: the demo takes Start and a game takes Quit, lists and
		// forms take Back, and other screens such as alerts and text boxes take OK; each step
		// waits for the screen to change.
		for (int i = 0; i < 9 && !isMenu(); i++) {
			Displayable d = current();
			if (d instanceof MazeCanvas) {
				press(((MazeCanvas) d).tutorialMode ? "Start" : "Quit");
			} else {
				press(d instanceof List || d instanceof Form ? "Back" : "OK");
			}
			waitFor("the next screen", () -> current() != d);
		}
		waitFor("the main menu", () -> isMenu());
	}

	static void key(char key) {
		// A press and release at once; tests that need a key held call keyPressed themselves.
		MazeCanvas canvas = game();
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	static String alert() {
		waitFor("an alert", () -> current() instanceof Alert);
		return ((Alert) current()).getString();
	}

	/** The text of the form on the screen. */
	static String form() {
		waitFor("a form", () -> current() instanceof Form);
		Form form = (Form) current();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			// Every item on the form is taken to be a StringItem.
			text.append(((StringItem) form.get(i)).getText());
		}
		return text.toString();
	}

	/** The strings that one frame of the canvas draws. */
	static java.util.List<String> frameText(MazeCanvas canvas) {
		java.util.List<String> drawn = new ArrayList<String>();
		// The canvas paints onto a Graphics that keeps every drawString argument in order and
		// ignores the drawing calls overridden here.
		canvas.paint(new Graphics() {
			public Font getFont() {
				return Font.getDefaultFont();
			}

			public void drawString(String s, int x, int y, int anchor) {
				drawn.add(s);
			}

			public void setColor(int rgb) {
			}

			public void setColor(int red, int green, int blue) {
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void drawRect(int x, int y, int width, int height) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}
		});
		return drawn;
	}

	static Object get(Object o, String name) {
		try {
			// Only fields declared by the object's own class are found, not inherited ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(name, e);
		}
	}

	/**
	 * Looks for a no-argument method from the object's class up through its superclasses, so a
	 * method declared in a superclass is still found.
	 */
	static Object call(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			while (true) {
				try {
					Method m = c.getDeclaredMethod(name);
					m.setAccessible(true);
					return m.invoke(o);
				} catch (NoSuchMethodException e) {
					c = c.getSuperclass();
					if (c == null) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			throw new AssertionError(name, e);
		}
	}
}
