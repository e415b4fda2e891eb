/*
 * Drives the running application's dialogs: each test prepares a home folder, then hands run a
 * chain of steps that Harness fires on the UI thread 0.7 s apart, so one step may stop inside a
 * modal dialog's event loop while the next, already scheduled, answers it. Steps find shells by
 * translated title, fill Text fields by position among a shell's direct children and press buttons
 * by message key. The static field c carries the preferences shell between steps, and run points
 * plain HTTP at port 44041, where help() starts the site server.
 */
package obbebex.swt;

import static obbebex.swt.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import jp.selnolio.tools.*;
import obbebex.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.Test;

/** ダイアログの仕事 */
public class DialogsTest {

	static final String C = "SWTConfigurationDialog.", OK = C + "ok", E = "SWTUtils.error";

	/**
	 * Lets steps throw checked exceptions; run wraps them in a RuntimeException, which
	 * Harness.Step records as the test's failure.
	 */
	interface S extends Runnable {
		void go() throws Exception;
		default void run() {
			try { go(); } catch (Exception e) { throw new RuntimeException(e); }
		}
	}

	/** HTTP はプロキシ :44041 へ */
	static void run(S... s) throws Throwable {
		// Cloning the whole set lets finally also undo the https proxy that Harness.run adds;
		// http.proxyHost is set first, so Harness.run keeps 44041.
		var o = (Properties) System.getProperties().clone();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "44041");
		try {
			Harness.run(s);
		} finally {
			System.setProperties(o);
		}
	}

	/**
	 * Only direct children count, unlike Harness.control; i indexes those of type t in getChildren
	 * order, and too few throws IndexOutOfBoundsException.
	 */
	static <T> T nth(Composite p, Class<T> t, int i) {
		return Arrays.stream(p.getChildren()).filter(t::isInstance).map(t::cast).toList().get(i);
	}

	static Text t(Shell s, int i) {
		return nth(s, Text.class, i);
	}

	static Shell sh(String k) {
		return shell(text(k));
	}

	static void ok(String k, String m) {
		// The dialog's second Label is taken as its message before OK closes it.
		assertEquals(m, nth(sh(k), Label.class, 1).getText());
		press(sh(k), "SWTUtils.ok");
	}

	static String fmt(String k, Object... a) {
		return MessageMap.getMessageMap().get(k, a);
	}

	static Object field(Object o, String n) throws Exception {
		Field f = o.getClass().getDeclaredField(n);
		f.setAccessible(true);
		return f.get(o);
	}

	static void menu(String k) {
		select(main(), "SWTMainWindow.menu." + k);
	}

	@Test
	public void firstStart() throws Throwable {
		String w = "SWTLaunchConfigEditDialog.wizard";
		File dir = home(0), d2;
		new File(dir, "obbebex.properties").delete();
		run(() -> {
			// After finding the wizard, the step reaches the main window through the default
			// button's first Selection listener, its enclosing object and callback field, then
			// sets broadcast targets.
			Shell s = sh(w);
			// 255.255.255.255 へ送らない
			((SWTMainWindow) field(field(s.getDefaultButton().getListeners(SWT.Selection)[0], "this$0"), "callback")).getAppPreferences().set("app.broadcastTargets", "127.0.0.1:1");
			t(s, 0).setText("a");
			// Port 0 draws the invalid-input error in the next step; the wizard stays open for the
			// retry with 44001.
			t(s, 1).setText("0");
			press(s, OK);
		}, () -> ok(E, text("SWTLaunchConfigEditDialog.invalid")), () -> {
			t(sh(w), 1).setText("44001");
			press(sh(w), OK);
		}, () -> {
			assertTrue(Files.readString(new File(dir, "launch.properties").toPath()).contains("port=44001"));
			// Binding 44001 fails while the application holds it, showing it listens on the saved
			// port.
			assertThrows(SocketException.class, () -> new DatagramSocket(44001));
		});
		// Cancel
		new File(d2 = home(0), "obbebex.properties").delete();
		run(() -> press(sh(w), C + "cancel"),
				() -> ok(w, fmt("SWTLaunchConfigEditDialog.canceledMessage", 0)), () -> {
					assertNotNull(main());
					assertFalse(new File(d2, "launch.properties").exists());
				});
	}

	/**
	 * Lambdas cannot assign locals, so the preferences shell is kept here across steps.
	 */
	static Shell c;

	@Test
	public void preferences() throws Throwable {
		home(44010, "app.userName", "taro");
		run(() -> menu("file.preference"), () -> {
			c = sh(C + "title");
			assertEquals("taro", t(c, 0).getText());
			t(c, 0).setText("jiro");
			// The new entry reuses 44010, the running port, so a conflict warning follows and list
			// row 1 shows it invalid.
			press(c, C + "add");
		}, () -> {
			Shell e = sh("SWTLaunchConfigEditDialog.title");
			t(e, 0).setText("b");
			t(e, 1).setText("44010");
			press(e, OK);
		}, () -> ok("SWTUtils.warning", fmt("SWTMainWindow.conflictDetected", "b", "udp")), () -> {
			assertEquals("b udp 44010 " + text(C + "invalid"), nth(c, org.eclipse.swt.widgets.List.class, 0).getItem(1));
			// The third Text is the auto-absence limit: x draws notNumber and keeps the dialog
			// open; 5 closes it and retitles the main window.
			t(c, 2).setText("x");
			press(c, OK);
		}, () -> ok(E, fmt(C + "notNumber", text(C + "app.autoAbsenceLimit"))), () -> {
			t(c, 2).setText("5");
			press(c, OK);
		}, () -> {
			assertTrue(c.isDisposed());
			assertEquals("jiro - Obbebex", main().getText());
		});
	}

	static String seen(MessengerFacade f) {
		return f.getUsers().get(0).message;
	}

	@Test
	public void absence() throws Throwable {
		String a = "SWTAbsenceDialog.title";
		for (int auto = 0; auto < 2; auto++) {
			home(44020, "app.broadcastTargets", "127.0.0.1:44020,127.0.0.1:44021", "app.autoAbsence", "" + (auto > 0), "app.autoAbsenceLimit", "1", "app.absenceMessage", "zzz");
			MessengerFacade p = new MessengerFacade(new AppPreferences(new Policy()), new EventBroker());
			p.start(new LaunchConfiguration("p", "udp", 44021), null);
			try {
				if (auto == 0) run(() -> menu("file.absenceMode"), () -> {
					t(sh(a), 0).setText("lunch");
					press(sh(a), "SWTAbsenceDialog.absent");
				}, () -> {
					assertEquals("lunch", seen(p));
					menu("file.absenceMode");
				}, () -> press(sh(a), "SWTAbsenceDialog.present"), () -> assertEquals("", seen(p)));
				// 自動退席
				else run(() -> {}, () -> {}, () -> {}, () -> {
					// Three empty steps delay this check 2.1 s past the first step, by which time
					// the peer already sees zzz; a mouse move then ends the automatic absence.
					assertEquals("zzz", seen(p));
					main().notifyListeners(SWT.MouseMove, new Event());
				}, () -> assertEquals("", seen(p)));
			} finally {
				p.quit();
			}
		}
	}

	@Test
	public void search() throws Throwable {
		File m = new File(home(44030), "migemo");
		m.mkdir();
		// The dictionary key sakura maps to a word the second note contains, so searching saku
		// finds that note only through the key prefix.
		Files.writeString(new File(m, "d.txt").toPath(), "sakura\t桜\n");
		var w = new ArrayList<Shell>();
		run(() -> {
			menu("file.message.newStickiesSet");
			for (Shell s : Display.getCurrent().getShells())
				if (s.getText().equals(text("SWTMessageWindow.title.new"))) w.add(s);
			t(w.get(0), 0).setText("apple");
			t(w.get(1), 0).setText("桜花");
			menu("file.message.search");
		}, () -> {
			Shell s = sh("SWTMessageSearch.title");
			var l = nth(s, org.eclipse.swt.widgets.List.class, 0);
			t(s, 0).setText("saku");
			press(s, "SWTMessageSearch.search");
			assertArrayEquals(new String[] {"桜花"}, l.getItems());
			l.select(0);
			l.notifyListeners(SWT.Selection, new Event());
			// 空の語
			t(s, 0).setText("");
			// An empty term keeps the earlier result instead of clearing the list.
			press(s, "SWTMessageSearch.search");
			assertEquals(1, l.getItemCount());
		}, () -> assertSame(w.get(1), Display.getCurrent().getActiveShell()));
	}

	@Test
	public void help() throws Throwable {
		File site = Files.createTempDirectory("site").toFile(), f = new File(site, "f");
		Files.writeString(f.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.out\"\n");
		f.setExecutable(true);
		File dir = home(44040, "app.fileManager.folder", f.getPath());
		// The first output byte means the server listens; it is the HTTP proxy on 44041 for the
		// feedback POST.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/site/SiteServer.java", "44041", site.getPath()).start();
		p.getInputStream().read(); // listening
		String q = "SWTMainWindow.qualityFeedback", send = q + ".send", k = "SWTQualityFeedbackSendAction.thanks";
		try {
			run(() -> menu("help.feedback"), () -> {
				((Text) control(sh(q), Text.class, null)).setText("hi");
				press(sh(q), send);
			}, () -> ok(k + ".title", text(k)), () -> {
				assertNull(sh(q));
				assertTrue(Files.readString(new File(site, "obbebex/feedback").toPath()).startsWith(text("SWTMainWindow.feedback.comment") + "=hi\nApplication=Obbebex\n"));
				// サイト停止
				p.destroyForcibly().waitFor();
				// With the server killed, sending fails with an error and the feedback dialog
				// stays open.
				menu("help.feedback");
			}, () -> press(sh(q), send), () -> press(sh(E), "SWTUtils.ok"), () -> {
				assertNotNull(sh(q));
				menu("help.openConfigFolder");
				select(main(), fmt("SWTMainWindow.menu.help.about", "Obbebex"));
			}, () -> {
				Shell s = shell(fmt("SWTMainWindow.about.title", "Obbebex"));
				String m = nth(s, Label.class, 1).getText();
				assertTrue(m, m.contains(Version.getVersionText()) && m.contains(Version.getBuildNumber()) && m.contains(InetAddressUtils.getHostName()));
				assertEquals(dir + "\n", Files.readString(new File(f + ".out").toPath()));
				press(s, "SWTUtils.ok");
			});
		} finally {
			p.destroy();
		}
	}
}
