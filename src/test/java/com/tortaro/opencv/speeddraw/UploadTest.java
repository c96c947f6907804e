/*
 * Robolectric tests of the upload offered after a run: an in-process SMTP server receives one mail
 * per drawn picture when the user answers yes. The tests check each mail's subject, text and PNG
 * width, that an empty user name opens settings first and that a closed port reports NOT OK, and
 * that answering no sends nothing.
 */
package com.tortaro.opencv.speeddraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private final Host host = new Host();
	private GreenMail server;

	@After
	public void stopServer() {
		// The server is started only by some tests.
		if (server != null)
			server.stop();
	}

	/** Starts an SMTP server on a free loopback port, sets the user name, and draws a run of two pictures. */
	private long[] startServerAndDraw() throws Exception {
		// Port 0 lets the server take a free loopback port, which is then read back for Utility.
		server = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		server.start();
		Utility.smtpPort = String.valueOf(server.getSmtp().getPort());
		// commit writes the name synchronously, so it is in place before the upload asks for it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Username", "Ann").commit();
		return ResultActivityTest.drawTwoPictures(host);
	}

	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Host.idle();
	}

	/** Waits until the upload's progress dialog closes, and gives its last message. */
	private static String uploadMessage() throws Exception {
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is captured before waiting, since a later dialog would change what
		// getLatestDialog returns.
		ResultActivityTest.waitFor(() -> !progress.isShowing());
		return ResultActivityTest.dialogMessage();
	}

	@Test
	public void yesMailsEachDrawnPicture() throws Exception {
		long[] scores = startServerAndDraw();
		answer(AlertDialog.BUTTON_POSITIVE);
		// The last message names the second picture, so both uploads ran in order.
		assertEquals("The Japanese Bridge upload OK. Please wait ...", uploadMessage());
		MimeMessage[] mails = server.getReceivedMessages();
		assertEquals(2, mails.length);
		String[] titles = { "La Grande Jatte", "The Japanese Bridge" };
		for (int i = 0; i < 2; i++) {
			assertEquals("Speed drawer user 'Ann' submitted", mails[i].getSubject());
			MimeMultipart parts = (MimeMultipart) mails[i].getContent();
			assertEquals("Category Art\n" + titles[i] + " score " + scores[i] + " time 2s",
					parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
			assertTrue(parts.getBodyPart(1).isMimeType("image/png"));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			parts.getBodyPart(1).getDataHandler().writeTo(png);
			// The PNG decodes to the width of the stored drawing, so the drawing itself is sent
			// and not the original picture.
			assertEquals(Utility.testMatrix[3][i].drawnBitmap.getWidth(),
					BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getWidth());
		}
	}

	@Test
	public void anEmptyUsernameAsksForItFirstAndNoServerGivesNotOk() throws Exception {
		// The socket takes a free port and closes it again, so nothing listens there and the send
		// fails.
		try (ServerSocket free = new ServerSocket(0)) {
			Utility.smtpPort = String.valueOf(free.getLocalPort());
		}
		ResultActivityTest.drawTwoPictures(host);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Without a user name, answering yes opens the settings screen first, and the upload
		// starts after it closes.
		Preferences prefs = host.startNext(Preferences.class);
		((EditTextPreference) prefs.findPreference("Username")).setText("Bo");
		prefs.finish();
		host.finishTop();
		assertEquals("The Japanese Bridge upload NOT OK. Please wait ...", uploadMessage());
	}

	@Test
	public void noSendsNothing() throws Exception {
		startServerAndDraw();
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Gives any background upload time to reach the server before checking that no mail
		// arrived.
		Thread.sleep(500);
		assertEquals(0, server.getReceivedMessages().length);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && !ShadowDialog.getLatestDialog().isShowing());
	}
}
