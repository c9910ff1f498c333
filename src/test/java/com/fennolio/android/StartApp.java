/*
 * Builds RegisterActivity through its full lifecycle with the launch intent the package manager
 * gives. It then draws the window's decor view into an ARGB bitmap and writes that bitmap out as
 * PNG. NATIVE graphics mode makes the draw produce real pixels rather than an empty image.
 */
package com.fennolio.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fennolio.android.activity.main.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The app's start (not a test): starts the stand-in server, opens the launcher activity as the
 * manifest names it and leaves what the screen shows in target/RegisterActivity.png.
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(RegisterActivity.class, launch).setup().get();
		View decor = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws for a zero width or height, so this depends on setup() having
		// laid out the decor view.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative to the working directory, so the target directory must already
		// exist, as it does after a Maven build.
		FileOutputStream out = new FileOutputStream("target/RegisterActivity.png");
		// Quality 100 has no effect here because PNG is lossless.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("RegisterActivity is open; its screen is in target/RegisterActivity.png");
	}
}
