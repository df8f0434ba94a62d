/*
 * Runs a command-line tool with one option, reads its output line by line, and keeps the version
 * token that a regular expression extracts. The pattern is chosen from the executable path before
 * the process starts. The result is stored in the public version field, which also drives
 * hashCode.
 */
package com.gs.ui.rev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RevsionOp {
	// Version token in the output of "gcc --version" and "openocd --version"
	private static final Pattern versionPattern = Pattern.compile("on \\((\\S+)\\)");
	/**
	 * Captures the token between a space and " (", so "tool 1.2 (build)" yields "1.2".
	 */
	private static final Pattern openocdVersionPattern = Pattern.compile(" (\\S+) \\(");
	public String version;
	public RevsionOp(String trustExePath) throws IOException {
		this(trustExePath, "--version");
	}
	
	public RevsionOp(String trustExePath, String option) throws IOException {
		Pattern currentPattern = null;
		if (trustExePath.contains("gcc.exe"))
			currentPattern = versionPattern;
		else if (trustExePath.contains("openocd.exe"))
			currentPattern = openocdVersionPattern;
		
		ProcessBuilder pb = new ProcessBuilder(trustExePath, option);
		
		// Merges stderr into stdout so version text printed on either stream is scanned.
		pb.redirectErrorStream(true);
		Process proc = pb.start();
		
		// Read command standard output
		
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
			String line = rd.readLine();
			while (line != null) {
				Matcher curMatcher = currentPattern.matcher(line);
				if (curMatcher.find()) {
					// A later match overwrites an earlier one, and version stays null when no line
					// matches.
					version = curMatcher.group(1);
				}
				line = rd.readLine();
			}
		}
		
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}
	
	
}
