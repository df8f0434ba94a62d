package com.gs.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

class BundlesTest {

	@Test
	void pluginAndStandInResolveWithEveryOtherBundle() {
		List<String> unresolved = new ArrayList<>();
		for (Bundle b : FrameworkUtil.getBundle(Watchdog.class).getBundleContext().getBundles()) {
			// INSTALLED means the bundle could not be resolved, and each such bundle is listed so
			// the failure names it.
			if (b.getState() == Bundle.INSTALLED) {
				unresolved.add(b.getSymbolicName());
			}
		}
		assertEquals(List.of(), unresolved);
		assertEquals("com.gs.ui", FrameworkUtil.getBundle(SDKDecorator2.class).getSymbolicName());
		assertEquals("host.standin", FrameworkUtil.getBundle(DebugUIPlugin.class).getSymbolicName());
		assertNull(Platform.getBundle("org.eclipse.debug.ui"));
	}
}
