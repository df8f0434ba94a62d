/* Stand-in for CDT (served by no registry), for running com.gs.ui without it: members that com.gs.ui calls only. */
package org.eclipse.cdt.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;

import host.standin.CProjectSettings;

public class CCorePlugin {
	private static final CCorePlugin DEFAULT = new CCorePlugin();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

	public static CCorePlugin getDefault() {
		return DEFAULT;
	}

	/** Resolves ${NAME} from the build macros (the macros/stringMacro elements) of the given configuration. */
	public ICdtVariableManager getCdtVariableManager() {
		return (value, nonexistent, delimiter, cfg) -> {
			if (!(cfg instanceof CProjectSettings.Configuration)) {
				throw new CdtVariableException("no configuration to resolve " + value + " in");
			}
			Map<String, String> macros = ((CProjectSettings.Configuration) cfg).getMacros();
			Matcher m = VARIABLE.matcher(value);
			StringBuilder resolved = new StringBuilder();
			while (m.find()) {
				m.appendReplacement(resolved, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), nonexistent)));
			}
			return m.appendTail(resolved).toString();
		};
	}
}
