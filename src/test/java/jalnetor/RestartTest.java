/*
 * Runs the Restart class in a separate JVM against a temporary folder where dir/obbebex holds one
 * file, "old". Settings go in as environment variables and are also written to env.properties in
 * dir. The tests cover waiting for a watch file before restarting, zip and tgz updates that move
 * the old install to obbebex_bk, a privilege update, and failed updates that must leave the
 * install untouched. A restart shows up as the file obbebex/restarted made by the sh command.
 */
package jalnetor;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.*;

import org.junit.Before;
import org.junit.Test;

/** Restart as a process; starts from dir/obbebex/old. */
public class RestartTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("restart").toFile();
		new File(dir, "obbebex").mkdir();
		new File(dir, "obbebex/old").createNewFile();
	}

	/** more overrides env; privilege_update reads env.properties (no _RESTART*). */
	private Process start(String mode, String file, String... more) throws Exception {
		String d = dir.getPath();
		// Flat name/value pairs. The three _RESTART entries make the restart command sh -c "touch
		// restarted".
		String[] env = { "_LOG", d + "/log", "_WATCH_FILE", d + "/lock", "_NEW_FILE", file, "_INSTALL_DIR", d + "/obbebex",
				"_APP_FOLDER_NAME", "obbebex", "_BASE_DIR", d + "/obbebex", "_RESTART0", "sh", "_RESTART1", "-c", "_RESTART2", "touch restarted" };
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + d,
				"-cp", new File("target/classes").getAbsolutePath(), "jalnetor.Restart", mode);
		Properties p = new Properties();
		// Default pairs come first and the extra ones after, so a repeated key in more replaces
		// the default in both the environment and the file (as _INSTALL_DIR does in the last
		// test). Only _RESTART keys are left out of the file.
		for (String[] a : new String[][] { env, more }) {
			for (int i = 0; i < a.length; i += 2) {
				pb.environment().put(a[i], a[i + 1]);
				if (!a[i].startsWith("_RESTART")) p.setProperty(a[i], a[i + 1]);
			}
		}
		p.store(new FileOutputStream(new File(dir, "env.properties")), null);
		// Starts in dir with inherited output; the caller decides whether to wait.
		return pb.directory(dir).inheritIO().start();
	}

	private String update(String mode, String file, String... more) throws Exception {
		start(mode, file, more).waitFor();
		// The log file name depends on the mode, as the assertions expect: "log" for update,
		// "log.privilege_update" otherwise.
		return text(mode.equals("update") ? "log" : "log.privilege_update");
	}

	private String text(String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	private boolean exists(String path) {
		return new File(dir, path).exists();
	}

	/** The restart command ran in obbebex. */
	private boolean restarted() throws Exception {
		// Polls up to 50 times at 100 ms, about 5 seconds, because the restart command may run
		// after Restart exits. delete both confirms the marker and removes it, so a later update
		// in the same test can be checked again.
		for (int i = 0; i < 50 && !exists("obbebex/restarted"); i++) Thread.sleep(100);
		return new File(dir, "obbebex/restarted").delete();
	}

	private String zip(String name, String... entries) throws Exception {
		File f = new File(dir, name);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		for (String e : entries) {
			z.putNextEntry(new ZipEntry(e));
			// Each entry's content is its own name.
			z.write(e.getBytes());
		}
		z.close();
		return f.getPath();
	}

	@Test
	public void restartWaitsForWatchFile() throws Exception {
		// The watch file exists from the start, so no marker may appear within 1.5 seconds. Only
		// after deletion must the run finish with [END], restart, and create .obbebex.log in dir,
		// which is the user home given by -Duser.home.
		new File(dir, "lock").createNewFile();
		Process p = start("restart", "");
		Thread.sleep(1500);
		assertFalse(exists("obbebex/restarted"));
		new File(dir, "lock").delete();
		p.waitFor();
		assertTrue(text("log").endsWith("[END]\n") && restarted() && exists(".obbebex.log"));
	}

	@Test
	public void updateZipTgzAndPrivilegeUpdate() throws Exception {
		String log = update("update", zip("new.zip", "obbebex/new"));
		assertTrue(log, exists("obbebex_bk/old") && exists("obbebex/new") && !exists("obbebex/old") && restarted());
		// Uses the system tar to build new.tgz holding the single entry obbebex/tgz.
		new ProcessBuilder("sh", "-c", "mkdir -p s/obbebex && touch s/obbebex/tgz && tar czf new.tgz -C s obbebex").directory(dir).start().waitFor();
		log = update("update", dir + "/new.tgz");
		// The backup now holds "new" from the first update, so obbebex_bk is replaced by the
		// install that was current.
		assertTrue(log, exists("obbebex_bk/new") && exists("obbebex/tgz") && restarted());
		// no restart (it would fail: no _RESTART*), watch file deleted
		new File(dir, "lock").createNewFile();
		// The watch file was created just before; this mode must delete it, end with [END] and log
		// no failure, without running any restart.
		log = update("privilege_update", zip("p.zip", "obbebex/p"));
		assertTrue(log, exists("obbebex_bk/tgz") && exists("obbebex/p") && !exists("lock") && !log.contains("Failed") && log.endsWith("[END]\n"));
	}

	@Test
	public void updateFailuresKeepInstallFolder() throws Exception {
		String broken = zip("broken.zip", "obbebex/broken");
		// Cuts the zip short so its entry data cannot be read.
		new RandomAccessFile(broken, "rw").setLength(45);
		Files.writeString(new File(dir, "broken.tgz").toPath(), "x");
		// Entry name that climbs out of the extraction folder to a sibling of dir; the final
		// assertFalse checks it was never written.
		String x = "../" + dir.getName() + "x";
		// Each case pairs an archive with text the log must contain. After every case obbebex/old
		// must remain, obbebex/a must not appear, and no backup folder may exist. a.rar is an
		// empty zip under an unsupported extension, and none.zip does not exist.
		String[][] cases = { { zip("out.zip", "obbebex/a", x), "outside" }, { broken, "ZLIB" }, { dir + "/broken.tgz", "Failed to expand" },
				{ zip("a.rar"), "Unsupported archive" }, { dir + "/none.zip", "New version file not found" } };
		for (String[] c : cases) {
			String log = update("update", c[0]);
			assertTrue(log, log.contains(c[1]) && exists("obbebex/old") && !exists("obbebex/a") && !exists("obbebex_bk"));
		}
		assertFalse(exists(x));
		// The extra pair overrides _INSTALL_DIR with a folder that does not exist.
		String log = update("update", zip("b.zip", "obbebex/b"), "_INSTALL_DIR", dir + "/none");
		assertTrue(log, log.contains("Install directory not found"));
	}
}
