/*
 * Checks the update flow against the site server run as a child process: startSite sends HTTPS
 * through the server's tunnel port and trusts only its generated key store, while plain HTTP
 * points at port 1. site() publishes version.properties for build 200 with either a direct archive
 * URL or a page redirecting to it, plus MD5 and SHA1 of a chosen text, so any text other than the
 * archive's content yields a hash mismatch. run() puts eleven idle steps before the caller's and
 * records whether the main window survived them.
 */
package obbebex.swt;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;

import javax.net.ssl.*;

import org.eclipse.swt.widgets.Label;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Update check through stubs/site as the HTTPS proxy (plain HTTP goes nowhere). */
public class UpdateCheckTest {

	private static final String PORT = "42010", TUNNEL = "42011", JAVA = System.getProperty("java.home") + "/bin/java";
	private static final String URL = "https://downloads.example/file/", TITLE = "ApplicationUpdateDownloaded.title", ERROR = "SWTUtils.error";
	private static Properties saved;
	private static File site;
	private static Process server;
	private static boolean alive;

	@BeforeClass
	public static void startSite() throws Exception {
		site = Files.createTempDirectory("site").toFile();
		server = new ProcessBuilder(JAVA, "stubs/site/SiteServer.java", PORT, site.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// readLine waits for the listening line, printed only after the server has written its key
		// store, so the file read below exists.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
		saved = (Properties) System.getProperties().clone();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", TUNNEL);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The server's key store becomes the default HTTPS trust, so connections in this JVM
		// accept its certificate.
		trust.init(KeyStore.getInstance(new File(site + ".p12"), "changeit".toCharArray()));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	@AfterClass
	public static void stopSite() {
		server.destroy();
		System.setProperties(saved);
	}

	/** type 0: archive URL, 1: page; hashes of hashed. */
	private static void site(int type, String hashed) throws Exception {
		new File(site, "obbebex").mkdir();
		new File(site, "file").mkdir();
		// k starts with a newline, giving one line per download.gtk.64 key; type 0 points the URL
		// at the archive, type 1 at the page.
		String k = "\ndownload.gtk.64.";
		Files.writeString(new File(site, "obbebex/version.properties").toPath(), "build.number=200\nversion.text=9.9" + k + "type=" + type + k + "url="
				+ URL + (type == 0 ? "obbebex_h.tgz" : "obbebex.html") + k + "md5={MD5}" + hex("MD5", hashed) + k + "sha1={SHA1}" + hex("SHA1", hashed));
		Files.writeString(new File(site, "file/obbebex.html").toPath(), "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0;URL=" + URL + "obbebex_h.tgz\">");
		Files.writeString(new File(site, "file/obbebex_h.tgz").toPath(), "archive");
	}

	private static String hex(String algorithm, String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(s.getBytes()));
	}

	/** steps after the check (5 s after start); the program must still run. */
	private static void run(Runnable... steps) throws Throwable {
		// Slots 0-10 stay no-ops, the caller's steps start at 11, the last slot checks liveness;
		// step 11 runs 1.5 + 11 × 0.7 = 9.2 s after run starts.
		Runnable[] all = Arrays.copyOf(new Runnable[11], 12 + steps.length);
		Arrays.fill(all, 0, 11, (Runnable) () -> {});
		System.arraycopy(steps, 0, all, 11, steps.length);
		// This runs before Harness's quit step, so an application that already exited leaves alive
		// false.
		all[all.length - 1] = () -> alive = Harness.main() != null;
		alive = false;
		Harness.run(all);
		assertTrue(alive);
	}

	/** Presses button in dialog titled key; returns its text. */
	private static String answer(String key, String button) {
		// The message is read before pressing, since the button closes the dialog.
		String text = ((Label) Harness.shell(Harness.text(key)).getChildren()[1]).getText();
		Harness.press(Harness.shell(Harness.text(key)), button);
		return text;
	}

	@Test
	public void checkForUpdatesSavesArchiveFromPage() throws Exception {
		site(0, "archive");
		File dir = Files.createTempDirectory("cfu").toFile();
		// A separate JVM runs CheckForUpdates from target/classes in the empty folder, with both
		// proxies and the trust store set by system properties.
		new ProcessBuilder(JAVA, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + PORT, "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + TUNNEL,
				"-Djavax.net.ssl.trustStore=" + site + ".p12", "-Djavax.net.ssl.trustStorePassword=changeit", "-cp",
				new File("target/classes").getAbsolutePath(), "obbebex.CheckForUpdates").directory(dir).inheritIO().start().waitFor();
		assertEquals("archive", Files.readString(new File(dir, "obbebex_h.tgz").toPath()));
	}

	@Test
	public void wrongHashAsksNothingAndRestartMenuIsRefused() throws Throwable {
		// Hashes of other do not match the archive content, so the file is saved under update but
		// no question appears.
		site(0, "other");
		File dir = Harness.home(42001);
		run(() -> {
			// downloaded, wrong hash: no question
			assertTrue(new File(dir, "update/obbebex_h.tgz").isFile());
			assertNull(Harness.shell(Harness.text(TITLE)));
			Harness.select(Harness.main(), "SWTMainWindow.menu.file.restart");
		}, () -> assertEquals("手動で再起動してください。", answer(ERROR, "SWTUtils.ok")));
	}

	@Test
	public void answerNoCachesUpdateAndNextStartAsksAgain() throws Throwable {
		site(1, "archive");
		File dir = Harness.home(42002);
		// Answering no records the downloaded file's path as app.updateCache.file in the same
		// home's settings.
		run(() -> answer(TITLE, "SWTUtils.no"));
		Properties p = new Properties();
		p.load(new FileInputStream(new File(dir, "obbebex.properties")));
		assertEquals("archive", Files.readString(new File(p.getProperty("app.updateCache.file")).toPath()));
		// 2nd start asks from the cache (archive removed); yes fails in a class folder
		new File(site, "file/obbebex_h.tgz").delete();
		run(() -> answer(TITLE, "SWTUtils.yes"), () -> assertTrue(answer(ERROR, "SWTUtils.ok").contains("IOException")));
	}
}
