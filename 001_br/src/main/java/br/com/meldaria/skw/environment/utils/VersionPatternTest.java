/*
 * Checks VersionPattern.parse: MAJOR_MINOR trims "3.10.1" to "3.10", and MAJOR_MINOR_RELEASE
 * yields null on text holding only "3.10".
 */
package br.com.meldaria.skw.environment.utils;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class VersionPatternTest {
	
	@Test
	public void testParseMajorMinor() {
		Assert.assertThat(VersionPattern.MAJOR_MINOR.parse("3.10.1"), Matchers.is("3.10"));
	}
	
	@Test
	public void testParseMajorMinorReleaseNotMatch() {
		Assert.assertThat(VersionPattern.MAJOR_MINOR_RELEASE.parse("Eu tenho um texto e a versão é 3.10"), Matchers.nullValue());
	}

}
