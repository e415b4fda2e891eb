/*
 * Runs the real main window in-process for UI tests. home() makes a fresh user.home holding
 * settings and an optional launch configuration; run() schedules the first Step on the display
 * timer, then calls SWTMainWindow.main, which returns when the application ends. Each Step
 * schedules its successor 0.7 s ahead before running its own Runnable, and the one past the last
 * selects the quit menu. Step failures go to a shared static list whose first entry run rethrows
 * after main returns; a 90 s timer disposes every shell as a timeout.
 */
package obbebex.swt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.selnolio.tools.MessageMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * テスト用: 利用者の home を用意し、本物の SWTMainWindow.main を動かしてメニューを選ぶ。
 */
public class Harness {

	/**
	 * Cleared by each run, so runs must not overlap; a failed step does not stop later ones.
	 */
	private static final List<Throwable> failures = new ArrayList<Throwable>();

	/** 新しい home を user.home にし、設定と起動設定(ポートがあれば)を書く。keyValues は設定のキーと値の組。 */
	public static File home(int port, String... keyValues) throws IOException {
		File home = Files.createTempDirectory("obbebex").toFile();
		System.setProperty("user.home", home.getPath());
		File dir = new File(home, ".obbebex");
		dir.mkdirs();
		Properties p = new Properties();
		// Set before the pairs, so a caller's app.broadcastTargets replaces it; an odd count of
		// keyValues throws ArrayIndexOutOfBoundsException.
		p.setProperty("app.broadcastTargets", "127.0.0.1:1");
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		store(p, new File(dir, "obbebex.properties"));
		// Port 0 or less writes no launch.properties.
		if (port > 0) {
			Properties l = new Properties();
			l.setProperty("launch.count", "1");
			l.setProperty("launch.0.name", "test");
			l.setProperty("launch.0.protocol", "udp");
			l.setProperty("launch.0.port", Integer.toString(port));
			l.setProperty("launch.0.valid", "true");
			store(l, new File(dir, "launch.properties"));
		}
		// Returns the .obbebex folder, not the home itself.
		return dir;
	}

	static void store(Properties p, File f) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	/** 各手順を 0.7 秒おきに UI スレッドで動かしながら main を実行し、最後に終了メニューを選ぶ。 */
	public static void run(final Runnable... steps) throws Throwable {
		failures.clear();
		// 更新確認も含め、この機械の外へは何も送らない。
		if (System.getProperty("http.proxyHost") == null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "1");
		}
		if (System.getProperty("https.proxyHost") == null) {
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "1");
		}
		final Display display = Display.getDefault();
		// Step 0 fires 1.5 s on, once main's event loop runs; step i follows at about 1.5 + 0.7 ×
		// i s.
		display.timerExec(1500, new Step(steps, 0));
		display.timerExec(90000, new Runnable() {
			public void run() {
				failures.add(new AssertionError("timed out"));
				for (Shell s : display.getShells()) s.dispose();
			}
		});
		SWTMainWindow.main(new String[0]);
		// Only the first recorded failure is thrown.
		if (!failures.isEmpty()) throw failures.get(0);
	}

	private static class Step implements Runnable {
		private final Runnable[] steps;
		private final int index;

		Step(Runnable[] steps, int index) {
			this.steps = steps;
			this.index = index;
		}

		public void run() {
			// 次の手順を先に予約する: この手順が開いたダイアログの中でも次が動く。
			Display display = Display.getCurrent();
			if (this.index < this.steps.length) {
				display.timerExec(700, new Step(this.steps, this.index + 1));
				try {
					this.steps[this.index].run();
				} catch (Throwable t) {
					failures.add(t);
				}
			} else if (main() != null) {
				select(main(), "SWTMainWindow.menu.file.quit");
			}
		}
	}

	/** メッセージのキー、または文字列そのもの。 */
	public static String text(String key) {
		return MessageMap.getMessageMap().get(key);
	}

	/** メインウィンドウ。 */
	public static Shell main() {
		return shell(" - Obbebex");
	}

	/** 題名に part を含む、見えているシェル。 */
	public static Shell shell(String part) {
		for (Shell s : Display.getCurrent().getShells()) {
			// First undisposed match in getShells order; null when none matches.
			if (!s.isDisposed() && s.getText().contains(part)) return s;
		}
		return null;
	}

	/** メニューバーから項目(キーまたは文字列)を探して選ぶ。 */
	public static void select(Shell shell, String key) {
		MenuItem item = find(shell.getMenuBar(), text(key));
		if (item == null) throw new AssertionError("no menu item " + key);
		// Fires Selection directly, so the item's enabled state is not checked.
		item.notifyListeners(SWT.Selection, null);
	}

	static MenuItem find(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			// Compares text before the first tab, dropping any accelerator text; submenus are
			// searched depth-first.
			if (item.getText().split("\t")[0].equals(text)) return item;
			if (item.getMenu() != null) {
				MenuItem found = find(item.getMenu(), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** 画面の中のボタン(キーまたは文字列)を押す。 */
	public static void press(Composite parent, String key) {
		Button b = (Button) control(parent, Button.class, text(key));
		if (b == null) throw new AssertionError("no button " + key);
		b.notifyListeners(SWT.Selection, null);
	}

	/** 型と(null でなければ)文字列で子孫のコントロールを探す。 */
	public static Control control(Composite parent, Class<?> type, String text) {
		for (Control c : parent.getChildren()) {
			// Only Buttons can match a non-null text; each child is checked before its own
			// descendants, then its siblings.
			if (type.isInstance(c) && (text == null || text.equals(c instanceof Button ? ((Button) c).getText() : null))) return c;
			if (c instanceof Composite) {
				Control found = control((Composite) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
