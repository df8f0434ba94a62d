/*
 * Resolves a dynamic variable to the SCR path of the SDK currently named in the preferences.
 */
package com.gs.ui.variables;

import com.gs.ui.preferences.DefaultPreferences;
import com.gs.ui.preferences.DefaultSDK;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

public class SCRVariableResolver implements IDynamicVariableResolver {
	@Override
	public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
		// The variable and argument are ignored, so every reference yields the same path until the
		// preferred SDK changes.
		String sdkName = DefaultPreferences.getInstance().getPreferenceSDKName();
		return DefaultSDK.getGS32_SCR_PATH(sdkName);
		
	}	
}
