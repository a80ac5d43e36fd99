/*
 * Runs the menu front end of the game. The constructor detects soft keys, centres a 176 by 208
 * play area, opens the record store and loads scores, then starts a thread that shows the splash
 * for a fixed time before opening the main menu. paint shows an overlay if one is set, lets the
 * running GameThread draw itself, or otherwise renders the current menu screen into backBuffer.
 * keyPressed sends menu keys to handleMenuKey and, during play, stores a bit value in the static
 * keyState. Scores, the sound flag and savedCounter persist as one record written by saveScores
 * and read back by loadScores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and menu system for the game.
 * Handles menu navigation, screen rendering, and input events.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static Image titleImage;
	public static Image menuImage;
	public static GameThread gameState;
	/**
	 * 0 is the title, 1 the main menu, 2 help, 3 options, 4 records, 5 the resume menu and 6 the
	 * info screen, as paint and handleMenuKey use them.
	 */
	public static int screenState;
	public static Image backBuffer;
	public static Image hudImage;
	/**
	 * Only the item at menuIndex is drawn; LEFT and RIGHT cycle through the array.
	 */
	private static String[] menuItems;
	private static int menuIndex;
	public static boolean splashRunning;
	public static boolean canResume;
	private static Thread thread;

	public static int offsetX;
	public static int offsetY;
	public static int screenWidth;
	public static int screenHeight;


	public static RecordStore recordStore = null;
	/**
	 * Eight slots but only the first seven are saved, loaded and drawn; slot 7 is scratch space
	 * for addScore.
	 */
	public static int[] highScores = { 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int savedCounter;
	public static boolean soundOn = true;

	public static int leftSoftKey;
	public static int rightSoftKey;
	public static boolean inMenu;
	/**
	 * Holds one key value at a time: each press overwrites it, and a release clears it to 0
	 * outside menus.
	 */
	public static int keyState;
	public static int previousKeyState;
	public static long lastKeyTime;
	public static MenuDialog overlay;
	public static boolean needsClear;

	/**
	 * Detects soft key codes for different devices.
	 * Handles various platforms (Siemens, Motorola, generic).
	 */
	public final void detectSoftKeys() {
		// Detect soft keys
		leftSoftKey = 0;
		rightSoftKey = 0;
    
		try {
			// Siemens
			Class.forName("com.siemens.mp.game.Light");

			// Returns at once, so neither the later probes nor the scan run on this path.
			leftSoftKey = -1;

			rightSoftKey = -4;
			return;
		} catch (ClassNotFoundException e) {
		}

		try {
			// Motorola
			Class.forName("com.motorola.phonebook.PhoneBookRecord");

			// Picks the negative pair when key -21 is named as a soft key, otherwise 21 and 22,
			// then returns before the scan.
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {

				leftSoftKey = -21;

				rightSoftKey = -22;
			} else {

				leftSoftKey = 21;

				rightSoftKey = 22;
			}
			return;
		} catch (ClassNotFoundException e) {
		}

	// Generic solution for other terminals
	try {

	// The -6/-7 probe runs after this one and wins when both names contain SOFT.
	if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {

	leftSoftKey = 21;
	rightSoftKey = 22;
			}

			if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {

				leftSoftKey = -6;

				rightSoftKey = -7;
			}
		} catch (Exception e) {
		}

		// This scan runs after the generic probes and overrides them for any code whose name holds
		// "SOFT" and "1" or "2". An exception for any code sets -6/-7 for a key not found yet, and
		// later codes can still override that.
		for (int i = -127; i < 127; i++) {
			try {

				if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {

					if (getKeyName(i).indexOf("1") >= 0) {
						leftSoftKey = i;
					}

					if (getKeyName(i).indexOf("2") >= 0) {
						rightSoftKey = i;
					}

				}

			} catch (Exception e) {

				if (leftSoftKey == 0) {
					leftSoftKey = -6;
				}
				if (rightSoftKey == 0) {
					rightSoftKey = -7;
				}
			}
		}
	}

	/**
	 * Initializes the game canvas: loads resources, resets state, and loads settings.
	 */
	public GameCanvas() {
		keyState = 0;

		// Full screen is set before getWidth and getHeight, so the sizes measured below are the
		// full-screen ones.
		setFullScreenMode(true);
		screenState = 0;
		detectSoftKeys();
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Centres a 176 by 208 area, for example offsets 32 and 56 on a 240 by 320 screen. The
		// checks below use 0 when the screen is smaller than the game area.
		offsetX = (screenWidth / 2) - 88;
		offsetY = (screenHeight / 2) - 104;
		if ((screenWidth + 4) < LandOnFire.SCREEN_W) {
			offsetX = 0;
		}
		if ((screenHeight + 4) < LandOnFire.SCREEN_H) {
			offsetY = 0;
		}

		int recordsCount = 0;
		try {
			recordStore = RecordStore.openRecordStore("LOF", true);
			recordsCount = recordStore.getNumRecords();
		} catch (Exception e) {
		}
		// Exactly one record is expected; any other count, including 0 after a failed open, writes
		// fresh zero scores.
		if (recordsCount != 1) {
			resetHighScores();
		} else {
			loadScores();
		}
		loadImages();

		thread = new Thread(this);
		// The thread runs the splash loop in run.
		thread.start();
		inMenu = true;
		LandOnFire.PlayMusic();
	}

	/**
	 * Handles drawing for menu and overlays.
	 */
	public final void paint(Graphics g) {
		if (overlay != null) {
			applyViewport(g);
			overlay.paint(g);
			return;
		}
		// Blanks the whole 240 by 320 surface once after a screen change.
		if (needsClear) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			needsClear = false;
		}
		// During play the game draws straight to the screen. backBuffer serves only menus and is
		// created again here because starting or resuming play sets it to null.
		if (gameState != null && GameThread.running) {
			applyViewport(g);
			gameState.render(g);
			return;
		} else if (backBuffer == null) {
			backBuffer = Image.createImage(LandOnFire.SCREEN_W, LandOnFire.SCREEN_H);
		}

		// When inMenu is false and the game is not running, the switch is skipped and the buffer's
		// last contents are shown.
		Graphics spareGraphics = backBuffer.getGraphics();
		if (inMenu) {
			switch (screenState) {
			case 0:
				drawTitle(spareGraphics);
				break;
			case 1:
			case 5: 
				drawMainMenu(spareGraphics);
				break;
			case 2:
				drawHelp(spareGraphics);
				break;
			case 3:
				drawOptionsMenu(spareGraphics);
				break;
			case 4:
				drawRecords(spareGraphics);
				break;
			case 6: 
				drawInfoScreen(spareGraphics);
				break;
			}
		}
		applyViewport(g);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void applyViewport(Graphics g) {
		// Clipping and translating let every screen draw in play-area coordinates starting at 0,
		// 0.
		g.setClip(offsetX, offsetY, LandOnFire.SCREEN_W, LandOnFire.SCREEN_H);
		g.translate(offsetX, offsetY);
	}

	public final void run() {
		long startTime = System.currentTimeMillis();
		long currentTime;

		splashRunning = true;
		// Splash loop: repaints nonstop for 2 seconds, then opens the main menu and ends.
		// keyPressed ignores keys while it runs.
		while (splashRunning) {
			currentTime = System.currentTimeMillis();
			if (currentTime - startTime > LandOnFire.SHOW_LOGO_TIME) {
				// The menu is set up before splashRunning clears, so the first key accepted
				// already finds a menu.
				showMainMenu();
				titleImage = null;
				splashRunning = false;
				needsClear = true;
			}
			repaint();
		}
	}

	/**
	 * Resets high scores to zero.
	 */
	public static final void resetHighScores() {
		try {
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = 0;
			}

			saveScores();
		} catch (Exception exception) {
		}
	}

	/**
	 * Inserts a new score into the high score list.
	 */
	public static final void addScore(int newScore) {
		int tmp;

		// Places the new score in the scratch slot and bubbles it up while it beats the one above.
		// For example, with 90, 70, 50 and zeros, a score of 60 ends at index 2 and 50 moves to
		// index 3. Because the test is strict, ties stay below the existing score.
		highScores[7] = newScore;
		for (int i = 7; (i > 0) && (highScores[i] > highScores[i - 1]); i--) {
			tmp = highScores[i - 1];
			highScores[i - 1] = highScores[i];
			highScores[i] = tmp;
		}
		try {
			saveScores();
		} catch (Exception exception) {
		}
	}

	public static final void loadScores() {
		try {
			// Reads in the order saveScores writes: seven ints, the sound flag, then savedCounter.
			// Any failure resets and rewrites the scores.
			if (recordStore.getRecordSize(1) > 0) {
				ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream input = new DataInputStream(stream);
				for (int i = 0; i < 7; i++) {
					highScores[i] = input.readInt();
				}
				soundOn = input.readBoolean();
				savedCounter = input.readInt();
				input.close();
				stream.close();
			}
		} catch (Exception exception) {
			resetHighScores(); 
		}
	}

	/**
	 * Shows the main menu.
	 */
	public final void showMainMenu() {
		canResume = false;
		// The menu and the state are set before the title image goes, so a paint in between
		// never draws a null image or menu.
		setMenu(LandOnFire.MenuMain);
		screenState = 1;
		titleImage = null;
	}

	/**
	 * Saves current high scores and sound options to record store.
	 */
	public static final void saveScores() throws Exception {
		try {
			byte[] data;
			// Deleting and reopening the store makes the new record id 1 again, which loadScores
			// reads and the constructor's single-record check expects.
			if (recordStore.getNumRecords() > 0) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("LOF");
				recordStore = RecordStore.openRecordStore("LOF", true);
			}
			ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(tmpStream);

			for (int i = 0; i < 7; i++) {
				out.writeInt(highScores[i]);
			}
			out.writeBoolean(soundOn);
			out.writeInt(savedCounter);

			out.flush();
			data = tmpStream.toByteArray();

			recordStore.addRecord(data, 0, data.length);
			out.close();
			tmpStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sets the active menu item list.
	 */
	private void setMenu(String[] newMenu) {
		menuItems = newMenu;
		menuIndex = 0;
	}

	/**
	 * Draws the info screen.
	 */
	private void drawInfoScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 200, 300);

		for (int i = 0; i < LandOnFire.Info.length; i++) {
			LandOnFire.drawStringImage(g, LandOnFire.Info[i], 88, 104 - (LandOnFire.Info.length / 2) * 8 + (i - 2) * 11, Graphics.HCENTER | Graphics.VCENTER);
		}

		LandOnFire.drawStringImage(g, menuItems[menuIndex], 88, 195, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the menu picture with the menu item.
	 */
	private void drawMainMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		LandOnFire.drawStringImage(g, menuItems[menuIndex], 88, 195, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the title screen.
	 */
	private void drawTitle(Graphics g) {
		// The splash thread may drop the title while this paint runs, so it is read once.
		Image title = titleImage;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 200, 300);
		if (title != null) {
			g.drawImage(title, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Draws the options menu.
	 */
	private void drawOptionsMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 200, 300);
		g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		LandOnFire.drawStringImage(g, menuItems[menuIndex], 88, 195, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the high scores screen.
	 */
	private void drawRecords(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 200, 300);
		LandOnFire.drawStringImage(g, LandOnFire.Localization.getText(31), 88, 12, Graphics.HCENTER | Graphics.VCENTER);

		for (int i = 0; i < 7; i++) {
			// highScores.length is 8, so y works out to 80 + (i - 1) * 13, placing rows from 67 to
			// 145.
			LandOnFire.drawStringImage(g, Integer.toString(highScores[i]), 88, 104 - (highScores.length) * 8 + (i - 1) * 13 + 40, Graphics.HCENTER | Graphics.VCENTER);
		}

		LandOnFire.drawStringImage(g, menuItems[menuIndex], 88, 195, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the help screen.
	 */
	private void drawHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 200, 300);
		for (int i = 0; i < LandOnFire.Help.length; i++) {
			LandOnFire.drawStringImage(g, LandOnFire.Help[i], 88, 104 - (LandOnFire.Help.length / 2) * 8 + (i - 2) * 11, Graphics.HCENTER | Graphics.VCENTER);
		}
		LandOnFire.drawStringImage(g, menuItems[menuIndex], 88, 196, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void loadImages() {
		try {
			menuImage = Image.createImage("/176/s");
			titleImage = Image.createImage("/176/l");
		} catch (Exception exception) {
		}
	}

	/**
	 * Forces canvas refresh.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Handles key press events.
	 */
	public final void keyPressed(int key) {
		// Keys are ignored during the splash.
		if (splashRunning)
			return;
		if (inMenu) {
			switch (screenState) {
			case 1:
			case 3:
			case 5:
				handleMenuKey(key);
				break;
			case 2: 
			case 4:
			case 6: 
				// On help, records and info any key leaves the screen, going to the resume menu if
				// a game is paused or to the main menu otherwise.
				if (canResume) {
					showResumeMenu();
				} else {
					showMainMenu();
				}
				refresh();
				break;
			}
		} else {
			lastKeyTime = System.currentTimeMillis();
			// Soft keys pause the game when there is no overlay; with an overlay they act as fire.
			if (key == leftSoftKey || key == rightSoftKey) {
				if (overlay == null) {
					LandOnFire.Instance.pauseApp();
					return;
				} else {
					keyState = 2048;
					return;
				}
			}
			// Game actions take priority, so a digit mapped to an action never reaches the inner
			// switch. Keys 2, 4, 5, 6 and 8 give the same values as UP, LEFT, FIRE, RIGHT and
			// DOWN. An unmapped key leaves keyState as it was.
			switch (getGameAction(key)) {
			case UP:
				keyState = 2;
				break;
			case DOWN:
				keyState = 32;
				break;
			case LEFT:
				keyState = 128;
				break;
			case RIGHT:
				keyState = 8;
				break;
			case FIRE:
				keyState = 2048;
				break;
			default:
				switch (key) {
				case KEY_NUM0:
					keyState = 512;
					break;
				case KEY_NUM1:
					keyState = 1;
					break;
				case KEY_NUM2:
					keyState = 2;
					break;
				case KEY_NUM3:
					keyState = 4;
					break;
				case KEY_NUM4:
					keyState = 128;
					break;
				case KEY_NUM5:
					keyState = 2048;
					break;
				case KEY_NUM6:
					keyState = 8;
					break;
				case KEY_NUM7:
					keyState = 64;
					break;
				case KEY_NUM8:
					keyState = 32;
					break;
				case KEY_NUM9:
					keyState = 16;
					break;
				case KEY_STAR:
					keyState = 256;
					break;
				case KEY_POUND:
					keyState = 1024;
					break;
				}
			}
		}
	}

	/**
	 * Handles key release events.
	 */
	public final void keyReleased(int key) {
		if (!inMenu && !splashRunning) {
			keyState = 0;
		}
	}

	/**
	 * Handles input events from the keyboard.
	 * @param key      Key code
	 */
	private void handleMenuKey(int key) {
		int action = 0;
		if (!inMenu)
			return;
		action = getGameAction(key);
		// Soft keys, 5, -6 and -7 all confirm, 4 and 6 move, and any other action such as UP or
		// DOWN matches no case and is ignored.
		if (key == leftSoftKey || key == rightSoftKey || key == KEY_NUM5) {
			action = FIRE;
		}
		if (key == -6 || key == -7) {
			action = FIRE;
		}
		if (key == KEY_NUM4) {
			action = LEFT;
		}
		if (key == KEY_NUM6) {
			action = RIGHT;
		}
		switch (action) {
		case LEFT:
			// Adding the length first keeps the remainder non-negative, so index 0 of six items
			// moves to 5.
			menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
			refresh();
			return;
		case RIGHT:
			menuIndex = (menuIndex + 1) % menuItems.length;
			refresh();
			return;
		case FIRE:
			// Items are compared by reference against the menu arrays. This works because
			// menuItems points at those same arrays, including MenuOption[0] after its text is
			// replaced.
			if (menuItems[menuIndex] == LandOnFire.MenuMain[0]) {
				showLoadingMessage();

				// Menu images are dropped and collected before the game is created or restarted;
				// an existing GameThread is reused through restartRequested.
				menuImage = null;
				backBuffer = null;
				System.gc();


				if (gameState == null) {
					gameState = new GameThread();
				} else {
					GameThread.restartRequested = true;
				}
				inMenu = false;
				needsClear = true;
				LandOnFire.StopMusic();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuMain[1]) {
				screenState = 2;
				setMenu(LandOnFire.MenuHelp);
				refresh();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuMain[2]) {
				screenState = 4;
				setMenu(LandOnFire.MenuRecords);
				refresh();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuMain[3]) {
				screenState = 3;
				// The sound label shows text 17 when sound is on and 27 when it is off.
				if (soundOn) {
					LandOnFire.MenuOption[0] = LandOnFire.Localization.getText(17);
				} else {
					LandOnFire.MenuOption[0] = LandOnFire.Localization.getText(27);
				}
				setMenu(LandOnFire.MenuOption);
				refresh();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuMain[4]) {
				screenState = 6;
				setMenu(LandOnFire.MenuHelp);
				refresh();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuMain[5]) {
				LandOnFire.StopMusic();
				LandOnFire.Instance.destroyApp(false);
				LandOnFire.Instance.notifyDestroyed();
				return;
			}
			// Toggles sound, renames the item to match and saves. setMenu resets the cursor to
			// index 0, which is this same item.
			if (menuItems[menuIndex] == LandOnFire.MenuOption[0]) {
				if (soundOn) {
					soundOn = false;
					LandOnFire.MenuOption[0] = LandOnFire.Localization.getText(27);
					LandOnFire.StopMusic();
				} else {
					soundOn = true;
					LandOnFire.MenuOption[0] = LandOnFire.Localization.getText(17);
					LandOnFire.ReplayMusic();
				}
				try {
					saveScores();
				} catch (Exception e) {
				}
				setMenu(LandOnFire.MenuOption);
				refresh();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuOption[1]) {
				// resetHighScores saves the zeroed scores itself.
				resetHighScores();
				if (soundOn) {
					LandOnFire.MenuOption[0] = LandOnFire.Localization.getText(17);
				} else {
					LandOnFire.MenuOption[0] = LandOnFire.Localization.getText(27);
				}
				setMenu(LandOnFire.MenuOption);
				LandOnFire.ReplayMusic();
				refresh();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuOption[2]) {
				// Leaving options saves the settings and returns to the resume or main menu.
				if (canResume) {
					showResumeMenu();
				} else {
					showMainMenu();
				}
				try {
					saveScores();
				} catch (Exception e) {
				}
				refresh();
				return;
			}
			if (menuItems[menuIndex] == LandOnFire.MenuMainResume[0]) {
				showLoadingMessage();

				menuImage = null;
				backBuffer = null;
				System.gc();
				// Resuming prepares the level and sets GameThread.running itself, instead of
				// creating a new GameThread.
				gameState.prepareLevel();

				GameThread.running = true;
				inMenu = false;
				needsClear = true;
				LandOnFire.StopMusic();
				return;
			}
		}
	}

	/**
	 * Shows the pause menu that offers resuming the game.
	 */
	public final void showResumeMenu() {
		canResume = true;
		// Reloads menu images because starting play set menuImage to null.
		loadImages();
		screenState = 5;
		setMenu(LandOnFire.MenuMainResume);
	}

	/**
	 * Replaces the menu with a single message and repaints.
	 */
	private void showLoadingMessage() {
		String[] tmp;
		tmp = new String[1];
		tmp[0] = LandOnFire.Localization.getText(32);
		// A one-item array matches no menu entry, so FIRE does nothing until setMenu runs. refresh
		// paints the message at once, before the heavy work that follows.
		menuItems = tmp;
		menuIndex = 0;
		refresh();
	}
}
