/*
 * Tests the IDE Version dialog opened from the welcome page and the driver digest check behind its
 * SDK row. openVersionDialog renders the intro content and executes the last link's href as an
 * intro URL. Once the table's first five version cells are filled, it copies every row into rows
 * and the SDK row's red state into sdkRed, which the tests then assert. Tests that change install
 * files restore them in finally blocks. One test checks through /proc/self/fd that the driver
 * check leaves no change_log.md open.
 */
package com.gs.ui.rev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.intro.config.IntroURLFactory;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gs.ui.GCCRevsionInfo;
import com.gs.ui.harness.UI;
import com.gs.ui.intro.ResourceListContentProvider;

class VersionDialogTest {
	/**
	 * Each table row is stored as its first and second column joined by a space, in table order.
	 * JUnit Jupiter makes a new instance per test, so the list starts empty each time.
	 */
	private final List<String> rows = new ArrayList<>();
	private boolean sdkRed;

	/**
	 * Runs the command of the welcome page's "IDE Version" link as the intro framework does on a click, and reads the
	 * table once the versions are filled in.
	 */
	private void openVersionDialog() throws Exception {
		NodeList links = UI.render(new ResourceListContentProvider()).getElementsByTagName("a");
		// The version link is taken as the last anchor of the rendered page. The text check fails
		// the test if that order changes.
		Element versionLink = (Element) links.item(links.getLength() - 1);
		assertTrue(versionLink.getTextContent().endsWith("IDE Version界面"), versionLink.getTextContent());
		UI.withModal("IDE Version", shell -> {
			Table table = UI.find(shell, Table.class).get(0);
			// Ready means more than five rows, none of the first five with an empty version
			// column. For example, six rows with one blank version among the first five still
			// count as not ready.
			return table.getItemCount() > 5 && Arrays.stream(table.getItems()).limit(5).noneMatch(i -> i.getText(1).isEmpty());
		}, shell -> {
			Table table = UI.find(shell, Table.class).get(0);
			for (TableItem item : table.getItems()) {
				rows.add(item.getText(0) + " " + item.getText(1));
			}
			sdkRed = table.getItem(0).getBackground(0).equals(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		}, () -> {
			// A false return means the intro framework did not run the link's command.
			assertTrue(IntroURLFactory.createIntroURL(versionLink.getAttribute("href")).execute());
		});
	}

	@Test
	void listsSdkIdeToolsReleaseAndPlugins() throws Exception {
		openVersionDialog();
		assertEquals(List.of("GS32 SDK v1.2.0", "Base-IDE 202403-1203", "RISCV-GCC 20240301", "OpenOCD 0.12.0+gs32",
				"GS32 Studio Release 1.0.1", "[Plugin]com.gs.ui " + FrameworkUtil.getBundle(RevisonDlg.class).getVersion()),
				rows.subList(0, 6));
		assertEquals(false, sdkRed);
	}

	@Test
	void sdkRowIsRedWhenADriverFileNoLongerMatchesItsDigest() throws Exception {
		File driver = new File(UI.install(), "packages/GS32-DSPWare/gs32_driver/gs32_uart.c");
		byte[] original = Files.readAllBytes(driver.toPath());
		// Appending keeps the file present but changes its bytes and so its digest. The original
		// bytes are written back in finally before the assertion runs.
		Files.writeString(driver.toPath(), "/* changed */\n", StandardOpenOption.APPEND);
		try {
			openVersionDialog();
		} finally {
			Files.write(driver.toPath(), original);
		}
		assertEquals(true, sdkRed);
	}

	@Test
	void driverCheckLeavesTheChangeLogClosed() throws Exception {
		assertTrue(DriverOp.checkDriverChange(UI.install().getAbsolutePath()));
		// On Linux, /proc/self/fd lists this JVM's open descriptors as links to their targets. Any
		// target ending in change_log.md would mean checkDriverChange left the file open.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertEquals(List.of(), fds.map(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString();
				} catch (Exception e) {
					// A descriptor that closes while being listed cannot be read. It maps to an
					// empty string, which the filter drops.
					return "";
				}
			}).filter(target -> target.endsWith("change_log.md")).toList());
		}
	}

	@Test
	void aToolNamingNeitherGccExeNorOpenocdExeGivesNoVersion() throws Exception {
		// The copy without .exe is the tool named neither gcc.exe nor openocd.exe. COPY_ATTRIBUTES
		// keeps it executable, so a null version comes from the name alone. The copy fails if the
		// target already exists.
		Path gcc = Files.copy(new File(UI.install(), "toolchain/gs-riscv-gcc/bin/gs-riscv-elf-gcc.exe").toPath(),
				new File(UI.install(), "toolchain/gs-riscv-gcc/bin/gs-riscv-elf-gcc").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		try {
			assertNull(new GCCRevsionInfo(gcc.toString()).version);
		} finally {
			Files.delete(gcc);
		}
	}
}
