/*
 * Tests Coster's per-thread cost points by redirecting System.out into a buffer and checking the
 * text that print writes. Points are kept per thread, so inOtherThread runs steps on a fresh
 * thread, either to start with an empty list or to show that threads don't share points.
 * captureOut swaps the stream in before each test. restoreOut puts the stream back and calls
 * clear, so points left on the test thread don't leak into the next test's output.
 */
package com.mongodb.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CosterTest {
    /**
     * Each test object fetches the instance anew, but the points it holds are keyed by thread, so
     * the clear in restoreOut still matters.
     */
    private final Coster coster = Coster.getInstance();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream saved;

    @Before
    public void captureOut() {
        saved = System.out;
        // Autoflush is on so that everything print writes is already in the buffer when the
        // assertions read it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(saved);
        // JUnit can run several tests on the same thread, so points not cleared here would show up
        // in a later test's print.
        coster.clear();
    }

    private void inOtherThread(Runnable body) throws InterruptedException {
        Thread t = new Thread(body);
        t.start();
        // join waits for the body to finish, so its output is complete and visible before the
        // caller reads the buffer.
        t.join();
    }

    @Test
    public void printsThisThreadsPointsInOrder() {
        coster.newPoint();
        coster.addPoint("parse");
        coster.addPoint("execute");
        coster.print();
        // \R matches any line break, so the line count doesn't depend on the platform separator.
        String[] lines = out.toString().split("\\R");
        assertEquals(3, lines.length);
        // The header holds a date-time to the millisecond, the current thread id and the number of
        // points. Two addPoint calls give "Point Count: 2".
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Thread\\("
                + Thread.currentThread().getId() + "\\) Coster Point Count: 2"));
        // Each point line holds a 1-based index in brackets, a tab, the time to the millisecond,
        // two spaces and the label.
        assertTrue(lines[1], lines[1].matches("\\[1\\]\t\\d\\d:\\d\\d:\\d\\d\\.\\d{3}  parse"));
        assertTrue(lines[2], lines[2].matches("\\[2\\]\t\\d\\d:\\d\\d:\\d\\d\\.\\d{3}  execute"));
    }

    @Test
    public void pointsBeforeNewPointAreDroppedAndNewPointEmptiesTheList() throws InterruptedException {
        // A new thread starts with no points. "early" is added before any newPoint, so the first
        // print must not show it. The second newPoint empties "first", which leaves a count of 1.
        inOtherThread(() -> {
            coster.addPoint("early");
            coster.print();
            coster.newPoint();
            coster.addPoint("first");
            coster.newPoint();
            coster.addPoint("second");
            coster.print();
        });
        String printed = out.toString();
        assertTrue(printed, printed.contains("Coster Point Count: 1"));
        assertFalse(printed.contains("early"));
        assertFalse(printed.contains("first"));
    }

    @Test
    public void clearLeavesNothingToPrint() {
        coster.newPoint();
        coster.addPoint("parse");
        coster.clear();
        coster.print();
        // After clear, print writes nothing at all, not even a header with a count of zero.
        assertEquals("", out.toString());
    }

    @Test
    public void otherThreadsPointsStayApart() throws InterruptedException {
        coster.newPoint();
        coster.addPoint("mine");
        // The other thread's newPoint and addPoint leave this thread's list alone, so print still
        // shows one point, "mine".
        inOtherThread(() -> {
            coster.newPoint();
            coster.addPoint("theirs");
        });
        coster.print();
        String printed = out.toString();
        assertTrue(printed, printed.contains("Coster Point Count: 1"));
        assertTrue(printed.contains("mine"));
        assertFalse(printed.contains("theirs"));
    }
}
