/*
 * Drives the YuwinScanner plugin with ScannerServiceStandIn registered as the scanner binder
 * service; its present call hands a code to the switched-on reader. scan shows a progress dialog,
 * turns the reader on and answers the first code, or closes with a toast when none comes. focus
 * arms scans that the scanner key broadcast starts. The boot receiver and a device with no scanner
 * service are covered too.
 */
package com.renvovia.plugins.scanner.yuwin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.IScannerService;
import android.hardware.Scanner;
import android.hardware.ScannerServiceStandIn;
import android.media.ToneGenerator;
import android.os.Looper;

import com.alrilix.phonegap.haierfwb.FwbActivity;

import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YuwinScannerTest {
	private final ScannerServiceStandIn reader = new ScannerServiceStandIn();

	private FwbActivity start(boolean withReader) {
		// The service is registered before the activity is built, so the plugin finds it when it
		// starts; without it the Scanner calls answer -1.
		if (withReader) {
			ShadowServiceManager.addBinderService("scanner", IScannerService.class, reader);
		}
		return Robolectric.buildActivity(FwbActivity.class).setup().get();
	}

	/**
	 * The progress dialog the plugin showed last.
	 */
	private static ProgressDialog dialog() {
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	private void read(String code) throws Exception {
		// present must return true, and idling then runs the delivery on the main looper.
		assertTrue(reader.present(code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanShowsTheDialogAndAnswersTheCodeWithABeep() throws Exception {
		FwbActivity activity = start(true);
		activity.exec("YuwinScanner", "scan", "s", "[]");
		assertTrue(dialog().isShowing());
		assertEquals("扫描中...", shadowOf(dialog()).getMessage().toString());
		assertTrue(reader.isOn());

		read("6901234567892");
		List<PluginResult> results = activity.getWebView().getResults("s");
		assertEquals(1, results.size());
		assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
		assertEquals("{\"text\":\"6901234567892\"}", results.get(0).getMessage());
		// The scan callback stays kept after the code.
		assertTrue(results.get(0).getKeepCallback());
		assertFalse(dialog().isShowing());
		// Answering closes the dialog and turns the reader off, and a beep plays.
		assertFalse(reader.isOn());
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
	}

	@Test
	public void noCodeWithinThreeSecondsClosesTheDialogWithAToast() throws Exception {
		FwbActivity activity = start(true);
		activity.exec("YuwinScanner", "scan", "s", "[]");
		// The dialog's timer is a java.util.Timer thread on real time: wait for its message.
		for (int i = 0; i < 50 && dialog().isShowing(); i++) {
			// Up to 50 rounds of 100 ms, five seconds in all.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(dialog().isShowing());
		assertEquals("未扫描到有效数据!", ShadowToast.getTextOfLatestToast());
		assertFalse(reader.isOn());
		// A timeout answers nothing to the page.
		assertTrue(activity.getWebView().getResults("s").isEmpty());
	}

	@Test
	public void scanKeyStartsScansThatAnswerTheFocusCallback() throws Exception {
		FwbActivity activity = start(true);
		// focus alone leaves the reader off.
		activity.exec("YuwinScanner", "focus", "f", "[]");
		assertFalse(reader.isOn());

		// SCANNER 1 does not turn the reader on; each SCANNER 0 does, and the code read then
		// answers the focus callback.
		activity.sendBroadcast(new Intent("com.android.keycode.scanner").putExtra("SCANNER", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(reader.isOn());

		for (String code : new String[] { "111", "222" }) {
			activity.sendBroadcast(new Intent("com.android.keycode.scanner").putExtra("SCANNER", 0));
			shadowOf(Looper.getMainLooper()).idle();
			read(code);
		}
		List<PluginResult> results = activity.getWebView().getResults("f");
		assertEquals(PluginResult.Status.NO_RESULT, results.get(0).getStatus());
		// Result 0 is NO_RESULT, 1 is 111 and 2 is 222: one result per code.
		assertEquals("{\"text\":\"222\"}", results.get(2).getMessage());
	}

	@Test
	public void bootStartsTheScannerUIService() {
		Application app = RuntimeEnvironment.getApplication();
		// The boot broadcast starts ScannerUIService.
		new PowerOnReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ScannerUIService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withoutTheScannerServiceCallsAnswerMinusOneAndScanDoesNotFail() {
		FwbActivity activity = start(false);
		Scanner scanner = new Scanner();
		// With no scanner service, start and stop answer -1, and scan still shows its dialog
		// without answering or throwing.
		assertEquals(-1, scanner.start());
		assertEquals(-1, scanner.stop());
		activity.exec("YuwinScanner", "scan", "s", "[]");
		assertTrue(dialog().isShowing());
		assertTrue(activity.getWebView().getResults("s").isEmpty());
		// Cancels the dialog that the scan left open.
		dialog().cancel();
	}
}
