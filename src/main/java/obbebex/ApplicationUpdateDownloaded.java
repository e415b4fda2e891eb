/*
 * Reacts to an update-downloaded event by asking the user whether to install the update. listen
 * passes the event argument, a Version, to confirm through Display.asyncExec, because SWT dialogs
 * must run on the UI thread and the broker notifies on the caller's thread. confirm takes a
 * missing file from the cached version properties, then shows a yes/no dialog. On yes it runs the
 * restart helper's update, discards the cache and quits. On no it stores the version's properties
 * in the preferences.
 */
package obbebex;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.RestartHelper;
import jp.selnolio.tools.Version;
import obbebex.swt.SWTMainWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * 更新ファイルのダウンロード完了時に、更新するかをユーザに尋ねる。
 */
public class ApplicationUpdateDownloaded implements EventListener {

    /** 親シェル */
    private Shell shell;

    /** メインウィンドウ */
    private SWTMainWindow main;

    /** イベントブローカー */
    private EventBroker broker;

    /**
     * コンストラクタ。
     */
    public ApplicationUpdateDownloaded(Shell shell, SWTMainWindow main, EventBroker broker) {
        this.shell = shell;
        this.main = main;
        this.broker = broker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void listen(String eventName, final Object arg) {
        // asyncExec queues the dialog and returns at once, so the notifying thread is not blocked.
        // If arg is not a Version, the cast fails on the UI thread.
        this.shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                confirm((Version) arg);
            }
        });
    }

    /**
     * 更新の確認。はいなら更新して終了、いいえなら更新情報をキャッシュする。
     */
    private void confirm(Version version) {
        if (version.getFile() == null) {
            // キャッシュ済みのファイルが確認された場合、ファイルの位置はキャッシュにある。
            File file = new Version(this.main.getAppPreferences().getVersionProperties()).getFile();
            // If neither the event nor the cache names a file, there is nothing to install, and no
            // dialog is shown.
            if (file == null) {
                return;
            }
            version.setFile(file);
        }
        MessageMap mm = MessageMap.getMessageMap();
        String msg = mm.get("ApplicationUpdateDownloaded.message", new Object[] {
                version.getVersionText_(), version.getBuildNumberStr() });
        if (SWTUtils.open(this.shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO,
                mm.get("ApplicationUpdateDownloaded.title"), msg) == SWT.YES) {
            RestartHelper helper = this.main.createRestartHelper();
            // A null helper ends the method without quitting or changing the cached properties.
            if (helper == null) {
                return;
            }
            try {
                helper.update(version.getFile());
                // 更新済みのキャッシュは終了時に保存されないよう破棄する。
                this.main.getAppPreferences().setVersionProperties(new Properties());
                this.main.quit();
            } catch (IOException e) {
                // An IOException from update becomes the UnexpectedErrorOccured event. The
                // application keeps running, and because the exception comes before the cache is
                // cleared, the cache stays as it was.
                this.broker.notifyEvent("UnexpectedErrorOccured", e);
            }
        } else {
            // Declining keeps the version's properties cached, so a later confirmation without a
            // file can recover it through the branch above.
            this.main.getAppPreferences().setVersionProperties(version.getProperties());
        }
    }
}
