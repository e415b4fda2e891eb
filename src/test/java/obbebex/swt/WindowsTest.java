/*
 * Exercises the main window, message windows, send dialog, storage, tray and quit-time saving
 * through the running application's menus. A peer MessengerFacade runs in the same JVM on its own
 * home and port, adding each received message to got and each open notice to opened, which UI
 * steps read later. Because home() switches user.home for the whole JVM, each test starts its peer
 * before writing the application's home. Unread state is detected by comparing the tray image with
 * one saved earlier.
 */
package obbebex.swt;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.*;
import org.eclipse.swt.widgets.*;
import org.junit.Test;

import obbebex.*;

/** メインウィンドウ・付箋・送受信・保管箱・トレイ・終了時の保存を、動いている本体のメニューから試す。 */
public class WindowsTest {
	static final String NEW = "SWTMessageWindow.title.new", MENU = "SWTMainWindow.menu.";
	/**
	 * Filled by the peer's listener and read by steps; n and img pass a shell count and a tray
	 * image from one step to the next.
	 */
	final List<Message> got = new Vector<Message>(), opened = new Vector<Message>();
	int n;
	Image img;

	static Shell sh(String key) {
		return Harness.shell(Harness.text(key));
	}

	static void sel(String key) {
		Harness.select(Harness.main(), MENU + key);
	}

	static List<Shell> all(String key) {
		List<Shell> l = new ArrayList<Shell>();
		for (Shell s : Display.getCurrent().getShells()) if (s.getText().startsWith(Harness.text(key))) l.add(s);
		return l;
	}

	static Table table(String key) {
		return (Table) Harness.control(sh(key), Table.class, null);
	}

	static Text text(Shell s) {
		return (Text) Harness.control(s, Text.class, null);
	}

	static TrayItem tray() {
		// Index 0 of the system tray; the assertions treat it as the application's item.
		return Display.getCurrent().getSystemTray().getItem(0);
	}

