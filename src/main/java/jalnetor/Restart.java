/*
 * Waits for a watch file to disappear, then relaunches an application from command arrays held in
 * numbered environment variables, or swaps an install directory for the contents of a new-version
 * archive before relaunching. When an update lacks write access beside the install directory, it
 * creates the watch file and saves its environment to env.properties. It then runs the _PRIVILEGE
 * command, relays that command's output until [END], waits for the watch file to be deleted, and
 * restarts. The privileged run reads its settings back from env.properties and deletes the watch
 * file when done. setupLog must run before anything else, because it fixes both the log stream and
 * where getenv reads from.
 */
package jalnetor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 監視ファイルの削除を待ってからアプリを再起動・更新するJavaプログラム。
// 引数（第1引数のみを解釈して分岐する）
// restart:再起動
// update:更新後に再起動する
// privilege_update:権限付きで更新する
public class Restart {
	private static final String ENV_PROP = "env.properties";
	/**
	 * Written last by execute even after a failure; the update loop that reads the privileged
	 * command's output stops at this line.
	 */
	private static final String END_LINE = "[END]";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Platform line separator encoded once in UTF-8 and appended after each log message.
	 */
	private static final byte[] NL = System.getProperty("line.separator").getBytes(UTF8);

	public static final String CMD_RESTART = "restart";

	public static final String CMD_UPDATE = "update";

	public static final String CMD_PRIVILEGE_UPDATE = "privilege_update";

	/** 再起動コマンドの環境変数名の接頭辞（末尾に0からの連番を付ける） */
	public static final String RESTART = "_RESTART";

	/** 権限付き更新コマンドの環境変数名の接頭辞（末尾に0からの連番を付ける） */
	public static final String PRIVILEGE = "_PRIVILEGE";

	/** アプリをインストールするディレクトリ */
	public static final String INSTALL_DIR = "_INSTALL_DIR";

	/** インストールするファイルのフルパス。.tgz、.dmg、.zipのいずれか */
	public static final String NEW_FILE = "_NEW_FILE";

	/** 再起動時の作業ディレクトリ */
	public static final String BASE_DIR = "_BASE_DIR";

	/** 削除されるまで待機する監視ファイル */
	public static final String WATCH_FILE = "_WATCH_FILE";

	/**このメインのログ先*/
	public static final String LOG = "_LOG";

	/** 更新後の再起動で作業ディレクトリとするアプリフォルダ名 */
	public static final String APP_FOLDER_NAME = "_APP_FOLDER_NAME";

	/**
	 * Null until setupLog runs; log falls back to System.out while it is null.
	 */
	private PrintStream out;

	//falseの場合はpropertiesから読み込んだ環境変数を使う
	private static boolean environ = true;

	/**
	 * Filled only in privilege_update mode, and read by getenv only after environ has been set to
	 * false.
	 */
	private static Properties env;

	/**
	 * Returns null for an unset name from either source; getStringArray and logEnvironmentArray
	 * rely on that null to end their loops.
	 */
	private static String getenv(String name){
		if(environ){
			return System.getenv(name);
		}else{
			return env.getProperty(name);
		}
	}

	public static void main(String[] args) {
		new Restart().execute(args);
	}

	/**
	 * args[0] is read without a length check, so empty args throw and are logged as "Failed."; an
	 * unknown mode does nothing but write the end line. privilege_update skips waitForDelete
	 * because the watch file it would wait on is the one it deletes when it finishes.
	 */
	private void execute(String[] args){
		try {
			setupLog(args);
			String mode = args[0];
			if(mode.equals(CMD_RESTART)){
				waitForDelete();
				File dir = new File(getenv(BASE_DIR));
				restart(dir);
			}else if(mode.equals(CMD_UPDATE)){
				waitForDelete();
				update(true);
			}else if(mode.equals(CMD_PRIVILEGE_UPDATE)){
				update(false);
			}
		} catch (Exception e) {
			log("Failed.", e);
		}finally{
			log(END_LINE, null);
			// Only a file stream opened by setupLog is closed; System.out is left open.
			if(out != null && out != System.out){
				out.close();
			}
		}
	}



