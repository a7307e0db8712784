/**
 * A collision shape: a closed outline of byte points, used for the tiles, the objects and the
 * rider's pieces.
 */
public class Polygon {

	/** tile or object type the shape belongs to, -1 for the rider */
	byte type;

	byte[] xPoints;
	byte[] yPoints;

	/** where the shape stands on screen, used when another shape tests against it */
	short originX = 0, originY = 0;

	public Polygon(byte type, byte[] xPoints, byte[] yPoints) {
		this.type = type;
		setPoints(xPoints, yPoints);
	}

	/**
	 * Replaces the points.
	 */
	public final void setPoints(byte[] xPoints, byte[] yPoints) {
		this.xPoints = xPoints;
		this.yPoints = yPoints;
	}

	public final void setOrigin(byte type, short x, short y) {
		this.type = type;
		originX = x;
		originY = y;
	}

	/**
	 * True when this shape, its points moved by x and y, overlaps other at other's origin: two
	 * edges cross or touch, or one shape lies inside the other.
	 */
	public final boolean intersects(Polygon other, short x, short y) {
		int n = xPoints.length;
		int m = other.xPoints.length;
		if (n == 0 || m == 0) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			int ax = x + xPoints[i], ay = y + yPoints[i];
			int bx = x + xPoints[(i + 1) % n], by = y + yPoints[(i + 1) % n];
			for (int j = 0; j < m; j++) {
				int cx = other.originX + other.xPoints[j], cy = other.originY + other.yPoints[j];
				int dx = other.originX + other.xPoints[(j + 1) % m], dy = other.originY + other.yPoints[(j + 1) % m];
				if (segmentsMeet(ax, ay, bx, by, cx, cy, dx, dy)) {
					return true;
				}
			}
		}
		return other.contains(x + xPoints[0], y + yPoints[0], other.originX, other.originY)
				|| contains(other.originX + other.xPoints[0], other.originY + other.yPoints[0], x, y);
	}

	/**
	 * Even-odd test of a point against this shape moved by ox and oy.
	 */
	private final boolean contains(int px, int py, int ox, int oy) {
		boolean inside = false;
		for (int i = 0, j = xPoints.length - 1; i < xPoints.length; j = i++) {
			int xi = ox + xPoints[i], yi = oy + yPoints[i];
			int xj = ox + xPoints[j], yj = oy + yPoints[j];
			if ((yi > py) != (yj > py)) {
				// The edge crosses the point's row; count it when it lies right of the point.
				int lhs = (px - xi) * (yj - yi);
				int rhs = (xj - xi) * (py - yi);
				if ((yj > yi) ? lhs < rhs : lhs > rhs) {
					inside = !inside;
				}
			}
		}
		return inside;
	}

	private static final int side(int ax, int ay, int bx, int by, int cx, int cy) {
		int cross = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
		return cross > 0 ? 1 : (cross < 0 ? -1 : 0);
	}

	private static final boolean within(int ax, int ay, int bx, int by, int cx, int cy) {
		return Math.min(ax, bx) <= cx && cx <= Math.max(ax, bx) && Math.min(ay, by) <= cy && cy <= Math.max(ay, by);
	}

	private static final boolean segmentsMeet(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		int d1 = side(cx, cy, dx, dy, ax, ay);
		int d2 = side(cx, cy, dx, dy, bx, by);
		int d3 = side(ax, ay, bx, by, cx, cy);
		int d4 = side(ax, ay, bx, by, dx, dy);
		if (d1 * d2 < 0 && d3 * d4 < 0) {
			return true;
		}
		return (d1 == 0 && within(cx, cy, dx, dy, ax, ay)) || (d2 == 0 && within(cx, cy, dx, dy, bx, by))
				|| (d3 == 0 && within(ax, ay, bx, by, cx, cy)) || (d4 == 0 && within(ax, ay, bx, by, dx, dy));
	}
}
