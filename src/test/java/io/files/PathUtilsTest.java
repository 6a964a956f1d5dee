/*
 * Pins down PathUtils.normalize and PathUtils.resolve by example. Slash and backslash both count
 * as separators, "." segments drop out, and each ".." removes the segment before it. Any step
 * above the start or the root gives null instead of a path. Normalize keeps a trailing separator
 * when the input had one or ended in a dot segment, and a NUL character throws instead of giving
 * null. Resolve joins with one separator and then follows the same rules.
 */
package io.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    @Test
    public void normalizeRemovesDoubleSeparatorsAndDotSegments() {
        assertEquals("a/b", PathUtils.normalize("a//b"));
        assertEquals("a/b", PathUtils.normalize("a\\b"));
        assertEquals("a/b", PathUtils.normalize("a/./b"));
        assertEquals("a", PathUtils.normalize("./a"));
        assertEquals("a/d", PathUtils.normalize("a/b/c/../../d"));
        assertEquals("b", PathUtils.normalize("a/../b"));
        assertEquals("/b", PathUtils.normalize("/a/../b"));
        // The leading "//server" counts as a root, so ".." removes only "share".
        assertEquals("//server/x", PathUtils.normalize("//server/share/../x"));
        // Three dots make an ordinary name, not a dot segment.
        assertEquals("a/...", PathUtils.normalize("a/..."));
    }

    @Test
    public void normalizeGivesNullAboveRootOrForInvalidPath() {
        assertNull(PathUtils.normalize("../a"));
        assertNull(PathUtils.normalize("/../a"));
        assertNull(PathUtils.normalize("x/../../y"));
        // A bare double separator has no server name after it, so it is no valid path.
        assertNull(PathUtils.normalize("//"));
        assertNull(PathUtils.normalize(null));
    }

    @Test
    public void normalizeKeepsTrailingSeparatorOnlyWhenGivenOrAfterDots() {
        assertEquals("a/b", PathUtils.normalize("a/b"));
        assertEquals("a/b/", PathUtils.normalize("a/b/"));
        assertEquals("a/", PathUtils.normalize("a/."));
        assertEquals("/a/", PathUtils.normalize("/a/b/.."));
        assertEquals("/", PathUtils.normalize("/"));
        assertEquals("/", PathUtils.normalize("/."));
        assertEquals("", PathUtils.normalize("./"));
        // Removing the only segment leaves the empty path, not null.
        assertEquals("", PathUtils.normalize("a/.."));
    }

    @Test(expected = IllegalArgumentException.class)
    public void normalizeRejectsNulCharacter() {
        PathUtils.normalize("a/\0b");
    }

    @Test
    public void resolveJoinsWithOneSeparator() {
        assertEquals("/sd/x/a.zip", PathUtils.resolve("/sd/x", "a.zip"));
        assertEquals("/sd/x/a.zip", PathUtils.resolve("/sd/x/", "a.zip"));
        assertEquals("/sd/a", PathUtils.resolve("/sd/x", "../a"));
        assertEquals("a.zip", PathUtils.resolve("", "a.zip"));
        // An absolute second argument replaces the base.
        assertEquals("/b/c", PathUtils.resolve("/sd", "/b/c"));
        assertNull(PathUtils.resolve(null, "a.zip"));
        assertNull(PathUtils.resolve("/sd", null));
        // One ".." from the root climbs above it, so resolve gives null just as normalize does.
        assertNull(PathUtils.resolve("/", "../a"));
    }
}
