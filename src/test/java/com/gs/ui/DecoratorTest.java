/*
 * Drives Project Explorer in the running workbench to check the plugin's label decorator and its
 * hardware-breakpoint count. Each test builds projects from UI.cproject text, selects one, then
 * polls until a tree label, a persistent project property or the debug UI's hardware info reaches
 * the expected text. Breakpoints, the SDK folder preference and the selection are reset after each
 * test so the tests stay independent.
 */
package com.gs.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.gs.ui.harness.UI;

class DecoratorTest {
	/**
	 * A Debug configuration on the GS RISC-V tool chain with one define and no macro, shared by
	 * most projects here.
	 */
	private static final String DSP = UI.cproject("com.gs.toolchains.riscv.toolchain", "Debug", "GS32_PART_NUM=0x0374", null, null);
	private CommonNavigator explorer;
	private final List<IBreakpoint> breakpoints = new ArrayList<>();

	/** A C breakpoint as the debugger makes one: a marker with the CDT breakpoint type bits (1 temporary, 2 hardware). */
	static class CBreakpoint extends Breakpoint implements ICBreakpoint {
		/**
		 * type is stored unchanged in the breakpoint type attribute, so 3 sets both the temporary
		 * and the hardware bit.
		 */
		CBreakpoint(IFile file, int type, boolean enabled) throws CoreException {
			IMarker marker = file.createMarker(IBreakpoint.BREAKPOINT_MARKER);
			marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
			marker.setAttribute(IBreakpoint.ENABLED, enabled);
			marker.setAttribute("org.eclipse.cdt.debug.core.breakpointType", type);
			setMarker(marker);
		}

		@Override
		public String getModelIdentifier() {
			return "org.eclipse.cdt.debug.core";
		}
	}

	@BeforeEach
	void showExplorer() throws Exception {
		explorer = (CommonNavigator) UI.page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		UI.page().activate(explorer);
		// the workbench creates the decorator, which then hooks its listeners
		PlatformUI.getWorkbench().getDecoratorManager().getLightweightLabelDecorator("com.gs.ui.sdkDecorator");
		// readAndDispatch returns false once no event is pending, so this drains the queue before
		// the test starts.
		UI.waitFor("idle", () -> !explorer.getSite().getShell().getDisplay().readAndDispatch());
	}

	@AfterEach
	void cleanUp() throws Exception {
		// true also deletes the markers, so main.c carries no leftover breakpoints into the next
		// test.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(breakpoints.toArray(new IBreakpoint[0]), true);
		// Dropping the instance preference returns the suffix to its default for later tests.
		InstanceScope.INSTANCE.getNode("com.gs.ui").remove("sdk.folder.name");
		select(null);
	}

	private IProject project(String name, String cproject, String sdkLocation) throws Exception {
		// the SDK location comes with the project, before its C settings are read
		IProject project = UI.project(name, null);
		if (sdkLocation != null) {
			// The multi-argument URI constructor quotes characters not legal in a path, so the
			// ${ECLIPSE_HOME} form is kept rather than rejected.
			project.getPathVariableManager().setURIValue("GS32_FW_LOC", new URI(null, null, sdkLocation, null));
		}
		return UI.project(name, cproject);
	}

	private void select(IProject project) {
		if (project != null) {
			// Waiting for the top-level item first means selectReveal acts on an item the viewer
			// already has.
			UI.waitFor(project.getName() + " in Project Explorer", () -> item(project) != null);
		}
		explorer.selectReveal(project == null ? StructuredSelection.EMPTY : new StructuredSelection(project));
	}

	private TreeItem item(IProject project) {
		// Only root items are searched; null means the project is not shown yet.
		for (TreeItem item : explorer.getCommonViewer().getTree().getItems()) {
			if (project.equals(item.getData())) {
				return item;
			}
		}
		return null;
	}

	private void waitForLabel(IProject project, String label) {
		try {
			UI.waitFor(project.getName() + " labelled " + label, () -> item(project) != null && label.equals(item(project).getText()));
		} catch (AssertionError e) {
			assertEquals(label, item(project) == null ? null : item(project).getText());
		}
	}

	private static boolean bold(TreeItem item) {
		return (item.getFont(0).getFontData()[0].getStyle() & SWT.BOLD) != 0;
	}

	private IFile file(IProject project) throws CoreException {
		IFile file = project.getFile("main.c");
		// Created once per project; later breakpoints in the same project put their markers on the
		// same file.
		if (!file.exists()) {
			file.create(new ByteArrayInputStream("int main(void) { return 0; }\n".getBytes(StandardCharsets.UTF_8)), true, null);
		}
		return file;
	}

