package com.rentaria.filesystem.locator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocatorTest {
    private static final String SCHEME = "com-rentaria-filesystem-odata";

    @Test
    public void urlWithIdsRoundTripsAndKnowsItsParent() {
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

    @Test(expected = IllegalArgumentException.class)
    public void pathWithoutIdsIsRefusedWhereIdsAreNeeded() {
        Locator.makeFromPathWithIds(SCHEME, "/Traces/x.sor");
    }
}
