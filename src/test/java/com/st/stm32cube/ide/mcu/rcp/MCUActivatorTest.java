/*
 * Tests that the plug-in starts and stops through a real OSGi framework, and how its static
 * getters turn the eclipse.buildId and productMaturityGrade system properties into a version and a
 * grade. The life-cycle test reuses HostExample's launch, install and activator creation, then
 * checks that getDefault() follows start and stop. The other tests call launch before each getter
 * read, so the properties and the static field are set before any read.
 */
package com.st.stm32cube.ide.mcu.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.st.stm32cube.ide.mcu.rcp.MCUActivator.ApplicationProductionMaturityGradeEnum;
import com.st.stm32cube.ide.mcu.rcp.MCUActivator.ApplicationSLAEnum;

/**
 * Tests of the plug-in's life cycle, application version and production maturity grade
 */
public class MCUActivatorTest {

	/**
	 * Sets the two system properties and clears the cached version, as a fresh launch would
	 *
	 * @param buildId the <code>eclipse.buildId</code>, or null to leave it unset
	 * @param grade the <code>productMaturityGrade</code>, or null to leave it unset
	 */
	private static void launch(String buildId, String grade) throws Exception {
		setProperty("eclipse.buildId", buildId);
		setProperty("productMaturityGrade", grade);
		// The field is static, so a value left by an earlier read would carry into the next test
		// without this reset; set(null, null) passes no instance, as a static field needs.
		Field cache = MCUActivator.class.getDeclaredField("applicationVersion");
		cache.setAccessible(true);
		cache.set(null, null);
	}

	private static void setProperty(String key, String value) {
		// System.setProperty throws on a null value, so null means clear the key instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/**
	 * Runs after every test, so properties set by one test never reach the next.
	 */
	@After
	public void clearProperties() {
		System.clearProperty("eclipse.buildId");
		System.clearProperty("productMaturityGrade");
	}

	@Test
	public void lifeCycleThroughTheHost() throws Exception {
		// Started before the try so the finally only stops a running framework; waitForStop(0)
		// waits with no timeout.
		Framework framework = HostExample.launch();
		try {
			Bundle bundle = HostExample.install(framework);
			assertEquals(MCUActivator.PLUGIN_ID, bundle.getSymbolicName());
			assertEquals(MCUActivator.class.getName(), bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR));
			BundleActivator activator = HostExample.createActivator(bundle);
			activator.start(framework.getBundleContext());
			assertSame(activator, MCUActivator.getDefault());
			activator.stop(framework.getBundleContext());
			assertNull(MCUActivator.getDefault());
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}

	@Test
	public void versionFromBuildId() throws Exception {
		launch("Version 1.15.0", null);
		assertEquals("1.15.0", MCUActivator.getApplicationVersion());
		assertEquals("1.15.0", MCUActivator.getApplicationMainVersion());
	}

	@Test
	public void versionUnspecifiedWhenUnsetOrBelow14() throws Exception {
		launch(null, null);
		assertEquals("Unspecified", MCUActivator.getApplicationVersion());
		assertEquals("Unspecified", MCUActivator.getApplicationMainVersion());
		// Calling launch again resets the field, so the new build id is read.
		launch("1.3.0", null);
		assertEquals("Unspecified", MCUActivator.getApplicationMainVersion());
	}

	private static void assertGrade(ApplicationProductionMaturityGradeEnum expected, String buildId, String grade) throws Exception {
		launch(buildId, grade);
		assertEquals(expected, MCUActivator.getApplicationProductionGradeMaturity());
	}

	@Test
	public void gradeFromProductMaturityGradeOverVersion() throws Exception {
		// The grade property wins over the version: even with 1.3.0, "mm" gives MassMarket.
		assertGrade(ApplicationProductionMaturityGradeEnum.MassMarket, "1.3.0", "mm");
		assertGrade(ApplicationProductionMaturityGradeEnum.Development, "1.15.0", "Internal");
	}

	@Test
	public void gradeFallsBackOnVersionForUnknownKey() throws Exception {
		// An unrecognised key makes the grade follow the version: no suffix or "01rc2" gives
		// MassMarket, the longer numeric suffix Development.
		assertGrade(ApplicationProductionMaturityGradeEnum.MassMarket, "1.15.0", "beta");
		assertGrade(ApplicationProductionMaturityGradeEnum.MassMarket, "1.15.0-01rc2", "beta");
		assertGrade(ApplicationProductionMaturityGradeEnum.Development, "1.15.0-20200531-1023", "beta");
	}

	@Test
	public void slaFromStringRejectsNullAndUnknownKeys() {
		assertThrows(IllegalArgumentException.class, () -> ApplicationSLAEnum.fromString(null));
		assertThrows(IllegalArgumentException.class, () -> ApplicationSLAEnum.fromString("beta"));
	}
}
