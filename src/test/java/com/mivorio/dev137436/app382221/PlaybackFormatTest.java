/*
 * Plain JUnit checks, with no Robolectric runner, for the time formatter and the date parser.
 */
package com.mivorio.dev137436.app382221;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.Instant;
import java.util.Date;
import java.util.GregorianCalendar;

public class PlaybackFormatTest {

	@Test
	public void timesReadAsMinutesAndHours() {
		assertEquals("0:00", TimeFormatter.formatSeconds(0));
		// 75 s reads as 1:15 and 3725 s as 1:02:05, so an hours field appears once a whole hour is
		// reached.
		assertEquals("1:15", TimeFormatter.formatSeconds(75));
		assertEquals("1:02:05", TimeFormatter.formatSeconds(3725));
		// 59999 ms shows as 0:59, so parts of a second are dropped, not rounded; progress units
		// are bytes divided by 1024, so 3 << 30 gives 3145728.
		assertEquals("0:59", TimeFormatter.formatMillis(59999));
		// 3 GiB does not fit an int as bytes, but does as progress units
		assertEquals(3 * 1024 * 1024, TimeFormatter.toProgressUnits(3L << 30));
	}

	@Test
	public void podcastDatesParse() {
		Date utc = Date.from(Instant.parse("2025-06-10T04:00:00Z"));
		// One instant written with GMT, with a +0200 offset, without a weekday and in ISO 8601
		// form must parse to the same Date.
		assertEquals(utc, DateParser.parse("Tue, 10 Jun 2025 04:00:00 GMT"));
		assertEquals(utc, DateParser.parse("Tue, 10 Jun 2025 06:00:00 +0200"));
		assertEquals(utc, DateParser.parse("10 Jun 2025 04:00:00 GMT"));
		assertEquals(utc, DateParser.parse("2025-06-10T04:00:00Z"));
		// A date without a time parses as local midnight, hence GregorianCalendar, whose month 5
		// is June because months count from zero.
		assertEquals(new GregorianCalendar(2025, 5, 10).getTime(), DateParser.parse("2025-06-10"));
		// Text that cannot be parsed gives null, not an exception.
		assertNull(DateParser.parse("someday"));
	}
}
