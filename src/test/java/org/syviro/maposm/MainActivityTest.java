/*
 * Robolectric tests of MainActivity. They copy the bundled /tiny.map resource into Maps under the
 * simulated external storage, set the target preferences, build the activity through Robolectric
 * and inspect the MapView's layer list. The helpers poserCarte, cible, mapView and compterCartes
 * hold that setup and inspection. The cases cover centring on the target at launch, a trace coming
 * from an export broadcast, reloading after a file is deleted, startup with an unreadable map and
 * an invalid target, and the two menu entries.
 */
package org.syviro.maposm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application application = RuntimeEnvironment.getApplication();

	/**
	 * Copies the resource to Maps/<nom>, creating folders as needed. Files.copy fails if the
	 * target already exists, so each name can be placed only once per test.
	 */
	private File poserCarte(String nom) throws Exception {
		File carte = new File(Environment.getExternalStorageDirectory(), "Maps/" + nom);
		carte.getParentFile().mkdirs();
		try (InputStream entree = getClass().getResourceAsStream("/tiny.map")) {
			Files.copy(entree, carte.toPath());
		}
		return carte;
	}

	private void cible(String latitude, String longitude) {
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putString("targetLatitude", latitude).putString("targetLongitude", longitude).commit();
	}

	private static MapView mapView(MainActivity activity) {
		// setContentView(mapView) makes the MapView the only child of the content frame.
		return (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Counts only TileRendererLayer entries, so the trace polyline is not counted.
	 */
	private static int compterCartes(MainActivity activity) {
		int nombre = 0;
		Layers layers = mapView(activity).getLayerManager().getLayers();
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i) instanceof TileRendererLayer) {
				nombre++;
			}
		}
		return nombre;
	}

	@Test
	public void demarrageAfficheLesCartesCentreSurLaCible() throws Exception {
		// Placed in a subfolder, to check that the scan of Maps goes down into folders.
		poserCarte("europe/tiny.map");
		cible("48.13", "11.55");
		Intent lanceur = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// The manifest's launcher entry must point to MainActivity.
		assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, lanceur).setup().get();

		assertEquals(1, compterCartes(activity));
		LatLong centre = mapView(activity).getModel().mapViewPosition.getCenter();
		assertEquals(48.13, centre.latitude, 1e-6);
		assertEquals(11.55, centre.longitude, 1e-6);
	}

	@Test
	public void exportDePointsDessineLeTrace() {
		// A jogging-app export broadcast. A receiver in the app is expected to turn it into a
		// MainActivity start. idle() delivers it on the main looper before the started intent is
		// read.
		Intent export = new Intent("org.syviro.jogginggps.EXPORT");
		export.putExtra("listLatitudes", new double[] { 48.11, 48.15 });
		export.putExtra("listLongitudes", new double[] { 11.51, 11.59 });
		application.sendBroadcast(export);
		shadowOf(Looper.getMainLooper()).idle();

		Intent demarre = shadowOf(application).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), demarre.getComponent().getClassName());
		// The started intent is used to build the activity, as a real launch would, so its action
		// and extras reach onCreate.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, demarre).setup().get();

		Layers layers = mapView(activity).getLayerManager().getLayers();
		// The trace is the last layer because it is added after the map layers.
		Polyline trace = (Polyline) layers.get(layers.size() - 1);
		assertEquals(2, trace.getLatLongs().size());
		// The second point checks that the latitude and longitude arrays are paired by index.
		assertEquals(new LatLong(48.15, 11.59), trace.getLatLongs().get(1));
	}

	@Test
	public void rechargeLayersRetireLaCarteSupprimee() throws Exception {
		File carte = poserCarte("tiny.map");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1, compterCartes(activity));

		// The file is deleted before the broadcast. idle() then delivers the broadcast so the
		// reload sees the folder without it.
		carte.delete();
		LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(MainActivity.RECHARGE_LAYERS));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, compterCartes(activity));
	}

	@Test
	public void carteIllisibleEtCibleInvalideNArretentPasLEcran() throws Exception {
		poserCarte("tiny.map");
		try (FileOutputStream sortie = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Maps/partielle.map"))) {
			// These bytes are not a map, so MapFile throws and the file is skipped. Only tiny.map
			// is expected to give a layer.
			sortie.write("pas une carte".getBytes());
		}
		// Both values fail parseDouble, so the centre must stay at 0, 0.
		cible("", "abc");

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(1, compterCartes(activity));
		assertEquals(new LatLong(0, 0), mapView(activity).getModel().mapViewPosition.getCenter());
	}

	@Test
	public void menuOuvreCartesEtPreferences() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// clickMenuItem returns the result of onOptionsItemSelected, which is true for the handled
		// items.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menuMaps));
		assertEquals(MapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menuPreferences));
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
