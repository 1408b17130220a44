/*
 * Prints a text file to a USB printer and records the outcome. onCreate picks a USB device and
 * asks the user for permission to use it. mUsbReceiver gets the answer; on a grant it connects and
 * calls print, which sends an initialise command, then the first "ficha" file from the shared
 * directory line by line, then a final page feed. Each path sets the static STATUS and finishes
 * the activity, and onDestroy closes the connection and writes STATUS to status.txt.
 */
package com.jalnevel.printerservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;

public class MainActivity extends Activity {
	private static final String TAG = "PrinterService";
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	private static final String USB_FILES_DIR = Environment.getExternalStorageDirectory().getPath() + "/mutualidade/";
	/**
	 * Holds 0 on success or one of the ERROR_ codes; onDestroy writes it, so each path that
	 * finishes the activity must set it first.
	 */
	private static int STATUS;
	
	/**
	 * Sent after every printed line, because readLine strips the line terminators from the file
	 * text.
	 */
	private static final byte[] LINE_BREAK = new byte[] {'\r', '\n' };
	
	private static final int POCKET_JET_3 = 0x3401;
	private static final int POCKET_JET_6 = 0x203f;
	private static final int ERROR_DEVICE_NOT_FOUND = 10;
	private static final int ERROR_DEVICE_CONNECTION = 20;
	private static final int ERROR_PRINTING = 30;
	static final byte ESC = 27;
	private static final byte FF = 12;
	private static final byte SUB = 26;
	
	/**
	 * A file line whose trimmed text equals this marker sends a mid-job page feed instead of being
	 * printed as text.
	 */
	private static final String PAGE_FEED = "#!pagefeed";

	UsbManager manager;
    UsbDevice device;
    UsbDeviceConnection connection;
    UsbInterface intfDevice;
	UsbEndpoint endpoint;
	
	/**
	 * Handles the answer to the permission request made in onCreate; each branch that reaches a
	 * result calls finish, which leads to onDestroy saving STATUS.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) {
	            synchronized (this) {
	                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        if (device != null) {
                            Log.i(TAG, "Connecting");
                            if (connectToDevice()) {
                            	// print depends on connection and endpoint, which connectToDevice
                            	// has just set.
                            	if (print()) {
                                    STATUS = 0;
                                    Log.i(TAG, "PRINT SUCESSFUL");
	                        	} else {
                                    STATUS = ERROR_PRINTING;
                                    Log.i(TAG, "ERROR_PRINTING");
                                }

                                finish();
                            } else {
                                STATUS = ERROR_DEVICE_CONNECTION;
                                Log.i(TAG, "ERROR_DEVICE_CONNECTION");
                                finish();
                            }
                        }
                    } else {
                        STATUS = ERROR_DEVICE_CONNECTION;
                        Log.d(TAG, "permission denied for device " + device);
                        finish();
                    }
                }
            }
        }
    };
    
	/**
	 * An open connection is reused and reported as connected without being checked again.
	 * Otherwise interface 0 and its endpoint 0 are used as the print channel, and the result is
	 * false if openDevice returns null, claimInterface fails or anything throws.
	 */
	private boolean connectToDevice() {

		boolean connected = true;
		
		if (connection == null) {
			try {

				if (intfDevice == null){
					intfDevice  = device.getInterface(0);
				}

				if (endpoint == null) {
					endpoint = intfDevice.getEndpoint(0);
				}

				connection = manager.openDevice(device);
				connected = connection != null;

				if (connection != null) {

					// The true argument forces the claim, detaching any kernel driver that holds
					// the interface.
					connected = connection.claimInterface(intfDevice, true);

					Log.i(TAG, "Connected:" + connected);
				}
			} catch (Exception e) {
				connected = false;
				Log.i(TAG, "Erro ao conectar impressora", e);
			}
		}
		return connected;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        listUSBDevices();
    	// The receiver is registered before the permission request so the broadcast that answers
    	// it is not missed.
    	IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);
        
