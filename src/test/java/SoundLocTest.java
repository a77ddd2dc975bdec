/*
 * Tests the SoundLoc window end to end by opening it through main, clicking the plot with
 * synthetic mouse events, pressing its buttons and painting the plot panel into an image whose
 * pixels are counted by colour. Each test runs its body on the event dispatch thread through
 * onEdt, so Swing state is only touched there. start finds the new frame and its SoundLoc panel
 * before each test, and close disposes it afterwards. The helpers at and click turn grid metres
 * into pixels using the scale fields from the most recent paint.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the window that SoundLoc.main opens, as a user would. Needs a display (xvfb-run). */
public class SoundLocTest {
    /**
     * A radius this large, used with ORIGIN, makes count clamp to the whole image.
     */
    static final int ALL = 1 << 20;
    static final Point ORIGIN = new Point();
    static final Color PALE_RED = new Color(0xFFCCCC);
    JFrame frame;
    SoundLoc s;

    @Before
    public void start() throws Throwable {
        // main runs on the event thread and has returned before the frame search starts.
        onEdt(() -> SoundLoc.main(new String[0]));
        // getFrames can still list frames from earlier tests, so only displayable ones with the
        // title prefix are taken, and the last match wins.
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable() && f.getTitle().startsWith("SoundLoc: ")) frame = (JFrame) f;
        }
        s = (SoundLoc) frame.getContentPane().getComponent(0);
    }

    @After
    public void close() throws Throwable {
        // Disposing the frame lets the next test's search in start skip this window.
        onEdt(() -> frame.dispose());
    }

    @Test
    public void mainOpensTheWindowAndAppletHostBuildsTheSamePanel() throws Throwable {
        onEdt(() -> {
            assertTrue(frame.isVisible());
            assertEquals(600, frame.getWidth());
            assertEquals(550, frame.getHeight());
            assertBuilt(s);
            // A second instance built through init must have the same panel layout as the one main
            // shows.
            SoundLoc applet = new SoundLoc();
            applet.init();
            assertBuilt(applet);
        });
    }

    @Test
    public void clickShowsPositionDistancesTimesAndCurves() throws Throwable {
        onEdt(() -> {
            Point target = click(3, 4);
            double[] v = new double[7];
            for (int i = 0; i < 7; i++) v[i] = number(s.lab12v[i].getText());
            assertEquals(3, v[0], 0.05);
            assertEquals(4, v[1], 0.05);
            // the shown values are rounded, the position to 0.001 m and the times to 0.000001 s
            double[][] mics = {{-7, 0}, {7, 0}, {0, 7}};
            double[] d = new double[3];
            for (int i = 0; i < 3; i++) {
                // Microphone i's distance is recomputed from the shown, rounded position, so it
                // follows the label and not the exact click point.
                d[i] = Math.hypot(v[0] - mics[i][0], v[1] - mics[i][1]);
                assertEquals(d[i], v[2 + i], 0.002);
            }
            // The expected time is the difference of the two distances divided by 340.
            assertEquals((d[0] - d[1]) / 340, v[5], 0.000005);
            assertEquals((d[0] - d[2]) / 340, v[6], 0.000005);
            // the 1-2 curve is drawn in the target's blue, through the target and its mirror image in the X axis
            BufferedImage img = paint();
            assertTrue(count(img, Color.BLUE, target, 4) > 0);
            // Microphones 1 and 2 sit symmetrically on the X axis, so the point (3,-4) has the
            // same distance difference as (3,4) and lies on the same curve.
            assertTrue(count(img, Color.BLUE, at(3, -4), 3) > 0);
            assertTrue(count(img, Color.MAGENTA, target, 3) > 0);
        });
    }

    @Test
    public void hyperbola23ButtonDrawsOnlyWithASource() throws Throwable {
        onEdt(() -> {
            s.btnHy23.doClick();
            assertEquals(0, count(paint(), Color.ORANGE, ORIGIN, ALL));
            Point target = click(-2, 5);
            assertTrue(count(paint(), Color.ORANGE, target, 3) > 0);
            s.btnHy23.doClick();
            assertEquals(0, count(paint(), Color.ORANGE, ORIGIN, ALL));
        });
    }

    @Test
    public void areaButtonShadesAndClears() throws Throwable {
        onEdt(() -> {
            s.btnDisp.doClick();
            assertTrue(count(paint(), PALE_RED, ORIGIN, ALL) > 0);
            s.btnDisp.doClick();
            assertEquals(0, count(paint(), PALE_RED, ORIGIN, ALL));
        });
    }

    @Test
    public void layoutMovesMicsHidesTargetAndRecomputesArea() throws Throwable {
        onEdt(() -> {
            click(3, 4);
            s.btnDisp.doClick();
            paint();
            // Only the reference is kept, and Arrays.equals later compares the contents.
            int[] oldArea = s.pa;
            s.cb1.setSelectedIndex(3);
            assertEquals("(-6,0), (6,0), (2,8)", s.cb1.getSelectedItem());
            assertArrayEquals(new double[][] {{-6, 0}, {6, 0}, {2, 8}}, s.mpos);
            BufferedImage img = paint();
            // After a layout change no blue target is drawn anywhere in the image.
            assertEquals(0, count(img, Color.BLUE, ORIGIN, ALL));
            int[] newArea = s.pa;
            assertFalse(Arrays.equals(oldArea, newArea));
            s.btnDisp.doClick();
            // Toggling the shading off and on again and repainting must give the same area as the
            // one computed just after the layout change.
            s.btnDisp.doClick();
            paint();
            assertArrayEquals(s.pa, newArea);
        });
    }

    static void assertBuilt(SoundLoc loc) {
        assertSame(loc.p1, loc.getContentPane().getComponent(0));
        assertSame(loc.p1, loc.p11.getParent());
        assertSame(loc.p12, loc.lab12v[6].getParent());
        assertSame(loc.p1, loc.p12.getParent());
    }

    /** Paints the plot panel the way Swing does, into an image. */
    BufferedImage paint() {
        BufferedImage img = new BufferedImage(s.p11.getWidth(), s.p11.getHeight(), BufferedImage.TYPE_INT_RGB);
        s.p11.paint(img.getGraphics());
        return img;
    }

    /** Clicks the plot at the grid point (x, y) metres and returns that pixel. */
    Point click(int x, int y) {
        // Painting first sets x10, y10 and the scale fields that at reads.
        paint();
        Point p = at(x, y);
        s.p11.dispatchEvent(new MouseEvent(s.p11, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false));
        return p;
    }

    /** The pixel of the grid point (x, y) metres, as last painted. */
    Point at(int x, int y) {
        // The multiplication comes before the integer division, so the result is truncated once.
        // For example, with w1 - 2*dx1 = 400, x = 3 lands 3*400/20 = 60 pixels right of x10. y is
        // subtracted because pixel rows grow downward.
        return new Point(s.x10 + x * (s.w1 - 2 * s.dx1) / 20, s.y10 - y * (s.h1 - 2 * s.dy1) / 15);
    }

    static double number(String text) {
        try {
            // The labels are parsed with the default locale's number format.
            return NumberFormat.getInstance().parse(text).doubleValue();
        } catch (java.text.ParseException e) {
            throw new AssertionError(text, e);
        }
    }

    /** Pixels of colour c within r of p. */
    static int count(BufferedImage img, Color c, Point p, int r) {
        int n = 0;
        // The search covers a square of side 2r+1 clipped to the image, so r = 3 checks at most 49
        // pixels.
        for (int x = Math.max(0, p.x - r); x <= Math.min(img.getWidth() - 1, p.x + r); x++) {
            for (int y = Math.max(0, p.y - r); y <= Math.min(img.getHeight() - 1, p.y + r); y++) {
                // Only the low 24 RGB bits are compared, so the alpha byte is ignored.
                if ((img.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF)) n++;
            }
        }
        return n;
    }

    static void onEdt(Runnable r) throws Throwable {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            // The original failure, such as an AssertionError, is rethrown in place of the
            // wrapper.
            throw e.getCause();
        }
    }
}
