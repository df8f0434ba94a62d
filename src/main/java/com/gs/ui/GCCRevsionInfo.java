/*
 * Runs a tool executable with one argument and merges its error output into its standard output.
 * It scans every output line with a regex chosen by which tool the path names, keeping the
 * captured version token.
 */
package com.gs.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GCCRevsionInfo {

	/**
	 * Example: a line containing on (r42) yields r42.
	 */
	private static final Pattern versionPattern = Pattern.compile("on \\((\\S+)\\)");
	/**
	 * Captures the non-space token between a space and a space plus opening parenthesis; in Tool
	 * 1.2 (x) it captures 1.2.
	 */
	private static final Pattern openocdVersionPattern = Pattern.compile(" (\\S+) \\(");
	public String version;

	public GCCRevsionInfo(String exePath) throws IOException {
		this(exePath, "--version");
	}

	/**
	 * The pattern is picked from the path. The group from the last matching output line wins;
	 * version stays null if no line matches or the path names neither tool.
	 */
	public GCCRevsionInfo(String exePath, String command) throws IOException {
		Pattern currentPattern = null;
		if(exePath.contains("gcc.exe")) {
			currentPattern = versionPattern;
		} else if(exePath.contains("openocd.exe")) {
			currentPattern = openocdVersionPattern;
		}
		ProcessBuilder builder = new ProcessBuilder(exePath, command).redirectErrorStream(true);
		Process proc = builder.start();
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
			String line = reader.readLine();
			while(line != null) {
				Matcher curMatcher = currentPattern == null ? null : currentPattern.matcher(line);
				if(curMatcher != null && curMatcher.find()) {
					version = curMatcher.group(1);
				}
				line = reader.readLine();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Depends only on version; a null version gives 31.
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}
}
