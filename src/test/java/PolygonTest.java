/*
 * Checks Polygon.intersects on squares placed by hand: apart, crossing edges, touching edges or
 * corners, one inside the other, and a shape with no points.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The collision geometry every race rests on: the rider's piece stands at 24,24. */
public class PolygonTest {

    static Polygon square(int size) {
        return new Polygon((byte) 0, new byte[] {0, (byte) size, (byte) size, 0}, new byte[] {0, 0, (byte) size, (byte) size});
    }

    static Polygon rider() {
        Polygon rider = square(10);
        rider.setOrigin((byte) -1, (short) 24, (short) 24);
        return rider;
    }

    @Test
    public void apartDoesNotMeet() {
        assertFalse(square(20).intersects(rider(), (short) 0, (short) 0));
        // Moved to 35, the square's left edge lies one past the rider's right edge at 34.
        assertFalse(square(20).intersects(rider(), (short) 35, (short) 24));
    }

    @Test
    public void crossingEdgesMeet() {
        assertTrue(square(20).intersects(rider(), (short) 10, (short) 10));
    }

    @Test
    public void touchingMeets() {
        // At 4,24 the square's right edge, x 24, lies along the rider's left edge. At 34,34 the
        // two corners meet at a single point.
        assertTrue(square(20).intersects(rider(), (short) 4, (short) 24));
        assertTrue(square(20).intersects(rider(), (short) 34, (short) 34));
    }

    @Test
    public void oneInsideTheOtherMeets() {
        // No edges cross here, so only the containment step finds the overlap. The rider lies
        // inside the square of 100, and the square of 2, spanning 28 to 30, lies inside the rider.
        assertTrue(square(100).intersects(rider(), (short) 0, (short) 0));
        assertTrue(square(2).intersects(rider(), (short) 28, (short) 28));
    }

    @Test
    public void aShapeWithoutPointsMeetsNothing() {
        assertFalse(new Polygon((byte) 0, new byte[0], new byte[0]).intersects(rider(), (short) 24, (short) 24));
    }
}
