package com.elrador.cwConfigurator;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, on Robolectric: does what the app's native part and the system do with a stand-in CW01R66
 * and one other device attached. Run it with `mvn -q test -Dtest=UsbHelperExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbHelperExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The first device has the path CW01R66 and the helper's match. The second differs in
		// product id and name, so scan is expected to skip it.
		UsbDevice device = UsbHelperTest.attach(UsbHelperTest.CW01R66, 0x3101, "CW01R66");
		UsbHelperTest.attach("/dev/bus/usb/001/003", 0x0001, "Other");
		UsbHelper helper = UsbHelper.init(context);
		System.out.println("usbDevices: " + Arrays.toString(UsbHelper.usbDevices(context)));
		System.out.println("scan: " + helper.scan());
		// Permission is granted before the second scan, so that scan opens the device and sets
		// both endpoints that are printed.
		UsbHelperTest.answer(helper, device, true);
		System.out.printf("scan: %d, send 0x%02x, receive 0x%02x%n", helper.scan(),
				helper.endpointSend.getAddress(), helper.endpointReceive.getAddress());
	}
}