	/**ログ設定*/
	private void setupLog(String[] args) throws IOException {
		File log = null;

		// loadEnvironment runs before environ is switched, so if env.properties cannot be read,
		// getenv keeps using the real environment and output goes to System.out. The privileged
		// log is _LOG plus a suffix, e.g. /tmp/app.log becomes /tmp/app.log.privilege_update, so
		// it does not overwrite the parent's log, which is still open.
		if(args.length > 0 && args[0].equals(CMD_PRIVILEGE_UPDATE)){
			try {
				env = loadEnvironment();
				environ = false;
				String path = getenv(LOG) + "." + CMD_PRIVILEGE_UPDATE;
				log = new File(path);
				FileOutputStream fout = new FileOutputStream(log, false);
				out = new PrintStream(fout, true);
			} catch (IOException e) {
				e.printStackTrace();
				out = System.out;
			}
		}else{
			String path = getenv(LOG);
			// An unset or empty _LOG sends output to a new temp file named Restart…log.
			if(path == null || path.length() == 0){
				//ログ先未定義の場合は一時ファイルで動作する
				log = File.createTempFile("Restart", ".log");
			}else{
				log = new File(path);
			}

			// Opened with append false, so an existing log is truncated.
			FileOutputStream fout = new FileOutputStream(log, false);
			out = new PrintStream(fout, true);
		}



		//引数・環境変数・システムプロパティを追記する補助ログ
		File log2 = new File(System.getProperty("user.home"), ".obbebex.log");
		FileOutputStream fout = null;

		// The auxiliary file in the user's home is appended to on every run. Only RuntimeException
		// is caught here: a failure to open it propagates out of setupLog and is logged by execute
		// as "Failed." into the already-open main log.
		try {
			fout = new FileOutputStream(log2, true);
			PrintWriter w = new PrintWriter(fout);

			for (int i = 0; i < args.length; i++) {
				w.println("args[" + i + "]=" + args[i]);
			}
			w.print("log=");
			w.println(log == null ? "null" : log.getAbsolutePath());
			w.println("_LOG=" + getenv(LOG));
			w.println("_WATCH_FILE=" + getenv(WATCH_FILE));
			w.println("_BASE_DIR=" + getenv(BASE_DIR));
			w.println("_NEW_FILE=" + getenv(NEW_FILE));
			w.println("_APP_FOLDER_NAME=" + getenv(APP_FOLDER_NAME));
			w.println("_INSTALL_DIR=" + getenv(INSTALL_DIR));



			w.println();
			w.println();
			Properties sysp = System.getProperties();
			Enumeration names = sysp.propertyNames();
			while(names.hasMoreElements()){
				String name = (String) names.nextElement();
				String v = sysp.getProperty(name);
				w.print(name);
				w.print("=");
				w.println(v);
			}
			w.println();
			w.println();
			w.flush();
			w.close();
		}catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if(fout != null){
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The same values go into the main log; numbered command arrays are listed until the first
		// unset index.
		for (int i = 0; i < args.length; i++) {
			log("args[" + i + "]=" + args[i], null);
		}
		logEnvironment(LOG);
		logEnvironment(WATCH_FILE);
		logEnvironment(BASE_DIR);
		logEnvironment(NEW_FILE);
		logEnvironment(INSTALL_DIR);
		logEnvironmentArray(RESTART);
		logEnvironmentArray(PRIVILEGE);


	}

	/**環境変数配列の取得*/
	private static String[] getStringArray(String prefix){
		// Reads prefix0, prefix1, … and stops at the first unset index, so a gap ends the list:
		// with _RESTART0, _RESTART1 and _RESTART3 set, two elements are returned. If none are set,
		// the array is empty.
		List<String> list = new ArrayList<String>();
		String value;
		for(int i = 0; true; i++){
			value = getenv(prefix + i);
			if(value == null){
				break;
			}else{
				list.add(value);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**コマンド環境変数に従い再起動を行う*/
	private void restart(File workDir){
		// An empty array makes exec throw IndexOutOfBoundsException, which escapes this catch and
		// reaches execute. The null environment argument passes this process's environment on, and
		// the launched process is not waited for.
		String[] restart = getStringArray(RESTART);
		try {
			Runtime.getRuntime().exec(restart, null, workDir);
		} catch (IOException e) {
			log("Failed to execute.", e);
		}
	}

	/**
	 * Polls once a second up to 300 times, so after about five minutes it returns even if the file
	 * still exists. An interrupt is logged and polling continues.
	 */
	private void waitForDelete() {
		File watchFile = new File(getenv(WATCH_FILE));
		for (int i = 0; i < 300 && watchFile.exists(); i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log("Interrupted.", e);
			}
		}
	}

	/**
	 * ディレクトリ作成によって判定する。
	 * */
	private boolean hasPrivilege(File dir){
		// Probes the install directory's parent, because the backup rename and the archive
		// expansion both write there. If a leftover name_priv_chk directory already exists, mkdir
		// fails and this reports no privilege.
		File testDir = new File(dir.getParentFile(), dir.getName()+"_priv_chk");
		if(testDir.mkdir()){
			if(testDir.delete()){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Set by update and read by expandArchive, which must only run after update has assigned them.
	 */
	private File newVerFile;
	private File installDir;

	private void update(boolean restart)
			throws IOException, InterruptedException {
		newVerFile = new File(getenv(NEW_FILE));
		installDir = new File(getenv(INSTALL_DIR));
		// 入力チェック
		if (!newVerFile.isFile()) {
			log("New version file not found:" + newVerFile.getAbsolutePath(), null);
			return;
		}
		if (!installDir.isDirectory()) {
			log("Install directory not found:" + installDir.getAbsolutePath(), null);
			return;
		}
		// restart is true only for the update command. If the watch file still exists (for
		// example, waitForDelete timed out), createNewFile returns false and the update stops.
		if (restart && !hasPrivilege(installDir)) {
			File watchFile = new File(getenv(WATCH_FILE));
			if (!watchFile.createNewFile()) {
				log("Failed to create watch file:" + getenv(WATCH_FILE), null);
				return;
			}
			// env.properties is written to the working directory, so the privileged run must start
			// in the same directory for its loadEnvironment to find it.
			saveEnvironment();

			String[] cmd = getStringArray(PRIVILEGE);
			Process p = Runtime.getRuntime().exec(cmd);

			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF8));
			String line;
			while ((line = r.readLine()) != null) {
				log(CMD_PRIVILEGE_UPDATE + " " +line, null);
				if (line.equals(END_LINE)) {
					break;
				}
			}


			// If the privileged run fails, it never deletes the watch file; waitForDelete then
			// times out after about five minutes, and the restart still happens.
			p.waitFor();
			waitForDelete();
			File workDir = new File(installDir.getParentFile(), getenv(APP_FOLDER_NAME));
			restart(workDir);
			return;
		}





		//■書き込みテスト■■■■■■■■■■■■■■■

		File fileNew = new File("C:/Program Files/obbebex_new");
		File fileRename = new File("C:/Program Files/obbebex_rename");
		log("delete:" + fileRename.delete(), null);
		log("mkdir :" + fileNew.mkdir(), null);
		log("rename:" + fileNew.renameTo(fileRename), null);


		// The backup is the sibling name_bk; any earlier backup is removed first so the rename can
		// succeed.
		File backupDir = new File(installDir.getParentFile(), installDir.getName()+"_bk");
		deleteDirectory(backupDir);

		// Up to 10 rename attempts, one second apart. On the tenth failure, the output of tasklist
		// (the process list) is logged before throwing.
		for(int i = 0; i < 10 ; i++){
			if(installDir.renameTo(backupDir)){
				break;
			}else{
				String msg = "Failed to rename to backup:"
						+ installDir.getAbsolutePath()
						+ " -> " +backupDir.getAbsolutePath();
				if(i == 9){//10回目の失敗。
					Process pr = Runtime.getRuntime().exec("tasklist");
					BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream(), UTF8));
					String line;
					while ((line = r.readLine()) != null) {
						log("tasklist " +line, null);
					}
					pr.waitFor();


					throw new IOException(msg);
				}
				SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
				log(f.format(new Date()) + " " + msg, null);
				Thread.sleep(1000);
			}
		}

		// On expansion failure, the partly written install directory is deleted and the backup
		// renamed back. The original exception is rethrown, or wrapped if the restore fails. On
		// success the backup is kept.
		try {
			expandArchive();
		} catch (IOException e) {
			deleteDirectory(installDir);
			if (!backupDir.renameTo(installDir)) {
				// バックアップからの復元に失敗
				throw new IOException("Failed to restore from backup.", e);
			}
			throw e;
		}
		log("Update successful.", null);
		// The privileged run (restart false) deletes the watch file instead, which releases the
		// waiting parent.
		if (restart) {
			File workDir = new File(installDir.getParentFile(), getenv(APP_FOLDER_NAME));
			restart(workDir);
		} else {
			File watchFile = new File(getenv(WATCH_FILE));
			if (!watchFile.delete()) {
				log("Failed to delete watch file:" + getenv(WATCH_FILE), null);
			}
		}

	}

	/**環境変数をpropertiesに退避保存する*/
	private void saveEnvironment() throws FileNotFoundException, IOException{
		// Copies this process's whole environment, overwriting any earlier env.properties.
		Properties env = new Properties();
		Iterator itr = System.getenv().entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry entry = (Map.Entry) itr.next();
			env.setProperty((String)entry.getKey(), (String)entry.getValue());
		}
		FileOutputStream fo = new FileOutputStream(ENV_PROP);
		try {
			env.store(fo, null);
		} finally {
			fo.close();
		}
	}

	/**環境変数をpropertiesから復元する*/
	private static Properties loadEnvironment() throws IOException{
		// A missing file throws FileNotFoundException to setupLog.
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(ENV_PROP);
		try {
			prop.load(in);
		} finally {
			in.close();
		}
		return prop;
	}


	/**
	 * Expands into the install directory's parent, so the archive must hold the app folder at its
	 * top level to recreate the directory that was renamed to the backup. The format is chosen by
	 * file-name suffix; tar's exit code is checked.
	 */
	private void expandArchive() throws IOException, InterruptedException {
		File programsDir = installDir.getParentFile();
		if (newVerFile.getName().endsWith(".tgz")) {
			String[] cmdarray = new String[] { "tar", "zxf", newVerFile.getAbsolutePath() };
			Process p = Runtime.getRuntime().exec(cmdarray, null, programsDir);
			if (p.waitFor() != 0) {
				throw new IOException("Failed to expand:" + newVerFile.getAbsolutePath());
			}
		} else if (newVerFile.getName().endsWith(".dmg")) {
			String[] cmdarray = new String[] { "hdiutil", "udifderez", newVerFile.getAbsolutePath() };
			Process p = Runtime.getRuntime().exec(cmdarray, null, programsDir);
			p.waitFor();
			// The image holds the app folder at its top level: it is mounted, the folder is copied
			// beside the install dir, and the image is detached again.
			File mountDir = Files.createTempDirectory("dmg").toFile();
			cmdarray = new String[] { "hdiutil", "attach", "-nobrowse", "-readonly", "-mountpoint", mountDir.getAbsolutePath(), newVerFile.getAbsolutePath() };
			if (Runtime.getRuntime().exec(cmdarray, null, programsDir).waitFor() != 0) {
				throw new IOException("Failed to expand:" + newVerFile.getAbsolutePath());
			}
			try {
				cmdarray = new String[] { "cp", "-R", new File(mountDir, getenv(APP_FOLDER_NAME)).getAbsolutePath(), programsDir.getAbsolutePath() };
				if (Runtime.getRuntime().exec(cmdarray, null, programsDir).waitFor() != 0) {
					throw new IOException("Failed to expand:" + newVerFile.getAbsolutePath());
				}
			} finally {
				// Detaching runs in finally, so the image is unmounted even when the copy fails;
				// its exit code is ignored.
				Runtime.getRuntime().exec(new String[] { "hdiutil", "detach", mountDir.getAbsolutePath() }, null, programsDir).waitFor();
			}
		} else if (newVerFile.getName().endsWith(".zip")) {
			FileInputStream fin = null;
			ZipInputStream in = null;
			try {
				fin = new FileInputStream(newVerFile);
				in = new ZipInputStream(fin);

				ZipEntry entry = null;
				while ((entry = in.getNextEntry()) != null) {
					log(entry.getName(), null);
					if (entry.isDirectory()) {
						File d = resolveEntry(programsDir, entry.getName());
						// mkdirs also returns false when the directory already exists (for
						// example, created earlier as a file's parent); then only the message is
						// logged and the timestamp is not set.
						if (d.mkdirs()) {
							d.setLastModified(entry.getTime());
						}else{
							log("Could not make dirs:", null);
						}
					} else {
						FileOutputStream out = null;
						String relativePath = entry.getName();
						File outFile = resolveEntry(programsDir, relativePath);
						File parentFile = outFile.getParentFile();
						// Parents are created here because an archive may list a file before its
						// directory entry.
						parentFile.mkdirs();
						try {
							out = new FileOutputStream(outFile);

							byte[] buf = new byte[256];
							int size = 0;
							// read returns -1 at the end of the current entry; zero-length reads
							// write nothing.
							while ((size = in.read(buf)) >= 0) {
								if (size > 0) {
									out.write(buf, 0, size);
								}
							}
						} finally {
							if (out != null) {
								out.close();
							}
						}
						outFile.setLastModified(entry.getTime());
					}
					in.closeEntry();
				}
			} finally {
				// Closing the ZipInputStream also closes fin, so fin is closed directly only when
				// the zip stream was never created.
				if (in != null) {
					in.close();
				} else if (fin != null) {
					fin.close();
				}
			}
		} else {
			throw new IOException("Unsupported archive:"
					+ newVerFile.getAbsolutePath());
		}
	}

	/**アーカイブのエントリ名を展開先ディレクトリ配下のファイルに解決する*/
	private static File resolveEntry(File baseDir, String name) throws IOException {
		// Both paths are canonicalised, so ".." segments and symbolic links are resolved before
		// the check: base /opt with name ../etc/x resolves to /etc/x and throws. Path.startsWith
		// compares whole name elements, so /opt2/x is not under /opt.
		File base = (baseDir == null ? new File("") : baseDir).getCanonicalFile();
		File target = new File(baseDir, name);
		if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("Entry is outside of the target dir: " + name);
		}
		return target;
	}

