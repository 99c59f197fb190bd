/*
 * Lists the map files offered by a configured server together with the map files already in the
 * external-storage Maps folder, and lets the user tick which ones to keep. A background thread
 * started in onCreate reads the server's HTML directory listing recursively through
 * getMapsFromHtml and merges in local files found by getFiles. Only after that does it install the
 * adapter and the button listener on the UI thread. Each checkbox writes its tick into the shared
 * MapsFichier onDisk flag; the button handler compares every flag with the file on disk, deletes
 * or enqueues a download, and then sends a local broadcast.
 */
package org.syviro.maposm;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class MapsActivity extends Activity  implements View.OnClickListener {

	/**
	 * Set by the background thread in onCreate and null until the listing is read, which is why
	 * the button listener is attached only after it is set.
	 */
	private MapsAdapter mapsAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);  
		// The server listing is read on a thread of its own so the screen shows without waiting;
		// the list and the button are set up on the UI thread once it is read.
		new Thread(new Runnable() {
			public void run() {
				// Blocking network call; if the request fails the HTML is empty, so the list ends
				// up holding only local files.
				List<MapsFichier> listeMaps = getMapsFromHtml("/");

				// Retrouve les fichiers disponibles en local
				List<File> listeMapLocal = getFiles(new File(Environment.getExternalStorageDirectory(),  "/Maps"));
				// verifier que tous les fichiers en local sont dans la liste
				// si non ajouter a la listeMaps
				for (int i = 0; i < listeMapLocal.size(); i++) {
					boolean existInList = false;
					for (int j = 0; j < listeMaps.size(); j++) {
						// Local paths are compared after stripping the storage-plus-Maps prefix,
						// so Maps/belarus/minsk.map becomes "/belarus/minsk.map", the same form
						// getMapsFromHtml gives names.
						if (listeMaps.get(j).getName().equals(listeMapLocal.get(i).toString().substring((Environment.getExternalStorageDirectory() + "/Maps").length()))) {
							existInList = true; 
							break;
						}
					}
					if (!existInList) {
						// A local file the server does not list is kept ticked, with its size
						// formatted from its byte length.
						listeMaps.add(new MapsFichier(listeMapLocal.get(i).toString().substring((Environment.getExternalStorageDirectory() + "/Maps").length()), getFileSize(listeMapLocal.get(i).length()), true));
					}
				}

				mapsAdapter=new MapsAdapter(MapsActivity.this, R.layout.listview_maps, (ArrayList<MapsFichier>) listeMaps);
				runOnUiThread(new Runnable() {
					public void run() {
						// Attached here rather than in onCreate so onClick never runs before
						// mapsAdapter is set.
						findViewById(R.id.buttonTelechargement).setOnClickListener(MapsActivity.this);
						ListView listViewMaps = findViewById(R.id.listViewMaps);
						listViewMaps.setAdapter(mapsAdapter);
					}
				});
			}
		}).start();
	}


	/**
	 * Divides by 1024 up to three times while the value exceeds 1024, keeping the last unit
	 * letter: 1536 bytes gives "1.50K", while exactly 1024 stays "1024.00" because the test is
	 * strictly greater.
	 */
	private String getFileSize(long fileSize) {
		String result = "";
		double tmpFileSize = fileSize;
		if (tmpFileSize > 1024) {
			tmpFileSize = tmpFileSize / 1024;
			result = "K";
		}

		if (tmpFileSize > 1024) {
			tmpFileSize = tmpFileSize / 1024;
			result = "M";
		}

		if (tmpFileSize > 1024) {
			tmpFileSize = tmpFileSize / 1024;
			result = "G";
		}

		return new DecimalFormat("#0.00").format(tmpFileSize) + result;		
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonTelechargement : {
			// si le fichier n'existe pas et que la case est cochee -> telechargement
			// si le fichier existe et que la case n'est pas cochee -> suppression du fichier
			ArrayList<MapsFichier> mapListe = mapsAdapter.mapsListe;
			for (int i = 0; i < mapListe.size(); i++) {
				// An unticked entry whose file exists is deleted, and a ticked entry whose file is
				// missing is downloaded; entries already in the wanted state are left alone.
				if (!mapListe.get(i).isOnDisk()) {
					File mapFile = new File(Environment.getExternalStorageDirectory(),  "/Maps" + mapListe.get(i).getName());
					if (mapFile.exists()) {
						deleteMapFichier(mapListe.get(i).getName());
					}
				}
				if (mapListe.get(i).isOnDisk()) {
					File mapFile = new File(Environment.getExternalStorageDirectory(),  "/Maps" + mapListe.get(i).getName());
					if (!mapFile.exists()) {
						telechargementMapFichier(mapListe.get(i).getName());
					}
				}

			}
			// Deletions are finished by this point, but downloads have only been enqueued and may
			// still be running.
			LocalBroadcastManager.getInstance(MapsActivity.this).sendBroadcast(new Intent(MainActivity.RECHARGE_LAYERS));			
			break;
		}
		default : break;
		}
	}

	/**
	 * Supprime le fichier correspondant au nom donne en parametre
	 */
	private void deleteMapFichier(String nom) {
		// A name that would resolve outside Maps is ignored.
		if (!isInMapsDirectory(nom)) {
			return;
		}
		Toast.makeText(MapsActivity.this, getString(R.string.message_deleting) + " "+ nom, Toast.LENGTH_SHORT).show();
		File mapFile = new File(Environment.getExternalStorageDirectory(),  "/Maps" + nom);
		mapFile.delete();
		// Parent folder of the file, e.g. "/belarus/minsk.map" gives Maps/belarus; it is removed
		// once it holds no more files.
		String directory = Environment.getExternalStorageDirectory() + "/Maps" + nom.substring(0, nom.lastIndexOf("/"));
		if (new File(directory).listFiles().length == 0) {
			new File(directory).delete();
		}
	}

	/**
	 * Telecharge le fichier du nom donne a l'emplacement donne
	 */
	private void telechargementMapFichier(String nom) {
		if (!isInMapsDirectory(nom)) {
			return;
		}
		Toast.makeText(MapsActivity.this, getString(R.string.message_downloading) + " "+ nom, Toast.LENGTH_SHORT).show();
		// Splits at the last slash: "/belarus/minsk.map" gives folder Maps/belarus and file
		// minsk.map; the folder is created first so the destination exists.
		String directory = Environment.getExternalStorageDirectory() + "/Maps" + nom.substring(0, nom.lastIndexOf("/"));
		String fileName = nom.substring(nom.lastIndexOf("/")+1);
		File directoryFile = new File(directory);
		if (!directoryFile.exists()) {
			directoryFile.mkdirs();
		}

		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);

		// The server preference (or the built-in default) with the name appended, the same base
		// the listing was read from.
		Uri downloadUri = Uri.parse(preferences.getString("server" ,"http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps") + nom);

		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		request.setTitle(getString(R.string.label_download));
		request.setDescription(getString(R.string.message_downloading) + " "+ nom);
		// The destination is the file under Maps, the same "/Maps" + name path that onClick checks
		// for existence.
		request.setDestinationUri(Uri.fromFile(new File(directoryFile, fileName)));
		downloadManager.enqueue(request);		
	}


	/**
	 * Retourne la liste des fichiers maps disponibles sur le serveur par rapport a l'url donnee
	 */
	private List<MapsFichier> getMapsFromHtml(String baseUrl) {
		// Recursive: baseUrl starts as "/" and grows by one folder per level, e.g. "/belarus/", so
		// each result name is the full path relative to both the server root and Maps.
		List<MapsFichier> result = new ArrayList<MapsFichier>();

		String html = "";
		try {
			// Allows the blocking request below to run on the calling thread, the thread that
			// onCreate starts for it.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// sets up parameters
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// registers the http scheme
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			HttpClient httpClient = new DefaultHttpClient(ccm, params);

			SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
			HttpGet httpGet = new HttpGet(preferences.getString("server", "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps") + baseUrl);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			html = EntityUtils.toString(httpEntity);
			ccm.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only table rows that start with an icon image, as in the sample row below, are parsed.
		String[] lignesHtml = html.split("\n");
		for (int i = 0; i < lignesHtml.length; i++) {
			if (lignesHtml[i].contains("<tr><td valign=\"top\"><img src=\"/icons/")) {
				boolean isDirectory = false;
				// si c'est un folder = <a href="belarus/">
				if (lignesHtml[i].contains("folder.gif")) {
					isDirectory = true;
				}
				//<tr><td valign="top"><img src="/icons/folder.gif" alt="[DIR]"></td><td><a href="afghanistan/">Afghanistan/</a>       </td><td align="right">29-Apr-2016 21:04  </td><td align="right">-  </td><td>&nbsp;</td></tr>
				String ligneTmp1 = lignesHtml[i].substring(lignesHtml[i].indexOf("<a href=")+9);
				// Skipping the 9 characters of <a href=" leaves the link target, read up to its
				// closing quote; the size is the text after the last quote and its closing
				// bracket, trimmed and cut at the next "<", giving "-" for the sample folder row.
				String nomFile = ligneTmp1.substring(0, ligneTmp1.indexOf("\""));
				String fileSize = ligneTmp1.substring(ligneTmp1.lastIndexOf("\"")+2).trim();
				fileSize = fileSize.substring(0, fileSize.indexOf("<"));
				// Checked before a folder is fetched or a file is stored.
				if (!isInMapsDirectory(baseUrl + nomFile)) {
					continue;
				}
				if (isDirectory) {
					result.addAll(getMapsFromHtml(baseUrl + nomFile));
				} else {
					// Only .map files are kept, ticked when the same path under Maps already
					// exists.
					if (nomFile.endsWith(".map")) {
						boolean existsOnDisk = false;
						File fileTest = new File(Environment.getExternalStorageDirectory(),  "/Maps" + baseUrl + nomFile);
						if (fileTest.exists()) {
							existsOnDisk = true;
						}
						result.add(new MapsFichier(baseUrl + nomFile, fileSize, existsOnDisk));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Verifie que le chemin donne reste dans le repertoire Maps
	 */
	private boolean isInMapsDirectory(String nom) {
		File base = new File(Environment.getExternalStorageDirectory(), "/Maps");
		try {
			// The trailing separator makes the prefix test exact: Maps2/x does not match, and
			// neither does Maps itself (name "/" or "").
			String basePath = base.getCanonicalPath() + File.separator;
			return new File(base, nom).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Collects every regular file below directory, descending into subfolders; a missing or
	 * unreadable folder yields an empty list.
	 */
	static List<File> getFiles(File directory) {
		List<File> result = new ArrayList<File>();
		File files[] = directory.listFiles();
		// le repertoire n'existe pas ou n'est pas lisible
		if (files == null) {
			return result;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				result.addAll(getFiles(files[i]));
			} else {
				result.add(files[i]);
			}
		}

		return result;
	}

	private class MapsAdapter extends ArrayAdapter<MapsFichier> {

		/**
		 * A separate list holding the same MapsFichier objects as the adapter's own, so onClick
		 * reading it sees the ticks set by the checkboxes.
		 */
		private ArrayList<MapsFichier> mapsListe = new ArrayList<MapsFichier>();

		public MapsAdapter(Context context, int textViewResourceId, ArrayList<MapsFichier> mapsListe) {
			super(context, textViewResourceId, mapsListe);
			this.mapsListe.addAll(mapsListe);
		}

		private class ViewHolder {
			TextView libelle;
			CheckBox checkBox;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.listview_maps, null);

				holder = new ViewHolder();
				holder.libelle = convertView.findViewById(R.id.textViewLibelle);
				holder.checkBox = convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);

				// chaque checkbox est observe sur son etat
				holder.checkBox.setOnClickListener( new View.OnClickListener() {  
					// Attached once per inflated row, so it reads the item from the checkbox tag,
					// which getView resets each time the row is reused.
					public void onClick(View view) {
						CheckBox cb = (CheckBox) view ;
						MapsFichier mapFichier = (MapsFichier) cb.getTag();
						mapFichier.setOnDisk(cb.isChecked());
					}
				});

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MapsFichier mapsFichier = mapsListe.get(position);
			holder.libelle.setText(mapsFichier.getName()+ " (" + mapsFichier.getSize() + ")");
			// Restores the stored flag so a reused row does not keep the previous item's tick.
			holder.checkBox.setChecked(mapsFichier.isOnDisk());
			// chaque checkbox est associe avec un pays donne
			holder.checkBox.setTag(mapsFichier);

			return convertView;
		}
	}
}
