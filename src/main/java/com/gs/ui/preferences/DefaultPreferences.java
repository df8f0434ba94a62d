/*
 * Wraps the Eclipse preferences service for the plug-in's node. Reads look in the instance scope
 * before the default scope, and writes go only to the default scope. The SDK folder name is the
 * central value: its fallback comes from DefaultSDK's package scan, and the path getters feed the
 * stored name into DefaultSDK's path templates. Because writes land in the default scope, a value
 * saved in the instance scope (as GlobalSDKPage's store does) still wins on every read.
 */
package com.gs.ui.preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class DefaultPreferences {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.gs.ui" ; //$NON-NLS-1$

	/**
	 * Order matters: the service returns the value from the first scope that holds the key, so an
	 * instance value overrides a default one.
	 */
	static private final IScopeContext[] READ_SCOPES = new IScopeContext[] {
			InstanceScope.INSTANCE, DefaultScope.INSTANCE};
	
	
	protected IEclipsePreferences defaultNode; 
	
	public DefaultPreferences() {
		 defaultNode= DefaultScope.INSTANCE.getNode(DefaultPreferences.PLUGIN_ID);
	}

	
	// singleton
	private static DefaultPreferences fDefaultPreferences = null; 
	
	/**
	 * Lazily creates one shared object, so the constructor's default-node lookup happens on the
	 * first call.
	 */
	public static DefaultPreferences getInstance()
	{
		if (fDefaultPreferences==null)
		{
			fDefaultPreferences=new DefaultPreferences();
		}
		return fDefaultPreferences;
	}
	
	public String getString(String key,String defString) 
	{
		String valuesString=Platform.getPreferencesService().getString(
				DefaultPreferences.PLUGIN_ID, key, defString, READ_SCOPES);
		// Trimming means a stored value of "  gs32_fw " reads back as "gs32_fw"; the null check
		// covers a null default when no scope holds the key.
		if (valuesString != null) {
			valuesString = valuesString.trim();
		}
		return valuesString;
	}
	
	public boolean getBoolean(String key,boolean defaultValue)
	{
		return Platform.getPreferencesService().getBoolean(
				DefaultPreferences.PLUGIN_ID, key, defaultValue, READ_SCOPES);
		
	}
	public int getInt(String key,int defVal)
	{
		return Platform.getPreferencesService().getInt(
				DefaultPreferences.PLUGIN_ID, key, defVal, READ_SCOPES);		
	}
	
	/**
	 * Setters touch the default scope only, so they set fallbacks rather than the user's choice.
	 */
	public void putString(String key,String value)
	{
		defaultNode.put(key, value);		
	}
	public void putInt(String key,int value)
	{
		defaultNode.putInt(key, value);		
	}
	public void putBoolean(String key,boolean value)
	{
		defaultNode.putBoolean(key, value);		
	}
	
	public static final String SDK_FOLDER_NAME ="sdk.folder.name"; //$NON-NLS-1$
	
	
	public String getPreferenceSDKName() {
		
		// The fallback rescans the packages folder on every call, even when a stored name exists.
		String defValue =DefaultSDK.getInstance().getLatestSDK();			
		
		return getString(SDK_FOLDER_NAME,defValue);		
	}

	public void putPreferenceSDKName(String sdkName) {
		
		putString(SDK_FOLDER_NAME, sdkName);
		
	}

	

	public String getSDK_FLM_PATH() {

		return DefaultSDK.getGS32_FLM_PATH(getPreferenceSDKName());
	}

	public String getSDK_FW_PATH() {

		return DefaultSDK.getGS32_FW_PATH(getPreferenceSDKName());
	}

	public String getSDK_DRIVER_PATH() {

		return DefaultSDK.getGS32_DRIVER_PATH(getPreferenceSDKName());
	}

	public String getSDK_SCR_PATH() {

		return DefaultSDK.getGS32_SCR_PATH(getPreferenceSDKName());
	}
}
