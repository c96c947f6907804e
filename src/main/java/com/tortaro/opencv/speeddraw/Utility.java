/*
 * Holds one test run's state in static fields that the app's screens share: the category, the
 * position of the current picture, that picture's image and title resources, and the clock, times
 * and scores. startTest resets a category's TestCase entries and selects its first picture.
 * nextTest advances to the category's last picture, and setTestResults stores a finished drawing
 * into the current entry. setCurrentTest copies the chosen entry's IDs into the public fields that
 * the screens read. sendMail posts a drawing as a two-part message through the SMTP host and port
 * set here, and openURL hands a link to whatever activity handles ACTION_VIEW.
 */
package com.tortaro.opencv.speeddraw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * State of the running test shared by the screens, the pictures of each category, and the
 * browser and mail helpers.
 */
public class Utility {
	public static boolean testJustStarted = false;
	/**
	 * Row of testMatrix for the current run; startTest sets it.
	 */
	public static int testCategoryID = 0;
	/**
	 * Position in that row. It is private, so only startTest and nextTest move it, and each of
	 * them then calls setCurrentTest.
	 */
	private static int testIndex = 0;
	/**
	 * Image and title of the current entry, copied from it by setCurrentTest; they stay 0 until
	 * the first startTest.
	 */
	public static int testResourceID;
	public static int testTextResourceID;
	// Background of the canvas while drawing.
	public static int matrixResourceID = R.drawable.matrix;
	/**
	 * Start of the current drawing's clock in milliseconds. DrawActivityTest moves it back by 2500
	 * and expects the clock to read 2s.
	 */
	public static long startTime;
	public static long testTime;
	/**
	 * Run totals; startTest sets both to zero.
	 */
	public static long totalScore;
	public static long totalTime;
	public static BitmapFactory.Options bmpOptions = new BitmapFactory.Options();

	// The SMTP server and the blog's mail address; by default this machine.
	public static String smtpHost = System.getProperty("speeddraw.smtp.host", "localhost");
	/**
	 * System properties can override these defaults at startup, and UploadTest reassigns smtpPort
	 * to reach its own server.
	 */
	public static String smtpPort = System.getProperty("speeddraw.smtp.port", "25");
	/**
	 * The same address is both the sender and the recipient of every mail.
	 */
	public static String blogMail = System.getProperty("speeddraw.blog.mail", "speeddraw@localhost");

	// One row per category, in the order of CategoryListActivity's elements.
	public static TestCase[][] testMatrix = {
		{ // Shapes
			new TestCase(R.drawable.curly, R.string.curly),
			new TestCase(R.drawable.flower, R.string.flower),
			new TestCase(R.drawable.butterfly, R.string.butterfly),
			new TestCase(R.drawable.gears, R.string.gears),
			new TestCase(R.drawable.rio, R.string.rio),
			new TestCase(R.drawable.windy, R.string.windy),
			new TestCase(R.drawable.complex, R.string.complex),
			new TestCase(R.drawable.dragon, R.string.dragon),
			new TestCase(R.drawable.mask, R.string.mask),
			new TestCase(R.drawable.mouth, R.string.mouth)
		},
		{ // Fruit
			new TestCase(R.drawable.apple, R.string.apple),
			new TestCase(R.drawable.orange, R.string.orange),
			new TestCase(R.drawable.pear, R.string.pear),
			new TestCase(R.drawable.banana, R.string.banana),
			new TestCase(R.drawable.avocado, R.string.avocado),
			new TestCase(R.drawable.watermelon, R.string.watermelon),
			new TestCase(R.drawable.strawberry, R.string.strawberry),
			new TestCase(R.drawable.coconut, R.string.coconut),
			new TestCase(R.drawable.grapes, R.string.grapes),
			new TestCase(R.drawable.pinapple, R.string.pinapple)
		},
		{ // Landmarks
			new TestCase(R.drawable.big_ben, R.string.big_ben),
			new TestCase(R.drawable.empire_state_building, R.string.empire_state_building),
			new TestCase(R.drawable.eiffel_tower, R.string.eiffel_tower),
			new TestCase(R.drawable.sphinx, R.string.sphinx),
			new TestCase(R.drawable.mount_rushmore, R.string.mount_rushmore),
			new TestCase(R.drawable.leaning_tower_of_pisa, R.string.leaning_tower_of_pisa),
			new TestCase(R.drawable.great_wall_of_china, R.string.great_wall_of_china),
			new TestCase(R.drawable.taj_mahal, R.string.taj_mahal),
			new TestCase(R.drawable.sydney_opera_house, R.string.sydney_opera_house),
			new TestCase(R.drawable.stonehenge, R.string.stonehenge)
		},
		{ // Art
			new TestCase(R.drawable.la_grande_jatte, R.string.la_grande_jatte),
			new TestCase(R.drawable.the_japanese_bridge, R.string.the_japanese_bridge),
			new TestCase(R.drawable.persistence_of_memory, R.string.persistence_of_memory),
			new TestCase(R.drawable.sleeping_gypsy, R.string.sleeping_gypsy),
			new TestCase(R.drawable.mona_lisa, R.string.mona_lisa),
			new TestCase(R.drawable.the_scream, R.string.the_scream),
			new TestCase(R.drawable.the_kiss, R.string.the_kiss),
			new TestCase(R.drawable.sunflower, R.string.sunflower),
			new TestCase(R.drawable.guernica, R.string.guernica)
		},
		{ // People
			new TestCase(R.drawable.obama, R.string.obama),
			new TestCase(R.drawable.richard_branson, R.string.richard_branson),
			new TestCase(R.drawable.abraham_lincoln, R.string.abraham_lincoln),
			new TestCase(R.drawable.elvis_presley, R.string.elvis_presley),
			new TestCase(R.drawable.einstein, R.string.einstein),
			new TestCase(R.drawable.bjorn_borg, R.string.bjorn_borg),
			new TestCase(R.drawable.bill_gates, R.string.bill_gates),
			new TestCase(R.drawable.marilyn_monroe, R.string.marilyn_monroe),
			new TestCase(R.drawable.mohammed_ali, R.string.mohammed_ali),
			new TestCase(R.drawable.michael_jackson, R.string.michael_jackson),
			new TestCase(R.drawable.robert_de_niro, R.string.robert_de_niro)
		},
		{ // Transport
			new TestCase(R.drawable.corvette, R.string.corvette),
			new TestCase(R.drawable.cobra, R.string.cobra),
			new TestCase(R.drawable.bentley, R.string.bentley),
			new TestCase(R.drawable.bmw_sports, R.string.bmw_sports),
			new TestCase(R.drawable.mercedes_sports, R.string.mercedes_sports),
			new TestCase(R.drawable.lamorghini, R.string.lamorghini),
			new TestCase(R.drawable.jaguar_etype, R.string.jaguar_etype),
			new TestCase(R.drawable.ferarri, R.string.ferrari),
			new TestCase(R.drawable.porsche, R.string.porsche),
			new TestCase(R.drawable.vw_beetle, R.string.vw_beetle)
		}
	};

