/*
 * The start command, a launcher beside the stand-in printer: Robolectric is the app's host here.
 *   mvn -q test -Dtest=Start -Dprint=FILE[,FILE...] -Dprinter=pj3|pj6|none [-Ddeny]
 * copies the files into <external storage>/mutualidade/, attaches the printer, launches MainActivity
 * and answers its permission request, then prints the app's log, the bytes the printer received, the
 * ficha files left and status.txt.
 */
package com.jalnevel.printerservice;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "mutualidade");
		folder.mkdirs();
		for (String name : System.getProperty("print", "").split(",")) {
			if (!name.isEmpty()) {
				Path file = Paths.get(name);
				Files.copy(file, folder.toPath().resolve(file.getFileName()));
			}
		}
		String model = System.getProperty("printer", "pj6");
		PocketJetPrinter printer = model.equals("none") ? null : new PocketJetPrinter(
				model.equals("pj3") ? PocketJetPrinter.POCKET_JET_3 : PocketJetPrinter.POCKET_JET_6, true);
		ActivityController<MainActivity> controller =
				PocketJetPrinter.launch(printer, System.getProperty("deny") == null);
		controller.pause().stop().destroy();

		System.out.println("== log");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrinterService")) {
			System.out.println(item.msg + (item.throwable == null ? "" : ": " + item.throwable));
		}
		System.out.println("== printer received");
		System.out.println(printer == null ? "(no printer)"
				: printer.received().length == 0 ? "(nothing)" : printer.describe());
		System.out.println("== ficha files left in " + folder);
		for (String name : folder.list((dir, n) -> n.startsWith("ficha"))) {
			System.out.println(name);
		}
		System.out.println("== status.txt");
		System.out.println(Files.readString(folder.toPath().resolve("status.txt")));
	}
}
