/*
 * A plain stand-in for a USB Pocket JET printer, a device that can't be had here. It is a real
 * UsbDevice attached through Robolectric's ShadowUsbManager, and it keeps every byte the app sends
 * it, read on a thread of its own from Robolectric's ShadowUsbDeviceConnection.
 */
package com.jalnevel.printerservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PocketJetPrinter {
	public static final int POCKET_JET_3 = 0x3401;
	public static final int POCKET_JET_6 = 0x203f;

	private final UsbDevice device;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean unplugged;
	/** A jammed printer takes one byte and no more: the transfers that find it gone fail. */
	public boolean jammed;

	/** A printer with one interface and its bulk OUT endpoint, or with no interface at all. */
	public PocketJetPrinter(int productId, boolean withInterface) {
		UsbInterface printer = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printer.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(withInterface ? new UsbInterface[] { printer } : new UsbInterface[0]);
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04f9, productId, 0, 0, 0, null,
				"Pocket JET", "1.0", new UsbConfiguration[] { configuration }, null,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/**
	 * Launches MainActivity as Android does, with the printer attached when there is one, and
	 * answers its permission request as the system dialog would. The activity is left to the caller.
	 */
	public static ActivityController<MainActivity> launch(PocketJetPrinter printer, boolean granted) {
		if (printer != null) {
			UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
			shadowOf(manager).addOrUpdateUsbDevice(printer.device, false);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		if (printer != null) {
			MainActivity activity = controller.get();
			Thread reader = new Thread(() -> printer.read(activity));
			reader.start();
			activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
			shadowOf(Looper.getMainLooper()).idle();
			printer.unplugged = true;
			try {
				reader.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return controller;
	}

	/** Reads what the app sends until it is unplugged and all sent has been read. */
	private void read(MainActivity host) {
		InputStream in = null;
		boolean last;
		int waiting = 0;
		do {
			last = unplugged;
			try {
				if (in == null && host.connection != null) {
					in = shadowOf(host.connection).getOutgoingDataStream();
					if (jammed) {
						received.write(in.read());
						return;
					}
				}
				waiting = in == null ? 0 : in.available();
				if (waiting > 0) {
					byte[] bytes = new byte[waiting];
					received.write(bytes, 0, in.read(bytes));
				} else {
					Thread.sleep(5);
				}
			} catch (NullPointerException e) {
				in = null; // the interface is not claimed yet
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} while (!last || waiting > 0);
	}

	public byte[] received() {
		return received.toByteArray();
	}

	/** What was received, with control bytes shown by name. */
	public String describe() {
		StringBuilder text = new StringBuilder();
		for (byte b : received()) {
			switch (b) {
			case 27: text.append("[ESC]"); break;
			case '\r': text.append("[CR]"); break;
			case '\n': text.append("[LF]\n"); break;
			case 12: text.append("[FF]\n"); break;
			case 26: text.append("[SUB]"); break;
			default: text.append((char) (b & 0xff));
			}
		}
		return text.toString();
	}
}
