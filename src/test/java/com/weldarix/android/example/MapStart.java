package com.weldarix.android.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldarix.android.R;
import com.weldarix.android.activity.navigate.MapFragment;
import com.weldarix.android.activity.navigate.MapFragment.Mode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The store map's picture command, not part of the test suite (see README): opens the SDK
 * example's map activity on the stand-in server's store in each mode, prints the screen's texts and
 * writes map-MODE.png into the build directory.
 * mvn test -Dtest=MapStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapStart extends MapCase {

	@Test
	public void run() throws Exception {
		open(MapFragment.buildBundleGoToFloor(11), "weldarix://map?storeName=Downtown%20Store&floorName=upper%20floor&spaceName=Women");
		show("NORMAL");
		open(route(301, Mode.NAVIGATE), null);
		show("NAVIGATE");
		open(mode(MapFragment.buildBundleGoToFloor(12), Mode.FOLLOW), null);
		locate();
		show("FOLLOW");
		open(route(-1, Mode.NAVIGATE_FOLLOW), null);
		locate();
		await(() -> !pathView().isEmpty());
		show("NAVIGATE_FOLLOW");
	}

	void show(String mode) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		Properties config = new Properties();
		config.load(MapStart.class.getResourceAsStream("/com/android/tools/test_config.properties"));
		File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "map-" + mode + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("map " + mode + ": " + activity.getTitle() + " | " + text(R.id.nl_map_floor) + " | "
				+ text(R.id.nl_map_details) + " -> " + png);
	}
}
