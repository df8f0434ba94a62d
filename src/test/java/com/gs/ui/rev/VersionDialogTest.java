package com.gs.ui.rev;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

import com.gs.ui.harness.UI;

class VersionDialogTest {
	private final List<String> rows = new ArrayList<>();
	private boolean sdkRed;

	/** Runs the command as the Help menu item does and reads the table once the versions are filled in. */
	private void openVersionDialog() throws Exception {
		UI.withModal("IDE Version", shell -> {
			Table table = UI.find(shell, Table.class).get(0);
			return table.getItemCount() > 5 && Arrays.stream(table.getItems()).limit(5).noneMatch(i -> i.getText(1).isEmpty());
		}, shell -> {
			Table table = UI.find(shell, Table.class).get(0);
			for (TableItem item : table.getItems()) {
				rows.add(item.getText(0) + " " + item.getText(1));
			}
			sdkRed = table.getItem(0).getBackground(0).equals(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		}, () -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.gs.ui.rev.version", null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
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
		Files.writeString(driver.toPath(), "/* changed */\n", StandardOpenOption.APPEND);
		try {
			openVersionDialog();
		} finally {
			Files.write(driver.toPath(), original);
		}
		assertEquals(true, sdkRed);
	}
}
