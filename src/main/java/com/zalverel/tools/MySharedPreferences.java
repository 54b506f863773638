/*
 * Stores and reads app settings in the private "ZalverelPreferences" file, opened once in the
 * constructor and shared by every getter and setter through the settings field. Each setter opens
 * its own editor and commits with apply(), so the write reaches memory at once and disk in the
 * background. The subscription setter also copies the email and password into the BaseApplication
 * singleton, so in-memory readers see the new values without reading the file. The static helpers
 * read a different preference source, supplied by SettingsUtils, and take a Context instead of
 * using this wrapper.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.User;

/**
 * Wraps the "ZalverelPreferences" file with typed getters and setters for list view, push, profile
 * and subscription settings.
 */
public class MySharedPreferences extends ContextWrapper {
	
	/**
	 * File name and key strings; the reads and writes below depend on these exact spellings.
	 */
	private String preferences_name = "ZalverelPreferences";
	private String preferences_extended_view = "is_extended_view";
	private String preferences_push_enabled = "is_push_enabled";
	private String preferences_all_enabled = "is_all_enabled";
	private String preferences_user_name = "user_name";
	private String preferences_user_email = "user_email";
	private String subscriptions_username = "subscriptions_username";
	private String subscriptions_password = "subscriptions_password";
	
	SharedPreferences settings;
	
        
	public MySharedPreferences(Context base) {
		super(base);
		
		// Opened once and kept, so each method works on the same SharedPreferences object.
		settings = getSharedPreferences(preferences_name, MODE_PRIVATE);
		
		// The resource default is written only when the key is absent, so a value the user saved
		// is never overwritten when a new instance is built.
		if(!settings.contains(preferences_extended_view))
			this.setPreferencesView(getApplicationContext().getResources().getBoolean(R.bool.extended_view_by_default));
	}
	

	/**
	 * Reads the "list_format" string rather than the boolean key that setPreferencesView writes.
	 * It is true only when that string equals "extended", including when the key is missing.
	 */
	public Boolean getPreferencesView(){
    	return settings.getString("list_format", "extended").equals("extended");
    }
    /**
     * Push defaults to enabled when the key has never been written.
     */
    public Boolean getPreferencesPush(){
    	Boolean is_push_enabled = settings.getBoolean(preferences_push_enabled, true);
    	Log.i("settings", "is push enabled : " + is_push_enabled.toString());
    	return is_push_enabled;
    }
    public Boolean getPreferencesAll(){
    	return settings.getBoolean(preferences_all_enabled, true);
    }
    /**
     * Missing name or email come back as empty strings, so the User is always built with non-null
     * fields.
     */
    public User getUserPreferences(){
    	String user_name = settings.getString(preferences_user_name, "");
    	String user_email = settings.getString(preferences_user_email, "");
    	User user = new User(user_name, user_email);
    	Log.i("settings", "name and email : " + user_name + ", " + user_email);
    	return user;
    }
    
    public void setPreferencesView(Boolean is_extended_view){
    	SharedPreferences.Editor prefEditor = settings.edit();
        
        prefEditor.putBoolean(preferences_extended_view, is_extended_view);
        prefEditor.apply();
    }
    public void setPreferencesPush(Boolean is_push_enabled){
    	SharedPreferences.Editor prefEditor = settings.edit();
        
        prefEditor.putBoolean(preferences_push_enabled, is_push_enabled);
        prefEditor.apply();
    }
    public void setPreferencesAll(Boolean is_all_enabled){
    	SharedPreferences.Editor prefEditor = settings.edit();
        
        prefEditor.putBoolean(preferences_all_enabled, is_all_enabled);
        prefEditor.apply();
    }
    
    public void setPreferencesProfile(User user){
    	SharedPreferences.Editor prefEditor = settings.edit();
        
        prefEditor.putString(preferences_user_name, user.getName());
        prefEditor.putString(preferences_user_email, user.getEmail());
        Log.i("settings", "name and email saved : " + user.getName() + ", " + user.getEmail());
        
        prefEditor.apply();
    }
    
    /**
     * A null argument removes that key rather than storing null, so the getters below return their
     * null default afterwards. The singleton fields receive the same values, nulls included.
     */
    public void setSubscriptionProfile(String email, String password){
    	SharedPreferences.Editor prefEditor = settings.edit();
    	
    	if(email == null)
    		prefEditor.remove(subscriptions_username);
    	else
    		prefEditor.putString(subscriptions_username, email);
    	
    	if(password == null)
    		prefEditor.remove(subscriptions_password);
    	else
    		prefEditor.putString(subscriptions_password, password);	        
    	
    	BaseApplication.getInstance().subscriptionUsername = email;
    	BaseApplication.getInstance().subscriptionPassword = password;
        
        prefEditor.apply();
    }
    
    public String getSubscriptionUsername(){
    	return settings.getString(subscriptions_username, null);
    }
    
    public String getSubscriptionPassword(){
    	return settings.getString(subscriptions_password, null);
    }
    
    public static boolean willShowCustomFields(Context context){
		// Defaults to false when "show_custom_field" is missing from the settings source.
		boolean showCustomFields = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_custom_field", false);
		return showCustomFields;
    }
    
    public static boolean willShowExcerpts(Context context){
		boolean show = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_excerpts", false);
		return show;
    }
    
    public static boolean willShowCommentsCount(Context context){
		// Both must hold: the user setting, which defaults to false, and the build resource flag.
		// If either is false, the count is hidden.
		boolean show = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_comments_count", false) && context.getResources().getBoolean(R.bool.show_comments_in_article_list);
		return show;
    }
}
