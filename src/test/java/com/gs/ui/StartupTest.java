/*
 * Checks what the plugin does at start-up and on workbench events: the perspective switch after
 * the welcome page, the explorer selection and hidden Make view from the early-start hook, the
 * rewrite of old tool chain names when a project opens, navigation after a failing build, and
 * hiding the tools view when Debug is activated. Each test polls the event loop through UI.waitFor
 * until the effect shows.
 */
package com.gs.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsolePageParticipant;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.gs.ui.harness.UI;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupTest {
	private static final String C_PERSPECTIVE = "org.eclipse.cdt.ui.CPerspective";
	private static final String DEBUG_PERSPECTIVE = "org.eclipse.debug.ui.DebugPerspective";
	private static final String MAKE_VIEW = "org.eclipse.cdt.make.ui.views.MakeView";
	private static final String TOOLS_VIEW = "org.eclipse.debug.internal.ui.ToolsFolderView";

	@Test
	@Order(1)
	void welcomePageAtStartShowsDebugThenEndsInCPerspectiveWithoutMakeView() {
		// the test workbench opens in the product's default perspective with the welcome page, as the IDE does;
		// UI.page() waits for the start-up's switch
		assertEquals(C_PERSPECTIVE, UI.page().getPerspective().getId());
		// Debug must still be among the open perspectives, showing that the start-up passed
		// through it before settling on C.
		assertTrue(Arrays.stream(UI.page().getOpenPerspectives()).anyMatch(p -> DEBUG_PERSPECTIVE.equals(p.getId())));
		assertEquals(null, UI.page().findViewReference(MAKE_VIEW));
	}

	@Test
	void startUpSelectsTheFirstOpenProjectAndHidesTheMakeView() throws Exception {
		// The 0 prefix sorts these projects first; the closed one comes before the open one, so
		// selecting 0start-open shows that closed projects are skipped.
		UI.project("0start-closed", null).close(null); // workspace order: before every other project
		IProject first = UI.project("0start-open", null);
		UI.project("start-c", null);
		UI.page().showView(MAKE_VIEW);
		CommonNavigator explorer = (CommonNavigator) UI.page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		new Watchdog().earlyStartup(); // as the workbench runs it at the next start (UI.page() closed the welcome page)
		UI.waitFor("the Make view hidden", () -> UI.page().findViewReference(MAKE_VIEW) == null);
		UI.waitFor("0start-open selected", () -> first.equals(((IStructuredSelection) explorer.getCommonViewer().getSelection()).getFirstElement()));
	}

	@Test
	void reopenedProjectGetsItsOldToolChainNamesRewritten() throws Exception {
		// The .cproject carries the HPEC tool chain id and a COMPILER macro holding the old name;
		// closing and reopening is what triggers the rewrite.
		IProject project = UI.project("start-hpec", UI.cproject("com.hpec.toolchains.riscv.toolchain", "Debug", null,
				"COMPILER", "HPEC RISC-V GCC (riscv64-unknown-elf-gcc)"));
		project.close(null);
		project.open(null);
		UI.waitFor("the names rewritten", () -> {
			// The file is read from disk, and UI.read gives an empty string while it cannot be
			// read, so the wait just keeps polling.
			String text = UI.read(project.getFile(".cproject").getLocation().toFile());
			return text.contains("name=\"GS RISC-V GCC") && text.contains("value=\"GS RISC-V GCC\"") && !text.contains("HPEC");
		});
	}

	@Test
	void buildThatLeftAnErrorMarkerGoesToTheFirstError() throws Exception {
		IProject warned = UI.project("build-warning", null);
		warned.createMarker("org.eclipse.cdt.core.problem").setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		// Draining the queue lets the posted check run, so the assertion below does not pass
		// merely because the check has not run yet.
		while (Display.getCurrent().readAndDispatch()) {
			// the listener posts its check to the UI thread
		}
		assertNotEquals(warned, BuildConsolePageParticipant.getLastNavigated());
		IProject failed = UI.project("build-error", null);
		failed.createMarker("org.eclipse.cdt.core.problem").setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		// With an error-severity marker the build console participant navigates and records the
		// project as the last one navigated.
		UI.waitFor("navigation to build-error", () -> failed.equals(BuildConsolePageParticipant.getLastNavigated()));
	}

	@Test
	void debugPerspectiveActivationHidesTheToolsView() throws Exception {
		IWorkbenchWindow window = UI.page().getWorkbenchWindow();
		PlatformUI.getWorkbench().showPerspective(DEBUG_PERSPECTIVE, window);
		UI.page().showView(TOOLS_VIEW);
		// Switching to C and back makes Debug activate again while the tools view is open, which
		// is the event under test.
		PlatformUI.getWorkbench().showPerspective(C_PERSPECTIVE, window);
		PlatformUI.getWorkbench().showPerspective(DEBUG_PERSPECTIVE, window);
		try {
			UI.waitFor("the tools view hidden", () -> UI.page().findViewReference(TOOLS_VIEW) == null);
			assertTrue(DEBUG_PERSPECTIVE.equals(UI.page().getPerspective().getId()));
		} finally {
			// Restores the C perspective even on failure, since the workbench is shared with the
			// other tests.
			PlatformUI.getWorkbench().showPerspective(C_PERSPECTIVE, window);
		}
	}
}
