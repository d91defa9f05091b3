/*
 * Tests UsbHelper against USB devices registered with Robolectric's UsbManager shadow. attach
 * builds a device and registers it without permission. answer plays the system's permission reply
 * back through the helper's own PendingIntent. Together they drive the results the tests expect
 * from scan: -1 with no matching device, 1 while permission is pending, -2 after a denial and 2
 * once the device is open. A last test checks that the generated resource ids resolve to the
 * expected entry names.
 */
package com.elrador.cwConfigurator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbHelperTest {

	/**
	 * Path of the device the helper is expected to match; the other attached devices use different
	 * paths.
	 */
	static final String CW01R66 = "/dev/bus/usb/001/002";
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Stands in for a USB device: attaches a descriptor of vendor 0x04D8 whose interface 0 holds a bulk
	 * OUT endpoint (0x01) and a bulk IN endpoint (0x81).
	 */
	static UsbDevice attach(String name, int productId, String productName) {
		// Interface class 255 is the USB vendor-specific class.
		UsbInterface intf = new UsbInterface(0, 0, null, 255, 0, 0);
		intf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { intf });
		UsbDevice device = new UsbDevice.Builder(name, 0x4D8, productId, 0, 0, 0, null, productName, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return null;
					}
				});
		// The false flag registers the device without permission, so the helper has to request it
		// and wait for answer.
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
		return device;
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** The system's answer to the helper's permission request. */
	static void answer(UsbHelper helper, UsbDevice device, boolean granted) throws Exception {
		if (granted) {
			usbManager().grantPermission(device);
		}
		// The fill-in intent carries the device and the grant flag as the extras of a permission
		// broadcast.
		helper.permissionIntent.send(helper.ctx, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		// Idling the main looper runs the pending broadcast delivery, so the answer is handled
		// before the caller's next scan.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initHearsItsOwnAnswerAndDenialIsKept() throws Exception {
		UsbDevice device = attach(CW01R66, 0x3101, "CW01R66");
		UsbHelper helper = UsbHelper.init(context);
		assertSame(helper, UsbHelper.thisHelper);
		assertEquals(1, helper.scan());
		// A repeated scan while the answer is outstanding must still report 1.
		assertEquals(1, helper.scan());
		answer(helper, device, false);
		// Once denied, scan reports -2 instead of the pending 1.
		assertEquals(-2, helper.scan());
	}

	@Test
	public void permissionGrantedOpensTheDevice() throws Exception {
		UsbDevice device = attach(CW01R66, 0x3101, "CW01R66");
		UsbHelper helper = UsbHelper.init(context);
		helper.scan();
		answer(helper, device, true);
		// After the grant, the connection is open and the endpoints are interface 0's OUT (0x01)
		// and IN (0x81).
		assertEquals(2, helper.scan());
		assertNotNull(helper.connection);
		assertEquals(0x01, helper.endpointSend.getAddress());
		assertEquals(0x81, helper.endpointReceive.getAddress());
	}

	@Test
	public void scanReportsNoMatchThenFindsALaterDevice() {
		UsbHelper helper = UsbHelper.init(context);
		assertEquals(-1, helper.scan());
		attach("/dev/bus/usb/001/003", 0x0001, "Other");
		// This device has the right product id but no product name, and the test expects it not to
		// match either.
		attach("/dev/bus/usb/001/004", 0x3101, null);
		assertEquals(-1, helper.scan());
		attach(CW01R66, 0x3101, "CW01R66");
		assertEquals(1, helper.scan());
	}

	@Test
	public void usbDevicesNamesEachAttachedDevice() {
		assertEquals(0, UsbHelper.usbDevices(context).length);
		attach(CW01R66, 0x3101, "CW01R66");
		attach("/dev/bus/usb/001/003", 0x0001, "Other");
		String[] names = UsbHelper.usbDevices(context);
		// Sorting makes the check independent of the order the names come back in.
		Arrays.sort(names);
		assertArrayEquals(new String[] { CW01R66, "/dev/bus/usb/001/003" }, names);
	}

	@Test
	public void rIdsNameTheAppsResources() {
		int[] ids = { R.drawable.icon, R.layout.splash, R.string.fatal_error_msg, R.string.ministro_needed_msg,
				R.string.ministro_not_found_msg, R.string.unsupported_android_version };
		String[] names = { "icon", "splash", "fatal_error_msg", "ministro_needed_msg", "ministro_not_found_msg",
				"unsupported_android_version" };
		for (int i = 0; i < ids.length; i++) {
			// Each id must resolve to the entry name at the same index.
			assertEquals(names[i], context.getResources().getResourceEntryName(ids[i]));
		}
	}
}
