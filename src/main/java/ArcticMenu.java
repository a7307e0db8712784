/*
 * Draws and drives a set of menu, choice, result and high-score screens, picked by the byte field
 * state, on a single shared instance. getInstance builds the instance, which decodes three images
 * from resource "/m". loadResources must then finish before the other screens are painted: it
 * parses the event table from "/r", decodes the remaining images and builds string tables from
 * ArcticController.labels. paint clears the canvas, and drawScreen calls one draw method plus
 * drawFooter for the current state. handleKey and cancel move focus, selection and scroll and
 * switch screens through setState. onTick leaves the opening screen on its first call and, on the
 * results screen, ends a six-second spinner by picking a random event whose stat changes handleKey
 * applies in state 8.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used as one instance through getInstance; release drops it. Most layout is computed from
 * ArcticController.canvasWidth and canvasHeight and from the sizes of the decoded images, so those
 * images must exist before any draw method runs.
 */
public class ArcticMenu {

    /**
     * Set on the first getInstance call and cleared by release. The next getInstance after that
     * builds a fresh instance and decodes its images again.
     */
    static ArcticMenu instance = null;
    /**
     * Indexed by the icon id fields below. The constructor decodes iconBack, iconPanel and
     * iconOff, and loadResources decodes the other twelve ids up to 14. A slot that has not been
     * decoded yet reads as null.
     */
    Image[] icons = new Image[17];
    static long timeStamp = 0;
    /**
     * Stays 0 until the first onTick, which opens the main list (state 1) and increments it. Later
     * ticks take the other branch while it stays nonzero. Being static, it keeps its value across
     * release.
     */
    static byte stage = 0;
    /**
     * Letters offered in name entry, picked by focus: 0 gives 'A', 25 gives 'Z' and 26 gives '<',
     * which handleKey treats as a step back.
     */
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ<";
    /**
     * Top y of the first menu row for drawMenuItems. Each list screen sets it only when it
     * rebuilds menuItems, and drawStats reads whatever position the last list left here.
     */
    static short textY = 0;
    /**
     * Nonzero while the results spinner runs. It is set when a nonzero row is confirmed in state
     * 6, read by drawSpinner for elapsed time, and cleared by onTick after 6000 ms or by handleKey
     * in state 21. While it is set, key -7 is ignored and confirms in state 6 do nothing.
     */
    long startTime = 0;
    /**
     * Frame numbers into iconData and slots in icons; createIcon(id) decodes frame id into an
     * Image.
     */
    byte iconBack = 0;
    byte iconPanel = 1;
    byte iconOn = 2;
    byte iconArrow = 3;
    byte iconOff = 4;
    byte iconFill = 5;
    byte iconCheck = 6;
    byte iconIndex = 7;
    byte iconStar = 8;
    byte iconDone = 9;
    byte iconSlot = 10;
    byte iconPlus = 11;
    byte iconMinus = 12;
    byte iconAlt = 13;
    byte iconCenter = 14;
    /**
     * Vertical anchor for most screen text, set in the constructor to half the height left over
     * after iconBack. A 208 pixel canvas with a 48 pixel image gives (208 - 48) / 2 = 80.
     */
    static int baseY = 0;

    /**
     * Event texts filled by loadLabels and indexed [row][subIndex]. Each row holds rowCounts[row]
     * main entries followed by further entries. deltaA, deltaB and deltaC hold the three stat
     * changes for the same entry.
     */
    String[][] labelTable = null;
    byte[][] deltaA = null;
    byte[][] deltaB = null;
    byte[][] deltaC = null;
    /**
     * Number of main entries per row. onTick picks among them when randomPercent() returns more
     * than 40, and among the later entries otherwise.
     */
    byte[] rowCounts = null;
    /**
     * Entry within labelTable[row] that onTick picks; drawStats shows it and handleKey applies it
     * in state 8.
     */
    byte subIndex = 0;
    /**
     * Position 0 to 2 of the letter being edited in name entry; reaching 3 finishes the entry.
     */
    byte charPos = 0;
    /**
     * Pixels the scrolling text has moved, in steps of scrollStep. drawMessage, drawCourseSelect,
     * drawCourseIntro and the scroll marks in drawFooter all read it.
     */
    static int scrollOffset = 0;
    /**
     * Largest allowed scrollOffset; 0 means nothing scrolls. drawMessage raises it on a paint at
     * offset 0, and cancel resets it.
     */
    static int maxScroll = 0;

    /**
     * Label ids of the current vertical list, used as indexes into ArcticController.labels. null
     * tells the list screens to rebuild it on their next paint.
     */
    public static byte[] menuItems = null;
    /**
     * Row in the vertical list. moveUp and moveDown keep it within menuItems, and setState resets
     * it.
     */
    public static byte selection = 0;
    /**
     * Choice on a left/right screen. handleKey wraps it within 0..focusLimit, and several screens
     * use it as a table index.
     */
    public static byte focus = 0;
    /**
     * Screen id. drawScreen paints by it, and handleKey and cancel choose the next one; change it
     * through setState so the list and cursors reset.
     */
    public byte state = 0;

    /**
     * Three-entry tables copied from ArcticController.labels by loadResources. headers is indexed
     * by rider focus or selectedIndex, optionLabels by [selectedIndex][focus], and the row tables
     * by difficulty, level or focus, each 0 to 2.
     */
    static String[] headers = null;
    String[][] optionLabels = null;
    String[] rowTitles = null;
    String[] rowLabels = null;
    String[] rowHints = null;
    String[] rowSubs = null;
    String[] rowNotes = null;

    /**
     * Twelve points of the spinner's long hand, relative to the spinner origin, in clock order
     * starting at the left. The pivot is (22, 22), so index 3 at (22, 1) points straight up and
     * index 9 at (22, 42) straight down.
     */
    byte[] clockX = {1, 5, 13, 22, 32, 38, 42, 38, 32, 22, 13, 5};
    byte[] clockY = {22, 13, 5, 1, 5, 13, 22, 30, 38, 42, 36, 30};
    /**
     * Twelve end points of the short hand around the same pivot: index 3 at (22, 8) is up and
     * index 0 at (8, 22) is left.
     */
    byte[] handX = {8, 12, 15, 22, 30, 33, 35, 33, 30, 22, 15, 12};
    byte[] handY = {22, 15, 10, 8, 10, 15, 22, 28, 32, 35, 32, 28};

    /**
     * Row of the results list confirmed in state 6, used as the labelTable row; row 0 continues
     * without an event.
     */
    byte row = 0;
    /**
     * Highest focus for the screen drawn last. Each screen sets it while painting, so left and
     * right keys use the limit of the screen on display.
     */
    byte focusLimit = 0;

    /**
     * Raw image frames from resource "/m". loadResources sets this to null at its end, so
     * createIcon works only before that.
     */
    byte[][] iconData = null;

    /**
     * Blink clock for the intro label: drawIntro flips blinkOn when more than 300 ms have passed.
     */
    long blinkTime = 0;
    /**
     * Start of the intro's 5000 ms wait. handleKey sets it on entering state 22, and drawIntro
     * restarts it when it unlocks a board but stays on the intro.
     */
    long hintTime = 0;
    boolean blinkOn = true;
    /**
     * Set by drawFooter: true when no right-hand label was drawn. handleKey then ignores key -7,
     * so back acts only where the footer shows a right-hand label.
     */
    boolean labelVisible = false;
    /**
     * Chosen by drawLevelResult in its first-rounds branch and read by handleKey in state 12,
     * which either clears the scores and replays or saves and moves on.
     */
    boolean retry = false;
    /**
     * Short-hand index of the spinner, from 0 up to 10 while it runs; handleKey sets it to 0 on
     * every key.
     */
    int step = 0;
    /**
     * pressTime marks the start of the current one-second flash cycle in state 7, and pressCount
     * counts the cycles; after 8 the bars stop flashing. handleKey resets the count.
     */
    long pressTime = 0;
    int pressCount = 0;
    /**
     * Stat changes applied by the last event, one per bar of drawRiderSelect. A slot stays 0 where
     * the change was dropped because it would leave the range 0..5.
     */
    byte[] adjust = new byte[3];
    /**
     * Set by markDirty during a paint. drawScreen clears it first and, if a screen set it, draws
     * the cursor mark afterwards.
     */
    boolean redraw = false;

    /**
     * Pixels moved per up or down key on scrolling text, and the height drawMessage subtracts when
     * computing maxScroll.
     */
    static byte scrollStep = 11;



    /**
     * setState runs first, so a start state other than the field's initial 0 clears the shared
     * list fields. loadFrames must run before createIcon, and baseY needs iconBack decoded.
     */
    private ArcticMenu(byte state) {
        setState(state);
        loadFrames();
        // selection is static, so it is cleared here in case a previous instance left it set;
        // setState clears it only when the state actually changes.
        selection = 0;
        icons[iconBack] = createIcon(iconBack);
        icons[iconPanel] = createIcon(iconPanel);
        baseY = (ArcticController.canvasHeight - icons[iconBack].getHeight()) / 2;
        icons[iconOff] = createIcon(iconOff);
    }

