/*
 * Shows the settings screen and keeps each preference's summary showing its current value.
 * onCreate saves the summary text from the XML for the target latitude, target longitude and
 * server entries, then appends the stored value. onPreferenceChange rebuilds the same text from
 * the new value. Server URLs are shown by their title when they appear in the server list
 * resources.
 */
package org.syviro.maposm;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener  {
	
	/**
	 * Summary text read from the XML at startup, reused as the prefix each time the value changes.
	 */
	private String targetLatitudeSummary="";
	private String targetLongitudeSummary="";
	private String serverSummary="";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);

		Preference p = findPreference("targetLatitude");
		p.setOnPreferenceChangeListener(this);
		targetLatitudeSummary = p.getSummary().toString();
		p.setSummary(targetLatitudeSummary + " : " + preferences.getString("targetLatitude", "0"));
		
		p = findPreference("targetLongitude");
		p.setOnPreferenceChangeListener(this);
		targetLongitudeSummary = p.getSummary().toString();
		p.setSummary(targetLongitudeSummary +  " : " + preferences.getString("targetLongitude", "0"));
		
		p = findPreference("server");
		p.setOnPreferenceChangeListener(this);
		serverSummary = p.getSummary().toString();
		String serverUrl = getServerName(preferences.getString("server", "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps"));
		p.setSummary(serverSummary +  " : "+ getServerName(serverUrl));

		Preference about = findPreference("about");
		about.setOnPreferenceChangeListener(this);
		String versionName = "no version";
		try {
		    versionName = ""+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e("NameNotFoundException", e.getLocalizedMessage());
		}
		// Shows the package version name, or "no version" if the package lookup fails.
		about.setTitle("Version : " + versionName);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("targetLatitude")) {
			preference.setSummary(targetLatitudeSummary + " : " + newValue.toString());
		}
		if (preference.getKey().equals("targetLongitude")) {
			preference.setSummary(targetLongitudeSummary + " : " + newValue.toString());
		}
		if (preference.getKey().equals("server")) {
			preference.setSummary(serverSummary + " : " + getServerName(newValue.toString()));
		}
		// Returning true lets the new value be saved.
		return true;
	}
	
	/**
	 * The two arrays are parallel, so the title at index i names the URL at index i; a URL not in
	 * the list is shown as is.
	 */
	private String getServerName(String url) {
		String[] listeName = getResources().getStringArray(R.array.liste_server_titles);
		String[] listeUrl = getResources().getStringArray(R.array.liste_server_url);
		String result = url;
		for(int i = 0; i < listeUrl.length; i++) {
			if (listeUrl[i].equals(url)) {
				result = listeName[i];
				break;
			}
		}
		return result;
	}
	
	
}
