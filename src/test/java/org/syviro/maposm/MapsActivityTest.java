/*
 * Tests MapsActivity against an in-process HTTP server that answers like an Apache directory
 * listing. Local map files are made as zero-filled files of a chosen size under Maps. Each server
 * answer waits on a latch until ouvrir has checked that onCreate returned with no list adapter,
 * which shows the listing is fetched off the main thread. ouvrir then releases the latch and runs
 * the main looper until the adapter appears. The tests check the rows shown (checked means present
 * locally, with a size text), the paths requested, the download and deletions done by the button
 * with the reload broadcast, and the list when the server cannot be reached.
 */
package org.syviro.maposm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	/**
	 * Format arguments, in order: the icon file, the href, the link text and the size column. The
	 * date column is fixed.
	 */
	private static final String LIGNE = "<tr><td valign=\"top\"><img src=\"/icons/%s\" alt=\"[ ]\"></td><td><a href=\"%s\">%s</a>   </td>"
			+ "<td align=\"right\">2026-12-17 23:39  </td><td align=\"right\">%s</td><td>&nbsp;</td></tr>\n";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Paths asked of the server, in arrival order.
	 */
	private final List<String> demandes = new ArrayList<String>();
	private HttpServer serveur;
	/** Le serveur ne repond qu'une fois l'ecran ouvert. */
	private final CountDownLatch reponse = new CountDownLatch(1);

	/** Un serveur de cartes comme le listing d'Apache : la racine et son dossier europe/. */
	private String demarrerServeur() throws Exception {
		// Port 0 lets the system choose a free port. The URL returned below reads it back.
		serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serveur.createContext("/", echange -> {
			String chemin = echange.getRequestURI().getPath();
			demandes.add(chemin);
			try {
				// Waits at most 5 seconds. A timeout or an interrupt still lets the response go
				// out, so a test cannot hang on the server.
				reponse.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			String html = "<html><body><table>\n";
			// The root lists a parent link, a europe/ folder, one map, one text file, and two
			// hrefs that climb out of the root with "../". The tests expect that only the map and
			// the europe/ folder are used.
			if (chemin.equals("/")) {
				html += String.format(LIGNE, "back.gif", "/maps/", "Parent Directory", "  - ")
						+ String.format(LIGNE, "folder.gif", "europe/", "europe/", "  - ")
						+ String.format(LIGNE, "unknown.gif", "andorra.map", "andorra.map", "1.5K")
						+ String.format(LIGNE, "text.gif", "readme.txt", "readme.txt", "120")
						+ String.format(LIGNE, "unknown.gif", "../x.map", "x.map", "2.0K")
						+ String.format(LIGNE, "folder.gif", "../dehors/", "dehors/", "  - ");
			} else if (chemin.equals("/europe/")) {
				// europe/ holds one map plus a parent link back to the root.
				html += String.format(LIGNE, "back.gif", "/", "Parent Directory", "  - ")
						+ String.format(LIGNE, "unknown.gif", "france.map", "france.map", "3.0M");
			}
			byte[] corps = (html + "</table></body></html>\n").getBytes("UTF-8");
			// The declared length is the UTF-8 byte count of the body, sent in full below.
			echange.sendResponseHeaders(200, corps.length);
			echange.getResponseBody().write(corps);
			echange.close();
		});
		serveur.start();
		// There is no trailing slash, so a file URL is this base followed by "/andorra.map".
		return "http://127.0.0.1:" + serveur.getAddress().getPort();
	}

	@After
	public void arreterServeur() {
		// serveur stays null when a test never starts it, as in the unreachable-server case.
		if (serveur != null) {
			serveur.stop(0);
		}
	}

	private static File local(String nom, long taille) throws Exception {
		// nom must start with "/", because it is joined directly to "Maps".
		File fichier = new File(Environment.getExternalStorageDirectory(), "Maps" + nom);
		fichier.getParentFile().mkdirs();
		try (RandomAccessFile acces = new RandomAccessFile(fichier, "rw")) {
			// setLength makes a file of exactly that size. Only its size and path matter to the
			// listing.
			acces.setLength(taille);
		}
		return fichier;
	}

	private MapsActivity ouvrir(String server) throws Exception {
		// The server URL is read from this preference when the screen opens.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", server).commit();
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.listViewMaps);
		// l'ecran s'ouvre sans attendre le serveur, la liste suit
		if (serveur != null) {
			// Checked only with the local server, since only that server holds its answer until
			// the latch opens.
			assertNull("onCreate attend le serveur", listView.getAdapter());
		}
		reponse.countDown();
		// Polls up to 500 times at 10 ms, so about 5 seconds, running the main looper each time so
		// the result reaches the adapter.
		for (int i = 0; i < 500 && listView.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/** Les lignes de la liste telles qu'affichees, cochees marquees d'un [x]. */
	private static List<String> lignes(MapsActivity activity) {
		ListView listView = (ListView) activity.findViewById(R.id.listViewMaps);
		ListAdapter adapter = listView.getAdapter();
		List<String> lignes = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			CheckBox checkBox = (CheckBox) adapter.getView(i, null, listView).findViewById(R.id.checkBox);
			// Each row is formatted as "[x] name (size)", taking the check state from a freshly
			// bound row view.
			lignes.add((checkBox.isChecked() ? "[x] " : "[ ] ") + ((MapsFichier) adapter.getItem(i)).getName() + " (" + ((MapsFichier) adapter.getItem(i)).getSize() + ")");
		}
		return lignes;
	}

	private static void cliquer(MapsActivity activity, String nom) {
		ListView listView = (ListView) activity.findViewById(R.id.listViewMaps);
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			if (((MapsFichier) listView.getAdapter().getItem(i)).getName().equals(nom)) {
				// getView binds a new view to item i, so clicking its checkbox toggles that item's
				// state.
				listView.getAdapter().getView(i, null, listView).findViewById(R.id.checkBox).performClick();
			}
		}
	}

	@Test
	public void listeLesCartesDuServeurEtLesLocales() throws Exception {
		// france.map exists locally with 10 bytes but is listed on the server. Its row shows the
		// server size, 3.0M, and is checked. perso.map is local only, and its 1536 bytes show as
		// "1.50K" (1536 / 1024 = 1.5).
		local("/europe/france.map", 10);
		local("/perso/perso.map", 1536);

		MapsActivity activity = ouvrir(demarrerServeur());

		// ni la ligne du dossier parent, ni readme.txt, ni ce qui sort de Maps
		assertEquals(Arrays.asList("[x] /europe/france.map (3.0M)", "[ ] /andorra.map (1.5K)", "[x] /perso/perso.map (1.50K)"), lignes(activity));
		// Only the root and europe/ are fetched. The "../" folder and the parent link are not
		// followed.
		assertEquals(Arrays.asList("/", "/europe/"), demandes);
	}

	@Test
	public void boutonTelechargeLesCocheesEtSupprimeLesDecochees() throws Exception {
		File france = local("/europe/france.map", 10);
		String server = demarrerServeur();
		MapsActivity activity = ouvrir(server);
		List<String> recues = new ArrayList<String>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				recues.add(intent.getAction());
			}
		}, new IntentFilter(MainActivity.RECHARGE_LAYERS));

		// Checking andorra asks for a download. Unchecking france asks for it to be deleted.
		cliquer(activity, "/andorra.map");
		cliquer(activity, "/europe/france.map");
		activity.findViewById(R.id.buttonTelechargement).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowDownloadManager downloadManager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloadManager.getRequestCount());
		DownloadManager.Request request = downloadManager.getRequest(downloadManager.getRequestCount() - 1);
		assertEquals(Uri.parse(server + "/andorra.map"), shadowOf(request).getUri());
		// The download goes to the same relative path under Maps.
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Maps/andorra.map")), shadowOf(request).getDestination());
		assertFalse(france.exists());
		// The now-empty europe folder is removed as well.
		assertFalse(france.getParentFile().exists());
		// Exactly one reload broadcast is expected after the button's work.
		assertEquals(Arrays.asList(MainActivity.RECHARGE_LAYERS), recues);
	}

	@Test
	public void taillesEtServeurInjoignable() throws Exception {
		local("/a.map", 1024);
		// 3145728 bytes is 3 × 1048576, shown as "3.00M". 1024 bytes is shown as "1024.00".
		local("/b.map", 3145728);
		int port;
		// The socket is opened on a free port and closed at once, so nothing listens there and the
		// connection is refused.
		try (ServerSocket ferme = new ServerSocket(0)) {
			port = ferme.getLocalPort();
		}

		MapsActivity activity = ouvrir("http://127.0.0.1:" + port);

		List<String> lignes = lignes(activity);
		// Sorted because the test does not rely on row order when there are no server entries.
		lignes.sort(null);
		assertEquals(Arrays.asList("[x] /a.map (1024.00)", "[x] /b.map (3.00M)"), lignes);
		// Nothing reached the local server, which was never started.
		assertTrue(demandes.isEmpty());
	}
}