    /**
     * Returns false as soon as ArcticController.hidden is found set between steps, leaving the
     * remaining images and tables unbuilt; returns true once all are built. iconData is dropped
     * only at the end, so after an early false return the frames are still held, but after a full
     * run no image can be decoded again.
     */
    public final boolean loadResources() {
        byte[][] stageData = ArcticController.loadResource("/r");
        if (ArcticController.hidden) {
            return false;
        }
        // Only element 5 of the "/r" resource is used here; loadLabels parses it into the event
        // tables.
        loadLabels(stageData[5]);
        // The other elements are dropped and collected before the images are decoded, which lowers
        // peak memory.
        stageData = null;
        System.gc();
        if (ArcticController.hidden) {
            return false;
        }
        ArcticGame.setPhase(60);
        ArcticGame.setPhase(70);
        icons[iconOn] = createIcon(iconOn);
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconArrow] = createIcon(iconArrow);
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconFill] = createIcon(iconFill);
        // statusMessage is replaced at several steps with a step name followed by
        // ArcticGame.logSuffix.
        ArcticController.statusMessage = new StringBuffer().append("Countries").append(ArcticGame.logSuffix).toString();
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconCheck] = createIcon(iconCheck);
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconStar] = createIcon(iconStar);
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconIndex] = createIcon(iconIndex);
        ArcticGame.setPhase(80);
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconSlot] = createIcon(iconSlot);
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconDone] = createIcon(iconDone);
        ArcticController.statusMessage = new StringBuffer().append("Do board ").append(ArcticGame.logSuffix).toString();
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconMinus] = createIcon(iconMinus);
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconAlt] = createIcon(iconAlt);
        ArcticGame.setPhase(90);
        ArcticController.statusMessage = new StringBuffer().append("Blue board ").append(ArcticGame.logSuffix).toString();
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconPlus] = createIcon(iconPlus);
        ArcticController.statusMessage = new StringBuffer().append("Clock ").append(ArcticGame.logSuffix).toString();
        if (ArcticController.hidden) {
            return false;
        }
        icons[iconCenter] = createIcon(iconCenter);
        ArcticController.statusMessage = new StringBuffer().append("After clock").append(ArcticGame.logSuffix).toString();
        // All fifteen image ids are decoded by this point, so the raw frames are released;
        // createIcon must not run after this.
        iconData = null;
        System.gc();
        if (ArcticController.hidden) {
            return false;
        }
        // The order is labels 16, 17, 15, so headers[0] is labels[16]. drawRiderSelect indexes
        // this table by focus, and drawSummary and drawLevelResult index it by selectedIndex.
        headers = new String[]{
            ArcticController.labels[16],
            ArcticController.labels[17],
            ArcticController.labels[15]
        };
        // drawBoardSelect indexes this as [selectedIndex][focus], with two entries per rider for
        // focus 0 and 1.
        optionLabels = new String[][]{
            {
                ArcticController.labels[18],
                ArcticController.labels[19]
            },
            {
                ArcticController.labels[20], ArcticController.labels[70]},
            {
                ArcticController.labels[71], ArcticController.labels[72]}
        };
        // rowTitles, rowLabels, rowHints, rowSubs and rowNotes each have three entries, matching
        // focus, difficulty and level values 0 to 2.
        rowTitles = new String[]{
            ArcticController.labels[30],
            ArcticController.labels[31],
            ArcticController.labels[32]
        };
        rowLabels = new String[]{
            ArcticController.labels[10],
            ArcticController.labels[9],
            ArcticController.labels[11]
        };
        if (ArcticController.hidden) {
            return false;
        }
        rowHints = new String[]{
            ArcticController.labels[12],
            ArcticController.labels[13],
            ArcticController.labels[14]
        };
        rowSubs = new String[]{
            ArcticController.labels[35],
            ArcticController.labels[36],
            ArcticController.labels[37]
        };
        rowNotes = new String[]{
            ArcticController.labels[38],
            ArcticController.labels[39],
            ArcticController.labels[40]
        };
        if (ArcticController.hidden) {
            return false;
        }

        return true;
    }

    /**
     * The state argument matters only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static final ArcticMenu getInstance(byte state) {
        if (instance == null) {
            instance = new ArcticMenu(state);
        }

        return instance;
    }

    /**
     * Does nothing when the state is unchanged, so repeating a setState keeps the list selection
     * and focus. State 19 starts with focus 2, which shows the third high-score table.
     */
    private final void setState(byte newState) {
        if (state != newState) {
            state = newState;
            // Clearing menuItems makes the next paint rebuild the menu list and reset textY.
            menuItems = null;
            selection = 0;
            focus = 0;
            if (state == 19) {
                focus = 2;
            }
        }
    }

    /**
     * The images go with the instance. Static fields such as stage, selection and baseY keep their
     * values for the next instance.
     */
    public final void release() {
        icons = null;
        instance = null;
        System.gc();
    }

    /**
     * On the first call it requests a paint and opens the main list. On later calls it enables
     * input, ends a spinner that has run for more than 6000 ms, and requests a paint.
     */
    public final void onTick() {
        if (stage == 0) {
            requestRepaint();
            setState((byte) 1);
            stage++;
        } else {
            ArcticController.inputEnabled = true;
            // Picks an event once the spinner in state 6 has run for six seconds. When
            // randomPercent() is above 40, the index falls among the first rowCounts[row] entries,
            // e.g. 60 * 5 / 100 = 3. Otherwise it falls among the later ones, e.g. with 8 entries,
            // 5 main entries and a result of 20: 5 + 20 * 3 / 100 = 5.
            if ((state == 6) && ((startTime > 0) && (System.currentTimeMillis() - startTime > 6000))) {
                if (ArcticController.randomPercent() > 40) {
                    subIndex = ((byte) (ArcticController.randomPercent() * rowCounts[row] / 100));
                } else {
                    subIndex = ((byte) (rowCounts[row] + ArcticController.randomPercent() * (deltaA[row].length - rowCounts[row]) / 100));
                }
                // State 8 shows the picked event. Clearing startTime stops the spinner and lets
                // key -7 act again.
                setState((byte) 8);
                startTime = 0L;
            }
            requestRepaint();
        }
    }

    private void loadFrames() {
        iconData = ArcticController.loadResource("/m");
    }

    /**
     * Decodes one frame with Image.createImage(byte[], int, int); iconData must still be held when
     * this runs.
     */
    private final Image createIcon(byte iconId) {
        return Image.createImage(iconData[iconId], 0, iconData[iconId].length);
    }

    /**
     * No repaint is requested while the controller is hidden.
     */
    public final void requestRepaint() {
        if (!ArcticController.hidden) {
            ArcticController.instance.repaint();
        }
    }

    /**
     * Draws nothing until loadResources has decoded iconFill, so earlier paints show only the flat
     * colour from paint. After that it draws a light 30 pixel band at the top with a dark fill
     * below, iconFill at y 29, iconOff from the vertical centre, iconBack 35 pixels lower and
     * iconPanel 3 pixels above the bottom, each centred across.
     */
    private final void drawBackground(Graphics graphics) {
        if (icons[iconFill] != null) {
            graphics.setColor(0xDDEEFF);
            graphics.fillRect(0, 0, ArcticController.canvasWidth, 30);

            graphics.setColor(0x113355);
            graphics.fillRect(0, 30, ArcticController.canvasWidth, ArcticController.canvasHeight);
            graphics.drawImage(icons[iconFill], 0, 29, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(icons[iconBack],
                    ArcticController.canvasWidth / 2 - icons[iconBack].getWidth() / 2,
                    ArcticController.canvasHeight / 2 + 35, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(icons[iconOff],
                    ArcticController.canvasWidth / 2 - icons[iconOff].getWidth() / 2,
                    ArcticController.canvasHeight / 2, Graphics.TOP | Graphics.LEFT);

            graphics.drawImage(icons[iconPanel],
                    ArcticController.canvasWidth / 2 - icons[iconPanel].getWidth() / 2,
                    ArcticController.canvasHeight - icons[iconPanel].getHeight() - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each screen pairs a draw method with a footer label id: 33 on lists and choice screens, 8 on
     * result screens, 59 on confirmations and -1 for none. Choice screens pass -10 when their draw
     * method reports a locked choice. Any value of 0 or less draws no left label, which removes
     * the confirm label.
     */
    private final void drawScreen(Graphics graphics) {
        // Cleared before drawing, so only a screen that calls markDirty during this paint gets the
        // cursor mark.
        redraw = false;

        switch (state) {
            case 0:
                drawBackground(graphics);
                break;

            case 1:
                drawMainList(graphics);
                drawFooter(graphics, (byte) 33);
                break;

            case 2:
                boolean alertDifficulty = drawDifficultySelect(graphics);
                int difficultyKey = 33;
                if (alertDifficulty) {
                    difficultyKey = -10;
                }
                drawFooter(graphics, (byte) difficultyKey);
                break;

            case 3:
                boolean alertCourse = drawCourseSelect(graphics);
                int courseKey = 33;
                if (alertCourse) {
                    courseKey = -10;
                }
                drawFooter(graphics, (byte) courseKey);
                break;

            case 4:
                boolean alertRider = drawRiderSelect(graphics, false);
                int riderKey = 33;
                if (alertRider) {
                    riderKey = -10;
                }
                drawFooter(graphics, (byte) riderKey);
                break;

            case 5:
                boolean alertBoard = drawBoardSelect(graphics);
                int boardKey = 33;
                if (alertBoard) {
                    boardKey = -10;
                }
                drawFooter(graphics, (byte) boardKey);
                break;

            case 6:
                drawResults(graphics);
                drawFooter(graphics, (byte) 33);
                break;

            case 7:
                // State 7 shows the stats of the rider already chosen, so focus follows
                // selectedIndex.
                focus = ArcticController.selectedIndex;
                // Flashes the changed bars once per second. On the first paint pressTime is 0, so
                // the last branch starts a cycle and sets pressCount to 1. For the next 500 ms the
                // bars show their old values, then for 500 ms the new ones, and so on. Once
                // pressCount passes 7 the bars stay steady.
                if (pressCount > 7) {
                    drawRiderSelect(graphics, false);
                } else if (System.currentTimeMillis() - pressTime < 500) {
                    drawRiderSelect(graphics, true);
                } else if (System.currentTimeMillis() - pressTime < 1000) {
                    drawRiderSelect(graphics, false);
                } else {
                    pressTime = System.currentTimeMillis();
                    pressCount++;
                    drawRiderSelect(graphics, false);
                }
                drawFooter(graphics, (byte) 8);
                break;

            case 8:
                drawStats(graphics);
                drawFooter(graphics, (byte) 8);
                break;

            case 9:
                drawCourseIntro(graphics);
                drawFooter(graphics, (byte) 8);
                break;

            case 10:
                drawScores(graphics);
                drawFooter(graphics, (byte) 8);
                break;

            case 11:
                drawSummary(graphics);
                drawFooter(graphics, (byte) 8);
                break;

            case 12:
                drawLevelResult(graphics);
                drawFooter(graphics, (byte) 8);
                break;

            case 13:
                drawInfoList(graphics);
                drawFooter(graphics, (byte) 33);
                break;

            case 14:
                drawMessage(graphics, (byte) 65);
                drawFooter(graphics, (byte) -1);
                break;

            case 15:
                drawMessage(graphics, (byte) 66);
                drawFooter(graphics, (byte) -1);
                break;

            case 16:
                drawOptionsList(graphics);
                drawFooter(graphics, (byte) 33);
                break;

            case 17:
                drawConfirm(graphics, false);
                drawFooter(graphics, (byte) 59);
                break;

            case 18:
                drawMessage(graphics, (byte) 61);
                drawFooter(graphics, (byte) -1);
                break;

            case 19:
                drawHighScores(graphics);
                drawFooter(graphics, (byte) -1);
                break;

            case 20:
                drawNameEntry(graphics);
                drawFooter(graphics, (byte) 33);
                break;

            case 21:
                drawConfirm(graphics, true);
                drawFooter(graphics, (byte) 59);
                break;

            case 22:
                drawIntro(graphics);
                drawFooter(graphics, (byte) 8);
                break;

            case 24:
                drawMessage(graphics, (byte) 85);
                drawFooter(graphics, (byte) -1);
                break;

            case 25:
                drawMessage(graphics, (byte) 86);
                drawFooter(graphics, (byte) -1);
        }
        if (redraw) {
            drawCursor(graphics);
        }
    }

    /**
     * Screen of state 22, entered from handleKey state 12 with hintTime and blinkTime just set. It
     * draws a screen chosen from the board lock and mode, blinks labels[76] over it, and moves on
     * after 5000 ms.
     */
    public final void drawIntro(Graphics graphics) {
        // A locked board for the chosen rider shows board choice 1. Otherwise mode 1 shows
        // difficulty choice 0, mode 3 shows choice 1, and mode 5 or above shows rider 0; any other
        // mode switches straight to course select.
        if (ArcticController.boardUnlocked[ArcticController.selectedIndex] == 0) {
            focus = 1;
            drawBoardSelect(graphics);
        } else if (ArcticController.mode == 1) {
            ArcticController.difficulty = 0;
            focus = 0;
            drawDifficultySelect(graphics);
        } else if (ArcticController.mode == 3) {
            ArcticController.difficulty = 1;
            focus = 1;
            drawDifficultySelect(graphics);
        } else if (ArcticController.mode >= 5) {
            focus = 0;
            drawRiderSelect(graphics, false);
        } else {
            // The switch takes effect from the next paint; this paint still finishes with the
            // blinking label.
            setState((byte) 3);
        }

        // blinkOn flips at most once per paint, so the blink rate also depends on how often paints
        // happen.
        if (System.currentTimeMillis() - blinkTime > 300) {
            blinkTime = System.currentTimeMillis();
            blinkOn = !blinkOn;
        }
        if (blinkOn) {
            Text.drawShadowedString(graphics, ArcticController.labels[76], (ArcticController.canvasWidth / 2 - Text.measureString(ArcticController.labels[76]) / 2) - 10,
                    ArcticController.canvasHeight / 2 - 10, 0xC60913);
        }
        // After 5000 ms a locked board is marked unlocked. Course select follows at once when
        // unlockLevel is 2 or more with a mode below 5, or when gameCompleted is set. Otherwise
        // the timer restarts, the next paints show the difficulty or rider screen, and course
        // select comes 5000 ms later.
        if (System.currentTimeMillis() - hintTime > 5000) {
            if (ArcticController.boardUnlocked[ArcticController.selectedIndex] == 0) {
                ArcticController.boardUnlocked[ArcticController.selectedIndex] = 1;
                if (ArcticController.unlockLevel >= 2 && ArcticController.mode < 5 || ArcticController.gameCompleted) {
                    setState((byte) 3);
                } else {
                    hintTime = System.currentTimeMillis();
                }
            } else {
                setState((byte) 3);
            }
        }
    }

    /**
     * Draws the bottom band: a 2 pixel red rule above a dark fill, and labels[footer] at the left
     * when footer is positive. A right-hand label is drawn unless footer is 8 or the main list is
     * shown: labels[60] for confirmations, labels[6] on results and labels[34] otherwise.
     */
    public final void drawFooter(Graphics graphics, byte footer) {
        graphics.setFont(ArcticController.smallFont);
        graphics.setClip(0, 0, ArcticController.canvasWidth,
                ArcticController.canvasHeight + 20);
        graphics.setColor(0xC60913);
        graphics.fillRect(0, ArcticController.canvasHeight - Text.glyphHeight - 4,
                ArcticController.canvasWidth, 2);
        graphics.setColor(0x113355);
        graphics.setClip(0, 0, ArcticController.canvasWidth,
                ArcticController.canvasHeight + 20);
        graphics.fillRect(0, ArcticController.canvasHeight - Text.glyphHeight - 2,
                ArcticController.canvasWidth, 50);
        graphics.setColor(ArcticController.colorWhite);
        if (footer > 0) {
            Text.drawString(graphics, ArcticController.labels[footer], 2,
                    ArcticController.canvasHeight - Text.glyphHeight, true);
        }
        labelVisible = true;
        if ((footer != 8) && (state != 1)) {
            labelVisible = false;
            int textIndex = 34;
            if (footer == 59) {
                textIndex = 60;
            } else if (state == 6) {
                textIndex = 6;
            }
            Text.drawString(graphics, ArcticController.labels[textIndex],
                    ArcticController.canvasWidth - Text.measureString(ArcticController.labels[textIndex]),
                    ArcticController.canvasHeight - Text.glyphHeight, true);
        }
        int centerX = ArcticController.canvasWidth / 2;
        int centerY = ArcticController.canvasHeight - icons[iconSlot].getHeight() - 2;
        // iconSlot is a strip read in quarters. This window shows its first quarter, 5 pixels
        // lower, when more text lies below; the next window shows its second quarter once the text
        // has scrolled. drawCursor uses the right half.
        if ((maxScroll > 0) && (scrollOffset < maxScroll)) {
            graphics.setClip(ArcticController.canvasWidth / 2 - icons[iconSlot].getWidth() / 4, centerY + 5,
                    icons[iconSlot].getWidth() / 4, icons[iconSlot].getHeight());
            graphics.drawImage(icons[iconSlot],
                    ArcticController.canvasWidth / 2 - icons[iconSlot].getWidth() / 4, centerY + 5, Graphics.TOP | Graphics.LEFT);
        }
        if (scrollOffset > 0) {
            graphics.setClip(ArcticController.canvasWidth / 2, centerY,
                    icons[iconSlot].getWidth() / 4, icons[iconSlot].getHeight());
            graphics.drawImage(icons[iconSlot],
                    ArcticController.canvasWidth / 2 - icons[iconSlot].getWidth() / 4, centerY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the table chosen by focus, which left and right cycle over 0..2. Scores are
     * right-aligned 10 pixels from the edge, ranks start at x 1 and names are drawn letter by
     * letter from x 17, one row every glyphHeight + 4 pixels.
     */
    public final void drawHighScores(Graphics graphics) {
        focusLimit = 2;
        byte index = focus;
        drawTitle(graphics, rowLabels[index], true);
        graphics.setColor(ArcticController.colorWhite);
        for (int j = 0; j < ArcticController.highNames[index].length; j++) {
            Text.drawString(graphics, (new StringBuffer()).append("").append(ArcticController.highScores[index][j]).toString(),
                    ArcticController.canvasWidth - 10 - Text.measureString((new StringBuffer()).append("").append(ArcticController.highScores[index][j]).toString()),
                    baseY + j * (Text.glyphHeight + 4), true);

            Text.drawString(graphics, (new StringBuffer()).append(j + 1).append(")").toString(), 1, baseY + j * (Text.glyphHeight + 4), true);

            String scoreText = ArcticController.highNames[index][j];
            graphics.setColor(ArcticController.colorWhite);
            char[] letters = scoreText.toCharArray();
            int offset = 17;
            for (int k = 0; k < letters.length; k++) {
                Text.drawString(graphics, (new StringBuffer()).append(letters[k]).append("").toString(), offset,
                        baseY + j * (Text.glyphHeight + 4), true);
                offset += Text.measureString((new StringBuffer()).append("").append(letters[k]).toString());
            }

        }

        markDirty();
    }

    /**
     * Same layout as drawHighScores, for the difficulty's table, except that the row at
     * currentIndex shows the letter under focus at charPos. The change is made in a char copy, so
     * the stored name changes only when handleKey confirms in state 20.
     */
    public final void drawNameEntry(Graphics graphics) {
        focusLimit = (byte) (alphabet.length() - 1);
        byte index = ArcticController.difficulty;
        drawTitle(graphics, rowLabels[index], true);
        for (int j = 0; j < ArcticController.highNames[index].length; j++) {
            boolean drawLetter = false;

            Text.drawString(graphics, (new StringBuffer()).append("").append(ArcticController.highScores[index][j]).toString(),
                    ArcticController.canvasWidth - 10 - Text.measureString((new StringBuffer()).append("").append(ArcticController.highScores[index][j]).toString()),
                    baseY + j * (Text.glyphHeight + 4), drawLetter);

            Text.drawString(graphics, (new StringBuffer()).append(j + 1).append(")").toString(), 1, baseY + j * (Text.glyphHeight + 4), drawLetter);
            String scoreText = ArcticController.highNames[index][j];
            graphics.setColor(ArcticController.colorWhite);
            char[] letters = scoreText.toCharArray();
            int offset = 17;
            for (int k = 0; k < letters.length; k++) {
                drawLetter = false;
                if (j == ArcticController.currentIndex) {
                    letters[charPos] = alphabet.charAt(focus);
                    if (k == charPos) {
                        drawLetter = true;
                    }
                }
                // A '<' at the cursor is drawn with graphics.drawString in the small font, in red
                // and 3 pixels higher, and the next letter is placed by that font's width rather
                // than by Text.measureString.
                if (drawLetter && letters[charPos] == '<') {
                    graphics.setFont(ArcticController.smallFont);
                    graphics.setColor(0xC60913);
                    graphics.drawString((new StringBuffer()).append(letters[k]).append("").toString(),
                            offset, baseY + j * (Text.glyphHeight + 4) - 3, Graphics.TOP | Graphics.LEFT);
                    offset += graphics.getFont().stringWidth((new StringBuffer()).append("").append(letters[k]).toString());
                } else {
                    Text.drawString(graphics, (new StringBuffer()).append(letters[k]).append("").toString(), offset,
                            baseY + j * (Text.glyphHeight + 4), drawLetter);
                    offset += Text.measureString((new StringBuffer()).append("").append(letters[k]).toString());
                }
            }

        }

    }

    /**
     * quitChallenge selects the question text: labels[69] for state 21, labels[58] for state 17.
     * The two answer labels, 59 and 60, go in the bottom corners.
     */
    public final void drawConfirm(Graphics graphics, boolean quitChallenge) {
        drawTitle(graphics, ArcticController.labels[6], true);
        int textIndex = 58;
        if (quitChallenge) {
            textIndex = 69;
        }
        Text.drawWrappedSmallText(graphics, ArcticController.labels[textIndex], ArcticController.canvasWidth - 2, 0, 2, baseY);
        Text.drawString(graphics, ArcticController.labels[59], 0, ArcticController.canvasHeight - Text.glyphHeight, true);
        Text.drawString(graphics, ArcticController.labels[60], ArcticController.canvasWidth - Text.measureString(ArcticController.labels[60]),
                ArcticController.canvasHeight - Text.glyphHeight, true);
    }

    /**
     * Lists the three top names and scores, with rows glyphHeight + 5 apart. When rank is above 3,
     * a fourth row shows rank and maxScore with a short name: the header's first character, a
     * space, then the header from its first space on. The header needs a space, since indexOf
     * returns -1 otherwise and substring fails.
     */
    public final void drawSummary(Graphics graphics) {
        drawTitle(graphics,
                new StringBuffer().append(ArcticController.labels[21]).append(" ").append(ArcticController.round).append(" ").append(ArcticController.labels[78]).toString(), true);
        for (int i = 0; i < ArcticController.topScores.length; i++) {
            Text.drawString(graphics, new StringBuffer().append(i + 1).append(") ").append(ArcticController.topNames[i]).toString(), 2, baseY + i * (Text.glyphHeight + 5), true);
            Text.drawString(graphics, new StringBuffer().append("").append(ArcticController.topScores[i]).toString(),
                    ArcticController.canvasWidth - Text.measureString(new StringBuffer().append("").append(ArcticController.topScores[i]).toString()),
                    baseY + i * (Text.glyphHeight + 5), true);
        }
        if (ArcticController.rank > 3) {
            int offset = headers[ArcticController.selectedIndex].indexOf(' ');
            String headerText = new StringBuffer().append(headers[ArcticController.selectedIndex].charAt(0)).append(" ")
                    .append(headers[ArcticController.selectedIndex].substring(offset, headers[ArcticController.selectedIndex].length())).toString();
            Text.drawString(graphics, new StringBuffer().append(ArcticController.rank).append(") ").append(headerText).toString(), 1, baseY + 3 * (Text.glyphHeight + 5) + 2, true);
            Text.drawString(graphics, new StringBuffer().append("").append(ArcticController.maxScore).toString(),
                    ArcticController.canvasWidth - Text.measureString(new StringBuffer().append("").append(ArcticController.maxScore).toString()),
                    baseY + 3 * (Text.glyphHeight + 5) + 2, true);
        }
    }

    /**
     * Wraps labels[messageId] from y 50, shifted by scrollOffset. On paints at offset 0 it sets
     * maxScroll to the text height minus scrollStep, e.g. 120 - 11 = 109; a text no taller than
     * scrollStep leaves maxScroll as it was. Any Throwable is printed and swallowed, so the paint
     * goes on to the footer.
     */
    private final void drawMessage(Graphics graphics, byte messageId) {
        try {
            drawTitle(graphics, null, true);
            int totalHeight = Text.drawWrappedLine(graphics, 0, scrollOffset, ArcticController.labels[messageId], 2, 50, false, ArcticController.canvasWidth - 5);
            if (scrollOffset == 0) {
                int scrollable = totalHeight - scrollStep;
                if (scrollable > 0) {
                    maxScroll = scrollable;
                }
            }
        } catch (Throwable e) {
            System.out.println((new StringBuffer()).append("PAINT TEXT: ").append(e).toString());
        }
    }

    /**
     * The first item names the music setting: labels[49] while music is on, labels[50] while it is
     * off. handleKey clears menuItems after a toggle, so this list is rebuilt with the other
     * label.
     */
    private final void drawOptionsList(Graphics graphics) {
        drawTitle(graphics, null, true);


        int soundIndex = 50;
        if (ArcticController.musicOn) {
            soundIndex = 49;
        }
        if (menuItems == null) {
            menuItems = new byte[]{(byte) soundIndex, 51, 88};
            textY = (short) baseY;
        }
        drawMenuItems(graphics, menuItems, null);

    }

    /**
     * Shows time and score for each round, with only two rounds in mode 0 before round 3; a zero
     * score shows dashes for both time and score. Below come labels[43] and the best time and
     * score for the current difficulty and level.
     */
    private final void drawScores(Graphics graphics) {
        drawTitle(graphics, rowLabels[ArcticController.difficulty], true);
        int shown = ArcticController.roundScores.length;

        if (ArcticController.mode == 0 && ArcticController.round < 3) {
            shown = 2;
        }
        for (int i = 0; i < shown; i++) {
            String timeText = ArcticController.formatTime(ArcticController.roundTimes[i]);
            String scoreText = new StringBuffer().append("").append(ArcticController.roundScores[i]).toString();
            if (ArcticController.roundScores[i] == 0) {
                timeText = "----";
                scoreText = "----";
            }
            Text.drawString(graphics, new StringBuffer().append(i + 1).append(") ").append(timeText).toString(), 2, baseY - 10 + i * (Text.glyphHeight + 7), true);
            Text.drawString(graphics, scoreText, ArcticController.canvasWidth - 20 - Text.measureString(scoreText), baseY - 10 + i * (Text.glyphHeight + 7), true);
        }
        Text.drawStringCentered(graphics, ArcticController.labels[43], baseY + 52, false);
        Text.drawString(graphics, ArcticController.formatTime(ArcticController.bestTimes[ArcticController.difficulty][ArcticController.level]), 15, baseY + 65, true);
        Text.drawString(graphics, new StringBuffer().append("").append(ArcticController.bestScores[ArcticController.difficulty][ArcticController.level]).toString(),
                ArcticController.canvasWidth - 20 - Text.measureString(new StringBuffer().append("").append(ArcticController.bestScores[ArcticController.difficulty][ArcticController.level]).toString()), baseY + 65, true);
    }

    /**
     * Returns true when the focused choice is locked by unlockLevel, which makes the footer drop its
     * confirm label.
     */
    private final boolean drawDifficultySelect(Graphics graphics) {
        focusLimit = 2;
        boolean showWarning = false;
        int borderColor = ArcticController.colorWhite;

        // colorDark serves only as a lock flag here and is compared, not drawn: unlockLevel 0
        // locks choices 0 and 1, unlockLevel 1 locks choice 1, and higher levels lock none.
        if (ArcticController.unlockLevel == 0) {
            if (focus == 0 || focus == 1) {
                borderColor = ArcticController.colorDark;
            }
        } else if (ArcticController.unlockLevel == 1 && focus == 1) {
            borderColor = ArcticController.colorDark;
        }
        drawHeader(graphics, true, 4);
        Text.drawStringCentered(graphics, rowLabels[focus], icons[iconBack].getHeight() + 17, true);
        drawIcon(graphics, focus);
        markDirty();

        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        if (borderColor == ArcticController.colorDark) {
            drawWarning(graphics);
            showWarning = true;
        }
        return showWarning;
    }

    /**
     * Choice 0 shows iconIndex, 1 shows iconCheck and 2 shows iconStar, centred at y 70. The local
     * iconIndex starts from the field of the same name.
     */
    private void drawIcon(Graphics graphics, byte focusIndex) {
        byte iconIndex = this.iconIndex;
        if (focusIndex == 1) {
            iconIndex = iconCheck;
        } else if (focusIndex == 2) {
            iconIndex = iconStar;
        }
        graphics.drawImage(icons[iconIndex],
                ArcticController.canvasWidth / 2 - icons[iconIndex].getWidth() / 2, 70, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
    }

    /**
     * Fills the body above the footer and a dark top band as tall as iconBack plus 14, holding
     * iconBack and iconOff. It also draws iconDone at y 77 and a 2 pixel red rule below the band.
     * offsetY moves the two top images down.
     */
    private void drawHeader(Graphics graphics, boolean includeIcon, int offsetY) {
        graphics.setColor(0x335566);
        graphics.fillRect(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight - Text.glyphHeight - 7);
        graphics.setColor(0x113355);
        graphics.fillRect(0, 0, ArcticController.canvasWidth, icons[iconBack].getHeight() + 14);
        graphics.drawImage(icons[iconBack], 1, offsetY + 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(icons[iconOff], icons[iconBack].getWidth() + 2, offsetY + 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(icons[iconDone], 0, 77, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xC60913);
        graphics.fillRect(0, icons[iconBack].getHeight() + 14, ArcticController.canvasWidth, 2);
    }

    /**
     * Two entries, labels[48] and labels[75]; confirming row 0 opens state 15 and row 1 opens
     * state 14.
     */
    private final void drawInfoList(Graphics graphics) {
        drawTitle(graphics, null, false);

        if (menuItems == null) {
            menuItems = new byte[]{48, 75};
            textY = (short) baseY;
        }
        drawMenuItems(graphics, menuItems, null);

    }

    /**
     * Six entries, labels 1 to 6, starting 10 pixels above baseY. handleKey state 1 maps rows 0 to
     * 5 to rider select, difficulty select, high scores, options, info and the exit question.
     */
    private final void drawMainList(Graphics graphics) {
        drawTitle(graphics, null, false);
        if (menuItems == null) {
            menuItems = new byte[]{1, 2, 3, 4, 5, 6};
            textY = (short) (baseY - 10);
        }
        drawMenuItems(graphics, menuItems, null);
    }

    /**
     * State 8 shows the round number, then the event text wrapped from textY - 12, where textY
     * still holds the results list position (baseY + glyphHeight + 13). Each nonzero change gets
     * its own line: deltaA with labels[26] at the y returned by the wrap, then deltaB with
     * labels[27] and deltaC with labels[28], each one glyph height lower.
     */
    private final void drawStats(Graphics graphics) {
        drawTitle(graphics, rowLabels[ArcticController.difficulty], true);
        Text.drawString(graphics, new StringBuffer().append(ArcticController.labels[21]).append(" ").append(ArcticController.round + 1).toString(), 2, baseY, true);
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        int offset = Text.drawWrappedText(graphics, labelTable[row][subIndex], ArcticController.canvasWidth, 0, 2, textY - 12);
        if (deltaA[row][subIndex] != 0) {
            Text.drawStringCentered(graphics, new StringBuffer().append(ArcticController.labels[26]).append(" ").append(deltaA[row][subIndex]).toString(), offset, false);
        }
        if (deltaB[row][subIndex] != 0) {
            offset += Text.glyphHeight;
            Text.drawStringCentered(graphics, new StringBuffer().append(ArcticController.labels[27]).append(" ").append(deltaB[row][subIndex]).toString(), offset, false);
        }
        if (deltaC[row][subIndex] != 0) {
            offset += Text.glyphHeight;
            Text.drawStringCentered(graphics, new StringBuffer().append(ArcticController.labels[28]).append(" ").append(deltaC[row][subIndex]).toString(), offset, false);
        }
    }

    /**
     * Screen of state 12. The branch depends on rank, mode, round and passCount, and it also sets
     * difficulty or retry, which handleKey state 12 reads. Rank 0 in mode 5 or above shows the
     * rider arrow, with the level hint and labels[11] near the bottom.
     */
    private void drawLevelResult(Graphics graphics) {
        if (ArcticController.rank == 0 && ArcticController.mode >= 5) {
            drawTitle(graphics, headers[ArcticController.selectedIndex], true);
            ArcticController.difficulty = mapLevel(ArcticController.mode);

            drawArrow(graphics, mapIndex(ArcticController.selectedIndex), ArcticController.canvasWidth / 2 - icons[iconArrow].getWidth() / 2, baseY - 5);
            Text.drawStringCentered(graphics, rowHints[ArcticController.level], ArcticController.canvasHeight - 35, false);
            Text.drawStringCentered(graphics, ArcticController.labels[11], ArcticController.canvasHeight - 45, false);
        } else if (ArcticController.mode == 0 && ArcticController.round < 3) {
            drawHeader(graphics, true, 4);
            graphics.setFont(ArcticController.smallFont);
            if (ArcticController.roundScores[0] <= ArcticController.initialScore
                    && ArcticController.roundScores[1] <= ArcticController.initialScore) {
                Text.drawWrappedText(graphics, ArcticController.labels[64], ArcticController.canvasWidth, 0, 2, icons[iconBack].getHeight() + 19);
                retry = false;
            } else {
                Text.drawWrappedText(graphics, ArcticController.labels[63], ArcticController.canvasWidth, 0, 0, icons[iconBack].getHeight() + 19);
                retry = true;
                ArcticController.maxScore = 0;
                ArcticController.rank = 20;
            }
        } else if (ArcticController.rank <= 3 && ArcticController.passCount >= 1) {
            // A podium rank with at least one pass shows the arrow screen in mode 0, mode 2, or
            // mode 5 and above once unlockLevel is 2; the && binds before the ||.
            if (ArcticController.mode == 0 || ArcticController.mode == 2 || ArcticController.mode >= 5 && ArcticController.unlockLevel == 2) {
                drawTitle(graphics, headers[ArcticController.selectedIndex], true);
                ArcticController.difficulty = mapLevel(ArcticController.mode);

                drawArrow(graphics, mapIndex(ArcticController.selectedIndex), ArcticController.canvasWidth / 2 - icons[iconArrow].getWidth() / 2, baseY - 5);
                Text.drawStringCentered(graphics, rowHints[ArcticController.level], ArcticController.canvasHeight - 35, false);
                Text.drawStringCentered(graphics, ArcticController.labels[11], ArcticController.canvasHeight - 45, false);
            } else {
                // In other modes, labels[44] and labels[90] are shown with rowLabels[0] when
                // difficulty is 1, and rowLabels[2] otherwise.
                drawTitle(graphics, ArcticController.labels[44], true);
                Text.drawStringCentered(graphics, ArcticController.labels[90], baseY, true);
                int index = 2;
                if (ArcticController.difficulty == 1) {
                    index = 0;
                }
                Text.drawStringCentered(graphics, rowLabels[index], baseY + 20, true);
            }
        } else {
            // All remaining cases show labels[46]: as a title with labels[47] below, or, at
            // difficulty 2, beneath the rider arrow.
            if (ArcticController.difficulty != 2) {
                drawTitle(graphics, ArcticController.labels[46], true);
                Text.drawWrappedText(graphics, ArcticController.labels[47], ArcticController.canvasWidth, 0, 2, baseY);
            } else {
                drawArrow(graphics, mapIndex(ArcticController.selectedIndex), ArcticController.canvasWidth / 2 - icons[iconArrow].getWidth() / 2, baseY - 25);
                Text.drawStringCentered(graphics, ArcticController.labels[46], ArcticController.canvasHeight - 45, true);
            }
        }

    }

    /**
     * Modes 0..2 set level and unlockLevel to 1; every other mode sets both to 2.
     */
    private void setDifficulty(byte state) {
        switch (state) {
            case 0:
            case 1:
            case 2:
                ArcticController.level = 1;
                ArcticController.unlockLevel = 1;
                break;

            default:
                ArcticController.level = 2;
                ArcticController.unlockLevel = 2;
                break;
        }
    }

    /**
     * With mode equal to ArcticController.mode, modes 0, 2 and 5 or above give 2, mode 1 gives 0,
     * mode 3 gives 1 and mode 4 gives 0. For a parameter above 1, only ArcticController.mode is
     * checked, so handleKey state 3 passing focus 2 after setting mode 3 gets 1.
     */
    private byte mapLevel(byte mode) {
        if (mode == 0) {
            return 2;
        }
        if (mode == 1) {
            if (ArcticController.mode == 1) {
                return 0;
            }
            return 2;
        }
        if (ArcticController.mode == 3) {
            return 1;
        }
        if (ArcticController.mode == 4) {
            return 0;
        }
        return 2;
    }

    /**
     * State 9 clears maxScore and sets focusLimit 0, so left and right leave focus at 0. Mode 0
     * shows labels[62]; other modes show the difficulty's note and its title text, scrolled by
     * scrollOffset.
     */
    private final void drawCourseIntro(Graphics graphics) {

        ArcticController.maxScore = 0;
        focusLimit = 0;
        drawHeader(graphics, false, 4);
        graphics.setClip(0,0,ArcticController.canvasWidth, ArcticController.canvasHeight);

        Text.drawStringCentered(graphics, rowLabels[ArcticController.difficulty], baseY - 15, false);
        if (ArcticController.mode == 0) {
            Text.drawWrappedText(graphics, ArcticController.labels[62], ArcticController.canvasWidth - 3, 0, 3, baseY);
        } else {
            Text.drawStringCentered(graphics, rowNotes[ArcticController.difficulty], baseY + 10, false);
            Text.drawWrappedText(graphics, rowTitles[ArcticController.difficulty], ArcticController.canvasWidth - 3, scrollOffset, 3, baseY + 25);
        }

    }

    /**
     * State 6. Rounds 0 to 3 show their number counted from 1; later rounds show labels[81]. The
     * list is built once per entry: a single labels[67] in mode 0 before round 2, otherwise
     * labels[22] (labels[25] after round 1), 23 and 24. handleKey copies the confirmed row into
     * row.
     */
    private final void drawResults(Graphics graphics) {
        drawTitle(graphics, rowLabels[ArcticController.difficulty], true);

        if (ArcticController.round < 4) {
            Text.drawString(graphics, new StringBuffer().append(ArcticController.labels[21]).append(" ").append(ArcticController.round + 1).toString(), 2, baseY, true);
        } else {
            Text.drawString(graphics, ArcticController.labels[81], 2, baseY, true);
        }
        int resultText = 22;
        if (ArcticController.round > 1) {
            resultText = 25;
        }
        if (menuItems == null) {
            if (ArcticController.mode == 0 && ArcticController.round < 2) {
                menuItems = new byte[]{67};
                textY = (short) (baseY + Text.glyphHeight + 13);
            } else {
                menuItems = new byte[]{(byte) resultText, 23, 24};
                textY = (short) (baseY + Text.glyphHeight + 13);
            }
        }
        drawSpinner(graphics);
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        drawMenuItems(graphics, menuItems, null);

    }

    /**
     * Time is counted in 50 ms ticks: the long hand moves one of twelve points per tick and the
     * short hand one point per twelve ticks. At 1900 ms, tick 38 gives short hand 3 and long hand
     * 2. Long-hand position 0 is drawn at 3, and when the short hand reaches 11 (6600 ms) the
     * hands return to 3 and 0. While idle, the long hand sits at 3 and the short hand at step.
     */
    public final void drawSpinner(Graphics graphics) {
        byte handIndex = 3;
        if (startTime != 0) {
            long elapsed = System.currentTimeMillis() - startTime;
            step = (byte) (elapsed / 50 / 12);
            handIndex = (byte) (elapsed / 50 % 12);
            if (step < clockX.length - 1) {
                if (handIndex == 0) {
                    handIndex = 3;
                }
            } else {
                handIndex = 3;
                step = 0;
            }
        }
        graphics.setColor(0x335566);
        // The spinner sits 30 pixels right of centre. iconCenter is drawn one pixel up and left of
        // the origin, and both hands pivot at origin + 22.
        int centerX = ArcticController.canvasWidth / 2 + 30;
        int centerY = ArcticController.canvasHeight / 2;
        graphics.drawImage(icons[iconCenter], centerX - 1, centerY - 1, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(0xFFFFFF);
        if (handIndex < clockX.length) {
            graphics.drawLine(centerX + 22, centerY + 22, centerX + clockX[handIndex], centerY + clockY[handIndex]);
        }
        graphics.drawLine(centerX + 22, centerY + 22, centerX + handX[step], centerY + handY[step]);
    }

    /**
     * Returns true when the focused choice is locked, which makes drawScreen drop the confirm
     * label. The description scrolls from baseY + 33, and the picture sits in a box 10 pixels
     * larger than iconBack, its top at baseY - 15.
     */
    private final boolean drawCourseSelect(Graphics graphics) {
        boolean showWarning = false;
        focusLimit = 2;
        boolean highlight = false;
        
        // Choices up to unlockLevel are open. The picture is shown for those, or for all once it is 2
        // and gameCompleted.
        if (focus <= ArcticController.unlockLevel) {
            highlight = true;
        }
        drawTitle(graphics, rowHints[focus], highlight);
        Text.drawWrappedSmallText(graphics, rowSubs[focus], ArcticController.canvasWidth, scrollOffset, 0, baseY + 33);
        graphics.setColor(0x335566);
        int imageX = ArcticController.canvasWidth / 2 - (icons[iconBack].getWidth() + 10) / 2;
        int imageY = baseY - 15;
        int imageW = icons[iconBack].getWidth() + 10;
        int imageH = icons[iconBack].getHeight() + 10;
        graphics.fillRect(imageX, imageY, imageW, imageH);
        graphics.setColor(ArcticController.colorGray);
        graphics.drawRect(imageX, imageY, imageW, imageH);
        // With unlockLevel 1, focus 2 and gameCompleted false, the box stays empty and the warning
        // shows. With unlockLevel 2 and gameCompleted set, the picture shows for every focus.
        if (((ArcticController.unlockLevel == 2) && (ArcticController.gameCompleted)) || (focus > ArcticController.unlockLevel)) {
            if ((ArcticController.unlockLevel == 2) && (ArcticController.gameCompleted)) {
                graphics.drawImage(icons[iconBack], imageX + 5, imageY + 5, Graphics.TOP | Graphics.LEFT);
            } else {
                showWarning = true;
                drawWarning(graphics);
            }
        } else {
            graphics.drawImage(icons[iconBack], imageX + 5, imageY + 5, Graphics.TOP | Graphics.LEFT);
        }
        markDirty();
        return showWarning;
    }

    /**
     * Draws the header band and, when title is non-null, centres it at iconBack height + 19 with
     * highlight passed to the text drawer. A null title gives the band alone. Ends with a
     * full-screen clip.
     */
    public final void drawTitle(Graphics graphics, String title, boolean highlight) {
        drawHeader(graphics, true, 4);
        int textColor = ArcticController.colorWhite;
        if (!highlight) {
            textColor = ArcticController.colorDark;
        }
        if (title != null) {
            Text.drawStringCentered(graphics, title, icons[iconBack].getHeight() + 19, highlight);

        }
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
    }

    /**
     * Maps a choice to a frame row of the iconArrow strip: 0 to 1, 1 to 2, 2 to 0, and any other
     * value to 0.
     */
    private final byte mapIndex(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 0;
        }
        return 0;
    }

    /**
     * Bars 0..2 show riderStats for the focused item. In state 4 all three items can be browsed;
     * elsewhere the cursor stays fixed.
     */
    private final boolean drawRiderSelect(Graphics graphics, boolean redraw) {
        boolean showHint = false;
        focusLimit = 0;
        if (state == 4) {
            focusLimit = 2;
        }
        boolean highlightTitle = true;
        boolean highlightBars = true;

        // Rider 0 gets an unhighlighted title and the warning until gameCompleted is set.
        if ((focus == 0) && (!ArcticController.gameCompleted)) {
            highlightTitle = false;
        }
        drawTitle(graphics, headers[focus], highlightTitle);
        // The arrow frame for the focused rider sits 10 pixels right of centre and 5 above baseY.
        drawArrow(graphics, mapIndex(focus), ArcticController.canvasWidth / 2 + 10, baseY - 5);
        // Each bar has its label 13 pixels above it: labels[27] for stat 0, labels[28] for stat 1
        // and labels[26] for stat 2, at iconBack height + 32, + 66 and + 100.
        Text.drawString(graphics, ArcticController.labels[27], 10, icons[iconBack].getHeight() + 32, true);

        boolean animateValue = false;
        // During a flash frame, a change of exactly +1 or -1 makes drawBars show the value from
        // before the change. A negative change passes highlightFill false, which tells drawBars to
        // add one back. Larger changes draw the new value throughout.
        if ((redraw) && (adjust[0] != 0)) {
            if (adjust[0] < 0) {
                highlightBars = false;
            }
            if ((adjust[0] == -1) || (adjust[0] == 1)) {
                animateValue = true;
            }
        }
        drawBars(graphics, ArcticController.riderStats[focus][0], icons[iconBack].getHeight() + 45, animateValue, highlightBars);
        Text.drawString(graphics, ArcticController.labels[28], 10, icons[iconBack].getHeight() + 66, true);

        animateValue = false;
        highlightBars = true;
        if ((redraw) && (adjust[1] != 0)) {
            if (adjust[1] < 0) {
                highlightBars = false;
            }
            if ((adjust[1] == -1) || (adjust[1] == 1)) {
                animateValue = true;
            }
        }
        drawBars(graphics, ArcticController.riderStats[focus][1], icons[iconBack].getHeight() + 79, animateValue, highlightBars);
        Text.drawString(graphics, ArcticController.labels[26], 10, icons[iconBack].getHeight() + 100, true);

        animateValue = false;
        highlightBars = true;
        // The third bar flashes when the current event has a nonzero deltaA, and takes the sign
        // and size of the change from adjust[2].
        if ((redraw) && (deltaA[row][subIndex] != 0)) {
            if (adjust[2] < 0) {
                highlightBars = false;
            }
            if ((adjust[2] == -1) || (adjust[2] == 1)) {
                animateValue = true;
            }
        }
        drawBars(graphics, ArcticController.riderStats[focus][2], icons[iconBack].getHeight() + 113, animateValue, highlightBars);
        // Only state 4 lets the rider be browsed, so only there is the cursor mark requested.
        if (focusLimit > 0) {
            markDirty();
        }
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        if ((focus == 0) && (!ArcticController.gameCompleted)) {
            showHint = true;
            drawWarning(graphics);
        }
        return showHint;
    }

    public final void markDirty() {
        redraw = true;
    }

    /**
     * Shows the right half of the iconSlot strip, centred at the bottom; the image is shifted left
     * by half its width so the clip window falls on that half. The clip is left set afterwards.
     */
    public final void drawCursor(Graphics graphics) {
        int iconY = ArcticController.canvasHeight - icons[iconSlot].getHeight() + 1;
        int iconX = ArcticController.canvasWidth / 2 - icons[iconSlot].getWidth() / 4;
        graphics.setClip(iconX, iconY, icons[iconSlot].getWidth() / 2, icons[iconSlot].getHeight());
        graphics.drawImage(icons[iconSlot], iconX - icons[iconSlot].getWidth() / 2, iconY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The iconArrow image stacks three frames vertically. The clip shows one third, and the image
     * moves up by that third times iconIndex; with a 90 pixel image, frame 2 is drawn at imageY -
     * 60.
     */
    private void drawArrow(Graphics graphics, int iconIndex, int imageX, int imageY) {
        graphics.setClip(imageX, imageY, icons[iconArrow].getWidth(), icons[iconArrow].getHeight() / 3);
        graphics.drawImage(icons[iconArrow], imageX, imageY - (icons[iconArrow].getHeight() / 3) * iconIndex, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
    }

    /**
     * selectedIndex 1 shows iconMinus, 2 shows iconAlt, and any other value shows iconPlus.
     */
    private void drawBoardIcon(Graphics graphics, int imageX, int imageY) {
        byte iconIndex = iconPlus;
        if (ArcticController.selectedIndex == 1) {
            iconIndex = iconMinus;
        } else if (ArcticController.selectedIndex == 2) {
            iconIndex = iconAlt;
        }

        graphics.drawImage(icons[iconIndex], imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws five segments, starting one segment width in, each cut from a two-half iconOn image.
     * The first currentValue segments use the lower half (the image is moved up by half its
     * height); the rest use the upper half. A value of 3 gives three lower and two upper halves; 0
     * or less gives all upper halves, and above 5 gives more than five lower ones.
     */
    private void drawBars(Graphics graphics, byte currentValue, int imageY, boolean highlightLast, boolean highlightFill) {
        int segmentWidth = icons[iconOn].getWidth();
        // With highlightLast set, highlightFill true draws one segment fewer and false one more;
        // drawRiderSelect uses this to show a stat as it was before a change of one.
        if (highlightLast) {
            if (!highlightFill) {
                currentValue++;
            } else {
                currentValue--;
            }
        }
        int i;
        for (i = 0; i < currentValue; i++) {
            graphics.setClip(i * segmentWidth + segmentWidth, imageY, icons[iconOn].getWidth(), icons[iconOn].getHeight() / 2);
            graphics.drawImage(icons[iconOn], i * segmentWidth + segmentWidth, imageY - icons[iconOn].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }

        for (; i < 5; i++) {
            graphics.setClip(i * segmentWidth + segmentWidth, imageY, icons[iconOn].getWidth(), icons[iconOn].getHeight() / 2);
            graphics.drawImage(icons[iconOn], i * segmentWidth + segmentWidth, imageY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
    }

    /**
     * Draws the board picture from the centre line, 5 pixels above baseY.
     */
    private final void drawLabel(Graphics graphics, byte focusIndex) {

        drawBoardIcon(graphics, ArcticController.canvasWidth / 2, baseY - 5);
    }

    /**
     * Choice 0 is always open. Choice 1 opens once boardUnlocked is 1 for the chosen rider, and
     * state 22 shows it as open regardless. Bars come from boardStats[focus] under labels 28, 41
     * and 42. A locked choice draws the warning and returns true, which drops the confirm label.
     */
    private final boolean drawBoardSelect(Graphics graphics) {
        boolean showHint = false;
        focusLimit = 1;
        boolean highlight = false;
        if (((ArcticController.boardUnlocked[ArcticController.selectedIndex] == 1) && (focus == 1)) || (focus == 0)) {
            highlight = true;
        }
        if (state == 22) {
            highlight = true;
        }
        drawTitle(graphics, optionLabels[ArcticController.selectedIndex][focus], highlight);
        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        Text.drawString(graphics, ArcticController.labels[28], 10, icons[iconBack].getHeight() + 32, true);

        graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        drawLabel(graphics, focus);
        drawBars(graphics, ArcticController.boardStats[focus][0], icons[iconBack].getHeight() + 45, false, true);
        Text.drawString(graphics, ArcticController.labels[41], 10, icons[iconBack].getHeight() + 66, true);
        drawBars(graphics, ArcticController.boardStats[focus][1], icons[iconBack].getHeight() + 79, false, true);
        Text.drawString(graphics, ArcticController.labels[42], 10, icons[iconBack].getHeight() + 100, true);
        drawBars(graphics, ArcticController.boardStats[focus][2], icons[iconBack].getHeight() + 113, false, true);
        if (!highlight) {
            showHint = true;
            drawWarning(graphics);
        }
        markDirty();

        return showHint;
    }

    /**
     * Centres labels[73] using the width from the graphics object's current font, then moves it 10
     * pixels left and draws it 10 pixels above the vertical centre in red.
     */
    public static final void drawWarning(Graphics graphics) {
        Text.drawShadowedString(graphics, ArcticController.labels[73], (ArcticController.canvasWidth / 2 - graphics.getFont().stringWidth(ArcticController.labels[73]) / 2) - 10,
                ArcticController.canvasHeight / 2 - 10, 0xC60913);
    }

    /**
     * Rows start at textY, one glyphHeight apart, at x 5. The row at selection is highlighted, but
     * a row whose visibility entry is false never is. A null visibility makes every row active;
     * otherwise it needs one entry per id.
     */
    public static final void drawMenuItems(Graphics graphics, byte[] textIds, boolean[] visibility) {
        for (int j = 0; j < textIds.length; j++) {
            boolean selected = false;
            if (j == selection) {
                selected = true;
            }
            boolean active;
            if (visibility != null) {
                active = visibility[j];
            } else {
                active = true;
            }
            if (active) {
                Text.drawString(graphics, ArcticController.labels[textIds[j]], 5, textY + j * Text.glyphHeight, selected);
            } else {
                Text.drawString(graphics, ArcticController.labels[textIds[j]], 5, textY + j * Text.glyphHeight, false);
            }
        }
    }

    /**
     * Runs on every screen: moves the list selection up and scrolls text back by scrollStep,
     * stopping at 0. An offset of 15 goes to 4, and an offset of 11 goes to 0.
     */
    private void moveUp() {
        if (selection > 0) {
            selection--;
        }

        if (scrollOffset - scrollStep > 0) {
            scrollOffset -= scrollStep;
        } else {
            scrollOffset = 0;
        }
    }

    /**
     * Moves the selection down to at most the last row, then scrolls. With maxScroll 30 the offset
     * goes 0, 11, 22, 30; with maxScroll 0 it stays 0. A maxScroll below scrollStep allows one
     * full step past it, e.g. 5 gives 11, after which the offset stays put.
     */
    private void moveDown() {
        if (menuItems != null) {
            if (selection < menuItems.length - 1) {
                selection++;
            }
        }

        if (scrollOffset + scrollStep < maxScroll) {
            scrollOffset += scrollStep;
        } else if ((maxScroll < scrollStep) && (maxScroll > 0)) {
            if (scrollOffset < maxScroll) {
                scrollOffset += scrollStep;
            }
        } else {
            scrollOffset = maxScroll;
        }
    }

    /**
     * Every key restarts the spinner's short hand and the flash count. Key 5 is ignored, and -7
     * means back, handled by cancel unless labelVisible is set or the spinner runs. Up and down
     * only move; left and right change focus. -6 and -5 confirm, except that -6 is ignored on the
     * high-score table.
     */
    public final void handleKey(int key) {
        step = 0;
        pressCount = 0;

        if (key == Canvas.KEY_NUM5) {
            return;
        }
        if (key == -6) {
            if (state == 19) {
                return;
            }
        } else if (key == -7) {
            if ((labelVisible) || (startTime != 0L)) {
                return;
            }
            cancel();
            return;
        }

        // Down: game key -2 or numeric key 8
        if ((key == -2) || (key == Canvas.KEY_NUM8)) {
            moveDown();
            return;
        }

        // Up: game key -1 or numeric key 2
        if ((key == -1) || (key == Canvas.KEY_NUM2)) {
            moveUp();
            return;
        }

        // Left: game key -3 or numeric key 4; right: game key -4 or numeric key 6
        if ((key == -3) || (key == Canvas.KEY_NUM4)) {
            // Focus wraps: with focusLimit 2, left from 0 gives 2 and right from 2 gives 0. No
            // return follows, but left and right are not confirm keys, so nothing more happens.
            if (focus > 0) {
                focus -= 1;
            } else {
                focus = focusLimit;
            }
        } else if ((key == -4) || (key == Canvas.KEY_NUM6)) {
            if (focus < focusLimit) {
                focus += 1;
            } else {
                focus = 0;
            }
        }

        if ((key == -6) || (key == -5)) {
            switch (state) {
                case 1:
                    // Every confirm on the main list restores the starting rider stats (3 riders ×
                    // 3 stats) and board stats (6 rows × 3), whichever row was chosen.
                    ArcticController.riderStats = (new byte[][]{
                        {
                            4, 3, 3
                        },
                        {
                            3, 2, 3
                        },
                        {
                            2, 4, 3
                        }
                    });

                    ArcticController.boardStats = (new byte[][]{
                        {
                            3, 2, 3
                        },
                        {
                            3, 3, 2
                        },
                        {
                            3, 2, 3
                        },
                        {
                            3, 3, 2
                        },
                        {
                            3, 2, 3
                        },
                        {
                            3, 3, 2
                        }
                    });
                    // Row 0 starts score mode at rider select with rider 1 in focus. Row 1 goes to
                    // difficulty select with choice 2 in focus and level 2. Rows 2 to 5 open high
                    // scores, options, info and the exit question. focus is set after setState,
                    // which clears it.
                    if (selection == 0) {
                        ArcticController.scoreMode = true;
                        setState((byte) 4);
                        focus = 1;
                    } else if (selection == 1) {
                        ArcticController.scoreMode = false;
                        setState((byte) 2);
                        focus = 2;
                        ArcticController.level = 2;
                    } else if (selection == 2) {
                        setState((byte) 19);
                    } else if (selection == 3) {
                        setState((byte) 16);
                    } else if (selection == 4) {
                        setState((byte) 13);
                    } else {
                        setState((byte) 17);
                    }
                    break;

                case 2:
                    // The locks here mirror drawDifficultySelect. unlockLevel 0 allows only choice 2, level
                    // 1 bars choice 1, and any higher level allows all.
                    if (ArcticController.unlockLevel == 0) {
                        if (focus != 0 && focus != 1) {
                            ArcticController.difficulty = focus;
                            selection = focus;
                            setState((byte) 4);
                        }
                    } else if (ArcticController.unlockLevel == 1) {
                        if (focus != 1) {
                            ArcticController.difficulty = focus;
                            setState((byte) 4);
                        }
                    } else {
                        ArcticController.difficulty = focus;
                        setState((byte) 4);
                    }
                    // setState cleared focus, so rider 1 is preselected after a move. When the
                    // choice was locked, the state is still 2 and focus is left as it was.
                    if (state == 4) {
                        focus = 1;
                    }
                    break;

                case 3:
                    ArcticController.rank = 20;
                    // level is written even when the choice is refused. Choices above unlockLevel are
                    // locked, except choice 0.
                    ArcticController.level = focus;
                    if (focus != 0 && focus > ArcticController.unlockLevel) {
                        break;
                    }
                    // Choices 0, 1 and 2 set mode 0, 1 and 3; mapLevel then gives difficulty 2, 0
                    // and 1.
                    if (focus == 1) {
                        ArcticController.mode = 1;
                    } else if (focus == 2) {
                        ArcticController.mode = 3;
                    } else {
                        ArcticController.mode = 0;
                    }
                    ArcticController.difficulty = mapLevel(focus);
                    ArcticController.roundScores = new int[3];
                    resetLists();
                    setState((byte) 9);
                    break;

                case 4:
                    // Choice 0 stays locked until gameCompleted, matching the warning in drawRiderSelect.
                    if (focus == 0 && !ArcticController.gameCompleted) {
                        return;
                    }
                    // Stores the chosen rider and resets the run to mode 0. Score mode goes on to
                    // course select; otherwise board select follows.
                    ArcticController.selectedIndex = focus;
                    ArcticController.resetState();
                    ArcticController.mode = 0;
                    if (!ArcticController.scoreMode) {
                        setState((byte) 5);
                        break;
                    }
                    setState((byte) 3);
                    break;

                case 5:
                    // Board 1 stays locked until boardUnlocked is set for the rider; otherwise the
                    // stage starts with the current difficulty in either mode.
                    if (ArcticController.boardUnlocked[ArcticController.selectedIndex] == 0 && focus == 1) {
                        return;
                    }
                    if (!ArcticController.scoreMode) {
                        ArcticController.beginStage(ArcticController.difficulty);
                        break;
                    }
                    ArcticController.beginStage(ArcticController.difficulty);
                    break;

                case 6:
                    // Confirms are ignored while the spinner runs, and round 2 starts with cleared
                    // scores. Row 0 goes to board select, adding a pass when round is above 1.
                    // Other rows start the spinner, and onTick picks the event six seconds later.
                    if (startTime == 0L) {
                        if (ArcticController.round == 2) {
                            resetLists();
                        }

                        row = selection;
                        if (row == 0) {
                            if (ArcticController.round > 1) {
                                ArcticController.passCount++;
                            }
                            setState((byte) 5);
                            break;
                        }
                        if (startTime == 0L) {
                            startTime = System.currentTimeMillis();
                        }
                    }
                    break;

                case 7:
                    // Advances the round and records maxScore. Mode 0 before round 3, or any mode
                    // from round 3 on, goes to the summary; otherwise play returns to results. For
                    // example, mode 1 reaching round 2 returns to results.
                    ArcticController.round += 1;
                    ArcticController.recordScore(ArcticController.maxScore);
                    if (ArcticController.mode == 0 && ArcticController.round < 3 || ArcticController.round > 2) {
                        setState((byte) 11);
                    } else {
                        setState((byte) 6);
                    }

                    break;

                // Applies the event's deltas to the stats of selectedIndex: deltaB to slot 0,
                // deltaC to slot 1, deltaA to slot 2. This is the order of labels 27, 28 and 26 in
                // drawStats and drawRiderSelect.
                case 8:
                    adjust = new byte[3];
                    // Each change is applied only if the stat stays within 0..5: a stat of 5 with
                    // a change of +1 stays at 5, and its adjust slot stays 0. Applied events lead
                    // to the flashing rider screen, state 7.
                    if (row != 0) {
                        int minimalIndex = ArcticController.riderStats[ArcticController.selectedIndex][0] + deltaB[row][subIndex];
                        if ((minimalIndex > -1) && (minimalIndex < 6)) {
                            adjust[0] = deltaB[row][subIndex];
                            ArcticController.riderStats[ArcticController.selectedIndex][0] = ((byte) minimalIndex);
                        }
                        int size = ArcticController.riderStats[ArcticController.selectedIndex][1] + deltaC[row][subIndex];
                        if ((size > -1) && (size < 6)) {
                            adjust[1] = deltaC[row][subIndex];
                            ArcticController.riderStats[ArcticController.selectedIndex][1] = ((byte) size);
                        }
                        int newStat = ArcticController.riderStats[ArcticController.selectedIndex][2] + deltaA[row][subIndex];
                        if ((newStat > -1) && (newStat < 6)) {
                            adjust[2] = deltaA[row][subIndex];
                            ArcticController.riderStats[ArcticController.selectedIndex][2] = ((byte) newStat);
                        }
                        setState((byte) 7);
                    } else if (ArcticController.round > 2) {
                        setState((byte) 10);
                    } else {
                        setState((byte) 6);
                    }

                    break;

                case 9:
                    setState((byte) 6);
                    break;

                case 10:
                    // Outside score mode this returns to the main list. In score mode, a pass, or
                    // mode 0 before round 3, leads to the summary. Otherwise passCount is 0 or
                    // less, so the inner test reduces to round above 5, which opens the level
                    // result; else results follow.
                    if (ArcticController.scoreMode) {
                        if (ArcticController.passCount <= 0 && (ArcticController.mode != 0 || ArcticController.round >= 3)) {
                            if (ArcticController.passCount >= 1 && (ArcticController.mode > 0 || ArcticController.round >= 2) || ArcticController.round > 5) {
                                setState((byte) 12);
                            } else {
                                setState((byte) 6);
                            }
                        } else {
                            setState((byte) 11);
                        }
                    } else {
                        setState((byte) 1);
                    }
                    break;

                case 11:
                    // Before round 5 the summary returns to results, except mode 0 at round 2,
                    // which goes to the level result; from round 5 on it goes to the level result.
                    if (ArcticController.round < 5) {
                        if (ArcticController.mode == 0 && ArcticController.round == 2) {
                            setState((byte) 12);
                        } else {
                            setState((byte) 6);
                        }
                    } else {
                        setState((byte) 12);
                    }
                    break;

                case 12:
                    // retry clears the round and top tables and replays from results without
                    // saving.
                    if (retry) {
                        ArcticController.roundScores = new int[3];
                        ArcticController.topScores = new int[3];
                        ArcticController.topNames = new String[3];
                        setState((byte) 6);
                        retry = false;
                    } else {
                        ArcticController.saveGame();
                        // Saves, then ends the run at the main list when mode 0 is before round 3,
                        // the rank is off the podium, or no pass was made. Otherwise the mode
                        // advances and difficulty follows it.
                        if (ArcticController.mode == 0 && ArcticController.round < 3 || ArcticController.rank > 3 || ArcticController.passCount < 1) {
                            setState((byte) 1);
                            ArcticController.scoreMode = false;
                        } else {
                            ArcticController.mode += 1;
                            ArcticController.difficulty = mapLevel(ArcticController.mode);
                            // Entering mode 1 below unlockLevel 1, mode 3 below unlockLevel 2, or
                            // mode 6 or above with rank 0 leads here. If gameCompleted is set and
                            // either rank is nonzero or the rider's board is unlocked, course
                            // select follows. Otherwise setDifficulty raises the unlock level,
                            // mode 6 and above marks completion, and the intro opens with both
                            // timers restarted.
                            if (ArcticController.mode == 1 && ArcticController.unlockLevel < 1 || ArcticController.mode == 3 && ArcticController.unlockLevel < 2 || ArcticController.rank == 0 && ArcticController.mode >= 6) {
                                if (ArcticController.gameCompleted && (ArcticController.rank != 0 || ArcticController.boardUnlocked[ArcticController.selectedIndex] != 0)) {
                                    setState((byte) 3);
                                } else {
                                    if (ArcticController.unlockLevel < 2) {
                                        setDifficulty(ArcticController.mode);
                                    }
                                    ArcticController.difficulty = mapLevel(ArcticController.mode);
                                    if (ArcticController.mode >= 6) {
                                        ArcticController.gameCompleted = true;
                                    }
                                    setState((byte) 22);
                                    hintTime = System.currentTimeMillis();
                                    blinkTime = System.currentTimeMillis();
                                }
                            } else if (ArcticController.mode != 1 && ArcticController.mode != 3 && ArcticController.mode < 6) {
                                ArcticController.roundScores = new int[3];
                                ArcticController.topScores = new int[3];
                                setState((byte) 9);
                            } else {
                                setState((byte) 3);
                            }
                        }
                        // resetState runs on every path except retry, after the next state has
                        // been chosen.
                        ArcticController.resetState();
                    }

                    break;

                case 13:
                    // Messages open at the top of their text.
                    scrollOffset = 0;
                    if (selection == 0) {
                        setState((byte) 15);
                    } else {
                        setState((byte) 14);
                    }
                    break;

                case 16:
                    if (selection == 0) {
                        try {
                            // Turning music off pauses it, and turning it on calls setMode(0);
                            // clearing menuItems swaps the list label. A failure is printed, and a
                            // repaint is requested either way.
                            ArcticController.musicOn = !ArcticController.musicOn;
                            if (!ArcticController.musicOn) {
                                ArcticController.instance.pauseMusic();
                            } else {
                                ArcticController.instance.setMode(0);
                            }
                            menuItems = null;
                        } catch (Throwable err) {
                            System.out.println((new StringBuffer()).append("Sound switch Exception e ").append(err).toString());
                        }
                        requestRepaint();

                    } else if (selection == 1) {
                        setState((byte) 18);
                    } else {
                        setState((byte) 25);
                    }
                    break;

                case 17:
                    // Saves, stops the music, shuts the controller down, clears running, and asks
                    // the MIDlet to destroy itself with the unconditional flag set.
                    ArcticController.saveGame();
                    ArcticController.instance.pauseMusic();
                    ArcticController.instance.shutdown();
                    ArcticController.running = false;
                    BaseMidlet.instance.destroyApp(true);
                    break;

                case 19:
                    cancel();
                    break;

                case 20:
                    // Writes the focused letter at charPos into the stored name, which must hold
                    // at least three characters. '<' puts focus back on 'A', writes 'A' there and
                    // steps back one position, not below 0; any other letter advances. After the
                    // third letter charPos is 3, and the table for the difficulty is shown.
                    char letterChars[] = ArcticController.highNames[ArcticController.difficulty][ArcticController.currentIndex].toCharArray();
                    if (alphabet.charAt(focus) == '<') {
                        focus = 0;
                        letterChars[charPos] = alphabet.charAt(focus);
                        if (charPos > 0) {
                            charPos -= 1;
                        }
                    } else {
                        letterChars[charPos] = alphabet.charAt(focus);
                        charPos += 1;
                    }
                    ArcticController.highNames[ArcticController.difficulty][ArcticController.currentIndex] = String.valueOf(letterChars);
                    if (charPos > 2) {
                        setState((byte) 19);
                        focus = ArcticController.difficulty;
                    }
                    break;

                case 21:
                    // Stops any spinner, saves, and leaves score mode for the main list.
                    startTime = 0;
                    ArcticController.saveGame();
                    ArcticController.scoreMode = false;
                    setState((byte) 1);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A rank of 20 counts as off the podium for the rank > 3 checks in drawSummary and handleKey
     * state 12.
     */
    private void resetLists() {
        ArcticController.maxScore = 0;
        ArcticController.roundScores = new int[3];
        ArcticController.topScores = new int[3];
        ArcticController.rank = 20;
    }

    /**
     * Back action; scroll state is cleared first. In score mode, results ask whether to quit (21),
     * course select returns to rider select with rider 1, rider select and level result leave
     * score mode for the main list, states 7 to 9 stay put, and all others return to results.
     */
    public final void cancel() {
        maxScroll = 0;
        scrollOffset = 0;
        if (ArcticController.scoreMode) {
            if (state == 6) {
                setState((byte) 21);
            } else if (state == 3) {
                setState((byte) 4);
                focus = 1;
            } else if (state == 4) {
                ArcticController.scoreMode = false;
                setState((byte) 1);
            } else if (state == 12) {
                ArcticController.scoreMode = false;
                setState((byte) 1);
            } else if (state != 8 && state != 7 && state != 9) {
                setState((byte) 6);
            }
            return;
        }

        // Leaving the high-score table saves first, which keeps an edited name.
        if (state == 19) {
            ArcticController.saveGame();
        }
        // Outside score mode, course select returns to rider select, rider select to difficulty
        // select with choice 2, and board select to rider select with rider 1. Info texts return
        // to their menu (13), options texts to theirs (16), and everything else to the main list.
        // focus is set after setState, which clears it.
        switch (state) {
            case 3:
                setState((byte) 4);
                break;

            case 4:
                if (ArcticController.scoreMode) {
                    setState((byte) 1);
                } else {
                    setState((byte) 2);
                    focus = 2;
                }
                break;

            case 5:
                if (ArcticController.scoreMode) {
                    setState((byte) 6);
                } else {
                    setState((byte) 4);
                    focus = 1;
                }
                break;

            case 14:
            case 15:
            case 24:
                setState((byte) 13);
                break;
                
            case 18:
            case 25:
                setState((byte) 16);
                break;


            default:
                setState((byte) 1);
                break;
        }
    }

    public final void onEvent(int key) {
    }

    /**
     * Reads single bytes unless noted: a row count, then for each row an entry count, a main
     * count, that many records, a further count and that many records. A record is an unsigned
     * length, that many text bytes, then signed deltaA, deltaB and deltaC. Further records follow
     * the main ones, so with 8 entries and 5 main records they fill indexes 5 to 7.
     */
    public final void loadLabels(byte[] stageData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(stageData);
        DataInputStream dis = new DataInputStream(bais);
        // Counts are read as signed bytes, so each must be 0 to 127, and main plus further records
        // must fit within the row's entry count.
        byte rowCount = ArcticController.readByteSafe(dis);
        labelTable = new String[rowCount][];
        deltaA = new byte[rowCount][];
        deltaB = new byte[rowCount][];
        deltaC = new byte[rowCount][];
        rowCounts = new byte[rowCount];
        for (int k = 0; k < rowCount; k++) {
            byte elementCount = ArcticController.readByteSafe(dis);
            labelTable[k] = new String[elementCount];
            deltaA[k] = new byte[elementCount];
            deltaB[k] = new byte[elementCount];
            deltaC[k] = new byte[elementCount];
            rowCounts[k] = ArcticController.readByteSafe(dis);
            for (int j = 0; j < rowCounts[k]; j++) {
                int strLen = ArcticController.readUnsignedByteSafe(dis);
                byte[] strBytes = new byte[strLen];
                for (int x = 0; x < strLen; x++) {
                    strBytes[x] = (byte) ArcticController.readUnsignedByteSafe(dis);
                }
                // Text bytes are decoded with the platform's default encoding.
                labelTable[k][j] = new String(strBytes);
                deltaA[k][j] = ArcticController.readByteSafe(dis);
                deltaB[k][j] = ArcticController.readByteSafe(dis);
                deltaC[k][j] = ArcticController.readByteSafe(dis);
            }
            byte shortCount = ArcticController.readByteSafe(dis);
            for (int j = 0; j < shortCount; j++) {
                int strLen = ArcticController.readUnsignedByteSafe(dis);
                byte[] strBytes = new byte[strLen];
                for (int x = 0; x < strLen; x++) {
                    strBytes[x] = (byte) ArcticController.readUnsignedByteSafe(dis);
                }
                labelTable[k][j + rowCounts[k]] = new String(strBytes);
                deltaA[k][j + rowCounts[k]] = ArcticController.readByteSafe(dis);
                deltaB[k][j + rowCounts[k]] = ArcticController.readByteSafe(dis);
                deltaC[k][j + rowCounts[k]] = ArcticController.readByteSafe(dis);
            }
        }
        ArcticController.closeStream(dis);
    }

    /**
     * Clears the whole canvas to the dark colour, then drawScreen paints the current state over
     * it; a state with no case in drawScreen shows only this fill.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0x113355);
        graphics.fillRect(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        drawScreen(graphics);
    }
}
