/*
 * Checks StrMatch patterns: a star matches any run of characters, including none or several path
 * segments, while a pattern without a star must equal the whole text.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrMatchTest {

	@Test
	public void wildcards() {
		assertTrue(new StrMatch("/api/*").include("/api/x"));
		assertFalse(new StrMatch("/api/*").include("/ap"));
		assertTrue(new StrMatch("*.jsp").include("/a/b.jsp"));
		assertFalse(new StrMatch("*.jsp").include("/a/b.jspx"));
		assertTrue(new StrMatch("*adm*").include("/x/admin"));
		assertTrue(new StrMatch("*").include(""));
		// The star here spans "b/c", more than one segment.
		assertTrue(new StrMatch("/a/*/list").include("/a/b/c/list"));
		// "/a/list" is too short to hold both "/a/" and "/list" without sharing the middle slash.
		assertFalse(new StrMatch("/a/*/list").include("/a/list"));
		assertFalse(new StrMatch("ab*ba").include("aba")); // the ends may not overlap
		// Prefix a and suffix a leave "bb", in which the middle b is found.
		assertTrue(new StrMatch("a*b*a").include("abba"));
		// "aab" does not end with a, so the suffix check fails.
		assertFalse(new StrMatch("a*b*a").include("aab"));
		// Null text never matches.
		assertFalse(new StrMatch("*x*").include(null));
	}

	@Test
	public void withoutStarTheWholeTextMustMatch() {
		assertTrue(new StrMatch("/login").include("/login"));
		assertFalse(new StrMatch("/login").include("/login2"));
		assertFalse(new StrMatch("/login").include("/log"));
		// Two matchers built from the same pattern are equal.
		assertEquals(new StrMatch("a*"), new StrMatch("a*"));
	}
}
