/*
 * Starts the inherited update check from a UI-thread timer, 5 seconds after scheduleVersionCheck.
 * As an event listener it reschedules the check for any event it gets, moving to the UI thread
 * first because timerExec must be called there. The display is captured in the constructor, which
 * therefore has to run on the UI thread.
 */
package obbebex.swt.logic;

import obbebex.AppPreferences;
import obbebex.CheckForUpdates;
import obbebex.EventBroker;
import obbebex.EventListener;
import obbebex.ServerListener;

import org.eclipse.swt.widgets.Display;

/**
 * 更新の確認をUIスレッドのタイマーで開始する。
 */
public class SWTCheckForUpdates extends CheckForUpdates implements EventListener {

	/** 確認開始までの待ち時間(ミリ秒) */
	private static final int DELAY = 5000;

	/** ディスプレイ */
	private final Display display;

	/** 確認スレッドを開始する処理 */
	private final Runnable starter = new Runnable() {
		public void run() {
			startThread();
		}
	};

	/**
	 * コンストラクタ。UIスレッドで呼ぶこと。
	 */
	public SWTCheckForUpdates(AppPreferences pref, ServerListener serverListener, EventBroker broker) {
		super(pref, serverListener, broker);
		this.display = Display.getCurrent();
	}

	/**
	 * 少し待ってから更新の確認を開始する。
	 */
	public void scheduleVersionCheck() {
		// The same starter instance is passed each time, so calling again before it fires
		// reschedules the one timer instead of adding a second check.
		this.display.timerExec(DELAY, this.starter);
	}

	/**
	 * {@inheritDoc} 復帰時に確認し直す。
	 */
	@Override
	public void listen(String eventName, Object arg) {
		this.display.asyncExec(new Runnable() {
			public void run() {
				scheduleVersionCheck();
			}
		});
	}
}
