/*
 * Runs a full-screen canvas game in which a worker thread started by startGame loops in run. While
 * a stage change is pending, each pass runs one loading step; otherwise it ticks either the menu
 * or the game, and game ticks are throttled to frameDelay milliseconds. Static fields carry the
 * state shared with ArcticMenu and ArcticGame: openMenu and beginStage/advanceStage swap the menu
 * and the game, and while they do, phase is 1, so paint draws a loading bar and keyPressed drops
 * keys. A finished run's score goes through submitScore, which updates per-level bests, the
 * three-place rival ladder (recordScore, updateRecords) or the per-difficulty high-score table
 * (insertScore). saveGame and loadGame keep all of this in the record store "arctic" in one fixed
 * field order.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Abstract: music, mode, level and board access come from the abstract hooks below, and most game
 * state is static so that menu, game and loader code can reach it without a reference.
 */
abstract public class ArcticController extends FullCn implements Runnable {
	/**
	 * Minimum milliseconds per game tick; run sleeps for whatever part of this the tick did not
	 * use, giving at most about 6.7 ticks per second at 150.
	 */
	public static long frameDelay = 150;
	MultiPlayer multiPlayer;

	public static String[] labels;

	String[] defaultNames = { "XYZ", "QRS", "JKL", "UVW", "GHI" };
	
	static byte[][] riderStats = null;
	static byte[][] boardStats = null;

	static int maxScore = 0;
	
	
	/**
	 * Three bytes, written first in the saved record and read back first by loadGame.
	 */
	static byte[] boardUnlocked = new byte[3];
	static short[][] timeLimits = {{210,210,240},{210,210,210},{300, 270, 240}};
	
	public static final int[][] parTimes = {{180,180,180},{180,180,180},{210,195,210}};
	
	/**
	 * In submitScore, mode 0 records results from the first round onward; any other mode records
	 * only once round passes 2.
	 */
	public static byte mode = 0;
	
	public static boolean gameCompleted = false;
	
	public static byte round  = 0;

	public static byte currentIndex  = 0;
	public static byte difficulty  = 0;
	public static byte selectedIndex  = 0;
	/**
	 * Value 20 marks the player as not yet placed on the rival ladder; recordScore swaps it for a
	 * random shown rank of 5..24, and resetState restores 20.
	 */
	public static byte rank = 20;
    public static byte level = 0;

    public static boolean scoreMode = false;
	
	public static byte unlockLevel = 0;
	
	
	static boolean musicOn = true;

	static ArcticController instance = null;
	public static int fullWidth = 0;
	public static int fullHeight = 0;

	public static int canvasWidth = 0;

	public static int canvasHeight = 0;
	public static int colorWhite = 0xFFFFFF;

	public static int colorGray = 0x888899;
	public static int colorSilver = 0xDDDDDD;
	public static int colorDark = 0x8899AA;
	public static Random random = new Random();

	static ArcticGame game = null;

	static ArcticMenu menu = null;

