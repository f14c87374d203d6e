package com.st.stm32cube.ide.mcu.rcp;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MCUActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.rcp";

	// The shared instance
	private static MCUActivator plugin;

	public enum ApplicationProductionMaturityGradeEnum{
		MassMarket,
		Development
	}

	/** Service Level Agreement modes. */
	public enum ApplicationSLAEnum {
		/** Mass Market level */
		mm,

		/** Internal level */
		internal;

		/**
		 * Convert a static well-known string key to the respective enum value.
		 *
		 * @param slaKey
		 *            the key string.
		 * @return the SLA enum if the key matches a well-known key.
		 * @throws IllegalArgumentException if the key is null or unknown.
		 */
		public static ApplicationSLAEnum fromString(String slaKey) throws IllegalArgumentException {
			if (slaKey != null) {
				// Locale.ENGLISH keeps "INTERNAL" matching under locales with different case
				// rules.
				switch (slaKey.toLowerCase(Locale.ENGLISH)) {
				case "mm":
					return mm;
				case "internal":
					return internal;
				}
			}
			throw new IllegalArgumentException("Unknown SLA key: " + slaKey);
		}
	}

	private static final String APPLICATION_UNKNOWN_VERSION = "Unspecified";

	/**
	 * The constructor
	 */
	public MCUActivator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault() returns null before start and after stop.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static MCUActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}


	/**
	 *  String containing the application version (can be null)
	 */
	private static String applicationVersion=null;

	/**
	 * Get Application Production grade maturity
	 * If the Eclipse Platform has a platform configuration set with the property -DproductMaturityGrade= mm/internal, we obtain the value : mm or internal.
	 * If no restriction settings, we use the application version evaluation to determine the value, if it is a product maturity (major and release candidate)
	 * @return ApplicationProductionMaturityGradeEnum
	 */
	public static ApplicationProductionMaturityGradeEnum getApplicationProductionGradeMaturity() {
		// A recognised productMaturityGrade property overrides the version evaluation. A missing
		// or unknown value falls through to the version checks.
		if (ApplicationSLAEnum.mm.equals(getMassMarketSLA())) {
			return ApplicationProductionMaturityGradeEnum.MassMarket;
		} else if (ApplicationSLAEnum.internal.equals(getMassMarketSLA())) {
			return ApplicationProductionMaturityGradeEnum.Development;
		}
		if (isMassMarketVersion() || isMassMarketReleaseCandidateVersion()) {
			return ApplicationProductionMaturityGradeEnum.MassMarket;
		}  else {
			return ApplicationProductionMaturityGradeEnum.Development;
		}
	}

	/**
	 * Retrieve mass market SLA level if not null and ok
	 * @return ApplicationSLAEnum
	 */
	private static ApplicationSLAEnum getMassMarketSLA() {
		// A null or unknown key becomes null here so the caller can fall back.
		try {
			return ApplicationSLAEnum.fromString(getApplicationSLALevel());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Check if the current version is a release candidate
	 * @return boolean
	 */
	private static boolean isMassMarketReleaseCandidateVersion() {
		// Matches the main version, one more character, two digits, "rc" and a number, e.g.
		// "1.5.0-10rc3".
		if (getApplicationVersion().matches(getApplicationMainVersion() + ".\\d\\drc\\d+")
			&& (!(getApplicationMainVersion()).equals(APPLICATION_UNKNOWN_VERSION))) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the current version is a major
	 * @return boolean
	 */
	private static boolean isMassMarketVersion() {
		// Only an exact match counts, so "1.5.0" qualifies but "1.5.0.2020" does not.
		if ((getApplicationMainVersion()).equals(getApplicationVersion()) && !(getApplicationMainVersion().equals(APPLICATION_UNKNOWN_VERSION))) {
			return true;
		}
		return false;
	}

	/**
	 * Get computed application version (or application built ID)
	 * @return String
	 */
	public static String getApplicationVersion() {
		// This is computed once, so later changes to eclipse.buildId are not seen.
		if (applicationVersion == null) {
			applicationVersion = (getApplicationBuildId() == null ? APPLICATION_UNKNOWN_VERSION : getApplicationBuildId());
		}
		return applicationVersion;
	}

	/**
	 * Get application Main version (i.e 1.2.3.xxxx is 1.2.3)
	 * @return String containing main version
	 */
	public static String getApplicationMainVersion(){
		// Check application version format
		// regex pattern : (\d+\.\d+\.\d+).*$
		// will accept : 1.2.3
		// and also 1.2.3rc5
		// and 1.2.3-20200531-1023
		// and 1.2.3.xxxx representing eclipse build id
		Pattern versionPattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+).*$");
		Matcher m = versionPattern.matcher(getApplicationVersion());
		// The first x.y.z sequence is taken, so "1.5.0.202005" gives "1.5.0".
		if (m.find()) {
			String mainVersion = m.group(1);
			// Application version is correct format
			// pattern for Minor and Release
			versionPattern = Pattern.compile("(\\d+).(\\d+).\\d+$");
			m = versionPattern.matcher(mainVersion);
			if (m.find()) {
				// Only versions of at least 1.4 count: 1.3.9 gives "Unspecified", while 1.4.0 and
				// 2.0.0 are returned.
				if ((Integer.parseInt(m.group(1)) > 1) || (Integer.parseInt(m.group(2)) >= 4)) {
					return mainVersion;
				}
			}
		}
		return APPLICATION_UNKNOWN_VERSION;
	}

	/**
	 * Get build Id
	 * @return String
	 */
	private static String getApplicationBuildId() {
		String buildId = null;
		String buildVersion = System.getProperty("eclipse.buildId");
		if (buildVersion != null) {
			// The character class strips any leading run of the letters v, V, e, r, s, i, o, n and
			// whitespace, so "Version 1.5.0" yields "1.5.0". The group always matches, so a set
			// property never gives null here.
			Pattern versionPattern = Pattern.compile("^[vVersion\\s]*(.*)$");
			Matcher m = versionPattern.matcher(buildVersion);
			if (m.find()) {
				buildId = m.group(1);
			}
		}
		return buildId;
	}

	/**
	 * Retrieve the application SLA level if it exists
	 * @return String
	 */
	private static String getApplicationSLALevel() {
		return System.getProperty("productMaturityGrade");
	}

}
