/*
 * Shows a map with one tile-rendering layer for each readable .map file found under the Maps
 * folder of external storage. The map starts at zoom 12, centred on the target latitude and
 * longitude stored as strings in the default shared preferences. When the starting intent carries
 * the EXPORT_POINTS action, its latitude and longitude arrays are drawn as a red polyline above
 * the map layers. A local RECHARGE_LAYERS broadcast rebuilds the map layers. mapsLayers records
 * which layers this class owns, so a reload removes only those and leaves the trace in place.
 */
package org.syviro.maposm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

/**
 * Ecran principal : la carte, une couche par fichier .map sous <stockage externe>/Maps, centree
 * sur la cible des preferences, avec le trace recu de PointsReceiver.
 */
public class MainActivity extends Activity {

	/**
	 * Local broadcast action that makes the activity rebuild its map layers; it is public so that
	 * senders can use the same string.
	 */
	public static final String RECHARGE_LAYERS = "org.syviro.maposm.RECHARGE_LAYERS";

	private static final byte ZOOM = 12;

	private MapView mapView = null;
	/**
	 * Map layers added by chargerLayers, in the order they were inserted. Its size is also used as
	 * the insertion index, which keeps every map layer below any overlay.
	 */
	private List<TileRendererLayer> mapsLayers = new ArrayList<TileRendererLayer>();

	// recharge les couches quand MapsActivity a telecharge ou supprime des fichiers
	private BroadcastReceiver rechargeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so the layers are changed from
			// the UI thread, like in onCreate.
			chargerLayers();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The graphic factory must exist before the MapView is built and before
		// AndroidGraphicFactory.INSTANCE is used for the paint and the layers.
		AndroidGraphicFactory.createInstance(getApplication());
		mapView = new MapView(this);
		mapView.setClickable(true);
		setContentView(mapView);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// parseDouble throws NumberFormatException, which is a subclass of
			// IllegalArgumentException. For example, a latitude of "" or "abc" ends up in the
			// catch, and the centre stays at 0, 0. When a key is missing, the default "0" gives
			// the same centre.
			mapView.setCenter(new LatLong(Double.parseDouble(preferences.getString("targetLatitude", "0")),
					Double.parseDouble(preferences.getString("targetLongitude", "0"))));
		} catch (IllegalArgumentException e) {
			// cible vide ou invalide : le centre reste 0, 0
		}
		mapView.setZoomLevel(ZOOM);
		// The map layers are loaded first, at indexes 0 to n-1, so the trace appended below ends
		// up on top.
		chargerLayers();

		// trace envoye par PointsReceiver
		Intent intent = getIntent();
		// A normal launcher intent has no such action, so no trace is drawn.
		if ("org.syviro.maposm.EXPORT_POINTS".equals(intent.getAction())) {
			// Both extras must be present. The loop below indexes both arrays up to the length of
			// the latitudes, so they are expected to be the same length.
			double[] listLatitudes = intent.getDoubleArrayExtra("listLatitudes");
			double[] listLongitudes = intent.getDoubleArrayExtra("listLongitudes");
			Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(4);
			paint.setStyle(Style.STROKE);
			Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
			for (int i = 0; i < listLatitudes.length; i++) {
				polyline.addPoint(new LatLong(listLatitudes[i], listLongitudes[i]));
			}
			// Added last, so it is drawn over the map layers.
			mapView.getLayerManager().getLayers().add(polyline);
		}

		// Registered only after the first load, and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(rechargeReceiver, new IntentFilter(RECHARGE_LAYERS));
	}

	/**
	 * Remplace les couches de cartes par une couche par fichier .map lisible sous Maps. Les
	 * couches restent sous le trace.
	 */
	private void chargerLayers() {
		Layers layers = mapView.getLayerManager().getLayers();
		// Each layer is taken out of the map, then destroyed, and its own tile cache is released
		// too. The cache is per file and is not freed with the layer.
		for (TileRendererLayer layer : mapsLayers) {
			layers.remove(layer);
			layer.onDestroy();
			layer.getTileCache().destroy();
		}
		// Without this, the next reload would try to remove and destroy layers that are already
		// gone.
		mapsLayers.clear();

		// Subfolders are included: a file under Maps/europe/ gets a layer.
		for (File file : MapsActivity.getFiles(new File(Environment.getExternalStorageDirectory(), "/Maps"))) {
			if (!file.getName().endsWith(".map")) {
				continue;
			}
			MapFile mapFile;
			try {
				// A file that cannot be read as a map throws MapFileException and is skipped, so
				// one bad file does not stop the other layers from loading.
				mapFile = new MapFile(file);
			} catch (MapFileException e) {
				// fichier illisible, par exemple en cours de telechargement
				continue;
			}
			// The tile cache id is the file path, so each map file keeps a separate cache. Its
			// tile size and overdraw factor come from the view's model, with a screen ratio of 1.
			TileRendererLayer layer = new TileRendererLayer(AndroidUtil.createTileCache(this, file.getPath(),
					mapView.getModel().displayModel.getTileSize(), 1f, mapView.getModel().frameBufferModel.getOverdrawFactor()),
					mapFile, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
			layer.setXmlRenderTheme(MapsforgeThemes.DEFAULT);
			// Inserting at mapsLayers.size() keeps the map layers at the bottom. For example,
			// after a reload with two files, removing the old layers moves the trace to index 0,
			// and inserting at 0 and then at 1 pushes it back to index 2.
			layers.add(mapsLayers.size(), layer);
			mapsLayers.add(layer);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the menu inflated from R.menu.main show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuMaps :
			startActivity(new Intent(this, MapsActivity.class));
			return true;
		case R.id.menuPreferences :
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		default :
			// Any other item is left to the Activity default.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the view is destroyed, so a late broadcast cannot reload layers into
		// a destroyed view.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(rechargeReceiver);
		mapView.destroyAll();
		super.onDestroy();
	}
}
