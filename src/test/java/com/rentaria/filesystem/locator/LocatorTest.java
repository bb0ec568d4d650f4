/*
 * Unit tests for Locator: parsing a URL whose path segments carry ids and finding its parent,
 * building measurement paths from dates on four threads at once, and refusing a path without ids
 * where ids are required.
 */
package com.rentaria.filesystem.locator;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocatorTest {
    private static final String SCHEME = "com-rentaria-filesystem-odata";

    @Test
    public void urlWithIdsRoundTripsAndKnowsItsParent() {
        // Each segment's id follows its name after an encoded space, in parentheses; getId and
        // getName read the last segment, toString drops the ids, and toStringWithIds gives back
        // the input.
        Locator file = Locator.makeFromUrlWithIds(SCHEME + ":/Traces%20(a1)/x.sor%20(f2)");
        assertEquals("f2", file.getId());
        assertEquals("x.sor", file.getName());
        assertEquals(SCHEME + ":/Traces%20(a1)/x.sor%20(f2)", file.toStringWithIds());
        assertEquals(SCHEME + ":/Traces/x.sor", file.toString());
        Locator folder = file.getParent();
        assertEquals("a1", folder.getId());
        assertTrue(folder.isImmediateParent(file));
        assertFalse(file.isParent(folder));
    }

    @Test
    public void measurementPathsComeOutRightOnSeveralThreadsAtOnce() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        for (int t = 0; t < 4; t++) {
            // Each thread starts 400 days after the previous one, e.g. t = 1 gives 400 *
            // 86,400,000 = 34,560,000,000 ms; stepping by 1001 ms makes both the seconds and the
            // milliseconds change between dates.
            final long start = t * 400L * 24 * 3600 * 1000;
            results.add(threads.submit(() -> {
                // Each task has its own SimpleDateFormat because SimpleDateFormat is not
                // thread-safe; only getPathForDate is shared between the threads.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_S");
                for (long i = 0; i < 20000; i++) {
                    Date date = new Date(start + i * 1001);
                    if (!Locator.Measurement.getPathForDate(date).equals("/" + format.format(date)))
                        return false;
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results)
            assertTrue(result.get());
        threads.shutdown();
    }

    @Test(expected = IllegalArgumentException.class)
    public void pathWithoutIdsIsRefusedWhereIdsAreNeeded() {
        Locator.makeFromPathWithIds(SCHEME, "/Traces/x.sor");
    }
}
