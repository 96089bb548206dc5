/*
 * Checks that TimeFormatter.format writes milliseconds as minutes:seconds, dropping fractions
 * (9999 gives 0:09), padding seconds to two digits and not folding minutes into hours (4,500,000
 * gives 75:00).
 */
package com.zalvorio.musikdj2019;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void formatsMillisecondsAsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:09", TimeFormatter.format(9999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("75:00", TimeFormatter.format(4500000));
	}
}
