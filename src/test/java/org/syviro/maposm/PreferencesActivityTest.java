/*
 * Tests that PreferencesActivity shows each stored value in its preference's summary when it
 * opens, and shows the version in the about entry's title. They also test that the summaries
 * follow new values. changer calls the preference's change listener directly, the way the screen
 * does on input. This tests the summary update but not what gets stored.
 */
package org.syviro.maposm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@SuppressWarnings("deprecation")
	private static Preference preference(PreferencesActivity activity, String cle) {
		// findPreference on PreferenceActivity is deprecated, hence the warning suppression.
		return activity.findPreference(cle);
	}

	/** Ce que fait l'ecran quand une valeur est saisie : il appelle l'ecouteur de la preference. */
	private static void changer(PreferencesActivity activity, String cle, String valeur) {
		Preference p = preference(activity, cle);
		// The listener's boolean result is not checked, only its effect on the summary.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, valeur);
	}

	@Test
	public void ouvertureMontreLesValeursEtLaVersion() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("targetLatitude", "48.13").putString("targetLongitude", "11.55").commit();

		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

		assertEquals("Latitude du centre de la carte : 48.13", preference(activity, "targetLatitude").getSummary());
		assertEquals("Longitude du centre de la carte : 11.55", preference(activity, "targetLongitude").getSummary());
		// No server value is stored in this test, so this is the summary shown for the default
		// server.
		assertEquals("Serveur des cartes : Mapsforge (miroir hs-esslingen)", preference(activity, "server").getSummary());
		assertEquals("Version : 1.0", preference(activity, "about").getTitle());
	}

	@Test
	public void changementMetAJourLeResume() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

		changer(activity, "targetLatitude", "45.5");
		changer(activity, "targetLongitude", "-1.25");
		// A server URL is shown in the summary exactly as typed.
		changer(activity, "server", "http://127.0.0.1:8080/maps");

		assertEquals("Latitude du centre de la carte : 45.5", preference(activity, "targetLatitude").getSummary());
		assertEquals("Longitude du centre de la carte : -1.25", preference(activity, "targetLongitude").getSummary());
		assertEquals("Serveur des cartes : http://127.0.0.1:8080/maps", preference(activity, "server").getSummary());
	}
}
