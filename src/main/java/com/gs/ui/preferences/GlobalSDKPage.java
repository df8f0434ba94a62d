/*
 * Shows a preference page with a combo of the SDK folders found under packages/. The choice is
 * saved under the SDK folder key in the instance scope, which DefaultPreferences reads before its
 * default scope.
 */
package com.gs.ui.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class GlobalSDKPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	public static final String ID = "com.gs.ui.preferences.sdk.ui.globalPreferencePage";  //$NON-NLS-1$

	private DefaultSDK defaultSDK=DefaultSDK.getInstance();
	
	public GlobalSDKPage() {
		setPreferenceStore(new ScopedPreferenceStore(InstanceScope.INSTANCE,
				DefaultPreferences.PLUGIN_ID));
		setDescription("SDK settings interface");		
		
	}

	@Override
	public void init(IWorkbench workbench) {
		// Nothing
	}

	@Override
	protected void createFieldEditors() {
				
		// Each folder name serves as both label and stored value, so the combo holds exactly what
		// the packages scan returned; with no folders it is empty.
		List<String[]> namesAndValues = new ArrayList<>();
		List<String> sdkList = DefaultSDK.getListSDK();
		for (String sdkName : sdkList) {
			String[] nameAndValue = new String[2];
			nameAndValue[0] = sdkName;
			nameAndValue[1] = sdkName;
			namesAndValues.add(nameAndValue);
		}
		
		FieldEditor folder =new ComboFieldEditor(DefaultPreferences.SDK_FOLDER_NAME, "SDK Name:",
				namesAndValues.toArray(new String[namesAndValues.size()][2]), this.getFieldEditorParent());
		addField(folder);
		
		// Created after the field editor, so the label follows the combo in the parent.
		Label label = new Label(this.getFieldEditorParent(), SWT.WRAP );
		label.setText("Example for build environment:");
	}
}
