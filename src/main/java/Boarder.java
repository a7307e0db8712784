/*
 * Keeps one rider's board state. Tables from the resources that loadResources fetches are parsed
 * by parseLayout and parseFrames; key presses and releases become trick selections, jump starts
 * and slot changes; each update call advances the jump height, the balance cursor, the footprint
 * ring buffer and the landing trail before updateFrame picks the sprite, which paint then draws
 * through the subclass's drawPiece. The mode field drives most branches: 1 during a jump (entered
 * through setState(2)), 2 from crash until resetAfterDelay restores the start state, 0 otherwise.
 * Trick points wait in pendingPoints and pendingBonus until they are added to score, times
 * multiplier. parseFrames must run before loadImages, because loadImages ends in updateFrame,
 * which reads the frame tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's board/rider: position, motion, animation and trick state.
 */
public abstract class Boarder {

	/**
	 * Set by startTurn for the turnKey jump; while airborne it makes updateFrame show pose 0 at
	 * step 3.
	 */
	boolean extended = false;
	/**
	 * Set by startTurn(-20); while set, a jump that rises above its previous peak is cut back to
	 * height 16 and its tick count is doubled.
	 */
	boolean bail = false;

	/**
	 * While true, paint records no footprints.
	 */
	public boolean locked = false;

	public int score = 0;

	/** label of the last finished trick */
	String trickLabel = "";

	/**
	 * Phase 3 enables the balance cursor: drawButtons, knob drift in update and the alternate
	 * meaning of the trick keys.
	 */
	byte phase = 0;

	/**
	 * Added to the pose point and to the piece position in paint, fillPoints and startTrail.
	 */
	int offsetX = 0, offsetY = 0;

	int firstObject = 0;

	boolean paused = false;
	boolean hidden = false;

	/**
	 * Filled by Trick.loadTricks; selectTrick indexes it directly, so any trick id passed there
	 * must be below 20 and its entry filled.
	 */
	Trick[] tricks = new Trick[20];

	byte frame = 0;

	/**
	 * A value of 1 makes resetAfterDelay restart in variant 1.
	 */
	byte startMode = 0;

	/**
	 * World offset: stored footprint and trail coordinates have baseX/baseY subtracted when drawn;
	 * crash recovery copies targetX/targetY into it.
	 */
	long baseX, baseY, targetX = 0, targetY = 0;

	int timeSlot = 0, resultCount = 0;

	long startX, startY;

	/** value of the last finished trick */
	int lastValue = 0;

	/**
	 * Running trick; non-null switches updateFrame to the trick's own frames and lets the balance
	 * cursor drift.
	 */
	Trick activeTrick = null;

	/**
	 * Remembered by keys 1, 3, 7 and 9 in the air; keys 4 and 6 read it to choose their trick.
	 */
	byte pendingState = 0;

	byte heldKey = 0;

	int pendingPoints = 0;

	int pendingBonus = 0;

	int timeBonus = 0;

	/**
	 * True only from a landing until the next update call.
	 */
	boolean justEnded = false;

	/**
	 * Their difference is the air time t in the jump height formula; startTurn zeroes both.
	 */
	long tickCounter = 0, startMark = 0;

	long lastInputTime = 0;

	/**
	 * Current jump height, 0 on the ground; also shifts the bar image down in paint.
	 */
	int slide = 0;

	/**
	 * When both are 0, addFootprint records nothing; their sum is the jump power for a key-5 jump
	 * from the ground.
	 */
	short strength = 0, sideWidth = 0;

	/** score multiplier, 1 by default */
	int multiplier = 1;

	boolean footprintsActive = false;

	/**
	 * 1 while key 4 counts as held, 2 for key 6, 3 for the key-8 pose; update resets 1 and 2 after
	 * the matching release.
	 */
	byte actionType = 0;

	/**
	 * Initial upward speed for the height formula in update.
	 */
	int jumpPower = 25;

	/**
	 * Row, of three, of trailImage shown for the shadow and the trail points.
	 */
	byte shadowFrame = 0;

	byte shadowStep = 0;

	byte[] animFrames = {0, 1, 2};

	/**
	 * Ring buffer of footprint entries; an x of 0 marks an unused slot, and trailHead indexes the
	 * newest entry.
	 */
	long[] trailX = null;

	long[] trailY = null;

	byte[] trailW = null;

	byte[] trailH = null;

	byte trailHead = 0;

	/**
	 * Per-slot footprint size and per-sprite offsets, read by parseLayout.
	 */
	byte[] sizes = null;
	byte[] offsetsX = null;
	byte[] offsetsY = null;

	Image barImage = null;
	Image trailImage = null;
	Image cursorImage = null;
	Image knobImage = null;

	/**
	 * Trail points for drawTrail; startTrail replaces them with four-entry arrays.
	 */
	long[] pointX = new long[1];
	long[] pointY = new long[1];

	/**
	 * Pose row into frameIds, frameFlags and the base offset tables.
	 */
	public byte currentPose = 0;

	public byte mode = 0;

	/**
	 * Static, so every instance shares the width taken from the cursor image in loadImages; it
	 * bounds the knob position.
	 */
	public static byte boardWidth = 32;
	/**
	 * Knob position inside the cursor, starting at the centre; at 2 or less, or within 2 of
	 * boardWidth, the round crashes.
	 */
	byte halfWidth = 0;

	long inputStart = 0;

	/**
	 * Knob drift direction: -1 none, 0 increases halfWidth, 1 decreases it.
	 */
	byte dragDir = -1;

	byte pendingDrop = 0;

	byte jumpStage = 0;

	int frameCounter = 0;

	/**
	 * 0 or 1; selects the row of the four limit tables and is the pose restored by setState(0).
	 */
	byte variant = 0;

	/**
	 * Per-variant tables indexed by slot; the minimum pair for slot 3 also feeds the jump power.
	 */
	byte[][] minStrength = new byte[2][];
	byte[][] minSize = new byte[2][];
	byte[][] maxStrength = new byte[2][];
	byte[][] maxSize = new byte[2][];

	/**
	 * Allowed slot range for pose 3; setSlot leaves that pose when the range is left.
	 */
	public static byte thresholdA = 1;
	public static byte thresholdB = 6;

