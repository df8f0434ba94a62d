/*
 * Collects every class whose file name ends in Test.class inside the host bundle, which also holds
 * fragment classes, and runs them with the JUnit Platform launcher. Engines are found by
 * ServiceLoader through the context class loader, so runTests swaps in a loader that combines the
 * host with each resolved bundle shipping an engine service file, and restores the old loader
 * afterwards. Per-test status lines and a summary go to standard output, and the boolean result
 * becomes the application's exit code.
 */
package com.gs.ui.harness;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/** Runs every *Test class of the host bundle + its fragments with the JUnit Platform. */
public final class JUnitRunner {
	private static final String ENGINE_SERVICE = "META-INF/services/org.junit.platform.engine.TestEngine";

	private JUnitRunner() {
	}

	public static boolean runTests() throws Exception {
		Bundle host = FrameworkUtil.getBundle(JUnitRunner.class); // fragment classes live in the host
		ClassLoader hostLoader = JUnitRunner.class.getClassLoader();

		List<DiscoverySelector> selectors = new ArrayList<>();
		// findEntries searches the bundle and its attached fragments recursively; a null result,
		// meaning no match, is treated as an empty list. Nested classes such as
		// DecoratorTest$CBreakpoint do not match the pattern.
		Enumeration<URL> entries = host.findEntries("/", "*Test.class", true);
		for (URL u : entries == null ? Collections.<URL>emptyList() : Collections.list(entries)) {
			// For example /com/gs/ui/BundlesTest.class becomes com.gs.ui.BundlesTest.
			String name = u.getPath().substring(1).replace(".class", "").replace('/', '.');
			selectors.add(selectClass(hostLoader.loadClass(name)));
		}

		Thread thread = Thread.currentThread();
		ClassLoader oldTccl = thread.getContextClassLoader();
		// ServiceLoader finds engines through the TCCL: make it see the engine bundles' META-INF/services
		thread.setContextClassLoader(new EngineClassLoader(hostLoader, engineLoaders(host)));
		try {
			Launcher launcher = LauncherFactory.create();
			SummaryGeneratingListener summary = new SummaryGeneratingListener();
			launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(),
					summary, new TestExecutionListener() {
						@Override
						public void executionFinished(TestIdentifier id, TestExecutionResult result) {
						    // Containers such as test classes also finish here; only leaf tests
						    // are printed.
						    if (id.isTest()) {
						        System.out.println("  " + result.getStatus() + " " + id.getUniqueId());
						    }
						}
					});
			TestExecutionSummary s = summary.getSummary();
			// Prints at most 25 stack trace lines for each failure.
			s.printFailuresTo(new PrintWriter(System.out, true), 25);
			long failed = s.getTotalFailureCount();
			System.out.println("Tests: " + s.getTestsSucceededCount() + " passed, " + failed + " failed"
					+ (s.getTestsSkippedCount() > 0 ? ", " + s.getTestsSkippedCount() + " skipped" : ""));
			System.out.flush();
			// A run that found no tests counts as failed, so an empty discovery cannot pass.
			return failed == 0 && s.getTestsFoundCount() > 0;
		} finally {
			thread.setContextClassLoader(oldTccl);
		}
	}

	private static List<ClassLoader> engineLoaders(Bundle any) {
		// Bundle 0 is the system bundle, whose FrameworkWiring can resolve the others.
		Bundle system = any.getBundleContext().getBundle(0);
		// Resolving every bundle first gives as many as possible a wiring; a bundle still
		// unresolved has none and is skipped below.
		system.adapt(FrameworkWiring.class).resolveBundles(null);
		List<ClassLoader> loaders = new ArrayList<>();
		for (Bundle b : any.getBundleContext().getBundles()) {
			BundleWiring wiring = b.adapt(BundleWiring.class);
			if (b.getEntry(ENGINE_SERVICE) != null && wiring != null) {
				loaders.add(wiring.getClassLoader());
			}
		}
		return loaders;
	}

	/** Parent-first loader that also searches the given bundle class loaders. */
	private static final class EngineClassLoader extends ClassLoader {
		private final List<ClassLoader> loaders;

		EngineClassLoader(ClassLoader parent, List<ClassLoader> loaders) {
			super(parent);
			this.loaders = loaders;
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			for (ClassLoader l : loaders) {
				try {
					return l.loadClass(name);
				} catch (ClassNotFoundException e) {
					// next
				}
			}
			throw new ClassNotFoundException(name);
		}

		@Override
		protected URL findResource(String name) {
			for (ClassLoader l : loaders) {
				URL u = l.getResource(name);
				if (u != null) {
					return u;
				}
			}
			return null;
		}

		@Override
		protected Enumeration<URL> findResources(String name) throws IOException {
			// ClassLoader.getResources appends these to the parent's results, so every engine
			// bundle's service file is visible to ServiceLoader.
			List<URL> all = new ArrayList<>();
			for (ClassLoader l : loaders) {
				all.addAll(Collections.list(l.getResources(name)));
			}
			return Collections.enumeration(all);
		}
	}
}
