/*
 * Stands in for the Eclipse host, whose workbench cannot be put together from Maven Central:
 * it launches the real OSGi framework (Equinox), installs the plug-in from target/classes
 * and starts its activator, as Eclipse does.
 */
package com.st.stm32cube.ide.mcu.rcp;

import java.io.File;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the plug-in and prints what a caller gets for the
 * <code>eclipse.buildId</code> and <code>productMaturityGrade</code> system properties.
 */
public class HostExample {

	/**
	 * Launches the OSGi framework, its storage under target/
	 *
	 * @return the started framework
	 * @throws Exception if the framework cannot start
	 */
	static Framework launch() throws Exception {
		// Takes the first FrameworkFactory on the class path; with none, next() throws
		// NoSuchElementException. Storage is wiped on first init, so a bundle left in target/osgi
		// by an earlier run is not reused.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		return framework;
	}

	/**
	 * Installs the plug-in from target/classes, so that the framework reads its manifest
	 *
	 * @param framework the running framework
	 * @return the plug-in's bundle
	 * @throws Exception if the plug-in cannot be installed
	 */
	static Bundle install(Framework framework) throws Exception {
		// The "reference:" prefix has Equinox use the directory in place instead of copying it
		// into its storage.
		return framework.getBundleContext().installBundle("reference:" + new File("target/classes").toURI());
	}

	/**
	 * Creates the class named by the bundle's <code>Bundle-Activator</code> header
	 *
	 * @param bundle the plug-in's bundle
	 * @return the new activator
	 * @throws Exception if the class cannot be created
	 */
	static BundleActivator createActivator(Bundle bundle) throws Exception {
		String activatorClass = bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR);
		// Class.forName uses this class's loader, so the activator is the same MCUActivator class
		// whose statics callers read. A missing header gives null here, and forName then throws.
		return (BundleActivator) Class.forName(activatorClass).getDeclaredConstructor().newInstance();
	}

	public static void main(String[] args) throws Exception {
		Framework framework = launch();
		Bundle bundle = install(framework);
		BundleActivator activator = createActivator(bundle);
		// The bundle itself is never started, so the activator runs only through these calls.
		activator.start(framework.getBundleContext());
		System.out.println("Plug-in " + bundle.getSymbolicName() + " started; getDefault() is its activator: "
				+ (MCUActivator.getDefault() == activator));
		System.out.println("Application version: " + MCUActivator.getApplicationVersion());
		System.out.println("Application main version: " + MCUActivator.getApplicationMainVersion());
		System.out.println("Production grade maturity: " + MCUActivator.getApplicationProductionGradeMaturity());
		activator.stop(framework.getBundleContext());
		System.out.println("Plug-in stopped; getDefault() is null: " + (MCUActivator.getDefault() == null));
		framework.stop();
		// stop() can return before shutdown completes; 0 waits with no time limit.
		framework.waitForStop(0);
	}
}