	/**
	 * Depth-first: children are deleted before their directory. A missing entry is a no-op, and
	 * the first failed delete throws and stops the walk.
	 */
	static void deleteDirectory(File entry) throws IOException {
		// 無い場合は何もしない
		if (!entry.exists()) {
			return;
		}
		// ファイルなら削除
		if (entry.isFile()) {
			if (!entry.delete()) {
				throw new IOException("Could not delete file: " + entry.getAbsolutePath());
			}
		}
		// ディレクトリなら配下をまず削除し自身を削除
		else if (entry.isDirectory()) {
			File[] entries = entry.listFiles();
			for (int i = 0; i < entries.length; i++) {
				deleteDirectory(entries[i]);
			}
			if (!entry.delete()) {
				throw new IOException("Could not delete directory: " + entry.getAbsolutePath());
			}
		}
	}

	/**
	 * Writes the message as UTF-8 followed by the platform newline, then any stack trace. It
	 * flushes on every call so the log is complete even if the process ends abruptly.
	 */
	void log(String msg, Throwable th) {
		if(out == null){
			out = System.out;
		}

		try {
			out.write(msg.getBytes(UTF8));
			out.write(NL);
			if (th != null) {
				th.printStackTrace(out);
			}
			out.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void logEnvironmentArray(String envname) {
		for(int i = 0; getenv(envname + i) != null; i++){
			logEnvironment(envname + i);
		}
	}

	private void logEnvironment(String envname) {
		log(envname + "=" + getenv(envname), null);
	}
}
