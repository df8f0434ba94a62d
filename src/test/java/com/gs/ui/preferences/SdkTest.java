/*
 * Checks the SDK folder-name preference of com.gs.ui from end to end. It covers the default that
 * DefaultPreferenceInitializer derives from the install's packages folder. It also covers the
 * GlobalSDKPage page, which lists those folders and stores the chosen one in the instance scope,
 * and the string variables that resolve from that choice. The tests work on the live install from
 * UI.install(). After each test, restore drops the instance value and recomputes the defaults, so
 * no test sees another test's choice.
 */
package com.gs.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.gs.ui.harness.UI;

class SdkTest {

	@AfterEach
	void restore() throws Exception {
		// The instance value is removed first because an instance value overrides the default.
		// Re-running the initializer then recomputes the default from whatever the packages folder
		// now holds.
		InstanceScope.INSTANCE.getNode(DefaultPreferences.PLUGIN_ID).remove(DefaultPreferences.SDK_FOLDER_NAME);
		new DefaultPreferenceInitializer().initializeDefaultPreferences();
	}

	@Test
	void defaultIsTheNewestSdkFolderAndGs32FwWithoutAny() throws Exception {
		// the platform ran the registered initializer when the default scope was first read
		assertEquals("GS32-DSPWare", DefaultScope.INSTANCE.getNode("com.gs.ui").get("sdk.folder.name", null));
		File packages = new File(UI.install(), "packages");
		File aside = new File(UI.install(), "packages.aside");
		// Moving packages aside makes the install look as if it has no SDK folders. The
		// initializer must then fall back to gs32_fw. If the rename fails, the assertion stops the
		// test before any default is recomputed.
		assertTrue(packages.renameTo(aside));
		try {
			new DefaultPreferenceInitializer().initializeDefaultPreferences();
			assertEquals("gs32_fw", DefaultScope.INSTANCE.getNode("com.gs.ui").get("sdk.folder.name", null));
		} finally {
			// The folder is renamed back in finally so that a failed assertion cannot leave later
			// tests without packages.
			assertTrue(aside.renameTo(packages));
		}
	}

	@Test
	void pageListsTheSdkFoldersAndItsChoiceWins() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				UI.page().getWorkbenchWindow().getShell(), GlobalSDKPage.ID, new String[] { GlobalSDKPage.ID }, null);
		// Without this, open() would run its own event loop until the dialog closed, and the test
		// could never drive it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Combo combo = UI.find(dialog.getShell(), Combo.class).get(0);
		assertEquals(Set.of("GS32-DSPWare", "gs32_fw"), Set.of(combo.getItems()));
		assertEquals("GS32-DSPWare", combo.getText());
		combo.select(Arrays.asList(combo.getItems()).indexOf("gs32_fw"));
		// A programmatic select() sends no Selection event in SWT, so the event is sent by hand
		// for the page to see the new choice.
		combo.notifyListeners(SWT.Selection, new Event());
		// The button label may be either "OK" or "Apply and Close" and may carry an & mnemonic, so
		// the & is stripped before comparing.
		Button ok = UI.find(dialog.getShell(), Button.class).stream().filter(b -> "OK".equals(b.getText().replace("&", ""))
				|| "Apply and Close".equals(b.getText().replace("&", ""))).findFirst().get();
		ok.notifyListeners(SWT.Selection, new Event());
		// The choice must reach both the stored instance preference and the plugin's own accessor.
		assertEquals("gs32_fw", InstanceScope.INSTANCE.getNode("com.gs.ui").get("sdk.folder.name", null));
		assertEquals("gs32_fw", DefaultPreferences.getInstance().getPreferenceSDKName());
	}

	@Test
	void variablesResolveToThePreferredSdk() throws Exception {
		InstanceScope.INSTANCE.getNode("com.gs.ui").put("sdk.folder.name", "gs32_fw");
		String home = UI.install().getPath();
		assertEquals("gs32_fw", VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${GS32_SDK_NAME}"));
		String fw = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${GS32_FW_PATH}");
		// Only the start at the install folder and the backslash-separated ending are checked, so
		// this expects Windows path separators.
		assertTrue(fw.startsWith(home) && fw.endsWith("\\packages\\gs32_fw"), fw);
	}
}
