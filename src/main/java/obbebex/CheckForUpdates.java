/*
 * Checks for a newer release on a daemon thread and announces it through the broker's
 * "UpdateDownloaded" event. run compares the bundled version with the server's copy. If a
 * previously cached file still matches the server's hashes, it announces at once. Otherwise, when
 * the server build is newer than both the running build and the last one recorded, it downloads
 * the archive (directly, or through a page's meta refresh), hash-checks it and announces it. It
 * then stores the server build number in preferences. A main method exercises only the page lookup
 * and save, and sendToUser builds a local chat message describing both versions.
 */
package obbebex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;

/**
 * 更新の確認。
 */
public class CheckForUpdates implements Runnable {

    /**
     * ロガー。
     */
    private final static Logger logger = Logger.getLogger(CheckForUpdates.class);

    /**
     * ユーザ設定データ。
     */
    private final AppPreferences pref;

    /** イベントリスナ。 */
    private ServerListener serverListener;

    /** イベントブローカー */
    private EventBroker broker;

    /**
     * コンストラクタ。
     * @param pref ユーザ設定データ。
     * @param serverListener イベントリスナ。
     * @param broker イベントブローカー。
     */
    public CheckForUpdates(AppPreferences pref, ServerListener serverListener, EventBroker broker) {
        this.pref = pref;
        this.serverListener = serverListener;
        this.broker = broker;
    }

    /**
     * スレッド開始。
     */
    public void startThread() {
        // The thread runs in a group built with the broker. It is a daemon, so an unfinished check
        // never keeps the JVM alive.
        MessengerThreadGroup gr = new MessengerThreadGroup("CheckForUpdates", broker);
        Thread th = new Thread(gr, this, "CheckForUpdates"); //$NON-NLS-1$
        th.setDaemon(true);
        th.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        logger.debug("CheckForUpdates start");
        try {
            // ローカルバージョン情報。
            Version localVersion = Version.loadFromResource();

            // ダウンロードサイトのバージョン情報。
            // ネットが無ければ例外。
            Version latestVersion = Version.loadFromInternet(localVersion);

            // ダウンロードに失敗した場合や、無効な情報を受け取った場合は何もしない。
            if (latestVersion == null) {
                logger.warn("Failed to download updates info.");
                return;
            }
            String newVersionText = latestVersion.getVersionText_();
            String newBuildNumberStr = latestVersion.getBuildNumberStr();
            int newBuildNumber = latestVersion.getBuildNumberAsInt_();
            // A missing version text or an unparsable build number stops here, before the last
            // build number is saved.
            if (newVersionText == null || newBuildNumber == -1) {
                logger.warn("Version info is invalid.");
                return;
            }

            // キャッシュ(前回ダウンロードした)バージョン情報。
            Properties cachedProp = pref.getVersionProperties();
            Version cachedVersion = new Version(cachedProp);

            // キャッシュファイルが存在し、ハッシュ値の一致チェックOKなら通知。
            File file = cachedVersion.getFile();
            // The cached file is checked against the latest hashes, so a file left from an older
            // release fails. A match announces and returns without saving the last build number.
            if (latestVersion.validateFile(file)) {
                notifyUpdate(latestVersion);
                return;
            }

            // 新バージョンの確認。
            if (localVersion.getBuildNumberAsInt_() < newBuildNumber) {

                // 直前のバージョンと異なれば、バージョン情報をユーザに通知。
                int lastBuildNumber = pref.getLastBuildNumberAsInt();
                if (lastBuildNumber < newBuildNumber) {

                    // 更新を(ダウンロード・ハッシュチェックして)取得できなかった場合。
                    File updateFile = downloadUpdateFile(latestVersion);
                    if (updateFile == null) {
                        // Returning here also skips saving the build number, so the next run tries
                        // the download again.
                        logger.info("Failed to download update file.");
                        return;
                    }
                    // The event's Version then carries the downloaded file's path under the "file"
                    // key.
                    latestVersion.setFile(updateFile);
                    notifyUpdate(latestVersion);
                } else {
                    logger.info("New version is available but already noticed.");
                }
            } else {
                logger.info("Current version is same or newer.");
            }

            // 最後のビルド番号をユーザ設定に保存。
            pref.setLastBuildNumber(newBuildNumberStr);

            logger.debug("CheckForUpdates end");
        } catch (IOException e) {
            logger.warn("CheckForUpdates failed", e);
        } catch (Throwable th) {
            logger.error("CheckForUpdates failed", th);
        }
    }

    /**
     * 新バージョンが利用可能だという通知を行う。
     */
    private void notifyUpdate(Version latest) {
        broker.notifyEvent("UpdateDownloaded", latest);
    }

