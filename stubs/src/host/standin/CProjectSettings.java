/*
 * Stand-in for CDT's project settings model (served by no registry): the settings are read from the
 * project's real .cproject file in CDT's format. The first configuration is the active one.
 */
package host.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.XmlProcessorFactoryCdt;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CProjectSettings implements ICProjectDescription {
	private final IProject project;
	private final List<Configuration> configurations = new ArrayList<>();

	/** The settings in the project's .cproject, or null when the file is missing or unreadable. */
	public static CProjectSettings read(IProject project) {
		IPath location = project.getLocation();
		File file = location == null ? null : location.append(".cproject").toFile();
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			Element root = XmlProcessorFactoryCdt.createDocumentBuilderWithErrorOnDOCTYPE().parse(file).getDocumentElement();
			return new CProjectSettings(project, root);
		} catch (Exception e) {
			System.out.println("Cannot read " + file + ": " + e);
			return null;
		}
	}

	private CProjectSettings(IProject project, Element root) {
		this.project = project;
		for (Element cfg : elements(root, "cconfiguration")) {
			configurations.add(new Configuration(cfg));
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		return configurations.isEmpty() ? null : configurations.get(0);
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** A cconfiguration element: its name and build macros, and its tool chain's tools. */
	public static class Configuration implements ICConfigurationDescription, IConfiguration {
		private final Element settings;
		private final Element element;

		Configuration(Element element) {
			this.element = element;
			Element found = null;
			for (Element module : elements(element, "storageModule")) {
				if ("org.eclipse.cdt.core.settings".equals(module.getAttribute("moduleId"))) {
					found = module;
					break;
				}
			}
			settings = found;
		}

		@Override
		public String getName() {
			return settings == null ? null : settings.getAttribute("name");
		}

		/** The stringMacro build variables, by name. */
		public Map<String, String> getMacros() {
			Map<String, String> macros = new LinkedHashMap<>();
			if (settings != null) {
				for (Element macro : elements(settings, "stringMacro")) {
					macros.put(macro.getAttribute("name"), macro.getAttribute("value"));
				}
			}
			return macros;
		}

		@Override
		public ITool[] getToolsBySuperClassId(String id) {
			List<ITool> tools = new ArrayList<>();
			for (Element tool : elements(element, "tool")) {
				// Here a tool matches only when its own superClass attribute equals id. CDT also
				// matches tools that inherit from id further up their superclass chain.
				if (id.equals(tool.getAttribute("superClass"))) {
					tools.add(optionId -> {
						for (Element option : elements(tool, "option")) {
							if (optionId.equals(option.getAttribute("superClass"))) {
								return (IOption) () -> optionValue(option);
							}
						}
						// An option absent from .cproject gives null here. CDT still returns such
						// an option from the tool's definition, holding its default value.
						return null;
					});
				}
			}
			return tools.toArray(new ITool[0]);
		}

		private static Object optionValue(Element option) {
			List<Element> values = elements(option, "listOptionValue");
			if (values.isEmpty()) {
				return option.getAttribute("value");
			}
			List<String> list = new ArrayList<>();
			for (Element value : values) {
				list.add(value.getAttribute("value"));
			}
			return list;
		}
	}
}
