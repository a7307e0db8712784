/*
 * Loads tricks from a packed byte stream into a Boarder's trick table, then steps through each
 * trick's frame sequence and scores it. loadTricks gives every trick in group g the kind g+1.
 * start resets the timer, angle and frame index, advanceFrame moves through frames by kind, and
 * computeValue turns elapsed time or rotation angle into points. Shared static state on ArcticGame
 * (the boarder's charge fields and pauseAccum) holds frames still and shortens the elapsed time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class Trick {
	long startTime;
	private String label;
	private byte base;
	byte[] frames;
	int angle;
	byte frameIndex;
	byte loopCount;
	boolean visible;
	byte kind;
	byte id;
	Boarder boarder;
	boolean pending;

	public static final void loadTricks(byte data[], Boarder boarder) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);
		byte index = 0;

		int t;
		// Exactly three groups, each a count byte followed per trick by frame count, frame bytes,
		// base byte, unsigned label length and label bytes; index keeps running across groups, so
		// ids in boarder.tricks are consecutive.
		for (int group = 0; group < 3; ++group) {
			byte count = ArcticController.readByteSafe(in);

			for (t = 0; t < count; ++t) {
				byte frameCount = ArcticController.readByteSafe(in);
				byte[] trickFrames = new byte[frameCount];

				for (int f = 0; f < frameCount; ++f) {
					trickFrames[f] = ArcticController.readByteSafe(in);
				}

				byte baseValue = ArcticController.readByteSafe(in);
				int labelLength = ArcticController.readUnsignedByteSafe(in);
				byte[] labelBytes = new byte[labelLength];

				for (int c = 0; c < labelLength; ++c) {
					labelBytes[c] = (byte) ArcticController
							.readUnsignedByteSafe(in);
				}

				String trickLabel = new String(labelBytes);
				boarder.tricks[index] = new Trick(index, trickFrames, trickLabel, baseValue,
						(byte) (group + 1));
				++index;
			}
		}

		ArcticController.closeStream(in);
	}

	/**
	 * Example: value 30 with steps 2 gives 120; steps of zero or below return value unchanged.
	 */
	private final int scaleBySquare(int value, int steps) {
		int scaled = value;
		if (steps > 0) {
			scaled = value * (steps * steps);
		}

		return scaled;
	}

	public Trick(byte id, byte[] frames, String label, byte base, byte kind) {
		this.id = id;
		this.frames = frames;
		this.label = label;
		this.base = base;
		this.kind = kind;
	}

	public final void start(Boarder boarder) {
		this.boarder = boarder;
		this.startTime = System.currentTimeMillis();
		this.angle = 0;
		this.frameIndex = 0;
	}

	public final short advanceFrame() {
		// While charging, or while chargeSteps is nonzero but under 4, the current frame is held
		// without advancing.
		if ((ArcticGame.instance.boarder.charging || ArcticGame.instance.boarder.chargeSteps != 0) && (ArcticGame.instance.boarder.chargeSteps < 4)) {
			return currentFrame();
		}

		// Kind 1 advances only after markPending, moving one frame and 90 degrees per pending
		// mark.
		if (this.kind != 1 || (this.kind == 1 && this.pending)) {
			++this.frameIndex;
			if (this.kind == 1) {
				this.angle += 90;
			}

			if (this.frameIndex > this.frames.length - 1) {
				// Past the last frame, most kinds wrap to 0 and count a loop, kind 2 stays on its
				// last frame, and id 12 stays there and ends the trick through the boarder.
				if (this.kind != 2 && this.id != 12) {
					this.frameIndex = 0;
					++this.loopCount;
				} else if(id == 12) {
					this.frameIndex = (byte) (this.frames.length - 1);
					boarder.finishTrick(false);
				}else {
					this.frameIndex = (byte) (this.frames.length - 1);
				}

			}

			this.pending = false;
		}
		return this.currentFrame();
	}

	public final void markPending() {
		if (this.kind == 1) {
			this.pending = true;
		}

	}

	public final short currentFrame() {
		return (short) this.frames[this.frameIndex];
	}

	public final String getLabel() {
		return this.angle > 0 ? this.label + " " + this.angle : this.label;
	}

	public final boolean updateVisible(boolean blocked) {
		if (this.kind == 1) {
			// Kind 1 is visible only at multiples of 180 degrees, so 90 or 270 hides it.
			if (this.angle != 0 && this.angle % 180 != 0) {
				this.visible = false;
			} else {
				this.visible = true;
			}
		} else if (this.kind == 2) {
			if (blocked) {
				this.visible = false;
			} else {
				this.visible = true;
			}
		} else {
			this.visible = true;
		}

		return this.visible;
	}

	public final int computeValue(boolean force) {
		int value = 0;
		if (this.updateVisible(false) || force) {
			if (this.kind == 3 || this.kind == 2) {
				// held tricks grow with the square of elapsed half-seconds
				int elapsedSteps = (int) (System.currentTimeMillis()
						- (this.startTime + ArcticGame.pauseAccum));
				// Integer division: 1200 ms gives 2 steps, so base 3 scores 30 * 4 = 120, while
				// under 500 ms keeps 30.
				elapsedSteps /= 500;
				int scaled = this.base * 10;
				scaled = this.scaleBySquare(scaled, elapsedSteps);
				value = scaled;
			} else if (this.kind == 1) {
				// Base 2 scores 2 at angle 0, 20 at 90, and 20 * 2 * 2 = 80 at 360.
				int points = this.base * 10;
				if (this.angle == 0) {
					points = this.base;
				}

				for (int doublings = this.angle / 180, d = 0; d < doublings; ++d) {
					points *= 2;
				}

				value = points;
			}
		} else {
			value = 0;
		}

		// pauseAccum is cleared on every call, whatever branch ran.
		ArcticGame.pauseAccum = 0L;
		return value;
	}
}
