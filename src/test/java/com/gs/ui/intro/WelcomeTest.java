/*
 * Renders the welcome page's content providers through UI.render and compares the text of chosen
 * elements, then drives the open-file command through the workbench command and handler services.
 * The resource list test briefly moves two install-folder targets aside to see which links get the
 * missing marker.
 */
package com.gs.ui.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gs.ui.harness.UI;

class WelcomeTest {

	private static List<String> texts(Element parent, String tag) {
		List<String> texts = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			// Each entry is the element's class attribute, when it has one, followed by its text,
			// so a missing marker shows up in the compared string.
			texts.add((e.hasAttribute("class") ? e.getAttribute("class") + ": " : "") + e.getTextContent());
		}
		return texts;
	}

	@Test
	void releaseNotesGiveAParagraphPerNonBlankLine() throws Exception {
		assertEquals(List.of("## GS32_Studio_1.0.1 (2024-10-18)", "- Welcome page with release notes, resources and SDK list",
				"- IDE Version dialog"), texts(UI.render(new ReleaseNotesContentProvider()), "p"));
	}

	@Test
	void resourceLinksAreMarkedMissingOnlyWhereTheTargetIsAbsent() throws Exception {
		File manual = new File(UI.install(), "GS32_Studio用户手册.pdf");
		File tools = new File(UI.install(), "tools");
		File aside = new File(UI.install(), "aside");
		// The assertion stops the test before rendering if any move fails.
		assertTrue(aside.mkdir() && manual.renameTo(new File(aside, "manual")) && tools.renameTo(new File(aside, "tools")));
		Element list;
		try {
			list = UI.render(new ResourceListContentProvider());
		} finally {
			// Restoring runs before the comparison below, so a failing render or a failing
			// comparison still leaves the install folder as it was.
			assertTrue(new File(aside, "manual").renameTo(manual) && new File(aside, "tools").renameTo(tools) && aside.delete());
		}
		// Only the two moved targets carry the missing class; the other two links keep the plain
		// resource-link class.
		assertEquals(List.of("resource-link missing: 📄 GS32_Studio用户手册.pdf (文件不存在)", "resource-link: 📝 IDE全部可执行文件名单.txt",
				"resource-link missing: 📁 第三方工具文件夹 (文件夹不存在)", "resource-link: ℹ️ IDE Version界面"), texts(list, "a"));
	}

	@Test
	void sdkListGivesEachSdkWithItsVersionAndMarksTheCurrentOne() throws Exception {
		List<String> entries = texts(UI.render(new SDKListContentProvider()), "a");
		// The provider's order is not asserted: the entries are sorted and compared with an
		// expected list already in natural order.
		entries.sort(null);
		assertEquals(List.of("GS32-DSPWarev1.2.0[当前]", "gs32_fw4.1.0"), entries);
	}

	private static void openFile(String path) {
		try {
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			ParameterizedCommand command = ParameterizedCommand.generateCommand(commands.getCommand(OpenFileCommandHandler.COMMAND_ID),
					Map.of(OpenFileCommandHandler.PARAM_FILE_PATH, path));
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void openFileCommandOpensAFolderWithTheDesktopOpener() throws Exception {
		File tools = new File(UI.install(), "tools");
		File opened = new File(UI.install().getParentFile(), "opened.txt");
		openFile(tools.getPath());
		// The wait ends once opened.txt beside the install folder exists and names the tools path.
		UI.waitFor("the opener", () -> opened.exists() && UI.read(opened).contains(tools.getPath()));
	}

	@Test
	void openFileCommandReportsAnEmptyOrMissingPath() throws Exception {
		List<String> messages = new ArrayList<>();
		// Two cases: an empty path, and a path under the install folder that does not exist.
		for (String path : new String[] { "", new File(UI.install(), "no-such-file").getPath() }) {
			// Every label of the error dialog is collected before withModal closes it; the ready
			// test is always true, so the dialog is inspected as soon as it shows.
			UI.withModal("Open File Error", shell -> true, shell -> UI.find(shell, Label.class).forEach(l -> messages.add(l.getText())),
					() -> openFile(path));
		}
		assertTrue(messages.contains("No file path provided"), messages.toString());
		assertTrue(messages.stream().anyMatch(m -> m.startsWith("File or folder not found")), messages.toString());
	}
}