	/**
	 * Index into the limit tables and the sizes table; 3 is the start value.
	 */
	byte slot = 3;
	byte spriteIndex = 0;

	/** number of pieces read from the layout resource */
	short pieceCount = 0;

	short pointSlot = 0;

	short currentFrame = 0;

	/**
	 * Deceleration in the height formula; a larger value gives a lower, shorter jump.
	 */
	byte easing = 8;

	/**
	 * Per-pose frame ids and sprite indexes, advanced by frameStep.
	 */
	byte[][] frameIds = null;

	byte[][] frameFlags = null;

	byte[][] baseOffsetX = null;
	byte[][] baseOffsetY = null;

	Polygon pieces[] = null;

	Boarder parent = null;

	/**
	 * Row of ArcticController.riderStats read by adjustStrength and adjustSize; it must be set
	 * before either runs.
	 */
	int riderIndex = -1;

	byte[][] resources = null;

	/**
	 * Cursor over readBuf for readByte.
	 */
	int readPos = 0;
	byte[] readBuf = null;

	/**
	 * lastKey is the previous key (or -1000 after a consumed key 5); pendingKey lets a repeated
	 * trick key finish its trick.
	 */
	int lastKey = 0, pendingKey = 0;

	/**
	 * Set on release of keys 6 and 4 and consumed by the next update, so the release still counts
	 * for that tick.
	 */
	boolean firstReleased = false, secondReleased = false;

	boolean flip = false;

	short lastIndex = -1;

	int baseSize = 3;

	long startTime = 0;

	boolean initialized = false;

	/**
	 * True while the height is falling below the previous tick's peak.
	 */
	boolean overshoot = false;

	int maxSlide = 0;

	/**
	 * Charging lasts while chargeSteps grows during the first ticks of a jump from slot 3;
	 * navCounter throttles slot moves from slot 3; frameStep indexes the current frame row.
	 */
	boolean charging = false;
	byte chargeSteps = 0;
	int navCounter = 0;
	int frameStep = 0;

	public Boarder() {
		currentPose = 0;
		mode = 0;
	}

	public static final Boarder loadBoarder(byte boardId, boolean loadImages) {
		// Both arguments are ignored; the board comes from the controller, and its tricks are
		// loaded from entry 6 of a fresh read of "/r".
		Boarder boarder = ArcticController.instance.getBoard();
		Trick.loadTricks(ArcticController.loadResource("/r")[6], boarder);
		return boarder;
	}

	/**
	 * Allocates the footprint trail buffers.
	 */
	public final void allocTracks() {
			// Fifteen entries form the footprint ring buffer; paint reads these arrays, so they
			// must exist before the first frame.
			trailX = new long[15];
			trailY = new long[15];
			trailW = new byte[15];
			trailH = new byte[15];
	}

	public final void setMultiplier(int val) {
		// Zero or negative values become 1.
		if (val > 0) {
			multiplier = val;
		} else {
			multiplier = 1;
		}
	}

	public final void loadResources() {
		resources = ArcticController.loadResource("/r");
	}

	/**
	 * Creates the images from the loaded resources.
	 */
	public final boolean loadImages(byte boardId, boolean checkAllImages) {
		byte[] data = null;
		// Resource entries 7, 8, 9 and 11 hold the bar, shadow/trail, cursor and knob images.
		barImage = Image.createImage(data = resources[7], 0, data.length);
		trailImage = Image.createImage(data = resources[8], 0, data.length);
		cursorImage = Image.createImage(data = resources[9], 0, data.length);
		knobImage = Image.createImage(data = resources[11], 0, data.length);
		// The cursor width bounds the knob, and halfWidth starts it at the centre.
		boardWidth = (byte) cursorImage.getWidth();
		halfWidth = (byte) (boardWidth / 2);
		updateFrame();
		return true;
	}

	public final void clearParent() {
		parent = null;
	}

	/**
	 * Reads the pieces and the per-sprite sizes and offsets from resource 3.
	 */
	public final void parseLayout() {
		// Layout bytes: piece count, then for each piece a count-prefixed x list and a
		// count-prefixed y list, then count-prefixed sizes, offsetsX and offsetsY. For example 1,
		// 2, a, b, 1, c gives one piece with x {a, b} and y {c}. Counts are signed bytes, so a
		// list can hold at most 127 entries.
		int p = 0, j = 0;
		setReadBuffer(resources[3]);
		pieceCount = (short) readByte();
		pieces = new Polygon[pieceCount];

		byte distanceCount = 0;
		byte[] distancesX = null;
		byte distanceCountY = 0;
		byte[] distancesY = null;

		for (p = 0; p < pieceCount; p++) {
			distanceCount = readByte();
			distancesX = new byte[distanceCount];
			for (j = 0; j < distanceCount; j++) {
				distancesX[j] = readByte();
			}
			distanceCountY = readByte();
			distancesY = new byte[distanceCountY];
			for (j = 0; j < distanceCountY; j++) {
				distancesY[j] = readByte();
			}
			pieces[p] = new Polygon((byte) -1, distancesX, distancesY);
			// Origin 24, 24 matches the 24-pixel offset paint adds to every position.
			pieces[p].setOrigin((byte) -1, (short) 24, (short) 24);
		}

		sizes = new byte[readByte()];
		for (p = 0; p < sizes.length; p++) {
			sizes[p] = readByte();
		}
		offsetsX = new byte[readByte()];
		for (p = 0; p < offsetsX.length; p++) {
			offsetsX[p] = readByte();
		}
		offsetsY = new byte[readByte()];
		for (p = 0; p < offsetsY.length; p++) {
			offsetsY[p] = readByte();
		}
		releaseBuffer();
	}

	public final void setReadBuffer(byte[] bArr) {
		readBuf = bArr;
		readPos = 0;
	}

	private final byte readByte() {
		// No bounds check: reading past the end throws ArrayIndexOutOfBoundsException.
		byte b = readBuf[readPos];
		readPos++;
		return b;
	}

	private final void releaseBuffer() {
		// The reference is dropped before the collection is requested, so the parsed array can be
		// reclaimed.
		readBuf = null;
		System.gc();
	}

