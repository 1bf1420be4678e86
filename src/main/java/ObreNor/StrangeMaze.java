/*
 * Runs a maze game's application life cycle: menus, settings, level choice, unlock and rental
 * checks, and saving progress to a record store. startApp builds every screen once and first
 * launches a tutorial canvas. That canvas's Start command calls syncRecord, which loads or creates
 * the saved record, and then the main menu appears. A single commandAction routes every command
 * from every screen by comparing command and screen identity. saveData is the shared in-memory
 * copy of the record, kept in step with the settings lists and written by saveRecord on Exit and
 * after an unlock attempt; each game gets a fresh MazeCanvas that is torn down with stopThread and
 * release.
 */
package ObreNor;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class StrangeMaze extends MIDlet implements CommandListener {
	/**
	 * Edition 1 is a rental copy that syncRecord can mark expired. Edition 2 is a trial copy that
	 * the Unlock item can upgrade, and only edition 2 shows the trial state on the About screen.
	 */
	public int edition = 2;
	public boolean soundEnabled = true;
	/**
	 * Cleared only by a matching unlock code and email, and restored from byte 5 of the record.
	 * While it is set, edition 2 shows the Unlock item and the trial notice after each game.
	 */
	public boolean trial = true;
	public boolean isEmulator = false;
	public int emulatorCode = 0;
	public String title = "StrangeMaze 3D";
	/**
	 * Set by syncRecord; once set, quitting a game shows the rental-over screen instead of the
	 * menu.
	 */
	public boolean rentalExpired = false;
	/**
	 * Guards startApp so the screens are built once, even though the platform may call startApp
	 * again after pauseApp.
	 */
	private boolean firstStart = true;
	/**
	 * Today's date as taken in startApp, with the year reduced modulo 1000; syncRecord compares it
	 * with the record date to compute the rental period.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	/**
	 * Date kept in the record. startApp sets it to today so that a newly created record carries
	 * the first-run date; readSaveData then overwrites it from bytes 6 to 8.
	 */
	private int recordYear;
	private int recordMonth;
	private int recordDay;
	/**
	 * Set in startApp so that the static shutdown can reach the running instance.
	 */
	static StrangeMaze instance;
	/**
	 * When set, the About screen appends fps and the screen size held in the next three fields.
	 */
	public boolean benchmarkMode = false;
	public int fps = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	private List mainMenu;
	private Command mainSelectCommand;
	private Command exitCommand;
	private List levelList;
	private Command levelSelectCommand;
	private Command levelBackCommand;
	private List subLevelList;
	private Command subLevelSelectCommand;
	private Command subLevelBackCommand;
	private MazeCanvas gameCanvas;
	public Command quitCommand;
	public Command startCommand;
	private Form infoForm;
	private Command infoBackCommand;
	private List settingsList;
	private Command settingsSelectCommand;
	private Command settingsBackCommand;
	private List gameModeList;
	private Command gameModeSelectCommand;
	private Command gameModeBackCommand;
	private List graphicsList;
	private Command graphicsSelectCommand;
	private Command graphicsBackCommand;
	private List cruiseList;
	private Command cruiseSelectCommand;
	private Command cruiseBackCommand;
	private TextBox unlockBox;
	private Command unlockOkCommand;
	private TextBox emailBox;
	private Command emailOkCommand;
	/**
	 * Highest level reached. Ranges and levels at or below it get a star, and quitting a Race
	 * above it shows the not-yet-reached notice.
	 */
	public int progressLevel = 1;
	/**
	 * Decides which range and level the level menus highlight; stored as byte 1.
	 */
	public int currentLevel = 1;
	/**
	 * Level passed to the next startGame. New game resets it to 1, and the level menus compute it
	 * from the two list selections.
	 */
	private int chosenLevel = 1;
	RecordStore recordStore = null;
	/**
	 * Outcome flags of the latest openStore, cleared at its start. recordError is also set by any
	 * later read, write or close failure, and the Start handler shows a warning while it remains
	 * set after syncRecord.
	 */
	boolean recordExists = false;
	boolean recordMissing = false;
	boolean recordError = false;
	/**
	 * Record image: byte 0 progressLevel, 1 currentLevel, 2 cruise index, 3 game mode index, 4
	 * graphics index, 5 trial flag, and 6 to 8 record year, month and day. Bytes 2 to 4 also hold
	 * the last confirmed settings that the Back commands restore; writeSaveData never writes bytes
	 * 9 to 15.
	 */
	byte[] saveData = new byte[16];

	public void startApp()
	{
		Calendar rmsDate = Calendar.getInstance();

		// Calendar's zero-based month is shifted to 1 to 12. Current and record dates both start
		// as today.
		recordYear = (currentYear = rmsDate.get(Calendar.YEAR) % 1000);
		recordMonth = (currentMonth = rmsDate.get(Calendar.MONTH) + 1);
		recordDay = (currentDay = rmsDate.get(Calendar.DATE));

		// factory defaults
		boolean motorola = DoubleBuffer.getDefaultName() == "Motorola";
		boolean nokia = DoubleBuffer.getDefaultName() == "Nokia";

		// default lowest graphics
		int factoryGraphics = 0;

		// upgrade to medium graphics
		if (nokia)
		{
			factoryGraphics = 2;
		}

		if (firstStart)
		{
			// Seeds the graphics byte before any record is read, so a Back from the graphics menu
			// restores the same factory index the list starts on.
			saveData[4] = (byte) factoryGraphics;
			instance = this;

			// The tutorial canvas starts before the lists exist. This works because startGame
			// reads the graphics, game mode and cruise lists only outside tutorial mode.
			startGame(true);
			Thread.yield();

			// commandAction matches these items by index 0 to 4; addUnlockCommand later adds
			// Unlock at index 5.
			mainMenu = new List(title, Choice.IMPLICIT);
			mainMenu.append("New game", null);
			mainMenu.append("Level", null);
			mainMenu.append("Settings", null);
			mainMenu.append("Instructions", null);
			mainMenu.append("About", null);

			// Explicit Select commands are added only on Motorola. Elsewhere a selection arrives
			// as List.SELECT_COMMAND from the implicit lists, and commandAction accepts both
			// forms.
			if (motorola)
			{
				mainSelectCommand = new Command("Select", Command.ITEM, 1);
			}

			exitCommand = new Command("Exit", Command.EXIT, 2);

			if (motorola)
			{
				mainMenu.addCommand(mainSelectCommand);
			}

			mainMenu.addCommand(exitCommand);

			mainMenu.setCommandListener(this);

			// Left empty here; populateLevels fills it each time it is shown.
			levelList = new List("Level", Choice.IMPLICIT);

			if (motorola)
			{
				levelSelectCommand = new Command("Select", Command.ITEM, 1);
				levelList.addCommand(levelSelectCommand);
			}

			levelBackCommand = new Command("Back", Command.BACK, 2);
			levelList.addCommand(levelBackCommand);

			levelList.setCommandListener(this);

			// Left empty here; populateSubLevels fills it for the chosen range.
			subLevelList = new List("Level", Choice.IMPLICIT);

			if (motorola)
			{
				subLevelSelectCommand = new Command("Select", Command.ITEM, 1);
				subLevelList.addCommand(subLevelSelectCommand);
			}

			subLevelBackCommand = new Command("Back", Command.BACK, 2);
			subLevelList.addCommand(subLevelBackCommand);

			subLevelList.setCommandListener(this);

			firstStart = false;

			settingsList = new List("Settings", Choice.IMPLICIT);
			settingsList.append("Cruise control", null);
			settingsList.append("Game mode", null);
			settingsList.append("Graphics", null);

			if (motorola)
			{
				settingsSelectCommand = new Command("Select", Command.ITEM, 1);
				settingsList.addCommand(settingsSelectCommand);
			}

			settingsBackCommand = new Command("Back", Command.BACK, 2);
			settingsList.addCommand(settingsBackCommand);
			settingsList.setCommandListener(this);

			gameModeList = new List("Game mode", Choice.IMPLICIT);
			gameModeList.append("Race", null);
			gameModeList.append("Practice", null);
			gameModeList.setSelectedIndex(0, true);

			if (motorola)
			{
				gameModeSelectCommand = new Command("Select", Command.ITEM, 1);
				gameModeList.addCommand(gameModeSelectCommand);
			}

			gameModeBackCommand = new Command("Back", Command.BACK, 2);
			gameModeList.addCommand(gameModeBackCommand);
			gameModeList.setCommandListener(this);

			graphicsList = new List("Graphics", Choice.IMPLICIT);
			graphicsList.append("1 Lowest", null);
			graphicsList.append("2 Low", null);
			graphicsList.append("3 Medium", null);
			graphicsList.append("4 High", null);
			graphicsList.append("5 Highest", null);

			if (motorola)
			{
				graphicsSelectCommand = new Command("Select", Command.ITEM, 1);
				graphicsList.addCommand(graphicsSelectCommand);
			}

			graphicsBackCommand = new Command("Back", Command.BACK, 1);
			graphicsList.addCommand(graphicsBackCommand);
			// Starts on the same index as saveData byte 4, so the list and the record image agree
			// before any record is loaded.
			graphicsList.setSelectedIndex(factoryGraphics, true);
			graphicsList.setCommandListener(this);

			cruiseList = new List("Cruise control", Choice.IMPLICIT);
			cruiseList.append("On", null);
			cruiseList.append("Off", null);
			cruiseList.setSelectedIndex(0, true);

			if (motorola)
			{
				cruiseSelectCommand = new Command("Select", Command.ITEM, 1);
				cruiseList.addCommand(cruiseSelectCommand);
			}

			cruiseBackCommand = new Command("Back", Command.BACK, 2);
			cruiseList.addCommand(cruiseBackCommand);
			cruiseList.setCommandListener(this);

			// Accepts up to 10 characters, the exact length the unlock check demands.
			unlockBox = new TextBox("Unlock code", "", 10, TextField.EMAILADDR);
			unlockOkCommand = new Command("OK", Command.OK, 1);
			unlockBox.addCommand(unlockOkCommand);
			unlockBox.setCommandListener(this);

			// Only the first three email characters are compared with the unlock code, hence the
			// limit of three.
			emailBox = new TextBox("Email (chars 1-3)", "", 3, TextField.EMAILADDR);

			emailOkCommand = new Command("OK", Command.OK, 1);
			emailBox.addCommand(emailOkCommand);
			emailBox.setCommandListener(this);
		}
	}

	/**
	 * Loads the saved record, creating it on first run, then checks the rental period. The
	 * settings lists must already exist, because writing and reading saveData goes through their
	 * selections.
	 */
	public void syncRecord()
	{
		// Opening without create tells a missing store (recordMissing) apart from other failures
		// (recordError).
		openStore(false);

		if (recordError == false && recordExists == false && recordMissing == true)
		{
			// A new store gets a first record built from the current defaults and today's date.
			// RMS gives the first added record ID 1, which the read below and saveRecord rely on.
			openStore(true);

			if (recordError == false)
			{
				writeSaveData(true);

				try
				{
					recordStore.addRecord(saveData, 0, saveData.length);
				}
				catch (RecordStoreFullException ex)
				{
					recordError = true;
				}

				catch (RecordStoreNotOpenException ex)
				{
					recordError = true;
				}

				catch (RecordStoreException ex)
				{
					recordError = true;
				}
			}
		}

		// After the create branch, openStore(true) has set recordExists, so the fresh record is
		// read straight back.
		if (recordExists == true)
		{
			try
			{
				// A stored record longer than 16 bytes throws ArrayIndexOutOfBoundsException, and
				// a store without record 1 throws InvalidRecordIDException. Either one sets
				// recordError and skips readSaveData.
				recordStore.getRecord(1, saveData, 0);
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				recordError = true;
			}
			catch (InvalidRecordIDException ex)
			{
				recordError = true;
			}
			catch (RecordStoreNotOpenException ex)
			{
				recordError = true;
			}
			catch (RecordStoreException ex)
			{
				recordError = true;
			}

			if (recordError == false)
			{
				readSaveData();
			}

			closeStore();
		}

		// rough day counts; edition 1 expires more than 31 days after the stored date
		long rentalDays = recordYear * 365 + recordMonth * 31 + recordDay;
		long rentalPeriod = currentYear * 365 + currentMonth * 31 + currentDay - rentalDays;

		// Example: a record date one month and five days earlier gives 31 + 5 = 36 days, which
		// exceeds 31; only edition 1 acts on it.
		if (rentalPeriod > 31L && edition == 1)
		{
			rentalExpired = true;
		}
	}

	/**
	 * Copies the in-memory state into the first six bytes, and the record date into bytes 6 to 8
	 * only when includeRecord is set. Without it those bytes keep the date last read, so
	 * saveRecord preserves the first-run date.
	 */
	public void writeSaveData(boolean includeRecord)
	{
		int cursor = 0;

		saveData[cursor++] = (byte) progressLevel;
		saveData[cursor++] = (byte) currentLevel;
		saveData[cursor++] = (byte) cruiseList.getSelectedIndex();
		saveData[cursor++] = (byte) gameModeList.getSelectedIndex();
		saveData[cursor++] = (byte) graphicsList.getSelectedIndex();
		saveData[cursor++] = (byte) (trial ? 1 : 0);

		if (includeRecord)
		{
			saveData[cursor++] = (byte) recordYear;
			saveData[cursor++] = (byte) recordMonth;
			saveData[cursor++] = (byte) recordDay;
		}
	}

	/**
	 * Reverses writeSaveData for all nine bytes. An out-of-range list index makes setSelectedIndex
	 * throw, and the fields after it are then not read.
	 */
	public void readSaveData()
	{
		progressLevel = saveData[0];
		currentLevel = saveData[1];
		cruiseList.setSelectedIndex(saveData[2], true);
		gameModeList.setSelectedIndex(saveData[3], true);
		graphicsList.setSelectedIndex(saveData[4], true);
		trial = (saveData[5] == 1);
		recordYear = saveData[6];
		recordMonth = saveData[7];
		recordDay = saveData[8];
	}

	/**
	 * Opens the store, creating it only when flag is set. The three outcome flags are reset first,
	 * so each call reports only its own result.
	 */
	private void openStore(boolean flag)
	{
		recordExists = false;
		recordMissing = false;
		recordError = false;

		try
		{
			recordStore = RecordStore.openRecordStore("D", flag);
			recordExists = true;
		}
		catch (RecordStoreNotFoundException ex)
		{
			recordMissing = true;
		}
		catch (RecordStoreException ex)
		{
			recordError = true;
		}
	}

	/**
	 * A close failure only sets recordError.
	 */
	private void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch (RecordStoreNotOpenException ex)
		{
			recordError = true;
		}
		catch (RecordStoreException ex)
		{
			recordError = true;
		}
	}

	/**
	 * Overwrites record 1 with progress, levels, settings and the trial flag, but only if the
	 * store already exists. Called on Exit and after each unlock attempt.
	 */
	public void saveRecord()
	{
		openStore(false);

		if (recordExists == true && recordError == false)
		{
			try
			{
				writeSaveData(false);
				recordStore.setRecord(1, saveData, 0, saveData.length);
			}
			catch (RecordStoreFullException ex)
			{
				recordError = true;
			}
			catch (InvalidRecordIDException ex)
			{
				recordError = true;
			}
			catch (RecordStoreNotOpenException ex)
			{
				recordError = true;
			}
			catch (RecordStoreException ex)
			{
				recordError = true;
			}
			closeStore();
		}
	}

	/**
	 * Makes sure the Unlock item is present before the menu is shown.
	 */
	public void showMainMenu()
	{
		addUnlockCommand();
		Display.getDisplay(this).setCurrent(mainMenu);
	}

	/**
	 * With both strings given, shows an information alert before the main menu: for one second
	 * when notice is set, until dismissed otherwise. If either string is null it goes straight to
	 * the menu.
	 */
	public void showAlert(String title, String message, boolean notice)
	{
		addUnlockCommand();

		if (title != null && message != null)
		{
			Alert alert = new Alert(title);
			alert.setType(AlertType.INFO);
			alert.setString(message);
			alert.setTimeout(notice ? 1000 : Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, mainMenu);
		}
		else
		{
			Display.getDisplay(this).setCurrent(mainMenu);
		}
	}

	/**
	 * Appends Unlock only while the menu still has its five base items, so repeated calls add it
	 * once. It is never removed.
	 */
	private void addUnlockCommand()
	{
		if (edition == 2)
		{
			if (trial)
			{
				if (mainMenu.size() == 5)
				{
					mainMenu.append("Unlock", null);
				}
			}
		}
	}

	/**
	 * Replaces any running canvas with a new one configured from the current selections. Tutorial
	 * mode ignores the lists and uses level 0, graphics index 0 and cruise index 0, which is On.
	 */
	public void startGame(boolean tutorial)
	{
		// The old canvas loses its commands, is stopped and released, and is dropped and collected
		// before the new one is allocated.
		if (gameCanvas != null)
		{
			if (quitCommand != null)
			{
				gameCanvas.removeCommand(quitCommand);
				quitCommand = null;
			}

			if (startCommand != null)
			{
				gameCanvas.removeCommand(startCommand);
				startCommand = null;
			}

			gameCanvas.stopThread();
			gameCanvas.release();
		}

		gameCanvas = null;
		System.gc();
		gameCanvas = new MazeCanvas(Display.getDisplay(this).isColor(), Display.getDisplay(this).numColors());

		// After this exactly one of startCommand and quitCommand is non-null, which tells
		// commandAction whether a tutorial or a game ended.
		if (tutorial)
		{
			startCommand = new Command("Start", Command.SCREEN, 1);
		}
		else
		{
			quitCommand = new Command("Quit", Command.SCREEN, 1);
		}

		gameCanvas.setCommandListener(this);
		gameCanvas.game = this;
		gameCanvas.tutorialMode = tutorial;
		gameCanvas.speedLevel = 0;
		gameCanvas.levelNumber = tutorial ? 0 : chosenLevel;
		gameCanvas.graphicsSetting = tutorial ? 0 : graphicsList.getSelectedIndex();
		gameCanvas.ready = soundEnabled;
		gameCanvas.demoMode = isEmulator;

		// Mode index 0, Race, keeps humanPlays; index 1, Practice, clears it.
		int mode = tutorial ? 0 : gameModeList.getSelectedIndex();
		gameCanvas.humanPlays = true;
		if (mode == 1)
		{
			gameCanvas.humanPlays = false;
		}

		if (mode == 2)
		{
			gameCanvas.autoPlay = true;
		}

		// Cruise list index 0 is On.
		int cruise = tutorial ? 0 : cruiseList.getSelectedIndex();
		gameCanvas.cruiseControl = (cruise == 0);

		// The tutorial forces both flags on whatever the mode above set.
		if (tutorial)
		{
			gameCanvas.humanPlays = true;
			gameCanvas.autoPlay = true;
		}

		// forwards, backwards, left, right, map on keys 2, 8, 4, 6, 5
		gameCanvas.setKeyCode(0, 2);
		gameCanvas.setKeyCode(1, 8);
		gameCanvas.setKeyCode(2, 4);
		gameCanvas.setKeyCode(3, 6);
		gameCanvas.setKeyCode(4, 5);
		// The canvas is made current and the thread yields before resetGame runs.
		Display.getDisplay(this).setCurrent(gameCanvas);
		Thread.yield();
		gameCanvas.resetGame();
	}

	public void showLevelMenu()
	{
		populateLevels();

		Display.getDisplay(this).setCurrent(levelList);
	}

	public void showSubLevelMenu(int levelRange)
	{
		populateSubLevels(levelRange);

		Display.getDisplay(this).setCurrent(subLevelList);
	}

	/**
	 * Rebuilds the range list with ten entries covering levels 1 to 100, starring each range whose
	 * first level has been reached. Example: progressLevel 23 stars 1-10, 11-20 and 21-30, and
	 * currentLevel 23 selects index (23 - 1) / 10 = 2.
	 */
	public void populateLevels()
	{
		int size = 0;
		int selected = 0;

		try
		{
			size = levelList.size();

			for (int i = 0; i < size; i++)
			{
				levelList.delete(0);
			}

			System.gc();

			for (int i = 0; i < 10; i++)
			{
				int level = i * 10 + 1;

				levelList.append("Level " + level + "-" + (level + 9) + (progressLevel >= level ? " *" : ""), null);
			}

			selected = (currentLevel - 1) / 10;
		}
		catch (Exception ex)
		{
		}

		// The selection is set twice around a yield. An index out of range, such as currentLevel
		// above 100, throws and is ignored, which leaves the list's default selection.
		try
		{
			levelList.setSelectedIndex(selected, true);
			Thread.yield();
			levelList.setSelectedIndex(selected, true);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Rebuilds the ten levels of range levelRange. Example: levelRange 2 lists 21 to 30; with
	 * currentLevel 23 the page is 2, so index 23 - 1 - 20 = 2 is selected, while any other range
	 * selects index 0.
	 */
	public void populateSubLevels(int levelRange)
	{
		int size = 0;
		int selected = 0;

		try
		{
			size = subLevelList.size();

			for (int i = 0; i < size; i++)
			{
				subLevelList.delete(0);
			}

			System.gc();

			for (int i = 0; i < 10; i++)
			{
				int level = levelRange * 10 + (i + 1);

				subLevelList.append("Level " + level + (progressLevel >= level ? " *" : ""), null);
			}

			int page = (currentLevel - 1) / 10;

			if (page == levelRange)
			{
				selected = (currentLevel - 1) - page * 10;
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			subLevelList.setSelectedIndex(selected, true);
			Thread.yield();
			subLevelList.setSelectedIndex(selected, true);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Builds a new form on each call. Modes are 1 instructions, 2 about, 3 trial limit, 4
	 * unlocked, 5 email mismatch, 6 level not reached and 7 rental over; any other value gives an
	 * empty form titled with the game name. Back returns to the main menu.
	 */
	public void showInfo(int infoMode)
	{
		infoForm = null;
		infoForm = new Form(infoMode == 1 ? "Instructions" : infoMode == 2 ? "About" : title);

		infoBackCommand = new Command("Back", Command.BACK, 1);
		infoForm.addCommand(infoBackCommand);

		if (infoMode == 1)
		{
			infoForm.append("2/8 fwd/back\n");
			infoForm.append("4/6 left/right\n");
			infoForm.append("5 map,stop\n");
			infoForm.append("Race to maze exit.\n");
			infoForm.append("Beat robots to progress to next level.\n");
		}

		if (infoMode == 2)
		{
			infoForm.append(title + "\n");
			String recommended = DoubleBuffer.getDefaultName();

			if (recommended != "")
			{
				recommended = "(" + recommended + ")";
			}

			String version = "v1.04.0";
			infoForm.append(version + edition + "\n" + recommended + "\n");

			if (edition == 2)
			{
				infoForm.append(trial ? "Trial\n" : "Full\n");
			}
			infoForm.append("Copyright c2003\n");
			infoForm.append("Sample Studio Ltd\n");
			infoForm.append("Web site:\n");
			infoForm.append("www.samplestudio.example\n");
			infoForm.append("WAP site:\n");
			infoForm.append("wap.samplestudio.example\n");
			infoForm.append("Sample Studio Java Games\n");

			if (benchmarkMode == true)
			{
				infoForm.append("\n\nBenchmark:");
				// fps is divided by 10 and rounded half up: 247 shows 25, 243 shows 24.
				infoForm.append("\nFPS = " + (fps % 10 > 4 ? fps / 10 + 1 : fps / 10));
				infoForm.append("\nSize = " + screenWidth + "x" + screenHeight);

				if (isEmulator)
				{
					infoForm.append("\nEmulator = " + emulatorCode);
				}
			}
		}

		if (infoMode == 3)
		{
			infoForm.append("This trial version is limited to 2 levels but it can be unlocked to the full 100 level version if you buy and enter an unlock code. Please use your desktop web browser to buy an unlock code with a secure credit card payment from our global e-commerce store at www.samplestudio.example. UK users can also get an unlock code by calling 0900 0000000 (calls charged at £1.50/min and will last 3 minutes).");
		}

		if (infoMode == 4)
		{
			infoForm.append("Game unlocked to full 100 level version. Thank you.");
		}

		if (infoMode == 5)
		{
			infoForm.append("The email does not match the unlock code.");
		}

		if (infoMode == 6)
		{
			// Reports chosenLevel, the level of the game just ended.
			infoForm.append("You have not progressed to level " + chosenLevel + " yet. You are currently on level " + progressLevel + ".");
		}

		if (infoMode == 7)
		{
			infoForm.append("The rental period for this game is over. Please delete game and download StrangeMaze 3D again.");
		}

		infoForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(infoForm);
	}

	/**
	 * Works like showAlert, but gives a one-second confirmation that returns to the settings list,
	 * and adds no Unlock item.
	 */
	public void showSettingsAlert(String title, String message)
	{
		if (title != null && message != null)
		{
			Alert alert = new Alert(title);
			alert.setType(AlertType.CONFIRMATION);
			alert.setString(message);
			alert.setTimeout(1000);
			Display.getDisplay(this).setCurrent(alert, settingsList);
		}
		else
		{
			Display.getDisplay(this).setCurrent(settingsList);
		}
	}

	public void showGameModeMenu()
	{
		Display.getDisplay(this).setCurrent(gameModeList);
	}

	public void showCruiseMenu()
	{
		Display.getDisplay(this).setCurrent(cruiseList);
	}

	public void showGraphicsMenu()
	{
		Display.getDisplay(this).setCurrent(graphicsList);
	}

	/**
	 * Once unlocked, the Unlock item, which stays in the menu, leads to the unlocked notice
	 * instead of the code box.
	 */
	public void showUnlockScreen()
	{
		if (trial)
		{
			Display.getDisplay(this).setCurrent(unlockBox);
		}
		else
		{
			showInfo(4);
		}
	}

	public void showEmailBox()
	{
		Display.getDisplay(this).setCurrent(emailBox);
	}

	/**
	 * Single handler for every screen. Each block tests command identity, or List.SELECT_COMMAND
	 * together with the source screen, and the blocks are tested in turn. Any exception is
	 * swallowed, leaving the current screen as it is.
	 */
	public void commandAction(Command c, Displayable d)
	{
		try
		{
			if (c == List.SELECT_COMMAND && d == mainMenu || c == mainSelectCommand)
			{
				int selectedItem = mainMenu.getSelectedIndex();

				switch (selectedItem)
				{
				// New game always starts at level 1, whatever the level menus hold.
				case 0:
					chosenLevel = 1;
					startGame(false);

					break;

				case 1:
					showLevelMenu();

					break;

				case 2:
					showSettingsAlert(null, null);

					break;

				case 3:
					showInfo(1);

					break;

				case 4:
					showInfo(2);

					break;

				case 5:
					showUnlockScreen();

					break;

				default:
				}
			}

			if (c == exitCommand)
			{
				// Progress and settings are saved before the app is torn down.
				System.gc();
				saveRecord();
				destroyApp(false);
				notifyDestroyed();
			}

			if (c == infoBackCommand)
			{
				showMainMenu();
			}

			if (c == unlockOkCommand)
			{
				boolean ok = false;
				String unlockCode = unlockBox.getString();

				// a valid code has 10 characters with fixed digits at positions 2, 3, 6 and 7
				if (unlockCode.length() == 10 && unlockCode.charAt(2) == '5' && unlockCode.charAt(3) == '3' && unlockCode.charAt(6) == '5' && unlockCode.charAt(7) == '4')
				{
					ok = true;
				}

				// A code of the right shape only leads to the email prompt; trial changes only in
				// the email handler.
				if (ok)
				{
					showEmailBox();
				}
				else
				{
					showAlert(title, "Code not valid", false);
				}
			}

			if (c == emailOkCommand)
			{
				int x = 0;
				int y = 0;
				boolean ok = false;
				String unlockCode = unlockBox.getString();
				String emailString = emailBox.getString();

				// each of the first three email characters must match a hex pair of the unlock code, either case
				if (emailString.length() >= 3)
				{
					ok = true;

					for (int i = 0; i < 3; i++)
					{
						if (ok)
						{
							char emailChar = emailString.charAt(i);
							// Adding or subtracting 32 flips the case of an ASCII letter. For
							// example, hex pair 4 and 1 parses to 65, which matches A (65)
							// directly and a (97) through 97 - 32 = 65.
							int emailCharUpper = emailChar - 32;
							int emailCharLower = emailChar + 32;

							// The three characters are checked in order against code positions
							// 4-5, 0-1 and 8-9. Once one fails, ok stays false and the rest are
							// skipped.
							switch (i)
							{
							case 0:
								x = 4;
								y = 5;

								break;

							case 1:
								x = 0;
								y = 1;

								break;

							case 2:
								x = 8;
								y = 9;

								break;

							default:
							}

							String unlockCodePart = "" + unlockCode.charAt(x) + unlockCode.charAt(y);
							// A pair that is not hexadecimal throws NumberFormatException, which
							// the outer handler catches. trial and the record then stay as they
							// were and no result screen appears.
							int unlockCodeValue = Integer.parseInt(unlockCodePart, 16);
							ok = unlockCodeValue == emailChar || unlockCodeValue == emailCharUpper || unlockCodeValue == emailCharLower;
						}
					}
				}

				// Any failed match, or an email shorter than three characters, sets trial again
				// before saving.
				trial = !ok;
				saveRecord();
				showInfo(ok ? 4 : 5);
			}

			if (c == levelSelectCommand || c == List.SELECT_COMMAND && d == levelList)
			{
				int selectedItem = levelList.getSelectedIndex();

				// No selection (-1) falls back to the first range.
				if (selectedItem == -1)
				{
					selectedItem = 0;
				}

				showSubLevelMenu(selectedItem);
			}

			if (c == levelBackCommand)
			{
				showMainMenu();
			}

			if (c == List.SELECT_COMMAND && d == subLevelList || c == subLevelSelectCommand)
			{
				// The range still selected in levelList gives the tens. Example: range index 2 and
				// level index 2 give 2 * 10 + 2 + 1 = 23.
				int selectedItem = levelList.getSelectedIndex();
				int selectedSubItem = subLevelList.getSelectedIndex();

				if (selectedItem == -1)
				{
					selectedItem = 0;
				}

				if (selectedSubItem == -1)
				{
					selectedSubItem = 0;
				}

				chosenLevel = selectedItem * 10 + selectedSubItem + 1;
				startGame(false);
			}

			if (c == subLevelBackCommand)
			{
				// Returns to the range list without rebuilding it.
				Display.getDisplay(this).setCurrent(levelList);
			}

			if (c == quitCommand)
			{
				if (gameCanvas != null)
				{
					if (quitCommand != null)
					{
						gameCanvas.removeCommand(quitCommand);
						quitCommand = null;
					}

					gameCanvas.stopThread();
					gameCanvas.release();
				}

				gameCanvas = null;
				System.gc();

				// Checked in order: rental expiry first, then the trial notice after every trial
				// game, then the not-reached notice in Race mode (index 0) when chosenLevel is
				// above progressLevel. Practice never shows that notice.
				if (rentalExpired)
				{
					showInfo(7);
				}
				else
				{
					if (edition == 2 && trial)
					{
						showInfo(3);
					}
					else
					{
						if (chosenLevel > progressLevel && gameModeList.getSelectedIndex() == 0)
						{
							showInfo(6);
						}
						else
						{
							showMainMenu();
						}
					}
				}
			}

			// Ends the tutorial: the canvas is dropped, then the record is loaded or created and
			// the range list is filled from the loaded progress. All lists built by startApp exist
			// by now.
			if (c == startCommand)
			{
				try
				{
					if (gameCanvas != null)
					{
						if (startCommand != null)
						{
							gameCanvas.removeCommand(startCommand);
							startCommand = null;
						}

						gameCanvas.stopThread();
						gameCanvas.release();
					}
				}
				catch (Exception ex)
				{
				}

				try
				{
					gameCanvas = null;
					System.gc();
					Thread.sleep(1L);
					Thread.yield();
				}
				catch (Exception ex)
				{
				}

				syncRecord();
				populateLevels();

				// Shows the error text as a modal alert in front of the main menu.
				if (recordError)
				{
					showAlert("Warning", DoubleBuffer.SETTINGS_ERROR_TEXT, false);
				}
				else
				{
					showMainMenu();
				}
			}

			if (c == List.SELECT_COMMAND && d == settingsList || c == settingsSelectCommand)
			{
				int selectedItem = settingsList.getSelectedIndex();

				switch (selectedItem)
				{
				case 0:
					showCruiseMenu();

					break;

				case 1:
					showGameModeMenu();

					break;

				case 2:
					showGraphicsMenu();

					break;

				default:
				}
			}

			if (c == settingsBackCommand)
			{
				showMainMenu();
			}

			if (c == List.SELECT_COMMAND && d == cruiseList || c == cruiseSelectCommand)
			{
				int selectedItem = cruiseList.getSelectedIndex();
				// Stores the confirmed choice in the record image; it is persisted only by the
				// next saveRecord.
				saveData[2] = (byte) selectedItem;

				showSettingsAlert("Cruise control", cruiseList.getString(selectedItem) + "\n" + "selected.");
			}

			if (c == cruiseBackCommand)
			{
				// Back discards any unconfirmed move in the list by restoring the last confirmed
				// index.
				cruiseList.setSelectedIndex(saveData[2], true);
				showSettingsAlert(null, null);
			}

			if (c == List.SELECT_COMMAND && d == gameModeList || c == gameModeSelectCommand)
			{
				int selectedItem = gameModeList.getSelectedIndex();
				saveData[3] = (byte) selectedItem;

				showSettingsAlert("Game mode", gameModeList.getString(selectedItem) + "\n" + "selected.");
			}

			if (c == gameModeBackCommand)
			{
				gameModeList.setSelectedIndex(saveData[3], true);
				showSettingsAlert(null, null);
			}

			if (c == List.SELECT_COMMAND && d == graphicsList || c == graphicsSelectCommand)
			{
				int selectedItem = graphicsList.getSelectedIndex();
				saveData[4] = (byte) selectedItem;

				showSettingsAlert("Graphics", graphicsList.getString(selectedItem) + "\n" + "selected.");
			}

			if (c == graphicsBackCommand)
			{
				graphicsList.setSelectedIndex(saveData[4], true);
				showSettingsAlert(null, null);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * With no next screen given, the display returns to the previous screen once the one-second
	 * alert ends.
	 */
	public void showConfirmAlert(String title, String message)
	{
		Alert alert = new Alert(title);
		alert.setType(AlertType.CONFIRMATION);
		alert.setString(message);
		alert.setTimeout(1000);
		Display.getDisplay(this).setCurrent(alert);
	}

	/**
	 * Drops any canvas so that a paused game is not resumed and the main menu shows instead;
	 * nothing is saved here.
	 */
	public void pauseApp()
	{
		if (gameCanvas != null)
		{
			if (quitCommand != null)
			{
				gameCanvas.removeCommand(quitCommand);
				quitCommand = null;
			}

			if (startCommand != null)
			{
				gameCanvas.removeCommand(startCommand);
				startCommand = null;
			}

			gameCanvas.stopThread();
			gameCanvas.release();
		}

		gameCanvas = null;
		System.gc();
		showMainMenu();
	}

	/**
	 * Same teardown as pauseApp, without changing screens. Saving is left to the Exit command,
	 * which calls saveRecord before this.
	 */
	public void destroyApp(boolean unconditional)
	{
		if (gameCanvas != null)
		{
			if (quitCommand != null)
			{
				gameCanvas.removeCommand(quitCommand);
				quitCommand = null;
			}

			if (startCommand != null)
			{
				gameCanvas.removeCommand(startCommand);
				startCommand = null;
			}

			gameCanvas.stopThread();
			gameCanvas.release();
		}

		gameCanvas = null;

		System.gc();
	}

	/**
	 * Static exit path through the instance stored by startApp, which it clears afterwards.
	 */
	public static void shutdown()
	{
		instance.destroyApp(true);

		instance.notifyDestroyed();

		instance = null;
	}
}