        if (device != null) {
            // The answer arrives as an ACTION_USB_PERMISSION broadcast, which mUsbReceiver
            // handles.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        	manager.requestPermission(device, mPermissionIntent);
        } else {
            STATUS = ERROR_DEVICE_NOT_FOUND;
            Log.i(TAG, "ERROR_DEVICE_NOT_FOUND");
            finish();
        }
	}
	    
    // The last device in the list becomes the printer device.
    private StringBuffer listUSBDevices() {
        // No vendor or product ID is checked, and which device comes last depends on HashMap
        // iteration order. With no devices attached, device stays null and onCreate reports
        // ERROR_DEVICE_NOT_FOUND.
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<String> deviceIterator = deviceList.keySet().iterator();
        
        StringBuffer msg = new StringBuffer();
        msg.append("Device list:");
        
        while(deviceIterator.hasNext()) {
        	String deviceName = deviceIterator.next();
        	device = deviceList.get(deviceName);
            
        	Log.i(TAG, device.getDeviceName());
              
            msg.append("Device: " + device.getDeviceName() + "\n");
            msg.append("Vendor ID: " + device.getVendorId() + "\n");
            msg.append("Product ID: " + device.getProductId() + "\n");
        }
        
        Log.i(TAG, msg.toString());
        return msg;
	}

    private boolean print() {
		try {
			Log.i(TAG, "Printing");

			Log.i(TAG, "Initialising");
            // escape('@') yields the two bytes {27, 64}.
            byte [] out = escape('@');
            // The 200 ms timeout applies to every transfer, and a short or failed transfer fails
            // the print.
            if (connection.bulkTransfer(endpoint, out, out.length, 200) != out.length) throw new IOException("Transfer failed");


            // Only the product ID is compared. Product 0x203f also gets ESC 'i' 'S', while 0x3401
            // and any other product get nothing extra.
            if (POCKET_JET_6 == device.getProductId()) {
				Log.i(TAG, "Pocket JET 6");
				out = sendPrinterStatus(); 
				if (connection.bulkTransfer(endpoint, out, out.length, 200) != out.length) throw new IOException("Transfer failed");


			} else if(POCKET_JET_3 == device.getProductId()) {
				Log.i(TAG, "Pocket JET 3");
            }
 
            Log.i(TAG, "Printing data");            
            Log.i(TAG, "Printing text");     
			
			File fileToPrint = getFileToPrint();
			if(fileToPrint != null){
			    LineNumberReader r = new LineNumberReader(new FileReader(fileToPrint));
			    String line;
			    while((line = r.readLine()) != null) {
		    		// Trimming lets the marker match even with surrounding spaces.
		    		if(PAGE_FEED.equals(line.trim())){
		    			out = pageFeed(false);
			            if (connection.bulkTransfer(endpoint, out, out.length, 200) != out.length) throw new IOException("Transfer failed");
		    		} else {
		    			// getBytes uses the platform default charset, so non-ASCII text is encoded
		    			// however the device defaults.
		    			byte[] lineBytes = line.getBytes();
		    			if (connection.bulkTransfer(endpoint, lineBytes, lineBytes.length, 200) != lineBytes.length) throw new IOException("Transfer failed");
			            if (connection.bulkTransfer(endpoint, LINE_BREAK, LINE_BREAK.length, 200) != LINE_BREAK.length) throw new IOException("Transfer failed");
		    		}
			    }
			    
			    r.close();
			    // The file is deleted only after every line was sent. A failed transfer throws
			    // first, so the file stays for a later run.
			    fileToPrint.delete();
			    
			}else{
				Log.i(TAG, "File not found");
			}
 
			Log.i(TAG, "Feeding");
			// The closing feed {'\r', FF, SUB} is sent even when no file was found.
			out = pageFeed(true);
        	if (connection.bulkTransfer(endpoint, out, out.length, 200) != out.length) throw new IOException("Transfer failed");
	        
            // Having no file counts as failure, so the receiver stores ERROR_PRINTING although
            // every transfer succeeded.
            return fileToPrint != null;
		} catch (Exception e) {
			Log.e(TAG, "Error on printing", e);
		}

		return false;
	}

    /**
     * For example, escape('@') returns {27, 64}.
     */
    public byte[] escape(int command) {
        return new byte[]{ESC , (byte) command};
    }
   
    private byte[] sendPrinterStatus() {
    	return new byte[]{ESC, 'i', 'S'};
    }
	
    /**
     * The last flag adds SUB after the carriage return and form feed. Mid-job feeds send only
     * {'\r', FF}.
     */
    private byte[] pageFeed(boolean last) {
    	return last ? new byte[]{'\r', FF, SUB} : new byte[]{'\r', FF};
    }
	

    /**
     * Returns the first matching name in whatever order File.list gives. If the directory is
     * missing, list returns null and the length access throws, which print turns into a false
     * result.
     */
    private File getFileToPrint() throws Exception{
    	File dirPrint = new File(USB_FILES_DIR);
    	
    	FilenameFilter fileFilter = new FilenameFilter() {
    		@Override
    		public boolean accept(File dir, String name) {
    			return name.startsWith("ficha");
    		}
    	};
    	
    	String[] files = dirPrint.list(fileFilter);
    	if(files.length > 0){
    		return new File(dirPrint, files[0]);
    	}
    	return null;
    }

    @Override
    protected void onDestroy() {
        // The connection is released before saveStatus runs. STATUS was already set by the path
        // that called finish.
        closeConnection();

		saveStatus();
		unregisterReceiver(mUsbReceiver);
		Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

	/**
	 * Setting connection to null makes a later connectToDevice open the device again instead of
	 * reusing a closed connection.
	 */
	private void closeConnection() {
		if (connection != null) {
            connection.releaseInterface(intfDevice);

            connection.close();

            Log.i(TAG, "Connection closed.");
            connection = null;
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Overwrites status.txt with one line such as "status=20" after a connection error. Write
	 * failures are only logged.
	 */
	private void saveStatus() {
		try {
			File statusFile = new File(USB_FILES_DIR + "status.txt");
			FileWriter fstream = new FileWriter(statusFile);
			fstream.write("status="+ STATUS);
			fstream.flush();
			fstream.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "Error on save status", e);
		}
	}
}