	/**
	 * Reads the animation tables and the strength/size limits from resource 4.
	 */
	public final void parseFrames() {
		int i = 0, j = 0;

		setReadBuffer(resources[4]);
		// leading byte is not used
		readByte();
		byte lineCount = 0;
		// Per pose: four count-prefixed lists (frame ids, sprite indexes, x offsets, y offsets).
		byte countA = readByte();
		frameIds = new byte[countA][];
		frameFlags = new byte[countA][];
		baseOffsetX = new byte[countA][];
		baseOffsetY = new byte[countA][];
		for (lineCount = 0; lineCount < countA; lineCount++) {
			j = readByte();
			frameIds[lineCount] = new byte[j];
			for (i = 0; i < frameIds[lineCount].length; i++) {
				frameIds[lineCount][i] = readByte();
			}
			j = readByte();
			frameFlags[lineCount] = new byte[j];
			for (i = 0; i < frameFlags[lineCount].length; i++) {
				frameFlags[lineCount][i] = readByte();
			}
			j = readByte();
			baseOffsetX[lineCount] = new byte[j];
			for (i = 0; i < baseOffsetX[lineCount].length; i++) {
				baseOffsetX[lineCount][i] = readByte();
			}
			j = readByte();
			baseOffsetY[lineCount] = new byte[j];
			for (i = 0; i < baseOffsetY[lineCount].length; i++) {
				baseOffsetY[lineCount][i] = readByte();
			}
		}

		// Then eight count-prefixed limit lists: minStrength, minSize, maxStrength and maxSize for
		// variant 0, then the same for variant 1.
		byte sizeBoard = readByte();
		minStrength[0] = new byte[sizeBoard];
		for (i = 0; i < minStrength[0].length; i++) {
			minStrength[0][i] = readByte();
		}
		byte sizeBoard2 = readByte();
		minSize[0] = new byte[sizeBoard2];
		for (i = 0; i < minSize[0].length; i++) {
			minSize[0][i] = readByte();
		}
		sizeBoard = readByte();
		maxStrength[0] = new byte[sizeBoard];
		for (i = 0; i < maxStrength[0].length; i++) {
			maxStrength[0][i] = readByte();
		}
		sizeBoard2 = readByte();
		maxSize[0] = new byte[sizeBoard2];
		for (i = 0; i < maxSize[0].length; i++) {
			maxSize[0][i] = readByte();
		}

		sizeBoard = readByte();
		minStrength[1] = new byte[sizeBoard];
		for (i = 0; i < minStrength[1].length; i++) {
			minStrength[1][i] = readByte();
		}
		sizeBoard2 = readByte();
		minSize[1] = new byte[sizeBoard2];
		for (i = 0; i < minSize[1].length; i++) {
			minSize[1][i] = readByte();
		}
		sizeBoard = readByte();
		maxStrength[1] = new byte[sizeBoard];
		for (i = 0; i < maxStrength[1].length; i++) {
			maxStrength[1][i] = readByte();
		}
		sizeBoard2 = readByte();
		maxSize[1] = new byte[sizeBoard2];
		for (i = 0; i < maxSize[1].length; i++) {
			maxSize[1][i] = readByte();
		}

		releaseBuffer();
	}

	/**
	 * Handles a pressed key. Repeating the same trick key finishes the
	 * running trick.
	 */
	public final void onKeyPressed(int keynum) {
		// Example: key 2 in the air sets pendingKey 2 and starts trick 10; pressing 2 again books
		// it with add true, and selectTrick(-1) clears pendingKey. The early return leaves lastKey
		// unchanged.
		if (pendingKey == keynum && pendingKey != Canvas.KEY_NUM5) {
			if (activeTrick != null) {
				finishTrick(true);
				selectTrick(-1);
				return;
			}
		}
		switch (keynum) {
		case Canvas.KEY_NUM1:
			// In the air a key 1 after key 5 starts trick 8; otherwise trick 2. On the ground only
			// phase 3 reacts, toggling between tricks 13 and 14.
			if (mode == 1) {
				if (lastKey == Canvas.KEY_NUM5) {
					selectTrick(8);
					pendingKey = Canvas.KEY_NUM1;
				} else {
					pendingState = 3;
					phase = 1;
					selectTrick(2);
				}
			} else {
				if (phase == 3) {
					if (activeTrick != null && activeTrick.id == 14) {
						selectTrick(13);
					} else {
						selectTrick(14);
					}
				}
			}
			break;
		case Canvas.KEY_NUM2:
			if (mode == 1) {
				pendingKey = Canvas.KEY_NUM2;
				selectTrick(10);
				phase = 2;
			} else {
				if (phase == 3) {
					selectTrick(16);
				}
			}
			break;
		case Canvas.KEY_NUM3:
			if (mode == 1) {
				pendingKey = Canvas.KEY_NUM3;
				pendingState = 1;
				if (lastKey == Canvas.KEY_NUM5) {
					selectTrick(9);
				} else {
					selectTrick(1);
				}
			} else {
				if (phase == 3) {
					if (activeTrick != null && activeTrick.id == 14) {
						selectTrick(13);
					} else if (activeTrick != null) {
						selectTrick(14);
					}
				}
			}
			break;
		case Canvas.KEY_NUM4:
			if (mode == 1) {
				if (activeTrick != null) {
					activeTrick.markPending();
				}
				// Clearing activeTrick first keeps selectTrick from booking the marked trick
				// through finishTrick.
				if (lastKey != Canvas.KEY_NUM5) {
					phase = 1;
					activeTrick = null;
					ArcticGame.messageLines = null;
					if (pendingState == 1) {
						selectTrick(5);
					} else if (pendingState == 3) {
						selectTrick(6);
					} else if (pendingState == 4) {
						selectTrick(3);
					} else if (pendingState == 5) {
						selectTrick(7);
					} else {
						selectTrick(4);
					}
				}
			}
			actionType = 1;
			break;
		case Canvas.KEY_NUM5:
			if (mode == 1) {
				// Pressing 5 while charging from slot 3 resets the power to 24 plus the slot-3
				// minimums, e.g. 24 + 3 + 2 = 29. Storing -1000 as lastKey keeps the next key from
				// seeing a key-5 combo.
				if (charging && chargeSteps < 6 && slot == 3) {
					jumpPower = 24 + (minStrength[variant][3] + minSize[variant][3]);
					keynum = -1000;
				} else if (lastKey == Canvas.KEY_NUM5) {
					selectTrick(12);
				}
			} else {
				if (phase == 3) {
					// In phase 3, key 5 books the running trick and starts the short bail jump.
					abort();
					pendingDrop = -1;
					startTurn(-20, false);
				} else if (mode == 0 && activeTrick == null) {
					startTurn(-1, false);
				}
				keynum = -1000;
			}
			break;
		case Canvas.KEY_NUM6:
			if (mode == 1) {
				if (activeTrick != null) {
					activeTrick.markPending();
				}
				phase = 1;
				if (pendingState == 1) {
					selectTrick(1);
				} else if (pendingState == 3) {
					selectTrick(2);
				} else if (pendingState == 4) {
					selectTrick(3);
				} else if (pendingState == 5) {
					selectTrick(7);
				} else {
					selectTrick(0);
				}
				// Assumes the trick just selected is non-null.
				activeTrick.markPending();
			}
			actionType = 2;
			break;
		case Canvas.KEY_NUM7:
			if (mode == 1) {
				pendingKey = Canvas.KEY_NUM7;
				pendingState = 4;
				phase = 1;
				selectTrick(3);
			} else {
				if (phase == 3) {
					if (activeTrick != null && activeTrick.id == 14) {
						selectTrick(13);
					} else {
						selectTrick(14);
					}
				}
			}
			break;
		case Canvas.KEY_NUM8:
			// Phase 3 always starts trick 15; otherwise the air starts trick 11, and the ground
			// enters pose 3 only at slot 3 in variant 0.
			if (phase != 3) {
				if (mode == 1) {
					pendingKey = Canvas.KEY_NUM8;
					selectTrick(11);
					phase = 2;
				} else if (slot == 3 && variant != 1) {
					actionType = 3;
					setState((byte) 3);
				}
			} else {
				selectTrick(15);
			}
			break;
		case Canvas.KEY_NUM9:
			if (mode == 1) {
				pendingKey = Canvas.KEY_NUM9;
				pendingState = 5;
				phase = 1;
				selectTrick(2);
			} else {
				if (phase == 3) {
					if (activeTrick != null && activeTrick.id == 14) {
						selectTrick(13);
					} else {
						selectTrick(14);
					}
				}
			}
			break;
		default:
			break;
		}
		lastKey = keynum;
	}

