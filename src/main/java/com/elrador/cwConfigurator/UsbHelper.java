/*
 * Finds one particular USB device, asks the user for permission to use it, and opens it for
 * transfers. init builds the shared instance, creates the permission PendingIntent and registers
 * the receiver, so it must run before scan. scan starts the request, the answer arrives later in
 * the receiver, and progress is kept in found, which scan then reports. usbDevices separately
 * lists the names of all attached devices.
 */
package com.elrador.cwConfigurator;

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

import java.util.HashMap;
import java.util.Iterator;

public class UsbHelper {

	// 0: not scanned yet, 1: permission requested, 2: device opened,
	// -1: no matching device, -2: permission denied
	int found;

	PendingIntent permissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	Context ctx;
	UsbDeviceConnection connection;
	UsbEndpoint endpointSend, endpointReceive;
	public static UsbHelper thisHelper = null;

	public static UsbHelper init(Context context) {

		thisHelper = new UsbHelper();
		thisHelper.found = 0;

		thisHelper.ctx = context;

		// The intent is limited to this app's package, so only its own receiver gets the
		// permission reply.
		thisHelper.permissionIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), 0);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(thisHelper.usbReceiver, filter);

		return thisHelper;
	}

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						UsbManager m = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
						// If the device is absent or permission is not held, found stays 1 and
						// scan keeps returning 1.
						if (device != null && m.hasPermission(device)) {
							UsbInterface intf = device.getInterface(0);

							// Interface 0 must have at least two endpoints: the first is used for
							// sending, the second for receiving.
							endpointSend = intf.getEndpoint(0);
							endpointReceive = intf.getEndpoint(1);

							connection = m.openDevice(device);

							if (connection != null) {
								// Passing true detaches any kernel driver bound to the interface.
								connection.claimInterface(intf, true);
								found = 2;
							}
							else {
								// Busy or unplugged: the next scan() looks for the device again.
								found = 0;
							}
						}
					}
					else {
						found = -2;
					}
				}
			}
		}
	};



	public int scan() {

		// Any nonzero state, including -2, is returned as is; no new permission request is
		// made after a match, unless the device then failed to open.
		if (found!=0)  { return found; }

		UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// This local shadows the field, so when nothing matches the field stays 0, -1 is returned
		// and the next call searches again.
		int found = -1;
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			// All three of vendor id, product id and product name must agree; a null product name
			// fails equals without throwing.
			if ((device.getVendorId() == 0x4D8) && (device.getProductId() == 0x3101)
					&& ("CW01R66".equals(device.getProductName())))
			{
				this.found = 1;

				usbManager.requestPermission(device, permissionIntent);

				return 1;
			}
		}

		return found;
	}

	public static String [] usbDevices(Context c) {
		UsbManager usbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		// Sized to the map, so no devices gives an empty array; slots fill in iteration order.
		String [] deviceNames = new String[deviceList.size()];
		int i = 0;
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			deviceNames[i++] = device.getDeviceName();
		}
		return deviceNames;
	}
}
