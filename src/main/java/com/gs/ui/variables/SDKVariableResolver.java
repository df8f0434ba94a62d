/*
 * Resolves a dynamic variable to the SDK name stored in the preferences, the same name the sibling
 * resolvers use to look up their paths.
 */
package com.gs.ui.variables;

import com.gs.ui.preferences.DefaultPreferences;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

public class SDKVariableResolver implements IDynamicVariableResolver {

	@Override
	public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
		// Both the variable and its argument are ignored.
		return DefaultPreferences.getInstance().getPreferenceSDKName();
	}
	
}
