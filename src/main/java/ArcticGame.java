/*
 * Runs one level of a downhill boarding stage. It loads the tile, map and object resources, draws
 * a scrolling run-length-encoded tile map with placed objects, tests the boarder against objects
 * and nearby tiles, and keeps a countdown and a level clock. startLevel expects the boarder field
 * to be set already. It loads the tile strip before loadTileData, and loadTileData before loadMap,
 * because each later step reads what the earlier one produced. Each frame, tick or updateTimer
 * moves the countdown from state 1 to playing state -1, and update moves the boarder, runs
 * checkCollisions on the near cells that the last drawTiles call recorded, and scrolls; reaching
 * state 2 plays the end sequence and submits a score. Static fields such as state, phase, the view
 * offsets and the message are shared with other classes, and one instance is kept in instance
 * until release clears it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ArcticGame {

    //start positions for each game mode
    public int startX0;
    /**
     * startY0, startX1, startY1, startX2 and startY2 are read in this order by loadTileData, and
     * startLevel copies one X/Y pair into the boarder according to mode and
     * ArcticController.scoreMode.
     */
    public int startY0;
    public int startX1;
    public int startY1;
    public int startX2;
    public int startY2;

    /**
     * Every tile-type byte here is filled by loadTileData in declaration order and then compared
     * against the run types of the decoded map, so the values only mean something for the level
     * record they came from.
     */
    public byte flagType;            //tile type for location flag
    public byte bounceType;         //tile type for arrow that makes boarder bounce
    public byte switchType;         //tile type for change mode/direction locations
    public byte spikeType;           //tile type for spike
    public byte rampType;           //tile type for ramp
    /**
     * loadMap stops reading a row when it meets this type, so it has to be loaded by loadTileData
     * before loadMap runs.
     */
    public byte rowEndType;               //tile type that ends a map row
    public byte resetType;
    public byte turnTypeA;
    public byte turnTypeB;
    public byte trailEndTypeA;
    public byte trailEndTypeB;
    /**
     * loadTileData replaces this array with one sized by the record; drawTiles reads indices 0 to
     * 4, so the record must list at least five coin types.
     */
    public byte[] coinTileTypes = new byte[6];    //tile types that carry a coin

    boolean finished = false;
    boolean endRequested = false;

    /**
     * Tile types checked by isGoalType; in checkCollisions, touching the hit polygon of one of
     * these crashes the boarder.
     */
    byte[] goalTypes;
    int totalRows = 0;
    /**
     * Map row the boarder starts in, taken as the start Y divided by the 32-pixel cell;
     * drawProgressBar measures progress from this row.
     */
    int rows = 0;            //what row of the map to start in
    /**
     * Key code passed to Boarder.startTurn when a turn tile starts a turn, as opposed to an object
     * type, which checkCollisions passes.
     */
    public static byte turnKey = -10;               //key code passed when turning

    //stage vars
    Boarder boarder = null;
    /**
     * Set by drawTiles when a switch or spike tile sits in the cell under the boarder;
     * checkCollisions only ends the stage at a spike object while this is true.
     */
    boolean inZone = false;

    /**
     * Indexed directly by object type: startLevel fills the slots for the types that drawObjects
     * draws with these images, and 47 slots cover types 0 to 46.
     */
    Image[] objectImages = new Image[47];
    /**
     * Stage state as used here: 1 is the countdown, -1 is play (collisions, movement and the clock
     * run), and 2 is the end sequence set by endStage.
     */
    public static byte state = 1;                 //what state the stage is in
    /**
     * Counts 4, 3, 2, 1, 0, one step per second; drawHud picks the banner frame from 3 minus this
     * value.
     */
    byte ticks = 4;                        //countdown until game begins
    /**
     * Indexed by tile type; slots with no polygon stay null, and drawTiles only records near cells
     * whose type has a polygon here.
     */
    Polygon[] hitPolygons = null;         //polygon for each tile type
    static byte cx = 32;                    //cell size
    static byte cy = 32;                    //cell size

    byte[] objectTypes;
    short[] objectX;
    short[] objectY;
    Polygon[] objectPolygons;        //polygon for each object type
    byte[] collected;             //collection status
    Image coinImage = null;
    Image treeImage = null;
    Image spikeImage = null;
    Image progressImage = null;
    /**
     * Fixed when the object is built from the controller's canvas size; for example, a
     * 320-pixel-high canvas gives 10 rows.
     */
    int visibleRows = ArcticController.canvasHeight / ArcticGame.cy;         //number of rows that can fit on screen
    int visibleCols = ArcticController.canvasWidth / ArcticGame.cx;         //number of columns that can fit on screen
    Image bannerImage = null;              //countdown banner img
    /**
     * Time of the last countdown step; once play starts, updateTimer measures the level clock from
     * it.
     */
    long lastTickTime = System.currentTimeMillis();              //timestamp of last tick
    /**
     * Holds a timestamp: powerup pickups set it to the current time and setPaused pushes it
     * forward by each pause span, and update restores the base multiplier once more than 5000 ms
     * have passed since it.
     */
    static long totalPausedTime = 0L;
    /**
     * Set by showMessage; drawStatusText shows messageLines for 2000 ms after this time.
     */
    static long messageTime = 0L;
    static String[] messageLines = null;
    static int messageColor = 0x113355;
    boolean paused = false;                //if stage paused
    /**
     * runLengths and runTypes are parallel arrays holding the runs of every row back to back, each
     * row ending with a rowEndType run.
     */
    byte[] runLengths = new byte[0];               //length of each run of cells
    byte[] runTypes = new byte[0];               //cell type of each run
    /**
     * loadMap sets entry i to the number of runs read up to and including the end of row i, so it
     * is the index of the first run of row i + 1.
     */
    short[] rowRunStart = {0};            //index of the first run of each row
    /**
     * The four cells around the boarder that drawTiles last saw, with their screen positions:
     * index 0 is column 2 row 2, 1 is column 2 row 1, 2 is column 1 row 2, 3 is column 1 row 1,
     * counted from the top-left visible cell.
     */
    byte[] nearTypes = new byte[4];
    short[] nearX = new short[4];
    short[] nearY = new short[4];
    Image tileImage = null;              //background tile image
    Image powerupImage = null;
    static ArcticGame instance = null;
    static int widthPadding = 0;
    static int heightPadding = 0;
    static String logSuffix = "";

    int mode = 0;
    byte level = 0;
    boolean finishFlag = false;
    boolean timerRunning = false;
    /**
     * Read by loadMap as a four-byte big-endian number and cast to short, so only the low 16 bits
     * are kept.
     */
    short[] startY = null;             //first column of each row
    int curCell = 0;
    byte[] tmpLengths = null;
    byte[] tmpTypes = null;
    short start = 0;
    int column = 0;
    int runStart = 0;
    byte type = -1;
    /**
     * rowOffset, colOffset, leftCol and topRow are all written by updateViewCell and give the
     * first visible cell and how far it is scrolled past the screen edge.
     */
    static int rowOffset = 0;
    static int colOffset = 0;
    int cellColumn = 0;
    int tx2 = 0;
    int ty2 = 0;
    static int leftCol = 0;
    static int topRow = 0;
    /**
     * Screen positions of coin tiles that drawTiles found outside boarder mode 1, kept as Short
     * objects for drawCoins to draw in a later pass.
     */
    Vector coinXs = new Vector();
    Vector coinYs = new Vector();
    int cellX = 0;
    int cellY = 0;
    /**
     * Loading progress from 10 to 100, set by setPhase during startLevel; updateTimer only
     * switches controller modes once it reaches 100.
     */
    static byte phase = 0;                 //loading progress
    boolean unusedFlagA = false;
    boolean collided = false;
    boolean timeExpired = false;
    long elapsed = 0L;
    int secondsLeft = 0;
    long pausedTime = 0L;
    static long pauseAccum = 0L;
    long pauseStart = 0L;
    boolean timeUp = false;
    boolean blinked = false;                        //if time to decrement ticker
    boolean introShown = false;
    /**
     * visibleCount and visibleMax bound how many objects past firstObject the draw and collision
     * scans look at; each object skipped for being off to the side adds one, and the increase
     * stays for later frames.
     */
    int startBlink = 2;
    int visibleCount = 15;
    int visibleMax = 15;
    int minutes = 0;
    String secondsText = "00";
    int progress = 0;
    /**
     * Seven zeros used by drawStatusText to left-pad the score to seven digits.
     */
    String pad = "0000000";
    String countText = "";

    /**
     * Private, so instances come only through getInstance; state is reset to the countdown and the
     * game type becomes mode.
     */
    private ArcticGame(byte type) {
        state = 1;
        mode = type;
    }

    /**
     * Builds the single instance only when none exists, so level and gameType take effect only on
     * the first call after release; every call still puts the stage back into the countdown state.
     */
    public final static ArcticGame getInstance(byte level, byte gameType) {
        if (instance == null) {
            instance = new ArcticGame(gameType);
            instance.level = level;
        }
        state = 1;
        return instance;
    }

    public final void setPaused(Boarder boarder, boolean paused) {
        // While the controller is in phase 1, a pause request only marks that a save is needed and
        // the pause state does not change.
        if (ArcticController.phase == 1) {
            ArcticController.needsSave = true;
            return;
        }
        if (paused == true) {
            // The start time is taken only on the first pause request, so repeated requests while
            // already paused do not restart the span.
            if (!this.paused) {
                timerRunning = true;
                pauseStart = System.currentTimeMillis();
            }
            this.paused = paused;
        } else {
            // Unpausing does work only when a pause was actually timed, so an unpause with no
            // pause before it changes nothing.
            if (timerRunning) {
                timerRunning = false;
                // Length of this pause. For example, a pause from 10,000 ms to 13,000 ms gives
                // 3000 ms, which is added to each accumulator below.
                long span = System.currentTimeMillis() - pauseStart;
                pauseAccum = span + pauseAccum;
                // updateTimer subtracts pausedTime from the elapsed time, so adding the span keeps
                // the level clock from counting the pause.
                pausedTime = span + pausedTime;
                pauseStart = 0L;
                // Only this span moves the timers on; pauseAccum still holds earlier ones.
                totalPausedTime += span;
                // Moving these timestamps forward by the pause keeps the 5-second multiplier
                // window and the boarder's input timing from running out during the pause.
                boarder.lastInputTime += span;
                updateTimer(boarder);
                if (boarder.phase != 3 && boarder.phase != 2)
                    pauseStart = 0L;
            }
            this.paused = false;
        }
    }

    /**
     * start level
     *
     * @param type
     */
    public final void startLevel(byte type, byte rider, byte bonus) {
        // Each setPhase call stores the loading percentage and refreshes the screen at once, so
        // the loading display moves forward between the slow resource reads.
        setPhase(10);
        boarder.paused = false;

        boarder.riderIndex = rider;

        // The base multiplier comes from the selected rider's stats; update and drawStatusText
        // compare against the same value to tell when a powerup bonus is active.
        boarder.multiplier = ArcticController.riderStats[ArcticController.selectedIndex][0];
        boarder.firstObject = 0;
        byte[][] assets = ArcticController.loadResource("/s");
        // The tile strip has to be loaded before loadTileData, which works out its polygon count
        // from this image's height; type 0 uses entry 1 of the resource and every other type uses
        // entry 0.
        if (type == 0) {
            tileImage = Image.createImage(assets[1], 0, assets[1].length);
        } else {
            tileImage = Image.createImage(assets[0], 0, assets[0].length);
        }
        setPhase(20);
        loadTileData(type);
        // Start position: in score mode the mode chooses pair 0, 1 or 2; outside score mode pair 2
        // is always used.
        if (mode == 0 && ArcticController.scoreMode) {
            boarder.baseX = startX0;
            boarder.baseY = startY0;
        } else if (mode == 1 && ArcticController.scoreMode) {
            boarder.baseX = startX1;
            boarder.baseY = startY1;
        } else if (mode == 2 || !ArcticController.scoreMode) {
            boarder.baseX = startX2;
            boarder.baseY = startY2;
        }
        // For example, a start Y of 1000 with 32-pixel cells gives row 31.
        rows = (int) boarder.baseY / cx;
        // The view, the scroll target and the base position all start at the same point, so the
        // first frame draws around the start.
        boarder.startX = boarder.baseX;
        boarder.startY = boarder.baseY;
        boarder.targetX = boarder.baseX;
        boarder.targetY = boarder.baseY;

        // Runs after loadTileData because row decoding depends on rowEndType.
        loadMap(type);
        setPhase(70);
        loadObjects(type);
        // Slots in objectImages are keyed by the object type that drawObjects draws with them, not
        // by their order in the resource; the coin image for type 1 comes from entry 28 instead of
        // entry 0.
        byte[][] d = ArcticController.loadResource("/g");
        if (type == 1) {
            coinImage = Image.createImage(d[28], 0, d[28].length);
        } else {
            coinImage = Image.createImage(d[0], 0, d[0].length);
        }
        objectImages[0] = Image.createImage(d[1], 0, d[1].length);
        setPhase(80);
        objectImages[29] = Image.createImage(d[2], 0, d[2].length);
        objectImages[30] = Image.createImage(d[3], 0, d[3].length);
        objectImages[31] = Image.createImage(d[4], 0, d[4].length);
        objectImages[32] = Image.createImage(d[5], 0, d[5].length);
        objectImages[33] = Image.createImage(d[6], 0, d[6].length);
        objectImages[1] = Image.createImage(d[7], 0, d[7].length);
        powerupImage = Image.createImage(d[8], 0, d[8].length);
        setPhase(90);
        objectImages[12] = Image.createImage(d[9], 0, d[9].length);
        objectImages[14] = Image.createImage(d[10], 0, d[10].length);
        objectImages[13] = Image.createImage(d[11], 0, d[11].length);
        objectImages[10] = Image.createImage(d[12], 0, d[12].length);
        objectImages[11] = Image.createImage(d[13], 0, d[13].length);
        spikeImage = Image.createImage(d[14], 0, d[14].length);        //spike image
        progressImage = Image.createImage(d[15], 0, d[15].length);
        bannerImage = Image.createImage(d[16], 0, d[16].length);        //banner image

        objectImages[21] = Image.createImage(d[17], 0, d[17].length);
        objectImages[45] = Image.createImage(d[18], 0, d[18].length);
        objectImages[46] = Image.createImage(d[19], 0, d[19].length);

        objectImages[25] = Image.createImage(d[20], 0, d[20].length);
        objectImages[40] = Image.createImage(d[21], 0, d[21].length);
        objectImages[41] = Image.createImage(d[22], 0, d[22].length);

        objectImages[42] = Image.createImage(d[23], 0, d[23].length);
        objectImages[43] = Image.createImage(d[24], 0, d[24].length);
        objectImages[44] = Image.createImage(d[25], 0, d[25].length);

        objectImages[38] = Image.createImage(d[26], 0, d[26].length);
        objectImages[39] = Image.createImage(d[27], 0, d[27].length);

        objectImages[18] = Image.createImage(d[29], 0, d[29].length);

        // If the tree image fails to load, the error is printed and treeImage stays null while
        // loading goes on.
        try {
            treeImage = Image.createImage(d[30], 0, d[30].length);
        } catch (Throwable tws) {
            System.out.println(new StringBuffer().append("TREE SHADOW ").append(tws).toString());
        }

        // Last steps: the boarder's tracks are allocated, progress reaches 100, which updateTimer
        // waits for before switching controller modes, and the countdown restarts from 4.
        boarder.allocTracks();
        setPhase(100);
        resetCountdown();
    }

    //load object polygons and object placements
    private final void loadObjects(byte type) {
        // Record layout: a byte count of polygons; for each one a type byte, an x count, the x
        // points, one more byte, then as many y points as x points. After that come a short count
        // of objects and, for each, a type byte and x and y shorts.
        byte[][] assets = ArcticController.loadResource("/o");
        ByteArrayInputStream byteStream = new ByteArrayInputStream(assets[type]);
        DataInputStream input = new DataInputStream(byteStream);

        byte uniquePolysNum = ArcticController.readByteSafe(input);
        objectPolygons = new Polygon[uniquePolysNum];
        for (int i = 0; i < uniquePolysNum; i++) {
            byte curTileType = ArcticController.readByteSafe(input);
            byte xTotal = ArcticController.readByteSafe(input);         //amount of x points
            byte[] xPoints = new byte[xTotal];
            byte[] yPoints = new byte[xTotal];

            for (int x = 0; x < xPoints.length; x++) {
                xPoints[x] = ArcticController.readByteSafe(input);          //x coord
            }

            // The byte in front of the y points is read and thrown away; the y count is taken to
            // be the x count.
            ArcticController.readByteSafe(input);
            for (int y = 0; y < xPoints.length; y++) {
                yPoints[y] = ArcticController.readByteSafe(input);          //y coord
            }

            objectPolygons[i] = new Polygon(curTileType, xPoints, yPoints);
        }

        // The scans in drawObjects and checkCollisions assume these objects come in ascending y
        // order, because they stop at the first object far below the screen.
        short elementsNum = ArcticController.readShortSafe(input);
        objectTypes = new byte[elementsNum];
        objectX = new short[elementsNum];
        objectY = new short[elementsNum];
        // A new zeroed array each load, so every powerup can be collected again when a level
        // starts.
        collected = new byte[elementsNum];
        for (int i = 0; i < objectTypes.length; i++) {
            objectTypes[i] = ArcticController.readByteSafe(input);
            objectX[i] = ArcticController.readShortSafe(input);
            objectY[i] = ArcticController.readShortSafe(input);
        }

        ArcticController.closeStream(input);
    }

    //load the run-length encoded map rows
    private final void loadMap(byte type) {
        // Map rows are read from resource "m" plus the type, looked up next to this class rather
        // than through loadResource.
        InputStream s = getClass().getResourceAsStream(new StringBuffer().append("m").append(type).toString());

        DataInputStream input = new DataInputStream(s);
        int cellCount = 0;

        setPhase(30);

        // Header: the total number of runs, which sizes the temporary arrays, then the number of
        // rows, then one short that is read and not used.
        short lensNum = ArcticController.readShortSafe(input);
        short countersNum = ArcticController.readShortSafe(input);
        totalRows = 0;
        startY = new short[countersNum];
        rowRunStart = new short[countersNum];
        totalRows = countersNum;
        ArcticController.readShortSafe(input);
        setPhase(40);
        tmpLengths = new byte[lensNum];
        tmpTypes = new byte[lensNum];
        for (int i = 0; i < countersNum; i++) {
            // Each row begins with its start column as four big-endian bytes, followed by (length,
            // type) pairs up to and including a pair whose type is rowEndType.
            int rowStart = ((ArcticController.readByteSafe(input) & 0xff) << 24)
                    + ((ArcticController.readByteSafe(input) & 0xff) << 16)
                    + ((ArcticController.readByteSafe(input) & 0xff) << 8)
                    + (ArcticController.readByteSafe(input) & 0xff);
            startY[i] = (short) rowStart;
            // Loading progress rises to 50 after a quarter of the rows and to 60 at half, so big
            // maps still show movement.
            if (i == countersNum / 4) {
                setPhase(50);
            } else if (i == countersNum / 2) {
                setPhase(60);
            }
            boolean rowEnded = false;
            while (!rowEnded) {
                byte runLength = ArcticController.readByteSafe(input);
                byte cellType = ArcticController.readByteSafe(input);

                // The row-end pair is stored as a run too, so the runs of each row are closed by
                // an end run in the shared arrays.
                addCell(runLength, cellType);

                cellCount++;
                if (cellType == rowEndType) {
                    rowEnded = true;
                    // For example, a row of pairs (5,3), (4,7), (0,end) that begins at run 0
                    // leaves 3 here, the index where the next row's runs start.
                    rowRunStart[i] = (short) cellCount;
                }
            }
        }

        // Only the temporary references are dropped; addCell has already pointed runLengths and
        // runTypes at the same arrays.
        tmpLengths = null;
        tmpTypes = null;
        if (input != null) {
            ArcticController.closeStream(input);
        }
    }

    /**
     * Stores one run at curCell and points runLengths and runTypes at the arrays being filled, so
     * the map stays readable after loadMap drops tmpLengths and tmpTypes; the arrays must hold at
     * least as many runs as the file contains.
     */
    private final void addCell(byte runLength, byte cellType) {
        tmpLengths[curCell] = runLength;
        tmpTypes[curCell] = cellType;
        runLengths = tmpLengths;
        runTypes = tmpTypes;
        curCell++;
    }

    /**
     * load constants related to tile parsing
     */
    private final void loadTileData(byte type) {
        // Record layout: six start shorts, eleven tile-type bytes, a coin list and a goal list
        // (each a short count followed by shorts cast to byte), one skipped byte, then tile hit
        // polygons.
        byte[][] assets = ArcticController.loadResource("/r");

        byte[] record = assets[type];

        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream input = new DataInputStream(byteStream);

        startX0 = ArcticController.readShortSafe(input);
        startY0 = ArcticController.readShortSafe(input);
        startX1 = ArcticController.readShortSafe(input);
        startY1 = ArcticController.readShortSafe(input);
        startX2 = ArcticController.readShortSafe(input);
        startY2 = ArcticController.readShortSafe(input);
        flagType = ArcticController.readByteSafe(input);
        bounceType = ArcticController.readByteSafe(input);
        switchType = ArcticController.readByteSafe(input);
        spikeType = ArcticController.readByteSafe(input);
        rampType = ArcticController.readByteSafe(input);
        rowEndType = ArcticController.readByteSafe(input);
        resetType = ArcticController.readByteSafe(input);
        turnTypeA = ArcticController.readByteSafe(input);
        turnTypeB = ArcticController.readByteSafe(input);
        trailEndTypeA = ArcticController.readByteSafe(input);
        trailEndTypeB = ArcticController.readByteSafe(input);
        coinTileTypes = new byte[ArcticController.readShortSafe(input)];
        for (int i = 0; i < coinTileTypes.length; i++) {
            coinTileTypes[i] = (byte) ArcticController.readShortSafe(input);
        }
        short goalCount = ArcticController.readShortSafe(input);
        goalTypes = new byte[goalCount];
        for (int i = 0; i < goalCount; i++) {
            goalTypes[i] = (byte) ArcticController.readShortSafe(input);
        }
        ArcticController.readByteSafe(input);

        //parse tile collision polygons
        byte uniquePolysNum = (byte) (tileImage.getHeight() / cy + 10);

        hitPolygons = new Polygon[uniquePolysNum];
        for (int i = 0; i < uniquePolysNum; i++) {
            byte curTileType = ArcticController.readByteSafe(input);
            // The tile type read from the record is used directly as the array index, so every
            // type in the record must lie in 0..count-1. The three-point placeholder is then
            // filled in with the real points by setPoints.
            hitPolygons[curTileType] = new Polygon(curTileType, new byte[]{0, 0, 0}, new byte[]{0, 0, 0});
            byte[] xPoints = new byte[ArcticController.readByteSafe(input)];
            for (int x = 0; x < xPoints.length; x++) {
                xPoints[x] = ArcticController.readByteSafe(input);          //x coord
            }
            byte[] yPoints = new byte[ArcticController.readByteSafe(input)];
            for (int y = 0; y < yPoints.length; y++) {
                yPoints[y] = ArcticController.readByteSafe(input);          //y coord
            }

            hitPolygons[curTileType].setPoints(xPoints, yPoints);
        }

        ArcticController.closeStream(input);

    }

    //repaint
    public final void requestRepaint() {
        ArcticController.instance.repaint();
    }

    public final void resetCountdown() {
        ticks = 4;
        state = 1;
    }

    /**
     * determine if the tile the boarder is on deserves action
     */
    public final void handleTile(Boarder boarder, int type) {
        // Turn tiles start a turn with turnKey, but only when the variant is not already 1, so
        // staying on turn tiles does not restart it.
        if (type == turnTypeA || type == turnTypeB) {
            if (boarder.variant != 1) {
                boarder.variant = 1;
                boarder.setState((byte) 0);
                boarder.startTurn(turnKey, true);
            }
        } else if (type == trailEndTypeA || type == trailEndTypeB) {
            boarder.variant = 0;
            boarder.setState((byte) 0);
            boarder.endTrail();
        } else if (type == resetType || type == flagType) {
            boarder.variant = 0;
            boarder.setState((byte) 0);
        } else if (type == bounceType) {
            boarder.variant = 1;
            boarder.setState((byte) 0);
        }
    }

    //used to release commonly used objects when stage ends
    public final void release() {
        // Detaches the boarder, drops the level's arrays and images, and clears the singleton, so
        // the next getInstance call builds a new stage; this object uses its boarder field in most
        // methods and should not be driven after this call.
        boarder.clearParent();
        boarder = null;
        objectPolygons = null;
        collected = null;
        coinImage = null;
        objectTypes = null;
        objectX = null;
        objectY = null;
        objectPolygons = null;
        collected = null;
        coinImage = null;
        spikeImage = null;
        progressImage = null;
        messageLines = null;
        runLengths = null;
        runTypes = null;
        rowRunStart = null;
        objectImages = null;
        hitPolygons = null;
        tileImage = null;
        powerupImage = null;
        instance = null;
        System.gc();
    }

    //figure out first visible cell and its pixel offset
    public final void updateViewCell() {
        // For example, startY 1000 with 32-pixel cells gives topRow 31 and rowOffset 8, so the
        // first row is drawn 8 pixels above the screen top.
        topRow = (int) (boarder.startY / cy);
        leftCol = (int) (boarder.startX / cx);
        rowOffset = (int) (boarder.startY % cy);
        colOffset = (int) (boarder.startX % cx);
    }

    /**
     * Besides drawing, this call refreshes nearTypes, nearX and nearY, fills coinXs and coinYs,
     * may flag a zone, and may crash the boarder, so checkCollisions depends on it having run for
     * the current frame.
     */
    public final void drawTiles(Boarder boarder, Graphics g) {
        byte topPoly = -1;
        short topCellMin = 0;
        nearTypes = new byte[4];
        nearX = new short[4];
        nearY = new short[4];
        coinXs = new Vector();
        coinYs = new Vector();
        runStart = 0;
        type = -1;
        for (int y = 0; y < visibleRows; y++) {
            // Screen row y shows map row topRow + y + 1: its first run index is the previous row's
            // rowRunStart entry, and its start column is that row's startY entry.
            runStart = rowRunStart[topRow + y];
            start = startY[topRow + 1 + y];
            // topCellMin ends up holding the start column of screen row 4, the last of rows 1 to 4
            // to write it.
            if (y == 1 || y == 2 || y == 3 || y == 4)
                topCellMin = start;
            column = start;
            cellY = y * cy - rowOffset;
            for (int x = 0; x < visibleCols + 1; x++) {
                // One extra column past visibleCols is drawn so that a partly scrolled column on
                // the right is still filled.
                cellX = x * cx - colOffset;
                cellColumn = leftCol + x;

                //find the run that covers this column
                for (int i = runStart; i < runLengths.length; i++) {
                    // Adds run lengths from the row's start column until the total reaches the
                    // target column. For example, a start of 2 with runs (3,A) and (4,B) reaches 5
                    // for column 5, giving A, and 9 for column 7, giving B.
                    column += runLengths[i];
                    if (column >= cellColumn) {
                        type = runTypes[i];
                        // Pushing i to the array length ends the search; if no run reaches the
                        // column, type keeps its value from the previous cell.
                        i = runLengths.length;
                        column = start;
                    }
                }

                //if boarder hit a change mode tile
                if (boarder.mode != 1 && cellX > 24 && cellX < 40 &&
                        cellY > 24 && cellY < 40 && (type == switchType || type == spikeType) && boarder.mode != 2) {
                    // A switch or spike tile whose screen position falls between 24 and 40 pixels
                    // on both axes lies under the boarder; a switch sets start mode 0 and is then
                    // treated as a flag, and a spike sets start mode 1 and is treated as a bounce.
                    inZone = true;
                    boarder.targetX = boarder.baseX;
                    boarder.targetY = boarder.baseY;
                    if (type == switchType) {
                        boarder.startMode = 0;
                        type = flagType;
                    } else {
                        boarder.startMode = 1;
                        type = bounceType;
                    }
                }

                //if cell is an end or mode cell, draw variant of grass tile
                if (type == rowEndType || type == switchType) {
                    type = 0;
                } else if (type == spikeType) {
                    type = 1;
                }
                // Row-end and switch cells were drawn as frame 0 and spike cells as frame 1 above;
                // a coin cell below also uses frame 0 but sets hasCoin.
                byte tileFrame = type;
                boolean hasCoin = false;
                if (type == coinTileTypes[0] || type == coinTileTypes[1] || type == coinTileTypes[2]
                        || type == coinTileTypes[3] || type == coinTileTypes[4]) {
                    tileFrame = 0;
                    hasCoin = true;
                }

                if (y < visibleRows)
                    drawTileClipped(g, tileImage, tileFrame, cellX, cellY, cx, cy);
                // In boarder mode 1 the coin is drawn right away; otherwise its position is queued
                // for drawCoins. The tree sprite is always placed from the coin and tree image
                // sizes.
                if (hasCoin) {
                    if (boarder.mode == 1) {
                        drawSprite(g, coinImage, cellX, cellY - coinImage.getHeight() / 2 - 10);
                    } else {
                        coinXs.addElement(new Short((short) cellX));
                        coinYs.addElement(new Short((short) cellY));
                    }
                    drawSprite(g, treeImage, cellX + coinImage.getWidth() / 2 - 20, cellY + coinImage.getHeight() - treeImage.getHeight() - coinImage.getHeight() / 2 - 6);
                }

                topPoly = -1;
                // Only types with a hit polygon are recorded as near cells; the bounds check keeps
                // types past the table from indexing it.
                if (type < hitPolygons.length && hitPolygons[type] != null) {
                    topPoly = type;
                }
                if (topPoly != -1) {
                    if (y == 2 && x == 2) {
                        nearTypes[0] = type;
                        nearX[0] = (short) cellX;
                        nearY[0] = (short) cellY;
                    } else if (y == 1 && x == 2) {
                        nearTypes[1] = type;
                        nearX[1] = (short) cellX;
                        nearY[1] = (short) cellY;
                    } else if (y == 2 && x == 1) {
                        nearTypes[2] = type;
                        nearX[2] = (short) cellX;
                        nearY[2] = (short) cellY;
                        // The cell to the lower left of the boarder also applies its tile action
                        // once whenever the boarder's initialized flag is set, and the flag is
                        // then cleared.
                        if (boarder.initialized) {
                            handleTile(boarder, type);
                            boarder.initialized = false;
                        }
                    } else if (y == 1 && x == 1) {
                        nearTypes[3] = type;
                        nearX[3] = (short) cellX;
                        nearY[3] = (short) cellY;
                    }
                }
            }
        }

        // cellColumn now holds the rightmost column drawn, leftCol + visibleCols. If screen row 4
        // starts further right than that, its whole visible width lies before the map, and the
        // boarder is hidden and crashed; for example, with leftCol 10 and 7 columns, a row start
        // of 20 is past 17.
        if (topCellMin > cellColumn) {
            boarder.hidden = true;
            boarder.crash(false);
        }
    }

    /**
     * Draws with the image's top-left corner at (x, y).
     */
    public final void drawSprite(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    //draws one frame of a vertical strip image inside a cell
    private final void drawTileClipped(Graphics g, Image image, int type, int x, int y, int w, int h) {
        // The image is a vertical strip of h-pixel frames, and shifting it up by frame times h
        // puts the wanted frame in the clip; for example, frame 3 with 32-pixel cells is drawn 96
        // pixels higher. The clip is then set back to the full canvas for later drawing.
        int imageY = y - type * h;
        g.setClip(x, y, w, h);
        g.drawImage(image, x, imageY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
    }

    //set phase
    public final static void setPhase(int newPhase) {
        // Stored as a byte, so values above 127 would wrap; startLevel only uses 10 to 100.
        phase = (byte) newPhase;
        ArcticController.instance.refreshScreen();
    }

    /**
     * prepares boarder to restart turn
     */
    private void resetBoarder(Boarder boarder) {
        // Does nothing in boarder mode 2. Otherwise it finishes any trick, clears the jump, resets
        // width and slot, selects trick 13, puts the boarder into phase 3 with a new input start
        // time, and returns it to mode 0.
        if (boarder.mode != 2) {
            boarder.finishTrick(true);
            boarder.jumpStage = 0;
            boarder.selectTrick(-1);
            boarder.halfWidth = (byte) (Boarder.boardWidth / 2);
            boarder.slot = 3;
            boarder.selectTrick(13);
            boarder.phase = 3;
            boarder.inputStart = System.currentTimeMillis();
            boarder.mode = 0;
            boarder.footprintsActive = false;
            boarder.dragDir = -1;
        }
    }

    /**
     * determine if any object hits the boarder
     */
    public final void checkCollisions(Boarder boarder) {
        // The result is kept in collided so the tile checks after the object loop are skipped when
        // any object was hit.
        collided = false;
        // Objects must be sorted by ascending y. The scan starts at boarder.firstObject, which
        // drawObjects advances, and stops at the first object more than one screen below. Each
        // object skipped for lying off to the side widens the window by one, and that widening
        // persists.
        for (int i = boarder.firstObject; i < objectY.length && i < boarder.firstObject + visibleMax; i++) {
            // Setting i to the array length ends the loop at the first object more than a screen
            // height below the boarder.
            if ((objectY[i] - boarder.baseY) > ArcticController.canvasHeight) {
                i = objectY.length;
            } else if (!(objectX[i] - boarder.baseX < -ArcticController.canvasWidth - 20 || objectX[i] - boarder.baseX > ArcticController.canvasWidth)) {
                Polygon p = null;
                // Linear search for the polygon registered for this object's type; objects whose
                // type has no polygon are skipped.
                for (int j = 0; j < objectPolygons.length; j++) {
                    if (objectPolygons[j].type == objectTypes[i]) {
                        p = objectPolygons[j];
                        j = objectPolygons.length;
                    }
                }
                if (p == null) continue;
                Polygon piece = boarder.getPiece();
                // Uses the same offset that drawObjects draws the object at (object position minus
                // base, plus slide, minus 32), so the hit shape lines up with the image.
                if (piece != null && p.intersects(piece, (short) (objectX[i] - boarder.baseX), (short) (objectY[i] - boarder.baseY + boarder.slide - 32L))) {
                    collided = true;
                    // In mode 0, the listed obstacle types crash the boarder and end the whole
                    // check at once.
                    if (boarder.mode == 0 && (objectTypes[i] == 0 || (objectTypes[i] >= 29 && objectTypes[i] <= 34) || objectTypes[i] == 45 || objectTypes[i] == 46 || objectTypes[i] == 25)) {
                        boarder.crash(false);
                        return;
                    } else if (boarder.mode == 0 && (objectTypes[i] == 18 || objectTypes[i] == 1 || objectTypes[i] == 16)) {
                        // Object types 18, 1 and 16 only start a turn when the boarder's slot lies
                        // between the two thresholds, otherwise they crash it; the object type is
                        // passed as the turn key, and type 16 also applies a turn-tile action
                        // first.
                        if (boarder.slot >= Boarder.thresholdA && boarder.slot <= Boarder.thresholdB) {
                            boarder.charging = true;
                            if (objectTypes[i] == 16)
                                handleTile(boarder, turnTypeA);
                            boarder.slide = 3;
                            boarder.startTurn(objectTypes[i], false);
                            break;
                        } else {
                            boarder.crash(false);
                            break;
                        }
                    } else if ((objectTypes[i] > 9 && objectTypes[i] < 16) || objectTypes[i] == 50 || objectTypes[i] == 51 || objectTypes[i] == 52) {
                        // Types 50, 51 and 52 act as 10, 11 and 12, so both sets of codes behave
                        // the same.
                        byte curItem = objectTypes[i];
                        if (curItem == 50) {
                            curItem = 10;
                        } else if (curItem == 51) {
                            curItem = 11;
                        } else if (curItem == 52) {
                            curItem = 12;
                        }
                        // Acts only when the piece differs from pendingDrop, so staying on the
                        // same piece across frames applies its change once.
                        if (boarder.pendingDrop != curItem) {
                            boarder.pendingDrop = curItem;
                            if (boarder.overshoot) {
                                // After an overshoot, a boarder not bailing and in frame 0 is
                                // reset and placed against the piece, with the frame and position
                                // depending on which piece it is; piece 12 is excluded.
                                if (!boarder.bail && boarder.frame == 0 && !(curItem == 12)) {
                                    boarder.abort();
                                    boarder.mode = 0;
                                    boarder.setState((byte) 0);
                                    boarder.pendingDrop = -1;
                                    resetBoarder(boarder);
                                    boarder.frame = 1;
                                    boarder.overshoot = false;
                                    if (curItem == 11) {
                                        boarder.baseY = objectY[i] - 24 - 34 - 32;
                                        boarder.baseX = objectX[i] - 24 - objectImages[10].getWidth();
                                        boarder.frame = 4;
                                    } else if (curItem == 15 || curItem == 13) {
                                        boarder.baseY = objectY[i] - 24 - 34 - 32 - 9;
                                        boarder.baseX = objectX[i] - 24 - objectImages[11].getWidth();
                                        boarder.frame = 2;
                                        boarder.pendingDrop = 13;
                                    } else {
                                        boarder.frame = 1;
                                        boarder.baseY = objectY[i] - 24 - 34 - 32 - 2;
                                        boarder.baseX = objectX[i] - 24 - objectImages[10].getWidth();
                                    }
                                    boarder.slide = 0;
                                }
                            }
                            // Frame changes for the rest of the pieces: 10 resets the boarder, 11
                            // moves frame 1 or 3 to 4, 15 moves 2 or 1 to 5, 13 moves 1 or 4 to 2,
                            // 14 moves 2 or 5 to 3, 12 in any frame but 0 starts a turn with key
                            // -20, and 11 in frame 0 in mode 0 crashes.
                            if (!boarder.bail && curItem == 10 && boarder.frame != 2 && boarder.slide == 0) {
                                if (boarder.frame == 0) {
                                    boarder.abort();
                                    boarder.frame = 1;
                                    boarder.baseY = objectY[i] - 24 - 34 - 32 - 4;
                                    boarder.baseX = objectX[i] - 24 - objectImages[10].getWidth();
                                }
                                resetBoarder(boarder);
                            } else if (curItem == 11 && (boarder.frame == 1 || boarder.frame == 3)) {
                                boarder.frame = 4;
                            } else if (curItem == 15 && (boarder.frame == 2 || boarder.frame == 1)) {
                                boarder.frame = 5;
                            } else if (curItem == 13 && (boarder.frame == 1 || boarder.frame == 4)) {
                                boarder.frame = 2;
                                boarder.baseY = objectY[i] - 24 - 34 - 32 + 6;
                                boarder.baseX = objectX[i] - 24 - objectImages[10].getWidth() + 15;
                            } else if (curItem == 14 && (boarder.frame == 2 || boarder.frame == 5)) {
                                boarder.frame = 3;
                                boarder.baseY = objectY[i] - 24 - 34 - 32 + 12 + objectImages[13].getHeight();
                            } else if (curItem == 12 && !(boarder.frame == 0)) {
                                boarder.baseY = objectY[i] - 24 - 34 - 32 + 2 + objectImages[12].getHeight();
                                boarder.abort();
                                boarder.startTurn(-20, true);
                            } else if (curItem == 11 && boarder.mode == 0 && (boarder.frame == 0)) {
                                boarder.crash(false);
                            }
                        }
                        break;
                    } else if (objectTypes[i] > 4 && objectTypes[i] < 10 && !boarder.paused) {
                        // A powerup that is already collected ends the whole check, including the
                        // tile checks below.
                        if (collected[i] != 0) {
                            return;
                        }
                        // Mode 0 picks up types 7 (500 points), 8 (1000 points) and 9 (multiplier
                        // raised by one); mode 1 picks up 5 (5000 points, multiplier plus two) and
                        // 6 (2500 points, multiplier plus one). Each marks the object collected
                        // and switches the controller to mode 2.
                        if (boarder.mode == 0) {
                            switch (objectTypes[i]) {
                                case 7:
                                    ArcticController.instance.setMode(2);
                                    collected[i] = 1;
                                    showMessage(new String[]{ArcticController.labels[55], "500  "}, 0xC60913, boarder);
                                    boarder.addPoints(500, true);
                                    break;
                                case 8:
                                    collected[i] = 1;
                                    ArcticController.instance.setMode(2);
                                    showMessage(new String[]{ArcticController.labels[56]}, 0xC60913, boarder);
                                    boarder.addPoints(1000, true);
                                    break;
                                case 9:
                                    collected[i] = 1;
                                    ArcticController.instance.setMode(2);
                                    showMessage(new String[]{ArcticController.labels[57]}, 0xC60913, boarder);
                                    boarder.setMultiplier(ArcticController.riderStats[ArcticController.selectedIndex][0] + 1);
                                    // Starts the 5-second window after which update puts the
                                    // multiplier back to the rider's base.
                                    totalPausedTime = System.currentTimeMillis();
                                    break;
                            }
                        } else if (boarder.mode == 1) {
                            switch (objectTypes[i]) {
                                case 5:
                                    collected[i] = 1;
                                    ArcticController.instance.setMode(2);
                                    showMessage(new String[]{ArcticController.labels[53], "5000"}, 0xC60913, boarder);
                                    boarder.addPoints(5000, true);
                                    boarder.setMultiplier(ArcticController.riderStats[ArcticController.selectedIndex][0] + 2);
                                    totalPausedTime = System.currentTimeMillis();
                                    break;
                                case 6:
                                    collected[i] = 1;
                                    ArcticController.instance.setMode(2);
                                    showMessage(new String[]{ArcticController.labels[54], "2500"}, 0xC60913, boarder);
                                    boarder.addPoints(2500, true);
                                    boarder.setMultiplier(ArcticController.riderStats[ArcticController.selectedIndex][0] + 1);
                                    totalPausedTime = System.currentTimeMillis();
                                    break;
                            }
                        }


                    } else if (objectTypes[i] == 17 && inZone) {    //spike
                        // A spike only ends the stage while play is running.
                        if (state == -1)
                            endStage(boarder, false);
                        break;
                    }
                }
            } else {
                visibleMax++;
            }
        }
        // The tile checks run only when no object was hit this frame.
        if (collided) return;
        for (int i = 0; i < nearX.length; i++) {
            // When the boarder has just ended an action, pendingState is cleared and the
            // lower-left cell's tile action is applied again, before the near cells are tested.
            if (boarder.justEnded) {
                boarder.pendingState = -1;
                handleTile(boarder, nearTypes[2]);
                boarder.justEnded = false;

            }

            // Uses the near-cell types from the last drawTiles call; cells it did not record this
            // frame still hold type 0.
            Polygon p = hitPolygons[nearTypes[i]];
            if (p != null && boarder.mode == 0) {
                if (p.intersects(boarder.getPiece(), nearX[i], nearY[i])) {
                    // The boarder remembers the last tile type it touched, so contact with the
                    // same type on later frames causes no repeat.
                    if (p.type != boarder.pendingState) {
                        boarder.pendingState = nearTypes[i];
                        // A ramp only records the contact, turn and trail-end tiles apply their
                        // tile action, and goal tiles crash the boarder.
                        if (p.type == rampType) {    //ramp
                            return;
                        } else if (p.type == turnTypeA || p.type == turnTypeB || p.type == trailEndTypeA || p.type == trailEndTypeB) {
                            handleTile(boarder, p.type);
                            return;
                        } else if (isGoalType(p.type)) {
                            boarder.crash(false);
                        }
                    }
                }
            }
        }

    }

    /**
     * stage finished
     */
    private final void endStage(Boarder boarder, boolean timedOut) {
        // Moving to state 2 stops collisions and the level clock and starts the end sequence in
        // update.
        timeExpired = timedOut;
        state = 2;
        if (!timeExpired) {    //if player finished level then add total amount to tally
            // Only a finished run banks its pending points. For example, multiplier 2 with 300
            // pending points and a 50 bonus adds 700.
            boarder.score += boarder.multiplier * (boarder.pendingPoints + boarder.pendingBonus);
        }
        boarder.pendingPoints = 0;

        if (!ArcticController.scoreMode && !timeExpired) {
            // Outside score mode, each second under par gives 100 points; for example, par 90
            // finished at 75 seconds gives 1500, and finishing over par gives 0.
            boarder.timeBonus = (ArcticController.parTimes[ArcticController.level][ArcticController.difficulty] - secondsLeft) * 100;
            if (boarder.timeBonus < 0) boarder.timeBonus = 0;
        }

        ArcticController.instance.setMode(6);
        boarder.setState((byte) 5);
    }

    /**
     * @param type type
     */
    private final boolean isGoalType(byte type) {
        // Linear search; with an empty goal list it returns false.
        for (int i = 0; i < goalTypes.length; i++) {
            if (type == goalTypes[i]) {
                return true;
            }
        }

        return false;
    }

    //update
    public final void tick() {
        int seconds = 0;
        // The view cell is refreshed every tick, even while paused or ended.
        updateViewCell();
        if (state == 1 && !paused) {
            if (!introShown) {
                ArcticController.instance.setLevel(1);
                introShown = true;
            }
            // During the countdown and when not paused, one step happens per second. Each step
            // resets lastTickTime, so updateTimer, which has the same step, sees less than a
            // second gone and does not step again.
            if ((System.currentTimeMillis() - lastTickTime) > 1000L) {

                // In score mode the clock shows the full time limit during the countdown; for
                // example, 95 seconds shows as 1:35.
                if (ArcticController.scoreMode) {
                    secondsLeft = ArcticController.timeLimits[ArcticController.difficulty][ArcticController.level];
                    minutes = secondsLeft / 60;
                    seconds = (secondsLeft % 60);
                    secondsText = new StringBuffer().append("").append(seconds).toString();
                    if (seconds < 10) {
                        secondsText = new StringBuffer().append("0").append(seconds).toString();
                    }
                }
                if (ticks > 1) {
                    ticks--;
                    blinked = true;
                    lastTickTime = System.currentTimeMillis();
                    pausedTime = 0L;
                } else if (ticks == 1) {
                    ticks = 0;
                    if (blinked && finishFlag) {
                        state = -1;
                    }
                    lastTickTime = System.currentTimeMillis();
                    pausedTime = 0L;
                }
            }
        }
        // A repaint is requested on every tick whatever the state.
        requestRepaint();
    }

    //update
    public final void update(Boarder boarder) {
        // Collisions are checked before the boarder moves, so they use the near cells drawn for
        // the previous position.
        if (state == -1) {
            checkCollisions(boarder);
            if (!paused) {
                boarder.update();
                // The rider's base multiplier comes back once more than 5 seconds have passed
                // since the last multiplier pickup, not counting pauses.
                if ((System.currentTimeMillis() - totalPausedTime) > 5000L && !paused)
                    boarder.setMultiplier(ArcticController.riderStats[ArcticController.selectedIndex][0]);

                if (boarder.mode != 2) {
                    // Strength and size move toward minimum values looked up by the boarder's
                    // variant and slot; both steps and the scroll are skipped in mode 2.
                    boarder.adjustStrength(boarder.minStrength[boarder.variant][boarder.slot], boarder.slot);
                    boarder.adjustSize(boarder.minSize[boarder.variant][boarder.slot], boarder.slot);
                }

                //scroll the map
                if (boarder.mode != 2) {
                    moveScroll(boarder);
                }
            }
        }
        //stage ended
        else if (state == 2) {
            // Three seconds after the boarder comes to rest, the score is submitted and the method
            // returns before the clock update: a timed-out run submits 0, and a finished run
            // submits score plus time bonus with the elapsed whole seconds.
            if (timeUp && (System.currentTimeMillis() - lastTickTime) > 3000L) {    //begin submit mode
                if (timeExpired) {
                    ArcticController.submitScore(0, 0);
                } else {
                    ArcticController.submitScore(this.boarder.score + this.boarder.timeBonus, (int) (elapsed / 1000L));
                }
                return;
            }
            // During the end sequence the boarder moves on screen by its side and forward speeds
            // until the next step would come within 50 pixels of the right or bottom edge; then it
            // is locked and the 3-second wait begins.
            if (boarder.offsetX + boarder.sideWidth < (ArcticController.canvasWidth - 50) && boarder.offsetY + boarder.strength < (ArcticController.canvasHeight - 50)) {
                boarder.offsetX += boarder.sideWidth;
                boarder.offsetY += boarder.strength;
            } else if (!timeUp) {
                lastTickTime = System.currentTimeMillis();
                boarder.locked = true;
                timeUp = true;
            }

            if (!boarder.locked) {
                boarder.updateFrame();
                boarder.stepFootprint();
            } else {
                // Once locked, the footprints stop and the sequence is marked finished, which
                // stops drawOverlay drawing the trail.
                endRequested = true;
                boarder.footprintsActive = false;
                finished = true;

                if (!finished) finished = boarder.stepFootprint();
                if (!endRequested) finished = false;
            }
        }

        // Runs in every state so the countdown can also advance through update.
        updateTimer(boarder);
    }

    //moves viewport
    public final void moveScroll(Boarder boarder) {
        // The map scrolls by moving the base position by the boarder's speeds; the view top sits
        // slide pixels above the base. For example, baseY 500 with slide 3 gives startY 497.
        boarder.baseY += boarder.strength;
        boarder.startY = boarder.baseY - boarder.slide;
        boarder.baseX += boarder.sideWidth;
        boarder.startX = boarder.baseX;
    }

    public final void onKey(Boarder boarder, int keyCode) {
        // Keys are ignored outside play; key code -6 also pauses before the key is passed on to
        // the boarder.
        if (state != -1) return;
        if (keyCode == -6) {
            if (!paused) {
                setPaused(boarder, true);
            }
        }
        boarder.onKeyPressed(keyCode);
    }

    /**
     * Key releases go to the boarder in any state.
     */
    public final void applyInput(Boarder boarder, int keyCode) {
        boarder.onKeyReleased(keyCode);
    }

    //hud overlay
    public final void drawHud(Boarder boarder, Graphics g) {
        g.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        // Countdown banner: the image holds three frames side by side. The clip shows one centred
        // third, and the image is shifted left by (3 - ticks) thirds, so ticks 3 shows frame 0 and
        // ticks 1 shows frame 2, while with ticks 4 the strip starts just right of the clip and
        // nothing shows.
        if (state == 1 && !paused) {
            //clock countdown
            int color = 0x113355;
            if (ticks == 1) {
                color = 0xC60913;
            }
            g.setColor(color);
            g.setClip((ArcticController.canvasWidth / 2) - ((bannerImage.getWidth() / 3) / 2), (ArcticController.canvasHeight / 2) - bannerImage.getHeight(), bannerImage.getWidth() / 3, bannerImage.getHeight());
            g.drawImage(bannerImage, ((ArcticController.canvasWidth / 2) - ((bannerImage.getWidth() / 3) / 2) - ((bannerImage.getWidth() / 3) * (3 - ticks))), (ArcticController.canvasHeight / 2) - bannerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        } else if (state == 2) {
            g.setFont(ArcticController.boldFont);
            int index = 0;
            // The end screen shows label 0, or label 74 after a time-out, centred above the middle
            // of the canvas.
            if (timeExpired) {
                index = 74;
            }
            g.setColor(0x113355);
            g.drawString(ArcticController.labels[index], ArcticController.canvasWidth / 2 - Text.measureString(ArcticController.labels[index]) / 2, ArcticController.canvasHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);

            // messageLines is set to a single empty line, and to null when a time bonus line is
            // drawn instead, which changes whether drawStatusText has a message to show.
            messageLines = new String[]{""};
            if (boarder.timeBonus > 0) {
                messageLines = null;
                g.setColor(0xC60913);
                g.setFont(ArcticController.smallFont);
                Text.drawSmallString(g, new StringBuffer().append(ArcticController.labels[77]).append(" : ").append(boarder.timeBonus).toString(), (ArcticController.canvasWidth / 2) - (Text.measureString(new StringBuffer().append(ArcticController.labels[77]).append(" : ").append(boarder.timeBonus).toString()) / 2) - 15, ArcticController.canvasHeight / 2 + 10, true);
            }
        }
    }

    public final void paint(Boarder boarder, Graphics g) {
        // The canvas is cleared to white first; MIDP setColor uses only the low 24 bits. Tiles are
        // drawn before objects so objects appear on top.
        g.setColor(0x0FFFFFFF);
        g.fillRect(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        drawTiles(boarder, g);
        drawObjects(boarder, g);
    }

    public final void drawCoins(Graphics g) {
        // The clip reaches 20 pixels below the canvas so that coins in the bottom row are not cut
        // off.
        g.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight + 20);

        for (int i = 0; i < coinXs.size(); i++) {
            drawSprite(g, coinImage, ((Short) coinXs.elementAt(i)).shortValue(), ((Short) coinYs.elementAt(i)).shortValue() - coinImage.getHeight() / 2 - 10);
        }
    }

    //drawn after the boarder
    public final void drawOverlay(Graphics g, Boarder boarder) {
        // The trail is drawn during the end sequence only until update marks it finished; the clip
        // is then reset to the whole canvas.
        boarder.paint(g);
        if (state == 2 && !finished) {
            boarder.drawTrail(g, boarder.trailImage);
        }
        if (state == 2) {
            g.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
        }
    }

    public final boolean isMenuItem(int item) {
        if (item == ArcticMenu.selection) return true;
        return false;
    }

    //frame index of a powerup in the powerup strip
    private byte powerupFrame(byte objectType) {
        // Frame index in the six-frame powerup strip; any type not listed gets frame 5, which
        // drawObjects also draws as a second image under each powerup.
        switch (objectType) {
            case 5:
                return (byte) 0;
            case 6:
                return (byte) 2;
            case 7:
                return (byte) 4;
            case 8:
                return (byte) 1;
            case 9:
                return (byte) 3;
        }
        return 5;
    }

    //draw objects
    private final void drawObjects(Boarder boarder, Graphics g) {
        // The same 20-pixel extended clip as drawCoins is restored after each clipped powerup
        // draw.
        g.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight + 20);
        for (int i = boarder.firstObject; i < objectY.length && i < boarder.firstObject + visibleCount; i++) {
            // Objects more than a screen above the view move firstObject forward, so later draw and
            // collision scans start there. The scan stops at the first object more than a screen
            // plus 50 pixels below.
            if ((objectY[i] - boarder.baseY) < -ArcticController.canvasHeight) {
                // firstObject only moves forward here, and a change applies to checkCollisions and
                // to the next frame's scan.
                boarder.firstObject = i;
            }
            // Objects too far to the side are not drawn and widen this scan window by one, in the
            // same way checkCollisions widens its own.
            if (!(objectX[i] - boarder.baseX < -ArcticController.canvasWidth - 20 || objectX[i] - boarder.baseX > ArcticController.canvasWidth)) {
                if (!((objectY[i] - boarder.baseY) > ArcticController.canvasHeight + 50)) {
                    if (objectTypes[i] > 4 && objectTypes[i] < 10) {    //powerups
                        if (collected[i] != 0) {
                            continue;
                        }
                        // The clip is one sixth of the strip high, and the image is shifted up by
                        // frame times that height so that only the chosen frame shows.
                        g.setClip((short) (objectX[i] - boarder.baseX), (short) (objectY[i] - boarder.baseY + boarder.slide - 32L), powerupImage.getWidth(), powerupImage.getHeight() / 6);
                        g.drawImage(powerupImage, (short) (objectX[i] - boarder.baseX), (short) (objectY[i] - boarder.baseY + boarder.slide - 32L - powerupFrame(objectTypes[i]) * powerupImage.getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight + 20);
                        // Frame 5 is drawn 22 pixels below the powerup, or 80 pixels below for
                        // types 5 and 6.
                        int y = 22;
                        if (objectTypes[i] == 5 || objectTypes[i] == 6) {
                            y = 80;
                        }
                        g.setClip((short) (objectX[i] - boarder.baseX), (short) (objectY[i] - boarder.baseY + boarder.slide - 32L + y), powerupImage.getWidth(), powerupImage.getHeight() / 6);
                        g.drawImage(powerupImage, (short) (objectX[i] - boarder.baseX), (short) (objectY[i] - boarder.baseY + boarder.slide - 32L + y - 5 * powerupImage.getHeight() / 6), Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight + 20);
                    } else if (objectTypes[i] == 17) {    //spike
                        g.drawImage(spikeImage, (short) (objectX[i] - boarder.baseX), (short) (objectY[i] - boarder.baseY + boarder.slide - 32L), Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Types 16 and 15 reuse the images of types 1 and 11, and types 50 to 52
                        // are not drawn at all.
                        byte index = objectTypes[i];
                        if (index == 16) {
                            index = 1;
                        } else if (index == 15) {
                            index = 11;
                        }
                        if (index != 50 && index != 51 && index != 52) {
                            g.drawImage(objectImages[index], (short) (objectX[i] - boarder.baseX), (short) (objectY[i] - boarder.baseY + boarder.slide - 32L), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    // Setting i to the array length ends the scan at the first object more than a
                    // screen plus 50 pixels below the boarder.
                    i = objectY.length;
                }
            } else {
                visibleCount++;
            }
        }
    }

    public final void updateTimer(Boarder boarder) {
        int seconds = 0;
        //time left in score mode or time taken otherwise
        if (state == -1 && !paused) {
            // Elapsed play time leaves out pauses; for example, 48,000 ms since the last countdown
            // step with 3000 ms paused gives 45,000.
            elapsed = System.currentTimeMillis() - lastTickTime - pausedTime;
            // Score mode counts down from the limit, otherwise the clock counts up. For example, a
            // 120-second limit with 45,500 ms elapsed gives 75, shown as 1:15.
            if (ArcticController.scoreMode) {
                secondsLeft = (int) (ArcticController.timeLimits[ArcticController.difficulty][ArcticController.level] - (elapsed / 1000L));
            } else {
                secondsLeft = (int) elapsed / 1000;
            }
            //out of time
            if (secondsLeft <= -1) {
                // The stage times out when the count reaches -1, so 0:00 is shown for one full
                // second first; the value is then clamped to 0 for display.
                endStage(boarder, true);
                secondsLeft = 0;
            }
            minutes = secondsLeft / 60;
            seconds = (secondsLeft % 60);
            secondsText = new StringBuffer().append("").append(seconds).toString();
            if (seconds < 10) {
                secondsText = new StringBuffer().append("0").append(seconds).toString();
            }
        } else if (state == 1 && System.currentTimeMillis() - lastTickTime > 1000L) {
            // Countdown version of the clock step in tick: it shows the full limit, or 0 outside
            // score mode, and steps ticks once a second.
            if (ArcticController.scoreMode) {
                secondsLeft = ArcticController.timeLimits[ArcticController.difficulty][ArcticController.level];
            } else {
                secondsLeft = 0;
            }
            minutes = secondsLeft / 60;
            seconds = (secondsLeft % 60);
            secondsText = new StringBuffer().append("").append(seconds).toString();
            if (seconds < 10) {
                secondsText = new StringBuffer().append("0").append(seconds).toString();
            }

            if (ticks > 1) {
                ticks--;
                blinked = true;
                lastTickTime = System.currentTimeMillis();
                pausedTime = 0L;
            } else if (ticks == 1) {
                ticks = 0;
                if (blinked && finishFlag) {
                    state = -1;
                }
                lastTickTime = System.currentTimeMillis();
                pausedTime = 0L;
            }
            // Once loading has reached 100, the last countdown step switches the controller to
            // mode 5 and steps 1 and 2 switch it to mode 4.
            if (phase >= 100) {
                switch (ticks) {
                    case 0:
                        ArcticController.instance.setMode(5);
                        break;
                    case 1:
                    case 2:
                        ArcticController.instance.setMode(4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //draws progress marker
    public final void drawProgressBar(Boarder boarder, Graphics g) {
        // Progress in hundredths of a percent with integer steps. For example, 500 rows starting
        // at row 20 gives 10000 / 480 = 20 per row, and at topRow 260 gives 4800, so the marker
        // sits at 75 + 48 = 123 pixels.
        progress = (10000 / (totalRows - rows)) * (topRow - rows);
        g.setColor(0xC60913);
        // The image is drawn 20 pixels above the bottom, and the clip starts halfway down it, so
        // only its lower half shows.
        g.setClip(75 + progress / 100, ArcticController.canvasHeight - 20 + instance.progressImage.getHeight() / 2, instance.progressImage.getWidth(), instance.progressImage.getHeight() / 2);
        g.drawImage(instance.progressImage, 75 + progress / 100, ArcticController.canvasHeight - 20, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawStatusText(Boarder boarder, Graphics g) {
        // The clock goes at the bottom left as minutes and two-digit seconds, followed by a line
        // under the progress bar.
        Text.drawSmallString(g, new StringBuffer().append(minutes).append(":").append(secondsText).toString(), 0, ArcticController.canvasHeight - 22, true);
        g.setColor(0x113355);
        g.fillRect(78, ArcticController.canvasHeight - 13, ArcticController.canvasWidth, 2);
        g.setColor(0x113355);
        pad = "0000000";
        countText = new StringBuffer().append(boarder.score).append("").toString();
        // Pads with the zeros that the score's digits leave over; for example, score 4250 gives
        // 000 + 4250. The score must stay under eight digits for the substring start to be valid.
        Text.drawSmallString(g, new StringBuffer().append(pad.substring(countText.length(), pad.length())).append(boarder.score).toString(), ArcticController.canvasWidth - 110, 0, true);
        int pendingPts = 0;

        //draw message
        if ((state != 2) && messageLines != null && (System.currentTimeMillis() - messageTime) < 2000L) {
            // A message shows for 2000 ms outside the end state, with its first line in the title
            // font and the rest in bold; otherwise it is dropped.
            g.setColor(messageColor);
            g.setFont(ArcticController.titleFont);
            for (int i = 0; i < messageLines.length; i++) {
                if (i == 1)
                    g.setFont(ArcticController.boldFont);
                g.drawString(messageLines[i], (ArcticController.canvasWidth / 2 - Text.measureString(messageLines[i]) / 2), (ArcticController.canvasHeight / 2) + i * (Text.glyphHeight + 4) + 5, Graphics.TOP | Graphics.LEFT);
            }

        } else {
            messageLines = null;
        }

        // The multiplier, and any pending points plus bonus, are shown while play is running and
        // whenever either is nonzero or the multiplier differs from the rider's base.
        if (state != 2 && !timeExpired && (boarder.pendingPoints != 0 || boarder.pendingBonus != 0 || boarder.multiplier != ArcticController.riderStats[ArcticController.selectedIndex][0])) {
            g.setFont(ArcticController.titleFont);
            pendingPts += boarder.pendingPoints + boarder.pendingBonus;
            g.setColor(0xFF3300);
            Text.drawLargeString(g, new StringBuffer().append("x").append(boarder.multiplier).toString(), ArcticController.canvasWidth - 110, 25, true);
            g.setColor(0x66CC33);
            if (boarder.pendingPoints != 0 || boarder.pendingBonus != 0) {
                Text.drawLargeString(g, new StringBuffer().append("").append(pendingPts).toString(), ArcticController.canvasWidth - 75, 25, true);
            }
        }
    }

    //shows message
    public final static void showMessage(String[] text, int color, Boarder boarder) {
        // Messages are ignored while the boarder is paused; otherwise they replace any message
        // already showing and restart its 2-second display.
        if (!boarder.paused) {
            messageColor = color;
            messageLines = text;
            messageTime = System.currentTimeMillis();
        }
    }

}