	public static final Font smallFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public static final Font boldFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE );

	public static final Font titleFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static final Font normalFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	Display display = null;

	boolean dirty = false;
	static byte phase = 0;
	int lastAction = 0;

	/**
	 * The canvas size is fixed at 176x220 whatever the device reports; fullHeight adds the
	 * vertical padding twice plus 15 pixels.
	 */
	ArcticController(Display display) {
		this.display = display;
		setFullScreenMode(true);
		canvasWidth = 176;
		canvasHeight = 220;
		fullWidth = canvasWidth + ArcticGame.widthPadding;
		fullHeight = canvasHeight + (ArcticGame.heightPadding + ArcticGame.heightPadding) + 15;
		// Seeds every difficulty's table with defaultNames and descending scores: slot 0 gets
		// 100000 - 10000 = 90000, down to slot 4 with 50000.
		for (int i = 0; i < highNames.length; i ++) {
			for (int j = 0; j < highNames[i].length; j ++) {
				highNames[i][j] = defaultNames[j];
				highScores[i][j] = 100000 - (j + 1) * 10000;
			}
		}
		presetNames = new String[] {"F AUSTBO", "S FISHER", "W LUOMA", "R MATILLA", "I BACKMAN", "M JONSSON",
				"A FINCH", "T RICE", "G BLEILER"};
		display.setCurrent(this);
	}

	/**
	 * Busy-loops while running; each pass does at most one loader step and then one menu or game
	 * tick.
	 */
	public final void run() {
		while (running) {
			// Any Throwable from a pass is swallowed so that one bad frame never ends the thread.
			try {
				// While hidden the loop spins without sleeping until showNotify clears the flag.
				if (this.hidden) {
					continue;
				}
				if (this.transitioning) {
					int loadResult = this.advanceStage();
					this.refreshScreen();
					// advanceStage returns the stage after its increment, so steps 0..17 run on
					// successive passes and the flag clears when 19 comes back, one call after the
					// last case.
					if (loadResult > 18) {
						this.transitioning = false;
					}
				}
				// A live menu takes priority over the game; for 3000 ms after ArcticMenu.timeStamp
				// it is only repainted, not ticked, and this branch never sleeps.
				if (this.menu != null) {
					long now = System.currentTimeMillis();
					if (now - ArcticMenu.timeStamp < 3000) {
						if (!this.hidden) {
							repaint();
							serviceRepaints();
						}
						continue;
					}
					this.menu.onTick();
					continue;
				}
				if (this.game != null) {
					if (!this.game.paused) {
						this.game.update(this.game.boarder);
					}
					// Only tick is timed, not update; for example a 40 ms tick leads to a 110 ms
					// sleep, and a tick of 150 ms or more skips the sleep.
					long startTime = System.currentTimeMillis();
					this.game.tick();
					long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed < frameDelay) {
						Thread.sleep(frameDelay - elapsed);
					}
				}
			} catch (Throwable er) {
			}
		}
		
	}

	Throwable lastError = null;

	/**
	 * Runs once, guarded by initialized. The saved state is loaded before the subclass hooks run,
	 * and strings and fonts are loaded before the first menu is built. The worker thread starts
	 * last, so run already sees a menu. menuReady keeps the result of the first resource load so
	 * showNotify can retry it.
	 */
	public final void startGame() {
		try {
			if (!initialized) {
				this.initialized = true;
				loadGame();
				if (this.visible) {
					this.instance.startNewGame();
					this.instance.setMode(0);
				}
				Text.loadStrings();
				Text.loadFontImages();
				Text.loadFontData();
				ArcticController.menu = ArcticMenu.getInstance((byte)0);
				ArcticMenu.timeStamp = System.currentTimeMillis();
				this.refreshScreen();
				menuReady = this.menu.loadResources();
				ArcticController.phase = 0;
				new Thread(this).start();
			}
		} catch (Throwable er) {
			System.out.println("FIRST TIME "+er);
		}
	}
	int roundCount = 0;
	boolean loaded = false;
	/**
	 * Arms the staged loader: run then calls advanceStage once per pass, step 2 builds the game
	 * from pendingMode, and ArcticGame.phase, the loading-bar width in paint, restarts at 0.
	 */
	public static final void beginStage(byte type) {
		transitioning = true;
		pendingMode = type;
		stage = 0;
		ArcticGame.phase = 0;
	}
	int lastRound = 0;
	long createdTime = System.currentTimeMillis();
	int tickCount = 0;
	long[] timings = new long[6];
	long lastTime = System.currentTimeMillis();
	
	/**
	 * One step per call, so the loading screen is repainted between steps; loadStep mirrors the
	 * step before the refresh. A step that throws is printed and still counted, so it is skipped
	 * rather than retried.
	 */
	public final int advanceStage() {
		loadStep = stage;
		refreshScreen();
		try {
			switch (stage) {
				case 0: {
					// Keeps phase at 1 and repaints off during the swap, so paint shows the
					// loading screen and keyPressed ignores keys until step 15 restores both.
					this.repaintsEnabled = false;
					this.phase = 1;
					System.gc();
					instance.pauseMusic();
					ArcticGame.phase = 0;
					menu.release();
					break;
				}
	
				case 1: {
					// The menu released in step 0 is dropped here, a pass later, so its memory can
					// be reclaimed before the game is built.
					menu = null;
					ArcticGame.phase = 0;
					Text.loadExtraFontImages();
					
					instance.refreshScreen();
					break;
				}
				
				case 2: {
					game = ArcticGame.getInstance(pendingMode, level);
					break;
				}
			
				case 3: {
					// Timing is cleared now and cleared again at step 15, after the slow board
					// loading and level start.
					game.lastTickTime = System.currentTimeMillis();
					game.pausedTime = 0l;
					break;
				}
	
				case 4: {
					game.boarder = Boarder.loadBoarder(selectedIndex, false);
					break;
				}
	
				case 5: {
					game.boarder.loadResources();
					break;
				}
	
				case 6: {
					game.boarder.parseFrames();
					break;
				}
	
				case 7: {
					game.boarder.parseLayout();
					
					break;
				}
	
				// Steps 8 to 12 each prepare one pose, 0 to 4, for the selected rider, spreading
				// the work over five passes.
				case 8: {
					game.boarder.setPose((byte)0, selectedIndex, false);
					
					break;
				}
	
				case 9: {
					game.boarder.setPose((byte)1, selectedIndex, false);
					break;
				}
				case 10: {
					game.boarder.setPose((byte)2, selectedIndex, false);
					break;
				}
				case 11: {
					game.boarder.setPose((byte)3, selectedIndex, false);
					break;
				}
				case 12: {
					game.boarder.setPose((byte)4, selectedIndex, false);
					break;
				}
				case 13: {
	
					game.boarder.loadImages(selectedIndex, false);
					
					break;
				}
				case 14: {
					// finishFlag is raised right after the level starts, before input and painting
					// return in step 15.
					game.startLevel(game.level, selectedIndex, (byte)0);
					this.game.finishFlag = true;
					break;
				}
				case 15: {
					
					this.repaintsEnabled = true;
					game.lastTickTime = System.currentTimeMillis();
					game.pausedTime = 0l;
					this.phase = 0;
					break;
				}
				case 16: {
					if (needsSave) {
						this.instance.pauseGame();
						needsSave = false;
					}
					// Resets the pause-menu cursor so that the first pause opens on the first
					// item.
					ArcticMenu.selection = 0;
					break;
				}
				case 17: {
					
					instance.setLevel(0);
					break;
				}
			}
		} catch (Throwable e) {
			System.out.println("Stage "+stage+":"+e);
		}
		stage ++;
		return stage;
	}

	/**
	 * Does nothing while hidden; serviceRepaints makes the paint finish before this returns, so
	 * each loading step is drawn before the next one starts.
	 */
	public final void refreshScreen() {
		if (!this.hidden) {
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	/**
	 * Returns 0 instead of throwing when the read fails, for example at end of stream.
	 */
	public static final byte readByteSafe(DataInputStream di) {
		byte result = 0;
		try {
			result = di.readByte();
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Gives 0..255 for a byte, -1 at end of stream, and 0 if the read throws.
	 */
	public static final int readUnsignedByteSafe(DataInputStream di) {
		int result = 0;
		try {
			result = di.read();
		} catch (Throwable t) {
		}
		return result;
	}

	public static final short readShortSafe(DataInputStream di) {
		short result = 0;
		try {
			result = di.readShort();
		} catch (Throwable t) {
		}
		return result;
	}

	/**
	 * Swallows every exception, including the one a null stream causes.
	 */
	public static final void closeStream(DataInputStream stream) {
		try {
			stream.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Holds progress text from submitScore and exception text from openMenu.
	 */
	static String statusMessage = "";

	boolean editing = false;

	static boolean transitioning = false;
	byte editMode = -1;
	static int stage = 0;

	/**
	 * A score of -1000 means the player quit score mode from the pause menu and goes to menu 1.
	 * Otherwise, in score mode the run updates the per-level best and the round results and opens
	 * menu 10 or 6. In any other case the score goes into the high-score table, opening entry menu
	 * 20 with currentIndex at the new slot, or menu 19 if it did not place.
	 */
	public static final void submitScore(int score, int time) {
		System.gc();
		statusMessage = "2";
		if (score == -1000) {
			scoreMode = false;
			openMenu((byte)1);
		} else {
			// When the incoming run is the third (round is still 2 before the increment),
			// roundScores is reallocated to zeros for the next three rounds.
			if (round == 2) {
				roundScores = new int[3];
			}
			if (scoreMode) {
				// The best only changes on a strictly higher score, so a tie keeps the earlier
				// time.
				if (score > bestScores[difficulty][level]) {
					bestScores[difficulty][level] = score;
					bestTimes[difficulty][level] = time;

				}
				round++;
				if (mode == 0 || round > 2) {
					// Maps rounds to slots: rounds 1 and 2 use slots 0 and 1, and rounds 3, 4 and
					// 5 use slots 0, 1 and 2. For example, in mode 1 the first recorded round is
					// 3, which goes to slot 0.
					int roundSlot = round - 3;
					if (round < 3) {
						roundSlot = round - 1;
					}
					roundScores[roundSlot] = score;
					roundTimes[roundSlot] = time;
					// maxScore only ever grows here, so the ladder gets the best of these rounds
					// and of any earlier maximum.
					for (int i = 0; i < roundScores.length; i ++) {
						int value = roundScores[i];
						if (maxScore < value) {
							maxScore = value;
						}
					}
					recordScore(maxScore);
				}
				// Reads as (mode 0 and round below 3) or round above 2. For example, mode 1 after
				// round 1 goes to menu 6, and every mode from round 3 on goes to menu 10.
				if (mode == 0 && round < 3 || round > 2) {
					openMenu((byte)10);
				} else {
					openMenu((byte)6);
				}
			} else {
				
				byte rankInserted = insertScore(score);
				if (rankInserted != -1) {
					currentIndex = rankInserted;
					openMenu((byte)20);
					ArcticMenu.focus = 0;
				} else {
					openMenu((byte)19);
				}
			}
		}
		statusMessage = "after menu "+ArcticGame.instance;
		instance.lastAction = 0;

	}
	/**
	 * Phase 1 and busy make paint show the loading bar and keyPressed drop keys during the swap.
	 * The game is released and dropped, with collections between steps, before the new menu is
	 * built, so both never hold resources at once. The setPhase calls mark progress along the bar.
	 */
	public static final void openMenu(byte menuId) {
		try {
			ArcticGame.phase = 0;
			System.gc();
			System.gc();
			ArcticGame.setPhase(0);
			busy = true;
			phase = 1;
			ArcticGame.setPhase(10);
			game.release();
			game = null;
			System.gc();
			ArcticGame.setPhase(20);
			menu = ArcticMenu.getInstance(menuId);
			ArcticGame.setPhase(30);

			instance.refreshScreen();
			ArcticGame.setPhase(50);
			menu.loadResources();
			phase = 0;
			busy = false;
		} catch (Throwable e) {
			statusMessage = "EXCEPTION:"+e;
		}
	}

	/**
	 * Phase 0 draws the menu or the unpaused game. Any other phase draws the loading screen, whose
	 * grey bar is ArcticGame.phase pixels wide inside a 100-pixel frame. A paused game gets its
	 * pause screen drawn over everything.
	 */
	public final void paint(Graphics graphics) {
		try {
			if (phase == 0) {
			if (this.menu != null) {
				menu.paint(graphics);
			} else if (!ArcticController.game.paused) {
				
				// Layers are drawn world first, HUD last, and the HUD is left out while
				// ArcticGame.state is -1.
				ArcticController.game.paint(ArcticController.game.boarder, graphics);
				ArcticController.game.drawOverlay(graphics,ArcticController.game.boarder);
				ArcticController.game.drawCoins(graphics);
				ArcticController.game.drawStatusText(ArcticController.game.boarder, graphics);
				ArcticController.game.drawProgressBar(ArcticController.game.boarder, graphics);
				if (ArcticGame.state != -1) {
					
					ArcticController.game.drawHud(ArcticController.game.boarder, graphics);
				}
				
			}
		} else {
				graphics.setColor(0x113355);
				graphics.fillRect(0, 0, canvasWidth, canvasHeight+25);
				Text.drawStringCentered(graphics, labels[7], this.canvasHeight / 2 - Text.glyphHeight, false);
				graphics.setColor(colorGray);
				graphics.fillRoundRect(this.getWidth() / 2 - 50, this.getHeight() - 30, ArcticGame.phase, 20, 10, 10);
				graphics.setColor(0xC60913);
				graphics.drawRoundRect(this.getWidth() / 2 - 50, this.getHeight() - 30, 100, 20, 10, 10);
			}
			if (ArcticGame.instance != null && ArcticGame.instance.paused) {
				graphics.setClip(0, 0, canvasWidth, canvasHeight+25);
				graphics.setColor(0x113355);
				graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight+25);

				// While editing, the screen asks for confirmation with labels 58 to 60; otherwise
				// it lists resume, music, the label-80 item and, in score mode only, the label-79
				// item.
				if (editing) {
					Text.drawStringCentered(graphics, labels[58], 75, ArcticGame.instance.isMenuItem(1));
					Text.drawString(graphics, labels[59], 0, canvasHeight - Text.glyphHeight, true);
					Text.drawStringRight(graphics, labels[60], canvasWidth, canvasHeight - Text.glyphHeight, true);
				} else {
					Text.drawStringCentered(graphics, labels[29], 31, true);
					// The music item shows label 49 while music is on and 50 while it is off;
					// menuItems is rebuilt on every paint to match.
					int musicIndex = 49;
					if (!musicOn) {
						musicIndex = 50;
					}
					ArcticMenu.menuItems = new byte[] {8, (byte)musicIndex};
					Text.drawStringCentered(graphics, labels[8], 60, ArcticGame.instance.isMenuItem(0));
					Text.drawStringCentered(graphics, labels[musicIndex], 75, ArcticGame.instance.isMenuItem(1));
					Text.drawStringCentered(graphics, labels[80], 90, ArcticGame.instance.isMenuItem(2));
					if (scoreMode) {
						Text.drawStringCentered(graphics, labels[79], 105, ArcticGame.instance.isMenuItem(3));
					}
					Text.drawString(graphics, labels[33], 0, canvasHeight - Text.glyphHeight, true);
				}
			}
		} catch (Throwable t) {
		}
		graphics.setColor(0xC60913);
	}
	static boolean inputEnabled = false;
	int lastKey = -1;
	int prevKey = -1;
	/**
	 * Keys are dropped while ArcticMenu.stage is 0, during a swap (phase 1) or while inputEnabled
	 * is false. Otherwise they go to the menu if there is one, then to the running game, and last
	 * to the pause menu.
	 */
	public final void keyPressed(int key) {
		try {
			if (ArcticMenu.stage == 0 || phase == 1) return;
			if (!this.inputEnabled) return;
			
			if (menu != null) {
				menu.handleKey(key);
				return;
			}
			if (!ArcticGame.instance.paused) {
				// Key code -6 pauses instead of reaching the game.
				if (key == -6) {
					ArcticGame.instance.setPaused(ArcticGame.instance.boarder, true);
				} else {
					game.onKey(game.boarder, key);
				}
				// pressing '*', '1', '3' in a row submits a random score
				switch (key) {
					
					case (KEY_NUM3) : {
						if (prevKey == KEY_STAR && lastKey == KEY_NUM1) {
							submitScore(randomPercent() * 10000 + 111, 100);
						}
						break;
					}
				}
				// The two-key history is only kept while the game runs, so pause-menu keys don't
				// count towards the sequence.
				prevKey = lastKey;
				lastKey = key;
				return;
			}
		
			// The cursor ranges over 0..2, or 0..3 in score mode, where the extra fourth item is
			// drawn.
			int maxFocus = !scoreMode?2:3;
			if ((key == KEY_NUM8 || key == -2) && ArcticMenu.selection < maxFocus) {
				ArcticMenu.selection ++;
			} else if ((key == KEY_NUM2 || key == -1) && ArcticMenu.selection > 0) {
				ArcticMenu.selection --;
			}  else if ((key == -5 || key == -6 || key == -7)) {
				if (!editing) {
					// Outside the confirmation, -7 is ignored; -5 and -6 pick the item under the
					// cursor.
					if (key ==  -7) {
						// Do nothing
					} else if (ArcticMenu.selection == 0) {
						ArcticMenu.selection = 0;
						ArcticGame.instance.setPaused(ArcticGame.instance.boarder, !ArcticGame.instance.paused);
					} else if (ArcticMenu.selection == 1){
						musicOn = !musicOn;
						try {
							if (!musicOn) {
								instance.pauseMusic();
							} else {
								instance.setMode(4);
							}
						} catch (Throwable e) {
						}
						ArcticMenu.menuItems = null;
						return;
					} else if (ArcticMenu.selection == 2){
						// Items 2 and 3 don't act at once: they open the confirmation, and
						// editMode records which action a -6 will carry out.
						editing = true;
						ArcticMenu.selection = 0;
						editMode = 0;
					} else {
						editing = true;
						editMode = 1;
						ArcticMenu.selection = 0;
					}
				} else {
					// In the confirmation, -7 backs out, and -6 either submits a zero score
					// (editMode 0) or quits score mode through the -1000 value.
					if (key == -7) {
						editing = false;
					} else if (key == -6) {
						if (editMode == 0) {
							submitScore(0, 0);
							editing = false;
						} else {
							submitScore(-1000, 0);
							editing = false;
							scoreMode = false;
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Releases go to the menu or the game with none of the phase or input checks that keyPressed
	 * applies.
	 */
	public final void keyReleased(int key) {
		try {
			if (menu != null) {
				menu.onEvent(key);
			} else {
				game.applyInput(game.boarder, key);
			}
		} catch (Throwable t) {
		}
	}
	
	static boolean needsSave = false;
	/**
	 * Sets recordPending and pauses the game when one exists, so a return finds the pause screen.
	 */
	public final void pauseGame() {
		this.recordPending = true;
		if (game != null) game.setPaused(game.boarder, true);
	}
	static boolean recordPending = false;
	/**
	 * Retries the menu resource load if it failed during startGame, then clears hidden so that run
	 * resumes work.
	 */
	public final void showNotify() {
		if (ArcticMenu.instance != null && !this.menuReady) ArcticMenu.instance.loadResources();
		if (hidden) {
			hidden = false;
		}
	}

	/**
	 * Volatile because the UI callbacks write it and the worker thread polls it in a loop.
	 */
	static volatile boolean hidden = false;

	static boolean visible = true;
	static boolean repaintsEnabled = true;
	/**
	 * visible stays false from here on, so startGame, if it has not run yet, skips startNewGame
	 * and setMode. Music is paused only when a menu instance exists, and the game is paused as
	 * well.
	 */
	public final void hideNotify() {
		
		try {
			this.visible = false;
			this.hidden = true;
			
			if (ArcticMenu.instance != null) pauseMusic();
		try {
			Thread.yield();
			System.gc();
			try {
				pauseGame();
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
		}
		} catch (Throwable error) {
		}
	}

	/**
	 * Finds the first entry the score strictly beats, shifts the lower entries down one place
	 * (dropping the last) and puts in the score under "AAA". With 90000..50000, a score of 75000
	 * takes slot 2, 70000 and 60000 move down, and 50000 drops out. Returns -1 if it places
	 * nowhere.
	 */
	public static final byte insertScore(int score) {
		for (int i = 0; i < highScores[difficulty].length; i ++) {
			if (score > highScores[difficulty][i]) {
				for (int j = highScores[difficulty].length -1 ; j > i; j --) {
					highScores[difficulty][j] = highScores[difficulty][j -1];
					highNames[difficulty][j] = highNames[difficulty][j -1];
				}
				highScores[difficulty][i] = score;
				highNames[difficulty][i] = "AAA";
				return (byte)i;
			}
		}
		return -1;
	}

	static boolean busy = false;

	static boolean running = true;
	static boolean initialized = false;
	static Thread worker = null;
	static boolean menuReady = false;

	public abstract Boarder getBoard();
	public abstract void setLevel(int level);

	public abstract void startNewGame();

	public abstract void updateScreen();

	static int loadStep = 0;

	public abstract void setMode(int index);


	public abstract void pauseMusic();
	public abstract void shutdown();

	static byte pendingMode = 0;

	static int[][] initialScores = {{75000, 75000, 200000},{150000, 150000, 150000},{40000, 100000, 150000}};

	static int[] roundScores = new int[3];
	
	static int[][] bestScores = new int[3][3];

	static int[] roundTimes = new int[3];
	
	static int[][] bestTimes = new int[3][3];

	public static final String pickName(String[] sources, String excludedName) {
		boolean found = false;
		String result = "";
		while (!found) {
			// randomPercent() is 0..99, and with nine preset names the divisor is 100 / 8 = 12, so
			// the index is 0..8 (99 / 12 = 8). Loops until a name is found that is neither excludedName
			// nor already in sources, so there must always be more candidates than excluded names.
			int index = randomPercent() / (100 / (presetNames.length -1));
			result = presetNames[index];
			if (!result.equals(excludedName)) {
				boolean contains = false;
				for (int i = 0; i < sources.length; i ++) {
					if (result.equals(sources[i])) {
						contains = true;
					}
				}
				if (!contains) {
					found = true;
				}
			}
		}
		return result;
	}

	/**
	 * Each pick avoids the player's name and every name now in topNames, including picks made just
	 * before it, so the three rivals end up different.
	 */
	private static final void assignNames(String excludedName) {
		topNames[0] = pickName(topNames, excludedName);
		topNames[1] = pickName(topNames, excludedName);
		topNames[2] = pickName(topNames, excludedName);
	}

	/**
	 * Builds the player's ladder name as the first initial plus everything from the header's first
	 * space on, so "ABC DEF" becomes "A DEF", in the same form as presetNames. Then the rivals'
	 * scores rise, rivals are renamed on the first recorded round, and the player moves up.
	 */
	public static final void recordScore(int score) {

		try {
			int split = ArcticMenu.headers[selectedIndex].indexOf(' ');
			String playerName = ArcticMenu.headers[selectedIndex].charAt(0) + "" + ArcticMenu.headers[selectedIndex].substring(split, ArcticMenu.headers[selectedIndex].length());

			updateRecords();
			if ((mode == 0 && round == 1) || round == 3) {
				assignNames(playerName);
			}

		byte lastRank = rank;
		for (int i = 0; i < topScores.length; i ++) {
			// The player's own slot is never a target; beating slot i makes it the new rank. The
			// loop ends right after the move, and the lower entries shift down.
			if (score > topScores[i] && rank != i) {
				rank = (byte)i;
				// If the player leaves an old top-3 slot, that slot first gets a fresh rival name
				// before the shift runs.
				if (lastRank != rank && lastRank < 3) {
					topNames[lastRank] =  pickName(topNames, playerName);
				}
				for (int j = topScores.length -1 ; j > i; j --) {
					topScores[j] = topScores[j -1];
					topNames[j] = topNames[j -1];
				}
				i = topScores.length;
			}
			// Reaching the player's own slot without beating anything above ends the search, so
			// the rank never gets worse here.
			if (i == rank) {
				i = topScores.length;
			}
		}

		// Only ranks 0..2 are stored on the ladder; an unplaced player gets a random shown rank
		// instead.
		if (rank < 3) {
			topScores[rank] = score;
			topNames[rank] = playerName;
		} else {
			if (rank == 20) {
				rank = (byte)(5 + randomPercent() / 5);
			}
		}
		} catch (Throwable t) {
		}
	}

	static int passCount = 0;
	static int elapsed = 0;
	static int[][] highScores = new int[3][5];

	static String[][] highNames = new String[3][5];

	static byte lastRank = 0;

	// Rival scores grow with the round and level
	private static void updateRecords() {
		// Third place is raised to at least initialScores[difficulty][level] unless the player
		// holds it.
		int initialScore = initialScores[difficulty][level];
		if (initialScore > topScores[2] && rank != 2) {
			topScores[2] = initialScore;
		}
		// The first-place target is third place plus percent times (round + level) times 200. For
		// example, at round 1, level 0 and a percent of 50 it is third plus 10000.
		int candidate = topScores[2] + (randomPercent() * ((round + level) * 100)) * 2;
		
		if (topScores[0] < candidate && rank != 0) {
			topScores[0] = candidate;
		}
		
		candidate = topScores[2] + (randomPercent() * ((round + level) * 100));
		
		// Draws the second-place target again until it lies between third and first place; when
		// round + level is 0 the target equals third place, which passes at once.
		while (candidate > topScores[0] || candidate < topScores[2]) {
			
			candidate = topScores[2] + (randomPercent() * ((round + level) * 100));
		}
		if (topScores[1] < candidate && rank != 1) {
			topScores[1] = candidate;
		}
	}

	static int[] topScores = new int[3];
	static String[] presetNames = null;

	static String[] topNames = new String[3];

	static int initialScore = 40000;

	/**
	 * Serialises to bytes first and then stores them as the single record of "arctic" through
	 * writeRecord. Any failure leaves the stored record as it was.
	 */
	static final void saveGame() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		try {
			for (int i = 0; i < boardUnlocked.length; i ++) {
				dos.writeByte(boardUnlocked[i]);
			}
			for (int i = 0; i < bestScores.length; i ++) {
				for (int j = 0; j < bestScores.length; j ++) {
					dos.writeInt(bestScores[i][j]);
					dos.writeInt(bestTimes[i][j]);
				}
			}
			dos.writeByte(level);
			dos.writeByte(unlockLevel);
			dos.writeBoolean(gameCompleted);
			dos.writeBoolean(musicOn);
			for (int i = 0; i < highScores.length; i ++) {
				for (int j = 0; j < highScores[i].length; j ++) {
					dos.writeInt(highScores[i][j]);
				}
				for (int j = 0; j < highNames[i].length; j ++) {
					dos.writeUTF(highNames[i][j]);
				}
			}
	
			final byte[] bytes = baos.toByteArray();
	
			writeRecord(bytes, "arctic");
	
			dos.close();
		} catch (Exception error) {
			
		}
	}

	/**
	 * The store is opened without create, so on a first run the open throws and every field keeps
	 * its default. A read that fails partway keeps the fields read up to that point. The store is
	 * always closed in finally.
	 */
	public static final void loadGame() {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("arctic", false);
	
			if (rs != null) {
				// Record 1 is the one writeRecord adds to an empty store and overwrites later.
				final byte[] bytes = rs.getRecord(1);
	
				bais = new ByteArrayInputStream(bytes);
				dis = new DataInputStream(bais);
	
				// Read order must match saveGame exactly: 3 stat bytes, then best score and best
				// time interleaved per cell, level, unlockLevel, completion, music, then per difficulty five
				// scores followed by five names.
				for (int i = 0; i < boardUnlocked.length; i ++) {
					boardUnlocked[i] = dis.readByte();
					
				}
				
				for (int i = 0; i < bestScores.length; i ++) {
					for (int j = 0; j < bestScores.length; j ++) {
						bestScores[i][j] = dis.readInt();
						bestTimes[i][j] = dis.readInt();
					}
				}
				level = dis.readByte();
				unlockLevel = dis.readByte();
				gameCompleted = dis.readBoolean();
				musicOn = dis.readBoolean();
				for (int i = 0; i < highScores.length; i ++) {
					for (int j = 0; j < highScores[i].length; j ++) {
						highScores[i][j] = dis.readInt();
					}
					for (int j = 0; j < highNames[i].length; j ++) {
						highNames[i][j] = dis.readUTF();
					}
				}
				
				dis.close();
	
				dis = null;
				bais = null;
			}
		} catch (Throwable e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Throwable e) {
				} finally {
					rs = null;
				}
			} else {
				rs = null;
			}
		}
	}

	/**
	 * An empty store gets the data as its first record; otherwise record 1 is overwritten, so the
	 * store holds one current record.
	 */
	public static final void writeRecord(byte[] data, String name) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);

			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception rse) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
				} finally {
					recordStore = null;
				}
			} else {
				recordStore = null;
			}
		}
	}

	/**
	 * rank goes back to 20 so that the next recordScore treats the player as unplaced.
	 */
	public static final void resetState() {
		round = 0;
		currentIndex = 0;
		rank = 20;
	}

	/**
	 * Minutes are not wrapped and seconds are padded to two digits, so 125 gives "2:05" and 3605
	 * gives "60:05".
	 */
	public static final String formatTime(int secElapsed) {
		int mins = secElapsed / 60;
		int secs = secElapsed % 60;
		String secString = new StringBuffer().append(secs).toString();

		if (secs < 10) {
			secString = new StringBuffer().append("0").append(secs).append("").toString();
		}

		return new StringBuffer().append(mins).append(":").append(secString).toString();
	}

	/**
	 * The remainder lies in -999..999, its absolute value in 0..999, and dividing by 10 gives
	 * 0..99.
	 */
	public static final int randomPercent() {
		return Math.abs((random.nextInt()) % 1000) / 10;
	}
	/**
	 * Reads a 16-bit slot count, then for each slot a 32-bit length followed by that many bytes.
	 * On failure it returns the array filled so far, with null in the slots not reached, or null
	 * if the count itself could not be read.
	 */
	public static final byte[][] loadResource(String resourceName) {
		byte[][] dataArray = null;
		try {
			final InputStream inputStream = instance.getClass().getResourceAsStream(resourceName);
			final DataInputStream dataInputStream = new DataInputStream(inputStream);
			final short numSlots = dataInputStream.readShort();

			dataArray = new byte[numSlots][];

			for (int i = 0; i < numSlots; i ++) {
				final byte[] bytes = new byte[dataInputStream.readInt()];
			
				dataInputStream.readFully(bytes);
				dataArray[i] = bytes;
			}
			inputStream.close();
			return dataArray;
		} catch (Throwable throwable) {
			return dataArray;
		}
	}

	// Inserts the second image's data into the first one at the stored division point
	public static final Image combineImage(byte[] imageBytes, byte[] insertBytes) {
		Image image = null;
		loadStep = 100;
		instance.refreshScreen();
		try {
			final ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
			final DataInputStream dis = new DataInputStream(bais);
			
			// The first blob holds its length, the insertion offset and then the bytes; the second
			// holds its length and then the bytes.
			final byte[] data = new byte[dis.readInt()];
			final int divisionPoint = dis.readInt();
			dis.read(data);
			dis.close();
			loadStep = 101;
			instance.refreshScreen();
			final ByteArrayInputStream bais2 = new ByteArrayInputStream(insertBytes);
			final DataInputStream dis2 = new DataInputStream(bais2);
			
			final byte[] data2 = new byte[dis2.readInt()];
			loadStep = 102;
			instance.refreshScreen();

			
			dis2.read(data2);
			loadStep = 103;
			instance.refreshScreen();

			
			final byte[] finalData = new byte[data.length + data2.length];
			loadStep = 104;
			instance.refreshScreen();

			// The result is the first blob up to the offset, then all of the second blob, then the
			// rest of the first. For example, with 100 and 30 bytes and an offset of 10, the
			// insert fills 10..39 and the tail fills 40..129.
			System.arraycopy(data, 0, finalData, 0, divisionPoint);
			loadStep = 105;
			instance.refreshScreen();

			System.arraycopy(data2, 0, finalData, divisionPoint, data2.length);
			loadStep = 106;
			instance.refreshScreen();

			System.arraycopy(data, divisionPoint, finalData, divisionPoint + data2.length, data.length - divisionPoint);
			loadStep = 107;
			instance.refreshScreen();

			loadStep = 108;
			instance.refreshScreen();
			// Any failure, including decoding, leaves image null; loadStep 100 to 108 marks each
			// step for the loading screen.
			image = Image.createImage(finalData, 0, finalData.length);
		} catch (Throwable t) {
		}
		return image;
	}
	private final static String[] mimeTypes = new String[] {"audio/midi"};
	

}