	/**
	 * Handles a released key.
	 */
	public final void onKeyReleased(int keynum) {
		// Releasing key 8 ends pose 3; on the ground the pose returns to the variant.
		if (keynum == Canvas.KEY_NUM8) {
			if (actionType == 3) {
				actionType = 0;
				if (mode != 1) {
					currentPose = variant;
				}
			}
		}
		switch (keynum) {
		case Canvas.KEY_NUM4:
			if (actionType == 1) {
				secondReleased = true;
			}
			break;
		case Canvas.KEY_NUM6:
			if (actionType == 2) {
				firstReleased = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Row of the bar image, used in {@link #paint}.
	 */
	private byte imageRow() {
		// Bar row: slot, or the trick's frame index during phase 1. For example slot 5 falls to
		// the default, row 1; slots 0 and 6 give row 2.
		byte slotFlag = slot;

		if (phase == 1 && activeTrick != null) {
			slotFlag = activeTrick.frameIndex;
		}
		switch (slotFlag) {
		default:
			return 1;
		case 0:
		case 6:
			return 2;
		case 1:
			return 3;
		case 2:
		case 3:
		case 4:
			return 0;
		}
	}

	public final void paint(Graphics graphics) {
		short x = 0, y = 0;

		if (mode == 1 && ArcticGame.state != 2) {
			// The bar image holds five rows; the clip is one row high and the image is shifted up
			// by row times row height, so for a 50-pixel image and row 2 it is drawn 20 pixels
			// higher.
			graphics.setClip(24 + baseOffsetX[currentPose][0], 24 + baseOffsetY[currentPose][0] + slide, barImage.getWidth(), barImage.getHeight() / 5);
			graphics.drawImage(barImage, 24 + baseOffsetX[currentPose][0], 24 + baseOffsetY[currentPose][0] + slide - barImage.getHeight() / 5 * imageRow(),
					Graphics.LEFT | Graphics.TOP);
			graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
		} else if (mode == 2) {
			// blinks: every other frame only the footprints are drawn
			flip = !flip;
			String txt = ArcticController.labels[52];
			if (hidden) {
				txt = ArcticController.labels[68];
			}
			ArcticGame.showMessage(new String[] {txt}, 0xc60913, this);
			if (flip) {
				drawFootprints(graphics);
				return;
			}
		}

		// Screen point of the pose at pointSlot, shared by the footprint and the shadow.
		x = (short) (24 + baseOffsetX[currentPose][pointSlot] + offsetX);
		y = (short) (24 + baseOffsetY[currentPose][pointSlot] + offsetY);

		if (!locked) {
			// A footprint is recorded only when standing without a trick; a sprite index beyond
			// the offset table falls back to entry 3. Otherwise, outside mode 2, a -1 entry is
			// recorded.
			if (slide == 0 && activeTrick == null) {
				byte spriteRef = spriteIndex;
				if (spriteIndex >= offsetsY.length) {
					spriteRef = 3;
				}
				addFootprint(baseX + x + offsetsX[spriteRef], baseY + y + offsetsY[spriteRef],
						sizes[slot], (byte) 0);
			} else if (mode != 2) {
				addFootprint(-1, -1, (byte) -1, (byte) -1);
			}
		}
		drawFootprints(graphics);
		drawPiece(graphics, 24 + offsetX, 24 + offsetY, currentFrame);

		if (phase == 3) {
			drawButtons(graphics, 24, 24);
		}
		graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
		drawShadow(graphics, x, y);
		graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
	}

	public abstract void drawPiece(Graphics graphics, int x, int y, int type);

	private final void drawShadow(Graphics graphics, int x, int y) {
		// The shadow row is drawn below the rider except in phase 3; the trail points are drawn in
		// every phase.
		if (footprintsActive) {
			if (phase != 3) {
				graphics.setClip(x, y + 14, trailImage.getWidth(), trailImage.getHeight() / 3);
				graphics.drawImage(this.trailImage, x, y + 14 - trailImage.getHeight() / 3 * shadowFrame,
						Graphics.LEFT | Graphics.TOP);
			}
			drawTrail(graphics, this.trailImage);
			graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
		}
	}

	/**
	 * Draws the balance cursor and its knob.
	 */
	public final void drawButtons(Graphics graphics, int baseX, int baseY) {
		graphics.setClip(0, 0, ArcticController.canvasWidth, ArcticController.canvasHeight);
		// The knob is centred on halfWidth, 11 pixels below the cursor's top.
		graphics.drawImage(this.cursorImage, baseX, baseY - 15, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(this.knobImage, baseX + halfWidth - knobImage.getWidth() / 2, baseY - 11, Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * Draws the trail points, used in {@link #drawShadow}.
	 */
	public final void drawTrail(Graphics graphics, Image image) {
		int j = 0;
		for (j = 0; j < pointX.length; j++) {
			// Each point is drawn twice, one pixel apart, 9 pixels down and clipped to one shadow
			// row.
			graphics.setClip((int) (pointX[j] - baseX), (int) (pointY[j] - baseY + 9),
					trailImage.getWidth(), trailImage.getHeight() / 3);
			graphics.drawImage(image, (int) (pointX[j] - baseX),
					(int) (pointY[j] - baseY + 9) - trailImage.getHeight() / 3 * shadowFrame,
					Graphics.LEFT | Graphics.TOP);
			graphics.setClip((int) (pointX[j] - baseX + 1), (int) (pointY[j] - baseY + 9),
					trailImage.getWidth(), trailImage.getHeight() / 3);
			graphics.drawImage(image, (int) (pointX[j] - baseX + 1),
					(int) (pointY[j] - baseY + 9) - trailImage.getHeight() / 3 * shadowFrame,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public abstract void setPose(byte type, byte index, boolean load2);

	/**
	 * Starts a jump; the type selects easing and initial jump power.
	 */
	public final void startTurn(int turnType, boolean isMountain) {
		// Resets the air counters, then picks easing and power. Example: from slot 2 with slot-3
		// minimums 3 and 2, power is 19 and easing 5.
		tickCounter = 0;
		startMark = 0;
		chargeSteps = 0;
		baseSize = 4;
		extended = false;

		// turnKey is tested first, so it wins if it equals -1 or -20.
		if (turnType == ArcticGame.turnKey) {
			extended = true;
			easing = 1;
			jumpPower = 2;
		} else if (turnType == -1) {
			easing = 16;
			jumpPower = strength + sideWidth;
		} else if (turnType == -20) {
			bail = true;
			easing = 7;
			jumpPower = 5;
		} else {
			// For other types charging is flagged, but update only charges while at slot 3.
			charging = true;
			easing = 3;
			if (actionType == 3) {
				easing = 4;
				baseSize = 5;
				jumpPower = 19 + (minStrength[variant][3] + minSize[variant][3]);
			} else if (slot == 0 || slot == 6) {
				easing = 7;
				jumpPower = (7 + minStrength[0][3] + minSize[0][3]);
			} else if (slot == 1 || slot == 5) {
				easing = 5;
				jumpPower = (12 + minStrength[0][3] + minSize[0][3]);
			} else if (slot == 2 || slot == 4) {
				easing = 5;
				jumpPower = (14 + minStrength[0][3] + minSize[0][3]);
			} else {
				easing = 4;
				jumpPower = (20 + minStrength[0][3] + minSize[0][3]);
			}
		}
		footprintsActive = false;
		setState((byte) 2);
	}

	/**
	 * Sets the pose; ignored while {@code mode} is 2.
	 */
	public final void setState(byte state) {
		// Mode 2 blocks every pose change until resetAfterDelay sets mode 0.
		if (mode == 2) {
			return;
		}
		switch (state) {
		case 0:
			state = variant;
			bail = false;
			extended = false;
			this.activeTrick = null;
			break;
		case 2:
			if (mode == 1) {
				return;
			}
			// Clearing pendingKey stops the first trick key in the air from counting as a repeat.
			pendingKey = -1;
			mode = 1;
			break;
		default:
			mode = 0;
			break;
		}
		// Restarts the animation of the new pose.
		frameStep = 0;
		currentPose = state;
	}

	public final Polygon getPiece() {
		// Sprite indexes beyond the pieces fall back to piece 3; the origin is reset on each call.
		if (spriteIndex < pieces.length) {
			pieces[spriteIndex].setOrigin((byte) -1, (short) 24, (short) 24);
			return pieces[spriteIndex];
		}
		pieces[3].setOrigin((byte) -1, (short) 24, (short) 24);
		return pieces[3];
	}

	/**
	 * Resets the boarder once 1.5 seconds have passed since {@link #crash}.
	 */
	private final void resetAfterDelay() {
		// startTime is set by crash. The position snaps back to targetX/targetY, and the
		// variant comes from startMode.
		if (System.currentTimeMillis() - startTime > 1500) {
			hidden = false;
			ArcticGame.messageLines = null;

			// Mode must leave 2 first, or setState(0) below would be ignored.
			mode = 0;

				trailX = new long[15];
				trailY = new long[15];
				trailW = new byte[15];
				trailH = new byte[15];
				trailHead = 0;
				setSlot((byte) 3);

			frame = 0;
			variant = 0;
			if (startMode == 1) {
				variant = 1;
			}

			setState((byte) 0);

			// Runs after the variant is chosen, so the limits come from its row.
			resetLayout();
			phase = 0;
			baseX = targetX;
			baseY = targetY;
			startX = targetX;
			startY = targetY;
			ArcticGame.instance.nearTypes = new byte[4];
			ArcticGame.instance.nearX = new short[4];
			ArcticGame.instance.nearY = new short[4];
			initialized = true;
			firstObject = 0;
			heldKey = -1;
		}
	}

	private void resetLayout() {
			// Starts at slot 3 with both values at that slot's minimum.
			setSlot((byte) 3);
			setStrength(minStrength[variant][slot]);
			setSideWidth(minSize[variant][slot]);
	}

	public final void abort() {
		phase = 0;
		frame = 0;

		if (activeTrick != null) {
			// Books the trick with add true.
			finishTrick(true);
		}
	}

	/**
	 * Finishes the active trick, books its points and shows its label and value.
	 */
	public final void finishTrick(boolean add) {
		if (activeTrick == null) {
			return;
		}
		// The label and value are read before activeTrick is cleared and shown in the message.
		trickLabel = activeTrick.getLabel();
		lastValue = activeTrick.computeValue(add);
		addPoints(lastValue, false);
		actionType = 0;
		ArcticGame.showMessage(new String[] {trickLabel, "" + lastValue}, 0xc60913, this);
		activeTrick = null;
	}

	/**
	 * Advances the boarder by one tick.
	 */
	public final void update() {
		if (mode != 2) {
			tickCounter++;

			// Navigation: on the ground at slot 3 the counter runs 1, 2, 0, so the slot moves on
			// the third tick; elsewhere it stays 0 and the slot moves every tick.
			switch (actionType) {
			case 1:
				if (activeTrick == null) {
					// the slot only changes every third tick while on slot 3
					if (navCounter == 0 && mode != 1 && slot == 3) {
						navCounter = 1;
					} else if (navCounter == 1) {
						navCounter = 2;
					} else {
						navCounter = 0;
					}
					if (navCounter == 0) {
						// Key 4 raises the slot up to the last index of the limit row; key 6
						// lowers it to 0.
						if (slot < minStrength[variant].length - 1) {
							setSlot((byte) (slot + 1));
						} else {
							setSlot((byte) (minStrength[variant].length - 1));
						}
					}
				} else if (mode != 1 && phase == 3) {
					// In phase 3 on the ground, key 4 moves the knob 2 pixels toward 0 and key 6 2
					// pixels toward boardWidth.
					halfWidth -= 2;
					if (halfWidth <= 2) {
						crash(false);
					}
				} else if (phase == 1) {
					activeTrick.markPending();
				}
				if (secondReleased) {
					actionType = 0;
					secondReleased = false;
				}
				break;
			case 2:
				if (activeTrick == null) {
					if (navCounter == 0 && mode != 1 && slot == 3) {
						navCounter = 1;
					} else if (navCounter == 1) {
						navCounter = 2;
					} else {
						navCounter = 0;
					}
					if (navCounter == 0) {
						if (slot > 1) {
							setSlot((byte) (slot - 1));
						} else {
							setSlot((byte) 0);
						}
					}
				} else if (mode != 1 && phase == 3) {
					halfWidth += 2;
					if (halfWidth >= boardWidth - 2) {
						crash(false);
					}
				} else if (phase == 1) {
					activeTrick.markPending();
				}
				if (firstReleased) {
					actionType = 0;
					firstReleased = false;
				}
				break;
			}
		} else {
			resetAfterDelay();
		}
		updateFrame();
		justEnded = false;
		if (mode == 1) {
			// Charging raises the height by 0, 7, 14, 21 and 28, 70 in all, while tickCounter
			// keeps counting.
			if (charging && chargeSteps < 5 && slot == 3) {
				slide += chargeSteps * 7;
				chargeSteps++;
			} else {
				if (charging & actionType == 4) {
					jumpPower += jumpPower;
				}
				charging = false;
				chargeSteps = 0;
				// height of a jump under constant deceleration
				long airTime = (tickCounter - startMark);
				// Height h(t) = power*t - t*(t-2)*easing/2 + 2 with integer division. Example,
				// power 19, easing 5: h(9) = 171 - 157 + 2 = 16, h(10) = 190 - 200 + 2 = -8, so
				// the jump lands at t = 10.
				slide = (int)((jumpPower * airTime) - (airTime * (airTime - 2) * easing / 2)) + 2;
				if (maxSlide > slide) {
					overshoot = true;
				} else {
					overshoot = false;
				}
				if (bail && maxSlide < slide) {
					maxSlide = slide;
					slide = 16;
					tickCounter *= 2;
				} else {
					maxSlide = slide;
				}
				// Landing: the air state is cleared here, before the trick is judged, so
				// finishTrick and crash see mode 0.
				if (slide <= 0) {
					slide = 0;
					extended = false;
					bail = false;
					lastKey = -1;
					chargeSteps = 0;
					justEnded = true;
					overshoot = false;
					mode = 0;
					currentPose = 0;
					// updateVisible decides whether the trick is booked without add or ends the
					// round.
					if (activeTrick != null) {
						if (activeTrick.updateVisible(true)) {
							finishTrick(false);
							startTrail();
						} else {
							crash(false);
						}
					} else {
						// A jump without a trick lands in controller mode 3 and starts a trail.
						ArcticController.instance.setMode(3);
						startTrail();
						setState((byte) 0);
					}
				}
			}
		}
		if (activeTrick != null && !paused) {
			if (phase == 3) {
				// the balance cursor drifts; leaving the range ends the round
				if (dragDir == 1) {
					halfWidth--;
					if (halfWidth <= 2) {
						crash(false);
					}
				} else if (dragDir == 0) {
					halfWidth++;
					if (halfWidth >= boardWidth - 2) {
						crash(false);
					}
				} else if (System.currentTimeMillis() - inputStart > 200) {
					// With no drift direction, a random one is chosen once 200 ms have passed
					// since inputStart.
					if (ArcticController.randomPercent() > 50) {
						dragDir = 0;
					} else {
						dragDir = 1;
					}
				}
			}
		}
		if (footprintsActive) {
			if (phase == 3) {
				fillPoints();
			} else {
				stepFootprint();
			}
		}
		// pending points are booked after 5 seconds without input
		if ((pendingPoints != 0 || pendingBonus != 0)
				&& (System.currentTimeMillis() - lastInputTime) > 5000) {
			// Only mode 0 books; in the air the points keep waiting.
			if (mode == 0) {
				score += (multiplier * (pendingPoints + pendingBonus));
				pendingPoints = 0;
				pendingBonus = 0;
			}
		}
	}

	/**
	 * Advances the shadow animation.
	 *
	 * @return true when the animation has finished
	 */
	public final boolean stepFootprint() {
		// With the default three entries the animation lasts three calls; the fourth clears it.
		if (shadowStep < animFrames.length) {
			shadowFrame = animFrames[shadowStep];
			shadowStep++;
		} else {
			shadowStep = 0;
			shadowFrame = 0;
			footprintsActive = false;
			return true;
		}
		return false;
	}

	/**
	 * Advances the shadow animation and adds a trail point.
	 *
	 * @return true when the animation has finished
	 */
	public final boolean fillPoints() {
		short xBase = 0;
		short yBase = 0;

		if (shadowStep < animFrames.length) {
			shadowFrame = animFrames[shadowStep];
			shadowStep++;
			xBase = (short) (24 + baseOffsetX[currentPose][pointSlot] + offsetX);
			yBase = (short) (24 + baseOffsetY[currentPose][pointSlot] + offsetY);
			// Index is shadowStep after increment, so after startTrail steps 1 to 3 fill slots 1
			// to 3 beside the start point in slot 0; sprite offset 3 is used, 20 pixels higher.
			pointX[shadowStep] = baseX + xBase + offsetsX[3];
			pointY[shadowStep] = baseY + yBase + offsetsY[3] - 20;
		} else {
			shadowStep = 0;
			shadowFrame = 0;
			return true;
		}
		return false;
	}

	/**
	 * Starts the trail at the current position.
	 */
	public final void startTrail() {
		byte spriteRef = spriteIndex;
		if (spriteIndex >= offsetsY.length) {
			spriteRef = 3;
		}
		// Point slot 0 of the pose is the trail start; the other three entries stay 0 until
		// fillPoints writes them.
		pointSlot = 0;
		short xBase = (short) (24 + baseOffsetX[currentPose][pointSlot] + offsetX);
		short yBase = (short) (24 + baseOffsetY[currentPose][pointSlot] + offsetY);
		pointX = new long[4];
		pointY = new long[4];
		pointX[0] = baseX + xBase + offsetsX[spriteRef];
		pointY[0] = baseY + yBase + offsetsY[spriteRef];
		footprintsActive = true;
		shadowStep = 0;
		shadowFrame = 0;
	}

	/**
	 * Ends the landing trail that startTrail began.
	 */
	public final void endTrail() {
		shadowStep = 0;
		shadowFrame = 0;
		footprintsActive = false;
	}

	public final void setSlot(byte value) {
		// Example with thresholds 1 and 6: moving to slot 0 or 7 while in pose 3 returns to state
		// 0 first.
		if ((value < thresholdA || value > thresholdB)
				&& currentPose == 3) {
			setState((byte) 0);
		}
		slot = value;
	}

	/**
	 * Ends the current round: books the pending points and enters mode 2.
	 */
	public final void crash(boolean reset) {
		if (mode == 2) {
			return;
		}
		// Points pending in the air are discarded; landings reach here in mode 0, so they still
		// book.
		if (mode != 1) {
			score += (multiplier * (pendingPoints + pendingBonus));
		}

		ArcticController.instance.updateScreen();

		pendingPoints = 0;
		pendingBonus = 0;

		// The multiplier is reset from the selected rider's stats.
		setMultiplier(ArcticController.riderStats[ArcticController.selectedIndex][0]);
		frameStep = 0;
		mode = 2;
		// Runs after mode 2 is set, so selectTrick does not book the running trick.
		selectTrick(-1);
		startTime = System.currentTimeMillis();

		variant = 0;
		resetLayout();
		slot = 3;
		slide = 0;
		actionType = 0;

		variant = 0;
	}

	/**
	 * Adds an entry to the footprint ring buffer.
	 */
	public final void addFootprint(long x, long y, byte w, byte h) {
		if (strength == 0 && sideWidth == 0) {
			return;
		}
		// The head advances before writing, so it always indexes the newest entry, wrapping after
		// index 14.
		if (trailHead < trailX.length - 1) {
			trailHead++;
		} else {
			trailHead = 0;
		}
		trailX[trailHead] = x;
		trailY[trailHead] = y;
		trailW[trailHead] = w;
		trailH[trailHead] = h;
	}

	/**
	 * Draws the footprint lines from the ring buffer.
	 */
	private final void drawFootprints(Graphics graphics) {
		try {
			graphics.setColor(0xc0c0c0);
			byte indexHead = this.trailHead;
			// Walks all 15 slots from the head, joining each used entry to the next with a centre
			// line and lines offset by its size; pairs more than 10 pixels apart vertically or off
			// the top-left edge are skipped.
			for (int i = 0; i < this.trailX.length; i++) {
				if (trailX[indexHead] != 0 && i != trailHead) {
					int x1 = (int) (trailX[indexHead] - baseX);
					int y1 = (int) (trailY[indexHead] - baseY);
					// The last slot joins back to slot 0.
					if ((indexHead >= trailX.length - 1)) {
						int x2 = (int) (trailX[0] - baseX);
						int y2 = (int) (trailY[0] - baseY);
						if (y1 - y2 < 10 && x1 > -10 && y1 > -10 && x2 > -10 && y2 > -10) {
							graphics.drawLine(x1, y1, x2, y2);
							graphics.drawLine(x2 + trailW[0], y2 + trailH[0], x1
									+ trailW[indexHead], y1 + trailH[indexHead]);
						}
					} else {
						if (indexHead < trailX.length - 1 && trailY[indexHead + 1] != 0) {
							int x2 = (int) (trailX[indexHead + 1] - baseX);
							int y2 = (int) (trailY[indexHead + 1] - baseY);
							if (y1 - y2 < 10 && x1 > -10 && y1 > -10 && x2 > -10 && y2 > -10) {
								graphics.drawLine(x1, y1, x2, y2);
								graphics.drawLine(x2 + trailW[indexHead + 1], y2 - trailH[indexHead + 1], x1
										+ trailW[indexHead], y1 - trailH[indexHead]);
								graphics.drawLine(x2 + trailW[indexHead + 1], y2 - trailH[indexHead + 1] + 1, x1
										+ trailW[indexHead], y1 - trailH[indexHead] + 1);
							}
						}
					}
				}
				indexHead++;
				if (indexHead > trailX.length - 1) {
					indexHead = 0;
				}
			}
		} catch (Throwable e) {
			System.out.println("draw footprint  " + e);
		}
	}

	private final void setStrength(byte value) {
		strength = value;
	}

	private final void setSideWidth(byte value) {
		sideWidth = value;
	}

	public final void adjustStrength(byte step, byte slotIndex) {
		// Pose 3 scales the slot minimum by the rider stat plus 4, pose 2 at slot 3 by the stat
		// plus baseSize, and the air, phase 3 or bail uses half of the variant-0 maximum.
		// Otherwise the step is clamped: strength 5, step 3, maximum 7 gives 7.
		if (currentPose == 3) {
			strength = (short) (minStrength[variant][slotIndex]
					* (ArcticController.riderStats[riderIndex][1] + 4));
		} else if (currentPose == 2 && slot == 3) {
			strength = (short) (minStrength[variant][slotIndex]
					* ArcticController.riderStats[riderIndex][1] + baseSize);
		} else if (phase == 3 || bail || mode == 1) {
			strength = (short) (maxStrength[0][slotIndex] / 2);
		} else {
			if (strength + step >= maxStrength[variant][slotIndex]) {
				strength = (short) maxStrength[variant][slotIndex];
			} else if (strength + step < minStrength[variant][slotIndex]) {
				strength = (short) minStrength[variant][slotIndex];
			} else {
				strength += step;
			}
		}
	}

	public final void adjustSize(byte step, byte slotIndex) {
		// Same rules as adjustStrength, applied to the size tables.
		if (currentPose == 3) {
			sideWidth = (short) (minSize[variant][slotIndex]
					* (ArcticController.riderStats[riderIndex][1] + 4));
		} else if (currentPose == 2 && slot == 3) {
			sideWidth = (short) (minSize[variant][slotIndex]
					* ArcticController.riderStats[riderIndex][1] + baseSize);
		} else if (mode == 1 || phase == 3 || bail) {
			sideWidth = (short) (maxSize[0][slotIndex] / 2);
		} else {
			if (sideWidth + step >= maxSize[variant][slotIndex]) {
				sideWidth = (short) maxSize[variant][slotIndex];
			} else if (sideWidth + step < minSize[variant][slotIndex]) {
				sideWidth = (short) minSize[variant][slotIndex];
			} else {
				sideWidth += step;
			}
		}
	}

	public final void addPoints(int points, boolean bonus) {
		// Each booking restarts the five-second timer after which update adds pending points to
		// the score.
		lastInputTime = System.currentTimeMillis();
		ArcticGame.totalPausedTime = System.currentTimeMillis();
		if (bonus) {
			pendingBonus += points;
		} else {
			pendingPoints += points;
		}
	}

	/**
	 * Starts trick {@code j}, or clears the trick state for -1.
	 */
	public final void selectTrick(int j) {
		// The running trick is booked without add first, except in mode 2.
		if (activeTrick != null && mode != 2) {
			finishTrick(false);
		}
		Trick trick = null;
		if (j == -1) {
			lastKey = -1;
			pendingKey = -1;
			dragDir = -1;
			pendingState = 0;
			activeTrick = null;
		} else {
			lastInputTime = System.currentTimeMillis();
			ArcticGame.totalPausedTime = System.currentTimeMillis();
			trick = tricks[j];
			// Ids must be valid indexes with a loaded trick.
			trick.start(this);
		}
		activeTrick = trick;
		if (activeTrick != null) {
			ArcticGame.showMessage(new String[] { activeTrick.getLabel() }, 0x113355, this);
		}
	}

	/**
	 * Picks the current animation frame and sprite.
	 */
	public final void updateFrame() {
		int dispId = frameStep;
		// On the ground in pose 0, or in variant 1, the frame follows the slot instead of the
		// step.
		if (mode != 2 && (currentPose == 0 || variant == 1)) {
			if (frameStep != slot) {
				dispId = slot;
			}
		}
		byte frameRef = currentPose;
		if (mode == 1) {
			if (activeTrick != null) {
				currentFrame = activeTrick.currentFrame();
				spriteIndex = (byte) currentFrame;
				// In phase 1 a trick's frames advance only while a key action is held.
				if (phase != 1 || (phase == 1 && actionType != 0)) {
					activeTrick.advanceFrame();
				}
				return;
			} else {
				if (currentPose == 2) {
					if (!extended && !bail) {
						// Outside slot 3 the jump shows one fixed frame per slot; at slot 3 the
						// step stops at the last frame.
						if (slot != 3) {
							currentFrame = (short) frameIds[variant][slot];
							spriteIndex = frameFlags[variant][slot];
							return;
						}
						if (frameStep >= frameIds[currentPose].length) {
							frameStep = frameIds[currentPose].length - 1;
						}
					} else {
						frameRef = 0;
						frameStep = 3;
					}
					dispId = frameStep;
				}
			}
		} else {
			if (mode == 2) {
				// Mode 2 plays pose row 4 and holds its last frame.
				int framePoseZ = 4;
				if (dispId > frameIds[framePoseZ].length - 1) {
					dispId = frameIds[framePoseZ].length - 1;
				}
				currentFrame = (short) frameIds[framePoseZ][dispId];
				spriteIndex = frameFlags[framePoseZ][dispId];
				frameStep++;
				return;
			}
			if (activeTrick != null) {
				currentFrame = activeTrick.currentFrame();
				spriteIndex = (byte) currentFrame;
				if (phase != 1 || (phase == 1 && actionType != 0)) {
					activeTrick.advanceFrame();
				}
				return;
			}
		}
		// Running past the row's end restarts it; pose 5 also restarts the trail each time it
		// loops.
		if (dispId >= frameIds[frameRef].length) {
			dispId = 0;
			frameStep = 0;
			if (currentPose == 5) {
				startTrail();
			}
		}
		currentFrame = (short) frameIds[frameRef][dispId];
		spriteIndex = frameFlags[frameRef][dispId];
		frameStep++;
	}
}