	/**
	 * Clears the time, score and bitmap of every entry in the row, so a repeated run holds no
	 * stale results, and then selects the first picture. categoryID must be 0 to 5, or the array
	 * access throws.
	 */
	public static void startTest(int categoryID) {
		testCategoryID = categoryID;
		testIndex = 0;
		totalScore = 0;
		totalTime = 0;
		for (TestCase t : testMatrix[categoryID]) {
			t.drawTime = 0;
			t.score = 0;
			t.drawnBitmap = null;
		}
		setCurrentTest();
	}

	/** Moves to the next picture of the category; false after the last one. */
	public static boolean nextTest() {
		// Example: the Fruit row has 10 entries, so at testIndex 9 the check 10 >= 10 returns
		// false and the index stays on the last picture.
		if (testIndex + 1 >= testMatrix[testCategoryID].length)
			return false;
		testIndex++;
		setCurrentTest();
		return true;
	}

	/**
	 * Screens read only the copied IDs, so this must run every time testIndex or testCategoryID
	 * changes.
	 */
	private static void setCurrentTest() {
		TestCase t = testMatrix[testCategoryID][testIndex];
		testResourceID = t.resourceID;
		testTextResourceID = t.textResourceID;
	}

	/**
	 * Writes to the entry at the current position, so it must come before nextTest moves on.
	 */
	public static void setTestResults(long drawTime, long score, Bitmap drawn) {
		TestCase t = testMatrix[testCategoryID][testIndex];
		t.drawTime = drawTime;
		t.score = score;
		t.setBitmap(drawn);
	}

	/**
	 * Android throws ActivityNotFoundException if no installed app handles the link.
	 */
	public static void openURL(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Mails one drawing to the blog; returns "OK", or the failure's text. */
	public static String sendMail(Context context, String subject, String category, String title,
			long score, long drawTime, String text, Bitmap drawn) {
		// Any failure, from address parsing to the SMTP exchange, is caught and returned as the
		// exception's text, so the caller gets a string in every case.
		try {
			// A new Properties and Session are built on each call, so a change to smtpHost or
			// smtpPort applies to the next mail.
			Properties props = new Properties();
			props.put("mail.smtp.host", smtpHost);
			props.put("mail.smtp.port", smtpPort);
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(blogMail));
			message.setRecipients(Message.RecipientType.TO, blogMail);
			message.setSubject(subject);

			MimeBodyPart textPart = new MimeBodyPart();
			// The body is "Category <category>", a newline, and then the given text; for example
			// "Category Art\n" followed by the title, score and time line.
			textPart.setText("Category " + category + "\n" + text);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// The quality 100 is ignored for PNG, which is lossless; the whole encoded image is
			// held in memory.
			drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
			MimeBodyPart imagePart = new MimeBodyPart();
			// ByteArrayDataSource carries the MIME type, so the part reads as image/png, and
			// setFileName names the attachment after the picture's title.
			imagePart.setDataHandler(new DataHandler(new ByteArrayDataSource(png.toByteArray(), "image/png")));
			imagePart.setFileName(title + ".png");
			// This constructor makes a multipart/mixed message, so the text and the image arrive
			// as body parts 0 and 1.
			message.setContent(new MimeMultipart(textPart, imagePart));

			// Opens a connection to the configured server for this one message and blocks until
			// the server accepts or refuses it.
			Transport.send(message);
			return "OK";
		} catch (Exception e) {
			return e.toString();
		}
	}
}
