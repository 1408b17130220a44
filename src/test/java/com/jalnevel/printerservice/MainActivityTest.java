/*
 * These Robolectric tests run MainActivity against a PocketJetPrinter that
 * `PocketJetPrinter.launch` attaches over USB; `launch` also answers the activity's permission
 * request and collects every byte the activity sends. Each test then checks three things: the
 * bytes the printer got, which ficha files remain in the shared folder, and the code in
 * status.txt. The codes checked are 0 when printed, 10 with no device, 20 with no interface or
 * denied permission, and 30 when there is no ficha, it is unreadable or the transfer fails.
 */
package com.jalnevel.printerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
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
	/**
	 * The tests write ficha files into this mutualidade subfolder and read status.txt from it.
	 */
	private final File folder = STORAGE.resolve("mutualidade").toFile();

	/**
	 * RESET is ESC @. LINE is CR LF after each text line. FEED is CR FF in place of a pagefeed
	 * marker line. END is CR FF SUB and closes every run, even one with no ficha.
	 */
	private static final byte[] RESET = { 27, '@' }, LINE = { '\r', '\n' },
			FEED = { '\r', 12 }, END = { '\r', 12, 26 };
	// Over the 1 KiB that a USB connection holds unread.
	private static final String LONG_LINE = "x".repeat(1500);

	@Before
	public void emptyFolder() throws Exception {
		// Run before mkdirs so that Environment resolves external storage to STORAGE in this
		// test's environment.
		ShadowEnvironment.setExternalStorageDirectory(STORAGE);
		folder.mkdirs();
		// `delete` also removes the empty ficha1 directory that unreadableFichaIsStatus30 makes; a
		// non-empty subdirectory would stay and leak into later tests.
		for (File file : folder.listFiles()) {
			file.delete();
		}
	}

	private String status() throws Exception {
		return Files.readString(new File(folder, "status.txt").toPath());
	}

	/** Prints on the printer as the user grants permission; the activity has finished and is destroyed. */
	private byte[] print(PocketJetPrinter printer) {
		// `launch` returns only after its reader thread has drained everything sent, so
		// `received()` below is complete.
		ActivityController<MainActivity> controller = PocketJetPrinter.launch(printer, true);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		return printer.received();
	}

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			// Strings go through the default charset, which is enough because every expected part
			// is ASCII.
			out.writeBytes(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
		}
		return out.toByteArray();
	}

	private void printsFicha(int productId, byte[] mode) throws Exception {
		// The expected bytes show the space-padded marker line sent as FEED rather than as text,
		// and the 1500-byte line arriving whole after it.
		Files.writeString(folder.toPath().resolve("ficha1.txt"), "Nome\n  #!pagefeed \n" + LONG_LINE + "\n");
		byte[] sent = print(new PocketJetPrinter(productId, true));
		assertArrayEquals(bytes(RESET, mode, "Nome", LINE, FEED, LONG_LINE, LINE, END), sent);
		// A ficha that has printed is deleted.
		assertEquals(0, folder.list((dir, name) -> name.startsWith("ficha")).length);
		assertEquals("status=0", status());
	}

	@Test
	public void printsFichaOnPocketJet6() throws Exception {
		// The PocketJet 6 gets ESC i S after the reset; the PocketJet 3 gets no mode bytes.
		printsFicha(PocketJetPrinter.POCKET_JET_6, new byte[] { 27, 'i', 'S' });
	}

	@Test
	public void printsFichaOnPocketJet3() throws Exception {
		printsFicha(PocketJetPrinter.POCKET_JET_3, new byte[0]);
	}

	@Test
	public void printsOneFichaARun() throws Exception {
		Files.writeString(folder.toPath().resolve("ficha1.txt"), "um\n");
		Files.writeString(folder.toPath().resolve("ficha2.txt"), "dois\n");
		byte[] sent = print(new PocketJetPrinter(PocketJetPrinter.POCKET_JET_3, true));
		String[] left = folder.list((dir, name) -> name.startsWith("ficha"));
		assertEquals(1, left.length);
		// The test does not fix which ficha goes first, so it expects whichever one was not left
		// behind.
		assertArrayEquals(bytes(RESET, left[0].equals("ficha1.txt") ? "dois" : "um", LINE, END), sent);
	}

	@Test
	public void withoutFichaSendsResetAndEndOnly() throws Exception {
		assertArrayEquals(bytes(RESET, END), print(new PocketJetPrinter(PocketJetPrinter.POCKET_JET_3, true)));
		assertEquals("status=30", status());
	}

	@Test
	public void deviceWithoutInterfaceIsStatus20() throws Exception {
		print(new PocketJetPrinter(PocketJetPrinter.POCKET_JET_6, false));
		assertEquals("status=20", status());
	}

	@Test
	public void unreadableFichaIsStatus30() throws Exception {
		new File(folder, "ficha1").mkdir();
		print(new PocketJetPrinter(PocketJetPrinter.POCKET_JET_6, true));
		assertEquals("status=30", status());
	}

	@Test
	public void failedTransferKeepsFichaWithStatus30() throws Exception {
		Files.writeString(folder.toPath().resolve("ficha1.txt"), LONG_LINE + "\n");
		PocketJetPrinter printer = new PocketJetPrinter(PocketJetPrinter.POCKET_JET_3, true);
		// A jammed printer reads one byte and stops, so sending the long line fails.
		printer.jammed = true;
		print(printer);
		assertTrue(new File(folder, "ficha1.txt").exists());
		assertEquals("status=30", status());
	}

	@Test
	public void deniedPermissionFinishesWithStatus20AndSendsNothing() throws Exception {
		PocketJetPrinter printer = new PocketJetPrinter(PocketJetPrinter.POCKET_JET_6, true);
		ActivityController<MainActivity> controller = PocketJetPrinter.launch(printer, false);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// After a refusal the activity sends not even RESET.
		assertEquals(0, printer.received().length);
		assertEquals("status=20", status());
	}

	@Test
	public void withoutDeviceFinishesWithStatus10() throws Exception {
		// No device is attached here, because `launch` is bypassed.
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
