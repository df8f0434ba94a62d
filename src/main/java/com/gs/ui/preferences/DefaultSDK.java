/*
 * Finds SDK packages as subfolders of packages/ under the Eclipse install location and picks a
 * preferred one by a fixed name order. It also reads an SDK's version from its markdown notes and
 * builds path strings for SDK subfolders. getListSDK is the only directory scan and getLatestSDK
 * ranks its result, while getSDKVersion resolves the install folder on its own.
 */
package com.gs.ui.preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

public class DefaultSDK {
	private static DefaultSDK instance=null;

	public static DefaultSDK getInstance() {
		if (instance==null)
		{
			instance= new DefaultSDK();
		}
		return instance;
	}
	
	/**
	 * Checks three names in fixed priority: with GS32-DSPWare and gs32_fw both present it returns
	 * GS32-DSPWare, and with none of the three present it still returns gs32_fw.
	 */
	public String	getLatestSDK()
	{
		List<String> sdkList = getListSDK();
		if (sdkList.contains("GS32-DSPWare")) {
			return "GS32-DSPWare";
		}
		else if (sdkList.contains("mercury-bsp")) {
			return "mercury-bsp";
		}
		else if (sdkList.contains("gs32_fw")) {
			return "gs32_fw";
		}
		return "gs32_fw";
	}
	
	public static List<String> getListSDK()
	{

		List<String> sdkList=new ArrayList<String>();
		try {
			URL installURL = Platform.getInstallLocation() == null ? null : Platform.getInstallLocation().getURL();
			// A missing install location yields an empty list instead of an exception.
			if (installURL == null) return sdkList;
			URL localURL = FileLocator.toFileURL( installURL );
			String path=localURL.getPath()+"packages/"; 
			File packagesFolder = new File(path);			
			File[] childrenFiles= packagesFolder.listFiles();
			// listFiles gives null when the folder is missing or unreadable; only directories are
			// kept, in whatever order the file system lists them.
			if (childrenFiles == null || childrenFiles.length <= 0) return sdkList;
			for(File file : childrenFiles ) {
				if (file.isDirectory()) {
					sdkList.add(file.getName());
				}
			}
		} catch (Exception ioe) {			
		}		
		return sdkList;
	}
	
	public String getSDKVersion(String SDKName)
	{
		// Callers get the literal string "null", not a null reference, when no version is found.
		String version="null";
		try {
			URL localURL = FileLocator.toFileURL( Platform.getInstallLocation().getURL() );
			String changeLogPath=localURL.getPath()+"packages/"+SDKName+"/change_log.md"; 
			String releaseNotePath=localURL.getPath()+"packages/"+SDKName+"/release_note.md"; 
			File changeLogFile = new File(changeLogPath);
			File releaseNoteFile = new File(releaseNotePath);
			// release_note.md takes precedence, and change_log.md is read only when the release
			// note is absent. For example, the heading "## Release Note vX" splits on single
			// spaces and yields "vX", the first token starting with v or V. Only the first such
			// heading is examined.
			if (releaseNoteFile.exists()) {
				BufferedReader reader=new BufferedReader(new FileReader(releaseNoteFile));
				String line;
				while((line=reader.readLine())!=null)
				{
					if (line.startsWith("##") && line.contains("Release Note"))
					{
						String [] strs = line.split(" ");
						for (String token: strs) {
							if (token.startsWith("v") || token.startsWith("V")){
								version=token;
								break;
							}
						}
						break;
					}
				}
				reader.close();	
			}else {
				if (changeLogFile.exists()) {
					BufferedReader reader=new BufferedReader(new FileReader(changeLogFile));
					String line;
					while((line=reader.readLine())!=null)
					{
						if (line.contains("[GS32_FW Version]"))
						{
							// A line "[GS32_FW Version] X" splits into "" and " X", so the version
							// becomes "X".
							String [] strs = line.split("\\[GS32_FW Version\\]");
							if (strs.length > 1) {
								version=strs[1].trim();
							}
							break;
						}
					}
					reader.close();	
				}
			}
			
		} catch (IOException ioe) {		
		}
		
		return version;
	}
	
	/**
	 * These return unexpanded templates: the ${...} variable stays in the text and nothing here
	 * expands it. This one uses forward slashes, while the others below use backslashes.
	 */
	public static String getGS32_SDK_LOC(String sdk_name) {
		return "${ECLIPSE_HOME}packages/"+sdk_name;	
	}
	
	public static String getGS32_FLM_PATH(String sdk_name) {
		return "${eclipse_home}\\packages\\"+sdk_name+"\\utilities\\flashloader";
	}

	public static String getGS32_FW_PATH(String sdk_name) {
		return "${eclipse_home}\\packages\\"+sdk_name;
	}

	public static String getGS32_DRIVER_PATH(String sdk_name) {
		return "${eclipse_home}\\packages\\"+sdk_name+"\\gs32_driver";
	}

	public static String getGS32_SCR_PATH(String sdk_name) {
		return "${eclipse_home}\\packages\\"+sdk_name+"\\utilities\\scripts";
	}
}