	static void send(MessengerFacade f, String text) {
		Message m = new Message();
		m.message = text;
		try {
			f.send(m, f.getUsers());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 相手: 別の home の設定で port に立ち、target へ知らせる。 */
	MessengerFacade peer(int port, int target) throws Exception {
		// Writes the peer's settings into a fresh home before the facade is built; user.home stays
		// there until the caller's next home() call.
		Harness.home(0, "app.userName", "peer", "app.broadcastTargets", "127.0.0.1:" + target);
		MessengerFacade f = new MessengerFacade(new AppPreferences(new Policy()), new EventBroker());
		f.start(new LaunchConfiguration("p", "udp", port), new ServerListener() {
			public void onMessage(Message m) {
				got.add(m);
			}

			public void onOpenNotice(Message m) {
				opened.add(m);
			}
		});
		return f;
	}

	/** 新規・送信ダイアログ・相手への到着、受信・未読・表示・開封通知、不在応答、ログビューア。 */
	@Test
	public void sendAndReceive() throws Throwable {
		MessengerFacade peer = peer(43001, 43000);
		// user.home still names the peer's home here, so the script lands there; it copies its
		// first argument to v.sh.log, which the last assertion reads for the sent text.
		File viewer = new File(System.getProperty("user.home"), "v.sh");
		Files.write(viewer.toPath(), "cp \"$1\" \"$0.log\"".getBytes());
		viewer.setExecutable(true);
		// Each side broadcasts to the other's port: application 43000, peer 43001.
		Harness.home(43000, "app.broadcastTargets", "127.0.0.1:43001", "app.logViewerPath", viewer.getPath());
		try {
			Harness.run(() -> sel("file.message.new"), () -> {
				text(sh(NEW)).setText("hello");
				Harness.press(sh(NEW), "SWTMessageWindow.send");
			}, () -> {
				Table t = table("SWTSendDialog.title");
				assertEquals("peer", t.getItem(0).getText());
				t.select(0);
				Harness.press(sh("SWTSendDialog.title"), "SWTSendDialog.send");
				// Sending hides the send dialog instead of disposing it.
				assertFalse(sh("SWTSendDialog.title").getVisible());
			}, () -> {
				assertEquals("hello", got.get(0).message);
				img = tray().getImage();
				send(peer, "hi");
			}, () -> {
				assertEquals(Harness.text("SWTMessageStorage.pendingMark"), table("SWTMessageStorage.title").getItem(0).getText(3));
				// An unread message swaps the tray image; after display the saved image object
				// returns and one open notice reaches the peer.
				assertNotSame(img, tray().getImage());
				sel("file.message.display");
			}, () -> {
				assertEquals("hi", text(Harness.shell("peer (")).getText());
				assertEquals(1, opened.size());
				assertSame(img, tray().getImage());
				n = Display.getCurrent().getShells().length;
				sel("file.message.display");
			}, () -> {
				// With nothing unread, display opens no shell, so the count is unchanged.
				assertEquals(n, Display.getCurrent().getShells().length);
				// 未読が無いときのトレイのクリックはメインウィンドウを出す
				Harness.main().setMinimized(true);
				tray().notifyListeners(SWT.Selection, new Event());
				assertFalse(Harness.main().getMinimized());
				sel("file.openLog");
				sel("file.absenceMode");
			}, () -> {
				Harness.press(sh("SWTAbsenceDialog.title"), "SWTAbsenceDialog.absent");
				// Absent, the application answers the peer's again with the default absence
				// message.
				send(peer, "again");
			}, () -> assertEquals(Harness.text("AppPreferences.absenceMessage"), got.get(1).message));
		} finally {
			peer.quit();
		}
		assertTrue(new String(Files.readAllBytes(new File(viewer + ".log").toPath()), "UTF-8").contains("hello"));
	}

	/** 題名・位置の復元、起動時の不在、付箋セット、すべて最小化、一覧の次、メインウィンドウ、トレイのテスト項目、ビューア未設定のログ。 */
	@Test
	public void windowsAndTray() throws Throwable {
		MessengerFacade peer = peer(43004, 43002);
		Harness.home(43002, "app.absenceAtStartup", "true", "app.broadcastTargets", "127.0.0.1:43004", "app.userName", "me",
				"app.groupName", "grp", "app.window.main.x", "150", "app.window.main.y", "160", "app.window.main.width", "500",
				"app.window.main.height", "400");
		try {
			Harness.run(() -> {
				// The saved user and group names form the title, and the window.main settings the
				// bounds.
				assertEquals("me(grp) - Obbebex", Harness.main().getText());
				assertEquals(new Rectangle(150, 160, 500, 400), Harness.main().getBounds());
				assertEquals(SWT.MOD1 + 'N', Harness.find(Harness.main().getMenuBar(), Harness.text(MENU + "file.message.new")).getAccelerator());
				img = tray().getImage();
				Harness.select(Harness.main(), "Test system tray 1");
				assertNotSame(img, tray().getImage());
				// 通知画像のクリックは新着表示へ: 未読が無いので画像が戻る
				tray().notifyListeners(SWT.Selection, new Event());
				assertSame(img, tray().getImage());
				Harness.select(Harness.main(), "Test system tray 2");
				assertEquals("バルーンのテストです。", tray().getToolTip().getMessage());
				// Absence at startup makes the application answer x with the default absence
				// message, checked next; newStickiesSet opens three new windows.
				send(peer, "x");
				sel("file.message.newStickiesSet");
			}, () -> {
				assertEquals(Harness.text("AppPreferences.absenceMessage"), got.get(0).message);
				assertEquals(3, all(NEW).size());
				sel("window.minimizeAll");
			}, () -> {
				assertTrue(Harness.main().getMinimized());
				for (Shell s : all(NEW)) assertTrue(s.getMinimized());
				// nextInList restores and activates the first new window while the second stays
				// minimized.
				sel("window.nextInList");
			}, () -> {
				List<Shell> l = all(NEW);
				assertFalse(l.get(0).getMinimized());
				assertSame(l.get(0), Display.getCurrent().getActiveShell());
				assertTrue(l.get(1).getMinimized());
				// The mainWindow item is chosen from the note's own menu bar.
				Harness.select(l.get(0), MENU + "window.mainWindow");
				assertFalse(Harness.main().getMinimized());
				// No log viewer is configured here, so openLog shows an error dialog.
				sel("file.openLog");
			}, () -> Harness.press(sh("SWTMainWindow.openLog.error.title"), "SWTUtils.ok"));
		} finally {
			peer.quit();
		}
	}

	/** 起動構成のポートが使われていれば、ポート競合のエラーを出して終わる。 */
	@Test
	public void portTaken() throws Throwable {
		// Holding 43005 makes the launch configuration's port busy; the application must quit
		// after the error, or the second step fails.
		java.net.DatagramSocket taken = new java.net.DatagramSocket(43005);
		Harness.home(43005);
		try {
			Harness.run(() -> {
				Shell e = sh("SWTUtils.error");
				assertEquals(Harness.text("SWTMainWindow.quitBecauseOfPortCompetition"), ((Label) e.getChildren()[1]).getText());
				Harness.press(e, "SWTUtils.ok");
			}, () -> fail("still running"));
		} finally {
			taken.close();
		}
	}

	/** 保管箱の一覧とダブルクリック、ハンドラの例外のエラー表示、終了時の保存と次回起動での付箋の復元。 */
	@Test
	public void storageQuitAndError() throws Throwable {
		File dir = Harness.home(43003);
		// Two stored messages: bob's, and a pending one with port 99999, outside the valid range.
		Files.write(new File(dir, "storage.properties").toPath(), Arrays.asList("msg.count=2", "msg.0.userName=bob",
				"msg.0.message=saved", "msg.1.userName=bad", "msg.1.message=x", "msg.1.port=99999", "msg.1.pending=true"));
		File launch = new File(dir, "launch.properties");
		// A zero modification time lets the end of the test detect that quitting rewrote
		// launch.properties.
		launch.setLastModified(0);
		Harness.run(() -> sel("file.openStorage"), () -> {
			Table t = table("SWTMessageStorage.title");
			assertTrue(t.getShell().getVisible());
			assertEquals("bob", t.getItem(0).getText(1));
			assertEquals("saved", t.getItem(0).getText(2));
			t.select(0);
			// DefaultSelection acts as a double-click and opens bob's message window.
			t.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals("saved", text(Harness.shell("bob (")).getText());
			// 範囲外のポートへの開封通知で表示ハンドラが例外を投げる
			sel("file.message.display");
		}, () -> {
			boolean trace = false;
			// Any Label of the error dialog may hold the stack trace text.
			for (Control c : sh("SWTUtils.error").getChildren()) trace |= c instanceof Label && ((Label) c).getText().contains("Port out of range");
			assertTrue(trace);
			Harness.press(sh("SWTUtils.error"), "SWTUtils.ok");
			sel("file.message.new");
			text(sh(NEW)).setText("desk");
			// The new note and the moved main window are saved on quit; the second run must reopen
			// the note with its text.
			Harness.main().setLocation(120, 130);
		});
		assertTrue(launch.lastModified() > 0);
		String p = new String(Files.readAllBytes(new File(dir, "obbebex.properties").toPath()));
		assertTrue(p.contains("app.window.main.x=120") && p.contains("app.window.storage.x") && p.contains("app.window.send.x"));
		Harness.run(() -> assertEquals("desk", text(sh(NEW)).getText()));
	}
}