    /**
     * 最新バージョンのファイルをダウンロードする。
     * 
     * @return ダウンロードされたファイル、ダウンロードに失敗した場合null。
     */
    private File downloadUpdateFile(Version latest) throws IOException {
        URL url = latest.getDownloadUrl();
        int type = latest.getDownloadType();
        // -1 is the fallback when the type entry is missing.
        if (url == null || type == -1) {

            // 無効な値を受け取った場合は何もしない。
            logger.error("Failed to get URL to download update file.");
            return null;
        }

        URL archiveURL;

        // Type 0 is a direct archive URL, and type 1 is a page whose meta refresh points at the
        // archive; any other type is rejected.
        switch (type) {
        case 0:
            archiveURL = url;
            break;
        case 1:
            // ダウンロードページからアーカイブファイルのURLを取得する。
            archiveURL = getArchiveURL(url);
            if (archiveURL == null) {
                logger.info("Failed to find download URL."); //$NON-NLS-1$
                return null;
            }
            break;
        default:
            logger.error(new StringBuffer("Invalid download type:").append(type)
                    .toString());
            return null;
        }

        File dir = pref.getPolicy().getUpdateDirectoryPath();
        // Only the last path segment becomes the file name; for example "/a/b/app-2.zip" gives
        // "app-2.zip", and getPath leaves out any query.
        String filename = archiveURL.getPath();
        int index = filename.lastIndexOf('/');
        if (index != -1) {
            filename = filename.substring(index + 1);
        }
        File file = new File(dir, filename);

        // ダウンロード : 成功時は200が返る
        saveFile(archiveURL, file);

        // A file that fails the hash check stays in the update directory, but null is returned.
        if (!latest.validateFile(file)) {
            return null;
        }

        return file;
    }

    public static void main(String[] args) throws IOException {
        // The null arguments work here only because getArchiveURL and saveFile never touch the
        // instance fields.
        CheckForUpdates c = new CheckForUpdates(null, null, null);

        // ダウンロードページ(Vectorから直接ダウンロードできないので、圧縮ファイルのURLを切り出す。)
        URL dlURL = new URL(
                "http://downloads.example/file/obbebex.html");

        URL url = c.getArchiveURL(dlURL);
        System.out.println(url);
        if (url != null) {
            File f = new File(url.getFile());
            System.out.println(f);

            // The archive is saved in the working directory under its last path segment.
            c.saveFile(url, new File(f.getName()));
        }
    }

    /**
     * 圧縮ファイル(ダウンロードファイル)のURLを取得する。
     * 
     * @param pageURL
     *            本来のページのURL。
     * @return 圧縮ファイルのURL、取得に失敗した場合はnull。
     */
    private URL getArchiveURL(URL pageURL) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        if (Tool.download(pageURL, out) != HttpURLConnection.HTTP_OK) {
            return null;
        }
        // The page bytes are decoded with Tool.defaultCharset before matching.
        String content = new String(out.toByteArray(), Tool.defaultCharset());
        // <META HTTP-EQUIV="Refresh" CONTENT="0;URL= CONTENT="1;URL=
        Pattern p = Pattern.compile(
                "<META\\s+HTTP-EQUIV=\"Refresh\"\\s+CONTENT=\"\\d+;URL=([^\"]+)\"",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        if (m.find()) {
            String urlStr = m.group(1);
            return new URL(urlStr);
        }
        return null;
    }

    private void saveFile(URL fileUrl, File savePath) throws IOException {
        FileOutputStream o = null;
        BufferedOutputStream out = null;
        try {
            // The target file is created or truncated before the download starts, so a failed
            // download leaves a partial or empty file.
            o = new FileOutputStream(savePath);
            out = new BufferedOutputStream(o);
            int res = Tool.download(fileUrl, out);
            if (res != HttpURLConnection.HTTP_OK) {
                throw new IOException(new StringBuffer("HTTP response code=")
                        .append(res).toString());
            }
        } finally {
            // Closing the buffered stream also closes o. o is closed directly only if wrapping it
            // failed.
            if (out != null) {
                out.close();
            } else if (o != null) {
                o.close();
            }
        }
    }

    /**
     * バージョンアップの通知を行う。
     *
     * @param newVersion 新バージョンの情報
     * @param localVersion 現在のバージョンの情報
     */
    private void sendToUser(Version newVersion, Version localVersion) {
        Message msg = new Message();
        msg.initialOpened();
        msg.setForegroundBlue();
        msg.computerName = "localhost"; //$NON-NLS-1$
        msg.ipAddress = "127.0.0.1";
        msg.launchId = "";
        msg.osUserName = "";//$NON-NLS-1$
        msg.setCurrentTime();
        msg.userName = "Obbebex";
        MessageMap mm = MessageMap.getMessageMap();
        // The message-map entry receives four arguments: new version text, new build, local
        // version text, local build.
        msg.message = mm.get("CheckForUpdates.msgBody",
                new Object[] {
                        newVersion.getVersionText_(),
                        newVersion.getBuildNumberStr(),
                        localVersion.getVersionText_(),
                        localVersion.getBuildNumberStr(),
                });
        serverListener.onMessage(msg);
    }
}