	private void addBreakpoint(IProject project, int type, boolean enabled) throws CoreException {
		IBreakpoint breakpoint = new CBreakpoint(file(project), type, enabled);
		breakpoints.add(breakpoint);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
	}

	@Test
	void selectedProjectIsBoldWithToolChainConfigurationAndSdk() throws Exception {
		IProject sys = project("decor-sys", DSP, "${ECLIPSE_HOME}packages/GS32-DSPWare");
		IProject usr = project("decor-usr", DSP, "${ECLIPSE_HOME}packages/gs32_fw");
		IProject cust = project("decor-cust", DSP, null);
		IProject plain = project("decor-plain", null, null);
		select(sys);
		// An SDK at GS32-DSPWare gives the _SYS suffix, gs32_fw gives _USR, and no location gives
		// [[Cust]]; a project without a .cproject keeps its bare name and regular font.
		waitForLabel(sys, "decor-sys[GS DSP/Debug] [[GS32-DSPWare_SYS]]");
		assertTrue(bold(item(sys)));
		assertEquals("decor-plain", item(plain).getText());
		assertFalse(bold(item(plain)));
		String cproject = new String(sys.getFile(".cproject").getContents().readAllBytes(), StandardCharsets.UTF_8);
		// Selecting the project must also have rewritten the tool chain name that UI.cproject
		// wrote, leaving no HPEC text in the file.
		assertTrue(cproject.contains("name=\"GS RISC-V GCC (riscv64-unknown-elf-gcc)\"") && !cproject.contains("HPEC"), cproject);
		select(usr);
		waitForLabel(usr, "decor-usr[GS DSP/Debug] [[gs32_fw_USR]]");
		// Only the selected project is decorated: moving the selection strips sys back to its bare
		// name.
		waitForLabel(sys, "decor-sys");
		select(cust);
		waitForLabel(cust, "decor-cust[GS DSP/Debug] [[Cust]]");
	}

	@Test
	void suffixFollowsTheSdkPreference() throws Exception {
		IProject sys = project("decor-pref", DSP, "${ECLIPSE_HOME}packages/GS32-DSPWare");
		select(sys);
		waitForLabel(sys, "decor-pref[GS DSP/Debug] [[GS32-DSPWare_SYS]]");
		// With the preference naming gs32_fw, the same project's suffix changes from _SYS to _USR
		// without reselecting it.
		InstanceScope.INSTANCE.getNode("com.gs.ui").put("sdk.folder.name", "gs32_fw");
		waitForLabel(sys, "decor-pref[GS DSP/Debug] [[GS32-DSPWare_USR]]");
	}

	@Test
	void countsEnabledHardwareBreakpointsOfTheSelectedProjectAgainstTheModelLimit() throws Exception {
		IProject dsp = project("hw-model", DSP, null);
		IProject other = project("hw-other", DSP, null);
		select(dsp);
		// The plugin stores the model derived from the part number define as a persistent
		// property; breakpoints are added only once it is there.
		UI.waitFor("the part number's model", () -> "22".equals(property(dsp, "bigmodel")));
		// Of these four, only the first is enabled, of type exactly 2 and in the selected project;
		// each other one differs by the temporary bit, by being disabled or by its project.
		addBreakpoint(dsp, 2, true);
		addBreakpoint(dsp, 3, true);
		addBreakpoint(dsp, 2, false);
		addBreakpoint(other, 2, true);
		UI.waitFor("Hardware(07/01)", () -> "Hardware(07/01)".equals(DebugUIPlugin.getDefault().getHardwareBreakpointInfo()));
		select(null);
		UI.waitFor("Hardware(00/00)", () -> "Hardware(00/00)".equals(DebugUIPlugin.getDefault().getHardwareBreakpointInfo()));
	}

	@Test
	void limitMacroReplacesTheModelLimit() throws Exception {
		IProject dsp = project("hw-limit", UI.cproject("com.gs.toolchains.riscv.toolchain", "Release", "GS32_PART_NUM=0x0374",
				"GS32_HARDWARE_BREAKPOINTS_LIMIT", "3"), null);
		select(dsp);
		// The macro's value from the Release configuration shows up as the hardwarebps property.
		UI.waitFor("the limit macro", () -> "3".equals(property(dsp, "hardwarebps")));
		addBreakpoint(dsp, 2, true);
		// One enabled type-2 breakpoint under a limit of 3 reads 02/01, where the model test reads
		// 07/01.
		UI.waitFor("Hardware(02/01)", () -> "Hardware(02/01)".equals(DebugUIPlugin.getDefault().getHardwareBreakpointInfo()));
	}

	private static String property(IProject project, String key) {
		try {
			return project.getPersistentProperty(new QualifiedName("com.gs.ui", key));
		} catch (CoreException e) {
			return null;
		}
	}
}
