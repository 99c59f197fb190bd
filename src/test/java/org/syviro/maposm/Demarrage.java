package org.syviro.maposm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Lanceur de l'application sous Robolectric, l'hote Android de ce projet (hors des tests : son nom
 * ne finit pas par Test). Il fait la part de l'appareil : le stockage externe dans un vrai dossier
 * (-Dstockage, par defaut target/stockage) dont les cartes de Maps sont gardees d'un lancement a
 * l'autre, la cible donnee par -DtargetLatitude et -DtargetLongitude, puis demarre l'activite
 * LAUNCHER du manifeste et enregistre l'ecran en PNG (-Decran, par defaut target/ecran.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Demarrage {

	@Test
	public void demarrer() throws Exception {
		File stockage = new File(System.getProperty("stockage", "target/stockage")).getAbsoluteFile();
		new File(stockage, "Maps").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(stockage.toPath());

		Application application = RuntimeEnvironment.getApplication();
		for (String cle : new String[] { "targetLatitude", "targetLongitude" }) {
			if (System.getProperty(cle) != null) {
				PreferenceManager.getDefaultSharedPreferences(application).edit().putString(cle, System.getProperty(cle)).commit();
			}
		}

		Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

		// la carte est dessinee par un autre fil qui attend que la vue ait affiche l'image precedente
		View ecran = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 40; i++) {
			ecran.draw(new Canvas(bitmap));
			Thread.sleep(300);
			ShadowLooper.idleMainLooper();
		}
		File png = new File(System.getProperty("ecran", "target/ecran.png")).getAbsoluteFile();
		try (FileOutputStream sortie = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, sortie);
		}
		System.out.println("Ecran : " + png);
	}
}
