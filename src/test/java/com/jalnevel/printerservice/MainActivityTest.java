package com.jalnevel.printerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// MainActivity fixes its folder when it first loads, so every test shares this one.
	private static final Path STORAGE = Paths.get("target", "storage").toAbsolutePath();
	private final File folder = STORAGE.resolve("mutualidade").toFile();

	@Before
	public void emptyFolder() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(STORAGE);
		folder.mkdirs();
		for (File file : folder.listFiles()) {
			file.delete();
		}
	}

	private String status() throws Exception {
		return Files.readString(new File(folder, "status.txt").toPath());
	}

	@Test
	public void withoutDeviceFinishesWithStatus10() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertEquals("status=10", status());
	}

	@Test
	public void inflatesMainMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
