/*
 * Runs the desktop messaging application's main window. main() checks the platform and initializes
 * preferences, registers a shutdown hook and runs a first-launch wizard; open() then builds the
 * display, shell, menus, tray, dialogs and broker listeners and starts the messengers. After that,
 * the SWT event loop runs until the shell is disposed. Closing the shell either minimizes it or,
 * once explicitlyQuit is set, calls shutdown(), which stops messengers, hotkeys and the scheduler
 * and saves configurations, window bounds, desktop messages, the storage box and preferences, each
 * with a retry prompt. The inner Actions class receives menu selections by method name and
 * forwards them as broker events or direct calls.
 */
package obbebex.swt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selnolio.logging.Logger;
import jp.selnolio.swt.util.CocoaUIEnhancer;
import jp.selnolio.swt.util.ListenerDelegate;
import jp.selnolio.swt.util.SWTMacOSXMenu;
import jp.selnolio.swt.util.SWTMenuUtils;
import jp.selnolio.swt.util.SWTUtils;
import jp.selnolio.tools.GtkRestartHelper;
import jp.selnolio.tools.InetAddressUtils;
import jp.selnolio.tools.MacOSXRestartHelper;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.PathResolver;
import jp.selnolio.tools.RestartHelper;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;
import jp.selnolio.tools.WindowsRestartHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.monazilla.migemo.Migemo;

import obbebex.AppPreferences;
import obbebex.ApplicationException;
import obbebex.ApplicationUpdateDownloaded;
import obbebex.BaseMain;
import obbebex.DeathGazer;
import obbebex.EventBroker;
import obbebex.HotkeyEventBridge;
import obbebex.IPAddressWatcher;
import obbebex.LaunchConfiguration;
import obbebex.LaunchConfigurations;
import obbebex.LaunchException;
import obbebex.Message;
import obbebex.MessageStorageIOException;
import obbebex.Policy;
import obbebex.RuntimeProperties;
import obbebex.SoundPlayer;
import obbebex.SoundPlayerImpl;
import obbebex.StartupException;
import obbebex.ToolExecutor;
import obbebex.logic.EndAutoAbsence;
import obbebex.logic.NewMessageReceived;
import obbebex.logic.StartAutoAbsence;
import obbebex.swt.logic.SWTCheckForUpdates;
import obbebex.swt.logic.SWTDisplayWindow;
import obbebex.swt.logic.SWTFocusMainWindow;
import obbebex.swt.logic.SWTMessageSearch;
import obbebex.swt.logic.SWTMinimizeAllWindows;
import obbebex.swt.logic.SWTNewMessageReceived;
import obbebex.swt.logic.SWTOpenBlankMessageWindow;
import obbebex.swt.logic.SWTOpenLogViewer;
import obbebex.swt.logic.SWTOpenNewStickiesSet;
import obbebex.swt.logic.SWTOpenNoticeReceived;
import obbebex.swt.logic.SWTQualityFeedbackSendAction;
import obbebex.swt.logic.UnexpectedErrorOccured;

/**
 * 
 * <p>Title: ペタクローン メインウィンドウクラス</p>
 *
 * <p>Description: 起動・終了・再起動処理</p>
 */
public class SWTMainWindow
extends BaseMain
implements ImageProvider, SWTLaunchConfigEditDialog.LaunchConfigCallback
{
	/**
	 * Shared lookup for every localized text in this class; it is static so that static helpers
	 * such as checkEncodingSupported can use it before any instance exists.
	 */
	private static final MessageMap mm = MessageMap.getMessageMap();
	/**
	 * Assigned in main only after initialize() returns, so it is null for any failure before that
	 * point; the catch blocks in main test it and fall back to printing the stack trace.
	 */
	private static Logger logger;
	
	//システム終了
	static volatile boolean exit = false;
	
	//明示的に終了したことを一旦記録しておく Quitしてみたり、Activeにするのに利用する
	private boolean explicitlyQuit = false;
	//shellがすでにdisposeされているかをチェック
	private boolean shellDisposed = false;
	
	/**
	 * Taken from Display.getDefault() in open(); main's event loop reads and sleeps on this
	 * display, and disposes it once the shell is gone.
	 */
	private Display display;
	/**
	 * The event loop in main runs while this shell is not disposed, so disposing it (directly or
	 * through a completed close) ends the application.
	 */
	private Shell shell;
	/**
	 * Reset by restartMessengers, and registered as the Resumed and NetworkChanged listener on
	 * Java 1.5 or later.
	 */
	SWTSendDialog sendDialog;
	/**
	 * Storage box for received messages: its pending count picks the tray's initial state, and
	 * shutdown adds every open desktop message to it before writing it to disk.
	 */
	SWTMessageStorage savedMessageWindow;
	/**
	 * Created at construction, before open(), so the switcher, transparency canceller and search
	 * built in open() all share this same manager.
	 */
	private SWTMessageWindowManager desktopMessages = new SWTMessageWindowManagerImpl();
	private SharedProgramIcons icons;
	private SoundPlayer soundPlayer;
	private SWTTaskTray tray;
	private SWTPresenceWatcher absenceWatcher;
	private SWTServerListener serverListener;
	private HotkeyEventBridge hotkeyEventBridge;
	private Actions actions;
	private SWTWindowSwitcher switcher;
	private SWTMessageSearch messageSearch;
	private SWTAppGlobalShortcut appGlobalShortcut;
	private SWTTransparencyCanceller transparencyCanceller;
	
	/**
	 * Stays null on runtimes older than Java 1.5 because scheduleWatcher returns early; shutdown
	 * checks for null before stopping it.
	 */
	private ScheduledExecutorService scheduler;
	
	/**
	 * Number of attachMigemoDictionaries calls not yet matched by detach: dictionaries are loaded
	 * when an attach finds it at zero or below, and cleared when a detach brings it back to zero
	 * or below.
	 */
	private int migemoReference;
	
	
	/**
	 * Only main creates the instance; the base class fills preferences and the messenger facade in
	 * initialize(), and open() fills the UI fields.
	 */
	private SWTMainWindow()
	{
	}
	
	/**
	 * The assertions require that this runs once and only after the display exists, because
	 * SharedProgramIcons is bound to that display; shutdown later releases these icons.
	 */
	private void loadImages() {
		assert this.icons == null;
		assert this.display != null;
		
		this.icons = new SharedProgramIcons(this.display);
	}


	/**
	 * Delegates to the icon set, which is null until loadImages runs, so menu and shell code that
	 * asks for icons has to run after open() has loaded them.
	 */
	public Image getImage(String key) {
		return this.icons.getIcon(key);
	}
	

	/**
	 * Listens on the display itself, not the shell, so that a Close raised for the whole
	 * application is turned into an explicit quit.
	 */
	private class DisplayListener
	implements Listener
	{
		public void handleEvent(Event event) {
			switch (event.type) {
			case SWT.Dispose:
				logger.debug("Display SWT.Dispose Event.");
				break;
			case SWT.Close:
				logger.debug("Display SWT.Close start.");
				// Setting explicitlyQuit before closing makes ShellAction.shellClosed run
				// shutdown() rather than cancelling the close and minimizing.
				explicitlyQuit = true;
				// If the shell was already disposed by an earlier event, calling close() on it
				// would throw, so the disposal flag set by ShellAction is checked first.
				if (!shellDisposed) {
					shell.close();
				} else {
					logger.info("Display SWT.Close: shell is already disposed by previous event.");
				}
				logger.debug("Display SWT.Close end.");
				break;
			default:
				// Only Close and Dispose are registered in open(), so any other type reaching here
				// is just logged.
				logger.error(new StringBuffer("Unknown event.").append(event.type).toString());
				break;
			}
			
		}
	}
	
	
	/**
	 * Order matters: images need the display, the shell icon and menus need the images, the tray
	 * needs the storage window's pending count, and the broker listeners need the tray, dialogs
	 * and server listener. Messengers are started only after every listener is registered, so
	 * incoming events already have handlers.
	 */
	private void open() {
		AppPreferences pref = super.getAppPreferences();
		
		// The application name is set before Display.getDefault() creates the display, because SWT
		// reads it when the display is created.
		Display.setAppName(BaseMain.APP_NAME);
		this.display = Display.getDefault();
		
		DisplayListener listener = new DisplayListener();
		this.display.addListener(SWT.Close, listener);
		this.display.addListener(SWT.Dispose, listener);
		
		loadImages();
		
		this.soundPlayer = new SoundPlayerImpl(pref);
		
		// SHELL_TRIM with the MAX bit masked out gives a title bar, close, minimize and resize,
		// but no maximize button.
		this.shell = new Shell(this.display, SWT.SHELL_TRIM & (~SWT.MAX));
		if (!Os.isMacOSX()) {
			this.shell.setImage(getImage("appl.png"));
		}
		
		ShellAction shellAction = new ShellAction();
		this.shell.addShellListener(shellAction);
		this.shell.addDisposeListener(shellAction);
		
		this.actions = new Actions();
		this.switcher = new SWTWindowSwitcher(this.desktopMessages);
		createMenuBar(this.actions);

		setMainWindowSize();
		restoreWindowLocation(pref);
		setWindowTitle(mm.get("SWTMainWindow.title.startup"));

		// The shell stays disabled during the rest of startup so menu items cannot be used before
		// the messengers run; it is re-enabled near the end of open().
		this.shell.setEnabled(false);
		this.shell.open();
		
		this.appGlobalShortcut = new SWTAppGlobalShortcut(getEventBroker());
		
		this.transparencyCanceller = new SWTTransparencyCanceller(this.desktopMessages);
		
		this.sendDialog = new SWTSendDialog(this, pref, this.messengerFacade, getMessageLogger(), getEventBroker());
		this.savedMessageWindow = new SWTMessageStorage(this, pref, this.messengerFacade, getMessageLogger(), getEventBroker());

		// The tray starts in its notifying state when the storage box already holds pending
		// messages from an earlier run.
		boolean hasPending = this.savedMessageWindow.getPendingCount() > 0;
		this.tray = new SWTTaskTray(getEventBroker(), this.display, this.shell, createTaskTrayMenu(this.actions),
				hasPending);
		
		this.messageSearch = new SWTMessageSearch(this, this.shell, pref, this.desktopMessages, getEventBroker());
		this.serverListener = new SWTServerListener(this, pref, this.messengerFacade, super.getEventBroker());
		
		setupEventBroker(pref);

		try {
			super.startMessengers(this.serverListener);
		} catch (LaunchException e) {
			// A LaunchException stops any messengers already started and shows an error. The
			// runtime quit flag is then set, so a later shutdown() call returns at once, and the
			// shell is disposed rather than closed, which skips shellClosed and ends main's event
			// loop.
			logger.warn(mm.get("SWTMainWindow.quitBecauseOfStartupException"), e);
			this.messengerFacade.quit();
			
			//ポート衝突メッセージダイアログ
			SWTUtils.showError(this.shell, mm.get("SWTMainWindow.quitBecauseOfPortCompetition"));
			
			//SWTShutdownからシステム終了
			getAppPreferences().getRuntime().setQuit(true);
			
			this.shell.dispose();
			return;
		}
		// Registration is sent only after every messenger started successfully; the failure path
		// above returns before reaching it.
		this.messengerFacade.sendRegister();
		
		// Replaces the startup title set earlier with the user and group title.
		setWindowTitle();
		
		if (pref.isMinimizedAtStartup()) {
			// Minimizing at startup goes through the same broker event as the menu item, so every
			// window is handled by the one MinimizeAllWindows listener.
			getEventBroker().notifyEvent("MinimizeAllWindows", null);
		} else {
			this.shell.setActive();
		}
		// With the iconify preference on, explicitlyQuit starts false and a click on the close box
		// only minimizes; with it off, closing the shell quits. Menu quit and display Close set
		// the flag to true either way.
		this.explicitlyQuit = !pref.iconifyInsteadOfQuitting();
		this.shell.setEnabled(true);

		controlAbsence();
		
		// A second SWTCheckForUpdates is registered for the Resumed event in setupEventBroker;
		// this one only schedules the startup check.
		new SWTCheckForUpdates(getAppPreferences(), this.serverListener, getEventBroker()).scheduleVersionCheck();
		
		scheduleWatcher();
		
		setupHotkeys();
	}


	/**
	 * Uses a single-thread scheduler and passes it to the IPAddressWatcher, whose first run is
	 * after five seconds; skipped entirely before Java 1.5, leaving the scheduler null.
	 */
	private void scheduleWatcher() {
		if (!Tool.javaVersion1_5_orHigher) {
			return;			
		}
		
		this.scheduler = Executors.newScheduledThreadPool(1);
		this.scheduler.schedule(new IPAddressWatcher(this.scheduler, getEventBroker()), 5, TimeUnit.SECONDS);
	}


	/**
	 * Messengerを再起動します。Shellなどは維持されます。
	 * UIスレッド。
	 */
	void restartMessengers() {
		// Event transmission from the server listener is turned off while the old messengers quit,
		// so their final events are not forwarded. It is turned back on only after the send dialog
		// is reset and startup configurations are reloaded, and then the new messengers start.
		logger.info("Restarting messengers: start");
		
		this.serverListener.setEventTransmission(false);
		
		logger.debug("Quit messengers.");
		this.messengerFacade.quit();
		
		//送信ダイアログをリセット
		this.sendDialog.reset();
		
		//設定再読み込み
		getLaunchConfigurations().reloadStartups();
		
		this.serverListener.setEventTransmission(true);
		
		try {
			super.startMessengers(this.serverListener);
		}
		catch (LaunchException e) {
			// The exception carries the launch configuration that failed, so the error names its
			// protocol and name along with the message.
			LaunchConfiguration launchConf = e.getLaunchConfiguration();
			String msg = mm.get("SWTMainWindow.restartException",
					new Object[] {
							e.getMessage(),
							launchConf.getProtocol(),
							launchConf.getName()
					} );
			SWTUtils.showError(this.shell, msg);
		}
		// Registration is sent even when a messenger failed to start, so the ones that did start
		// still announce themselves.
		this.messengerFacade.sendRegister();

		logger.info("Restarting messengers: end");
	}
	
	/**
	 * Hotkeys are Windows only. The method can run again after preferences change: existing
	 * hotkeys are removed first and the bridge is reused, then five preference keys are bound to
	 * the same event names that setupEventBroker listens for.
	 */
	void setupHotkeys() {
		if (!Os.isWindows()) return;
		
		if (this.hotkeyEventBridge != null) {
			this.hotkeyEventBridge.removeAllHotkeys();
		}
		
		AppPreferences appPref = getAppPreferences();
		
		try {
			if (this.hotkeyEventBridge == null) {
				this.hotkeyEventBridge = new HotkeyEventBridge(getEventBroker());
			}

			this.hotkeyEventBridge.addHotkey("DisplayWindow", appPref.getHotkeyDisplayWindow());
			this.hotkeyEventBridge.addHotkey("ShowInIndependentWindow", appPref.getHotkeyShowInIndependentWindow());
			this.hotkeyEventBridge.addHotkey("OpenBlankMessageWindow", appPref.getHotkeyOpenBlankMessageWindow());
			this.hotkeyEventBridge.addHotkey("OpenBlankIndependentMessageWindow", appPref.getHotkeyOpenBlankIndependentMessageWindow());
			this.hotkeyEventBridge.addHotkey("OpenLogViewer", appPref.getHotkeyOpenLogViewer());
		} catch (ApplicationException e) {
			// If adding a hotkey fails, the bridge is disposed and cleared, so a later call builds
			// a fresh one and shutdown skips disposing it.
			logger.error(e);
			if (this.hotkeyEventBridge != null) {
				this.hotkeyEventBridge.dispose();
				this.hotkeyEventBridge = null;
			}
			SWTUtils.showError(this.shell, mm.get("SWTMainWindow.JIntellitypeNotFound"));
		} catch (NoClassDefFoundError e) {
			// A NoClassDefFoundError means a class needed by the bridge could not be loaded; it is
			// logged as fatal and shown, and the bridge field is left as it was.
			String msg = mm.get("SWTMainWindow.broken");
			logger.fatal(msg, e);
			SWTUtils.showError(this.shell, msg);
		}
	}
	
	private void restoreWindowLocation(AppPreferences pref) {
		//ウィンドウ位置を復帰：マルチモニタ・サポート
		int x = pref.getMainWindowLeft();
		// Saved coordinates are reused only if the saved top-left point lies on one of the current
		// monitors (index -1 means none), e.g. after a second monitor is removed; the saved size
		// is always applied.
		int y = pref.getMainWindowTop();
		int width = pref.getMainWindowWidth();
		int height = pref.getMainWindowHeight();
		Monitor[] monitors = this.display.getMonitors();
		if (SWTUtils.getMonitorIndexByCoordinate(monitors, x, y) != -1) {
			this.shell.setLocation(x, y);
		}
		this.shell.setSize(width, height);  
	}
	
	private void setupEventBroker(final AppPreferences pref) {
		// Builds every broker listener that needs the tray, storage window, dialogs or server
		// listener, so open() has to call it after creating all of them.
		EventBroker broker = getEventBroker();
		
		//新着メッセージ受信通知を登録
		broker.addListener("NewMessageReceived",
				new NewMessageReceived(pref, getMessageLogger(), this.savedMessageWindow, this.soundPlayer,
						this.messengerFacade));
		// Two handlers are registered for NewMessageReceived: the shared logic one and the SWT one
		// that updates the tray and storage window.
		broker.addListener("NewMessageReceived", new SWTNewMessageReceived(this.tray, this.savedMessageWindow));
		broker.addListener("OpenNoticeReceived", new SWTOpenNoticeReceived(pref, this.tray));
		
		SWTDisplayWindow displayWindow = new SWTDisplayWindow(this, pref, this.messengerFacade, this.savedMessageWindow,
				this.tray, getMessageLogger());
		// One SWTDisplayWindow instance serves both DisplayWindow and ShowInIndependentWindow, and
		// one blank-window handler serves both blank-window events.
		broker.addListener("DisplayWindow", displayWindow);
		broker.addListener("ShowInIndependentWindow", displayWindow);
		
		SWTOpenBlankMessageWindow openBlankMessageWindow = new SWTOpenBlankMessageWindow(this, pref, this.messengerFacade, getMessageLogger());
		broker.addListener("OpenBlankMessageWindow", openBlankMessageWindow);
		broker.addListener("OpenBlankIndependentMessageWindow", openBlankMessageWindow);
		
		broker.addListener("OpenNewStickiesSet", new SWTOpenNewStickiesSet(this, pref, this.messengerFacade, getMessageLogger()));

		// Messenger errors and general unexpected errors use separate instances of the same
		// handler class.
		broker.addListener("UnexpectedMessengerError", new UnexpectedErrorOccured());
		broker.addListener("UnexpectedErrorOccured", new UnexpectedErrorOccured());
		
		SWTFocusMainWindow focus = new SWTFocusMainWindow(this);
		broker.addListener("FocusMainWindow", focus);
		
		SWTMinimizeAllWindows minimizeAllWindows = new SWTMinimizeAllWindows(this);
		broker.addListener("MinimizeAllWindows", minimizeAllWindows);
		
		broker.addListener("OpenLogViewer", new SWTOpenLogViewer(this));

		broker.addListener("ShowDesktopSearch", this.messageSearch);
		
		//自動退席機能
		if (pref.useAutoAbsence()) {
			// Auto-absence listeners exist only if the preference was on when this ran, matching
			// controlAbsence, which starts the presence watcher under the same test.
			broker.addListener("StartAutoAbsence", new StartAutoAbsence(pref, this.messengerFacade));
			broker.addListener("EndAutoAbsence", new EndAutoAbsence(pref, this.messengerFacade));
		}
		
		broker.addListener("UpdateDownloaded", new ApplicationUpdateDownloaded(getShell(), this, getEventBroker())); 
		
		//1.4もサポート
		if (Tool.javaVersion1_5_orHigher) {
			// Resumed and NetworkChanged are wired only on Java 1.5 or later, the same gate that
			// scheduleWatcher uses.
			broker.addListener("Resumed", this.sendDialog);
			broker.addListener("Resumed", new SWTCheckForUpdates(getAppPreferences(), this.serverListener, getEventBroker()));
			broker.addListener("NetworkChanged", this.sendDialog);
		}
		
	}
	
	/**
	 * An invisible 180 by 1 pixel composite in the widget background color keeps the shell at
	 * least that wide, since the main window has no other content.
	 */
	private void setMainWindowSize() {
		// ウィンドウ幅を確保するための空のComposite
		Composite blank = new Composite(this.shell, SWT.NONE);
		Color menu = this.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		blank.setBackground(menu);
		blank.setSize(180, 1);
	}

	private void controlAbsence() {
		AppPreferences pref = super.getAppPreferences();
		
		if (pref.useAutoAbsence()) {
			// The limit preference is multiplied by 1000 before reaching the watcher, e.g. 300
			// becomes 300000 in milliseconds.
			this.absenceWatcher = new SWTPresenceWatcher(this.display, getEventBroker(), pref.getAutoAbsenceLimit() * 1000);
			this.absenceWatcher.startWatching();
		}
		
		//起動時に退席しているかどうか
		if (!pref.isAbsenceAtStartup()) return;
		
		// Opens the absence dialog with its flag true when the preference says to start absent;
		// the menu action opens the same dialog with false.
		new SWTAbsenceDialog(this.shell, this.messengerFacade, pref, true);
	}
	
	/**
	 * 再起動ヘルパーのインスタンスを生成します。OSに応じたものが生成されます。
	 */
	public RestartHelper createRestartHelper() {
		// The platform string is set in main as the SWT platform plus the data model, e.g.
		// "win32.64", and its prefix picks the helper; any other prefix returns null, which the
		// restart and update actions report as unsupported.
		String pf = Os.getPlatform();
		System.out.println(pf);
		if (pf.startsWith("win32.")) {
			return new WindowsRestartHelper(getAppPreferences());
		}
		else if (pf.startsWith("gtk.")) {
			return new GtkRestartHelper(getAppPreferences());
		}
		else if (pf.startsWith("cocoa.") || pf.startsWith("carbon.")) {
			return new MacOSXRestartHelper(getAppPreferences());
		}
		else {
			logger.warn(new StringBuffer("Unsupported platform:").append(pf).toString());
			return null;
		}
	}
	
	/**
	 * Builds "name(group)" when a group is set and just the name otherwise, e.g. user "user1" with
	 * group "teamA" gives "user1(teamA)"; setWindowTitle2 then appends " - " and the application
	 * name.
	 */
	void setWindowTitle() {
		AppPreferences pref = getAppPreferences();
		String userName = pref.getUserName();
		StringBuffer sb = new StringBuffer(userName);
		String group = pref.getGroupName();
		if (group != null && group.length() != 0) {
			sb.append('(').append(group).append(')');
		}
		
		setWindowTitle(sb.toString());
	}

	/**
	 * When Os.isOther() is true the title is set later through asyncExec, so the runnable checks
	 * that the shell was not disposed in the meantime; other platforms set it at once.
	 */
	private void setWindowTitle(final String title) {
		if (Os.isOther()) {
			this.display.asyncExec(new Runnable() {
				public void run() {
					if (!shell.isDisposed()) {
						setWindowTitle2(title);
					}
				}
			});
		} else {
			setWindowTitle2(title);
		}
	}
	
	private void setWindowTitle2(String title) {
		// String.valueOf makes a null title read "null" rather than throwing.
		this.shell.setText(new StringBuffer(String.valueOf(title)).append(" - ").append(BaseMain.APP_NAME).toString());
	}
	
	/**
	 * On platforms other than Mac OS X the File menu also holds the Window submenu, restart and
	 * quit. On Mac OS X the Window menu goes on the menu bar, no Quit item is added here, and the
	 * application menu is hooked through SWTMacOSXMenu on Carbon or CocoaUIEnhancer otherwise.
	 */
	private void createMenuBar(Actions actions) {
		Menu menuBar = SWTMenuUtils.addMenuBar(this.shell);

		Menu menuFile = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMainWindow.menu.file"));
		this.createMenuFile(actions, menuFile, true);
		if (!Os.isMacOSX()) {
			this.createMenuWindow(menuFile, true, true, true);
			SWTMenuUtils.addSeparator(menuFile);
			this.createMenuFileRestart(actions, menuFile, true);
			this.createMenuFileQuit(actions, menuFile, true);
		} else {
			this.createMenuFileRestart(actions, menuFile, true);
			this.createMenuWindow(menuBar, true, true, false);
		}

		Menu menuHelp = SWTMenuUtils.addCascade(menuBar, mm.get("SWTMainWindow.menu.help"));
		this.createMenuHelp(actions, menuHelp, true);

		if (Os.isMacOSX()) {
			if (SWTUtils.isCarbon()) {
			SWTMacOSXMenu macosxMenu = new SWTMacOSXMenu();
			macosxMenu.hookApplicationMenu(this.display,
					mm.get("SWTMainWindow.menu.app.about", new Object[] {BaseMain.APP_NAME} ), actions);
			}
			else {
				CocoaUIEnhancer enhancer = new CocoaUIEnhancer(actions);
				enhancer.earlyStartup();
			}
		}
	}

	/**
	 * The tray pop-up reuses the File and Help builders with showKey false, and adds Quit only
	 * where the menu bar also has it.
	 */
	private Menu createTaskTrayMenu(Actions actions) {
		Menu menu = new Menu(this.shell, SWT.POP_UP);

		this.createMenuFile(actions, menu, false);
		SWTMenuUtils.addSeparator(menu);
		this.createMenuHelp(actions, menu, false);
		if (!Os.isMacOSX()) {
			SWTMenuUtils.addSeparator(menu);
			this.createMenuFileQuit(actions, menu, false);
		}

		return menu;
	}
	
	private void createMenuFile(Actions actions, Menu menu, boolean showKey) {
		// The message items come first and flat, with no cascade and no separator;
		// createMenuFileMessage takes those flags because other callers lay it out differently.
		this.createMenuFileMessage(menu, showKey, false, false);
		
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.openStorage"),
				"Ctrl+O", SWT.MOD1 + 'O', this.getImage("messagebox.gif"),
				actions, "doMenuFileOpenStorage", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.openLog"),
				"Ctrl+Shift+O", SWT.MOD1 + SWT.MOD2 + 'O', this.getImage("message.gif"),
				actions, "doMenuFileOpenLog", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.absenceMode"),
				"Ctrl+A", SWT.MOD1 + 'A', null,
				actions, "doMenuFileAbsence", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.preference"),
				"Ctrl+D", SWT.MOD1 + 'D', this.getImage("preference.gif"),
				actions, "doMenuFileConfig", showKey);
		
		SWTMenuUtils.addMenuItem(menu, "Test system tray 1", null, 0, null, actions, "doMenuFileTestTray1", showKey);
		SWTMenuUtils.addMenuItem(menu, "Test system tray 2", null, 0, null, actions, "doMenuFileTestTray2", showKey);
		SWTMenuUtils.addMenuItem(menu, "Test Path", null, 0, null, actions, "doMenuFileTestPath", showKey);
	}

	/**
	 * Unlike the other builders this reads the actions field rather than a parameter, so it must
	 * run after open() assigns this.actions. When cascade is true the items go into a new submenu,
	 * and the separator is added inside that submenu.
	 */
	void createMenuFileMessage(Menu menu, boolean showKey, boolean createSeparator,
			boolean cascade) {
		if (cascade) menu = SWTMenuUtils.addCascade(menu, mm.get("SWTMainWindow.menu.file.message"));
		
		if (createSeparator) SWTMenuUtils.addSeparator(menu);

		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.new"),
				"Ctrl+N", SWT.MOD1 + 'N', this.getImage("message.gif"),
				actions, "doMenuFileNew", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.newStickiesSet"),
				"Ctrl+Shift+N", SWT.MOD1 + SWT.MOD2 + 'N', this.getImage("stickies16.gif"),
				actions, "doMenuFileNewStickiesSet", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.display"),
				"Ctrl+M", SWT.MOD1 + 'M', this.getImage("display_new_message.gif"),
				actions, "doMenuFileDisplay", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.message.search"),
				"Ctrl+Shift+D", SWT.MOD1 + SWT.MOD2 + 'D', this.getImage("loupe.gif"),
				actions, "doMenuFileSearchMessage", showKey);
	}

	/**
	 * hideMainWindow true leaves out the focus-main-window item and its separator; the main menu
	 * bar passes true, since that window is already the one showing the menu.
	 */
	void createMenuWindow(Menu menu, boolean showKey,
			boolean hideMainWindow, boolean createSeparator) {
		if (createSeparator) SWTMenuUtils.addSeparator(menu);

		Menu menuFileWindow = SWTMenuUtils.addCascade(menu, mm.get("SWTMainWindow.menu.window"));
		if (!hideMainWindow) {
			SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.mainWindow"),
					"Ctrl+J", SWT.MOD1 + 'J', null, actions, "doMenuWindowFocusMainWindow", showKey);
			SWTMenuUtils.addSeparator(menuFileWindow);
		}
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.minimizeAll"),
				"Ctrl+B", SWT.MOD1 + 'B', null, actions, "doMenuFileMinimize", showKey);
		//TODO 他の選択項目があるとき以外は非活性
		SWTMenuUtils.addSeparator(menuFileWindow);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.nextInList"),
				"Ctrl+F6", SWT.MOD1 + SWT.F6, null, actions, "doMenuWindowListNext", showKey);
		SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.previousInList"),
				"Ctrl+Shift+F6", SWT.MOD1 + SWT.MOD2 + SWT.F6, null, actions, "doMenuWindowListPrevious", showKey);
		
		if (!Os.isMacOSX()) {
			SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.next"),
					"Ctrl+PageDown", SWT.MOD1 + SWT.PAGE_DOWN, null, actions, "doMenuWindowNext", showKey);
			SWTMenuUtils.addMenuItem(menuFileWindow, mm.get("SWTMainWindow.menu.window.previous"),
					"Ctrl+PageUp", SWT.MOD1 + SWT.PAGE_UP, null, actions, "doMenuWindowPrevious", showKey);
		}
	}

	private void createMenuFileRestart(Actions actions, Menu menu, boolean showKey) {
		// Restart and update items have empty accelerator text and a zero key code, so they show
		// no shortcut.
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.restart"),
				"", 0, this.getImage("quit.gif"), actions, "doMenuFileRestart", showKey);
		SWTMenuUtils.addMenuItem(menu, "バージョンアップ",
				"", 0, null, actions, "doMenuFileVersionUp", showKey);
	}

	private void createMenuFileQuit(Actions actions, Menu menu, boolean showKey) {
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.file.quit"), 
				"Ctrl+Q", SWT.MOD1 + 'Q', this.getImage("quit.gif"),
				actions, "doMenuFileQuit", showKey);
	}

	/**
	 * Startup registration is offered only on Windows: a sandbox runtime gets stable and
	 * development entries, otherwise a single local entry; these map to the options "1", "2" and
	 * "0" in registerStartup.
	 */
	private void createMenuHelp(Actions actions, Menu menu, boolean showKey) {
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.help"),
				"Ctrl+?", SWT.MOD1 + '?', this.getImage("help.gif"),
				actions, "doMenuHelpHelp", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.feedback"),
				"Ctrl+Shift+F", SWT.MOD1 + SWT.MOD2 + 'F', this.getImage("feedback.gif"),
				actions, "doMenuHelpFeedback", showKey);
		SWTMenuUtils.addSeparator(menu);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.javaCacheViewer"),
				"Ctrl+Shift+Alt+W", SWT.MOD1 + SWT.MOD2 + SWT.MOD3 + 'W', null,
				actions, "doMenuHelpJavawsViewer", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.openConfigFolder"),
				"Ctrl+Shift+Alt+C", SWT.MOD1 + SWT.MOD2 + SWT.MOD3 + 'C', null,
				actions, "doMenuHelpOpenConfigFolder", showKey);
		if (Os.isWindows()) {
			SWTMenuUtils.addSeparator(menu);
			if (getAppPreferences().getRuntime().isSandBox()) {
				SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.registerJwsStable"),
						"Ctrl+Shift+U", SWT.MOD1 + SWT.MOD2 + 'U', null,
						actions, "doMenuHelpRegisterStartupStable", showKey);
				SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.registerJwsDev"),
						"", 0, null,
						actions, "doMenuHelpRegisterStartupDevelop", showKey);
			} else {
				SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.registerLocal"),
						"Ctrl+Shift+U", SWT.MOD1 + SWT.MOD2 + 'U', null,
						actions, "doMenuHelpRegisterStartup", showKey);
			}
		}
		SWTMenuUtils.addSeparator(menu);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.openWebSite", new Object[] {BaseMain.APP_NAME} ),
				"", 0, null, actions, "doMenuHelpOpenWebSite", showKey);
		SWTMenuUtils.addMenuItem(menu, mm.get("SWTMainWindow.menu.help.about", new Object[] {BaseMain.APP_NAME} ),
				"Ctrl+T", SWT.MOD1 + 'T', this.getImage("appl16.png"),
				actions, "doMenuHelpAbout", showKey);
	}
	
	/**
	 * The assignment inside the assert runs only when assertions are enabled, so asserts becomes
	 * true exactly in that case.
	 */
	private static void checkAssert() {
		boolean asserts = false;
		assert asserts = true;
		if (asserts) System.out.println("assertion enabled.");
	}
	
	/**
	 * The hook thread runs SWTShutdown with this window and its runtime properties when the JVM
	 * exits.
	 */
	private static void setupShutdownHook(SWTMainWindow mainWindow) {
		SWTShutdown hook = new SWTShutdown(mainWindow, mainWindow.getAppPreferences().getRuntime());
		Thread hookThread = new Thread(hook);
		hookThread.setName("Shutdown hook");
		Runtime.getRuntime().addShutdownHook(hookThread);
	}

	/**
	 * Copies the shell's current bounds into preferences in memory; they reach disk only when
	 * shutdown later calls pref.save().
	 */
	void saveWindowStatus() {
		logger.debug("saveWindowStatus() called.");
		Rectangle rect = this.shell.getBounds();
		AppPreferences pref = getAppPreferences();
		pref.setMainWindowLeft(rect.x);
		pref.setMainWindowTop(rect.y);
		pref.setMainWindowWidth(rect.width);
		pref.setMainWindowHeight(rect.height);
	}
	
	
	Shell getShell() {
		return shell;
	}
	
	public SWTMessageWindowManager getSWTMessageWindowManager() {
		return this.desktopMessages;
	}
	
	public SWTAppGlobalShortcut getAppGlobalShortcut() {
		return this.appGlobalShortcut;
	}

	public SWTWindowSwitcher getWindowSwitcher() {
		return this.switcher;
	}

	public SWTTransparencyCanceller getTransparencyCanceller() {
		return this.transparencyCanceller;
	}
	
	/**
	 * Returns true when the user declines the retry confirmation, which the retry loops in
	 * shutdown treat as giving up on that step. The text shown is the message, a newline, then the
	 * exception's message.
	 */
	private boolean showErrorAndAskToRetry(String message, Exception e) {
		logger.error(message, e);
		return !SWTUtils.showErrorAndConfirm(this.shell, mm.get("SWTMainWindow.failedToSave"),
				new StringBuffer(String.valueOf(message)).append('\n').append(e.getMessage()).toString());
	}

	/**
	 * Runs from shellClosed once explicitlyQuit is set. Each later save step still runs if an
	 * earlier one was abandoned.
	 */
	private void shutdown() {
		logger.info("shutdown start.");

		AppPreferences pref = super.getAppPreferences();

		RuntimeProperties rp = pref.getRuntime();
		Policy policy = pref.getPolicy();
		
		// The quit flag makes shutdown run at most once; the startup failure path in open() also
		// sets it.
		if (rp.isQuit()) {
			logger.info("Already quitted.");
			return;
		}
		
		//再起動と2重処理されるのを抑制する
		logger.debug("Switch to termination mode.");
		rp.setQuit(true);

		//一時停止
		this.shell.setEnabled(false);

		//タイトル表示を「停止中」処理系へ
		setWindowTitle(mm.get("SWTMainWindow.title.quit.1"));

		if (this.hotkeyEventBridge != null) {
			this.hotkeyEventBridge.dispose();
		}

		//リスナのイベント転送停止
		this.serverListener.setEventTransmission(false);
		
		// shutdownNow interrupts the address watcher so no further checks run during or after
		// shutdown.
		if (this.scheduler != null) {
			this.scheduler.shutdownNow();
		}

		logger.debug("Quitting messengers.");
		this.messengerFacade.quit();

		// Each retry loop repeats its save until it succeeds or the user declines to retry, and
		// then moves on to the next step.
		boolean retry = true;
		// Launch configurations are saved only when the policy allows editing them.
		if (policy.canEditLaunchConfiguration()) {
			logger.debug("Saving launch configurations.");
			LaunchConfigurations confs = super.getLaunchConfigurations();
			while (retry) {
				try {
					confs.saveLaunchConfigurations();
					retry = false;
				} catch (IOException e) {
					String message = mm.get("SWTMainWindow.failedToSaveLaunchConfig");
					if (this.showErrorAndAskToRetry(message, e)) break;
				}
			}
		}

		//ウィンドウ位置を保存
		logger.debug("Saving main window location.");
		// Bounds of the main window and every secondary window go into preferences here, before
		// pref.save() below writes them.
		this.saveWindowStatus();
		this.sendDialog.saveWindowStatus();
		this.messageSearch.saveWindowStatus();
		this.savedMessageWindow.saveWindowStatus();
		this.savedMessageWindow.setVisible(false);

		logger.debug("Saving desktop message windows.");
		// Each open desktop window is synchronized first so pending edits reach its Message, then
		// flagged as a desktop message and added to the storage box, so the write below persists
		// it.
		for (int i = 0; i < this.desktopMessages.size(); i++) {
			SWTMessageWindow swtmw = this.desktopMessages.get(i);
			swtmw.synchMessage();
			Message mw = swtmw.getMessage();
			mw.desktop = true;
			this.savedMessageWindow.addDesktop(mw);
		}
		
		setWindowTitle(mm.get("SWTMainWindow.title.quit.2"));
		
		logger.debug("Saving message storage.");
		retry = true;
		while (retry) {
			try {
				this.savedMessageWindow.write();
				retry = false;
			} catch (MessageStorageIOException e) {
				String message = mm.get("SWTMainWindow.failedToSaveStorageBox");
				if (this.showErrorAndAskToRetry(message, e)) break;
			}
		}

		// The title moves through three quit stages so the user can see which save step is
		// running.
		setWindowTitle(mm.get("SWTMainWindow.title.quit.3"));

		retry = true;
		while (retry) {
			try {
				logger.debug("Saving Application preferences.");
				pref.save();
				retry = false;
			} catch (IOException e) {
				String message = mm.get("SWTMainWindow.failedToSavePreference");
				if (this.showErrorAndAskToRetry(message, e)) break;
			}
		}

		// The tray and icons are released only after every save step, since the error prompts
		// above still use the shell.
		this.tray.dispose();
		this.icons.release();

		// DeathGazer is started only when the runtime is a sandbox.
		if (getAppPreferences().getRuntime().isSandBox()) {
			DeathGazer death = new DeathGazer();
			death.start();
		}
		
		logger.debug("shutdown end.");
	}
	
	/**
	 * Collects the user's comment plus build, SWT, OS and Java details, and wires the send button
	 * before opening the dialog.
	 */
	private void openFeedbackWindow() {
		SWTQualityFeedback feedback = new SWTQualityFeedback();
		
		feedback.initialize(true);
		
		//ウィンドウ上の表示.
		feedback.getShell().setText(mm.get("SWTMainWindow.qualityFeedback"));
		feedback.setButtonText(mm.get("SWTMainWindow.qualityFeedback.send"), mm.get("SWTMainWindow.qualityFeedback.cancel"));
		feedback.setExplanation(mm.get("SWTMainWindow.feedback.note"));
		feedback.addElement(mm.get("SWTMainWindow.feedback.comment"), "", false);
		
		feedback.addElement("Application", "Obbebex");
		feedback.addElement("Build number", Version.getBuildNumber());
		feedback.addElement("Version", Version.getVersionText());
		feedback.addElement("Stage", Version.getStage());
		feedback.addElement("SWT Version", Integer.toString(SWT.getVersion()));
		feedback.addElement("SWT Platform", SWT.getPlatform());
		feedback.addSystemPropertyElement("os.name");
		feedback.addSystemPropertyElement("os.version");
		feedback.addSystemPropertyElement("os.arch");
		feedback.addSystemPropertyElement("sun.os.patch.level");
		feedback.addSystemPropertyElement("sun.arch.data.model");
		feedback.addSystemPropertyElement("user.language");
		feedback.addSystemPropertyElement("user.country");
		feedback.addSystemPropertyElement("user.variant");
		feedback.addSystemPropertyElement("user.dir");
		feedback.addSystemPropertyElement("java.version");
		feedback.addSystemPropertyElement("java.runtime.name");
		feedback.addSystemPropertyElement("java.runtime.version");
		feedback.addSystemPropertyElement("java.vm.vendor");
		feedback.addSystemPropertyElement("java.vm.name");
		feedback.addSystemPropertyElement("java.vm.info");
		feedback.addSystemPropertyElement("java.home");
		feedback.addSystemPropertyElement("java.library.path");
		// PATH comes from the environment, not from system properties like the entries above.
		feedback.addElement("PATH", System.getenv("PATH"));
		
		feedback.addSendButtonListener(new SWTQualityFeedbackSendAction(feedback, false));
		
		feedback.open();
	}
	
	/**
	 * Tracks shell disposal for DisplayListener, and decides whether closing or iconifying really
	 * closes or hides the shell.
	 */
	private class ShellAction
	extends ShellAdapter
	implements DisposeListener
	{

		public void widgetDisposed(DisposeEvent event) {
			logger.debug("Shell SWT.Dispose");
			
			shellDisposed = true;
		}

		public void shellClosed(ShellEvent event) {
			logger.debug("Shell SWT.Close start.");
			if (explicitlyQuit) {
				shutdown();
			} else {
				// Setting doit false cancels the close, so the shell stays alive and is only
				// minimized.
				event.doit = false;
				shell.setMinimized(true);
			}
			logger.debug("Shell SWT.Close end.");
		}

		public void shellIconified(ShellEvent event) {
			AppPreferences pref = getAppPreferences();
			// With hide-on-iconify on, minimizing is cancelled and the shell is hidden instead,
			// leaving it reachable only through other windows or the tray.
			if (pref.hideOnIconified()) {
				event.doit = false;
				hide();
			}
		}
	}


	/**
	 * Un-minimizes and shows the shell; it is forced to the front only when activate is true.
	 */
	public void show(boolean activate) {
		this.shell.setMinimized(false);
		this.shell.setVisible(true);
		if(activate) {
			this.shell.forceActive();
		}
	}
	
	/**
	 * Counts as visible only when shown and not minimized, so a minimized shell reports false.
	 */
	public boolean getVisible() {
		if (this.shell.getVisible() && !this.shell.getMinimized()) return true;
		else return false;
	}
	
	private void hide() {
		this.shell.setVisible(false);
	}
	
	/**
	 * A window already visible is activated; otherwise it is restored, shown and forced active.
	 */
	public void setFocus() {
		if (getVisible()) {
			this.shell.setActive();
		} else {
			show(true);
		}
	}
	
	public void minimize() {
		this.shell.setMinimized(true);
	}
	
	public void openLogViewer() {
		this.actions.doMenuFileOpenLog(null);
	}

	/**
	 * The first attach (counter at zero or below) clears and reloads every regular file in the
	 * policy's dictionary folder; later attaches only increment. If the folder is not a directory
	 * the method returns without loading or counting.
	 */
	public void attachMigemoDictionaries(boolean background) {
		if (this.migemoReference <= 0) {
			Policy policy = getAppPreferences().getPolicy();
			File path = policy.getMigemoDictionariesPath();
			if (!path.isDirectory()) return;
		
			Migemo.clearDictionary();
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					Migemo.loadDictionary(files[i]);
					//TODO migemo load background/synch
				}
			}
		}
		this.migemoReference++;
	}
	
	public void detachMigemoDictionaries() {
		// Decrements first, so with two attaches the first detach leaves 1 and keeps the
		// dictionaries, and the second leaves 0 and clears them.
		this.migemoReference--;
		if (this.migemoReference <= 0) {
			Migemo.clearDictionary();
		}
	}

	/**
	 * On Java 1.5 or later the pattern matches either the literal word or the Migemo expansion,
	 * e.g. word "a.b" gives "\Qa.b\Ea.b-expansion" joined by "|"; older runtimes use only the
	 * expansion. The returned matcher is bound to an empty string, so callers reset it with their
	 * own input.
	 */
	public Matcher compileMigemo(String word) {
		String regex;
		if (Tool.javaVersion1_5_orHigher) {
			regex = new StringBuffer(Pattern.quote(word)) 
				.append('|').append(Migemo.lookup(word)).toString();
		} else {
			//1.4ではPattern.quoteは使えない
			regex = Migemo.lookup(word);
		}
		
		System.out.println(regex);
		
		// Matching ignores case.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		return pattern.matcher("");
	}

	/**
	 * Creates its own hidden parent shell for the error dialog, then disposes that shell and the
	 * display.
	 */
	private static void showInitializingErrorDialog(String message) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setVisible(false);
		SWTUtils.showError(shell, message);
		
		shell.dispose();
		display.dispose();
	}
	
	public static void main(String[] args)
	{
		long start = System.currentTimeMillis();
		// The current directory is saved before anything else runs.
		Tool.saveCurrentDir();
		
		checkAssert();
		// Headless AWT is set before any AWT class is touched, since the property is read when AWT
		// starts.
		setAwtHeadless();
		
		SWTMainWindow mainWindow = null;
		try {
			checkEncodingSupported();
			
			mainWindow = new SWTMainWindow();
			mainWindow.initialize();
			
			logger = Logger.getLogger(SWTMainWindow.class);
			
			setupShutdownHook(mainWindow);
			logger.info("Shutdown hook is registered.");
	
			// Builds the platform key read by createRestartHelper and the version-up action, e.g.
			// "gtk" and "64" give "gtk.64".
			Os.setPlatform(new StringBuffer(SWT.getPlatform()).append('.')
					.append(System.getProperty("sun.arch.data.model")).toString());
			
			// The wizard runs before open(), so it has its own nested event loop on the default
			// display.
			mainWindow.startFirstWizard();
			
			mainWindow.open();
			
			logger.info(new StringBuffer("SWTMainWindow is started: ")
					.append(System.currentTimeMillis() - start).append(" ms.").toString());

			// SWT exceptions and errors are caught inside the loop and passed to the
			// unexpected-error handler, so one failing event does not end the application.
			while (!mainWindow.shell.isDisposed()) {
				try {
					if (!mainWindow.display.readAndDispatch()) mainWindow.display.sleep();
				} catch (SWTException e) {
					logger.error("Unexpected UI exception.", e);
					UnexpectedErrorOccured handler = new UnexpectedErrorOccured();
					handler.listen("UnexpectedErrorOccured", e);
				} catch (SWTError e) {
					logger.error("Unexpected UI error.", e);
					UnexpectedErrorOccured handler = new UnexpectedErrorOccured();
					handler.listen("UnexpectedErrorOccured", e);
				}			
			}
			mainWindow.display.dispose();
		} catch (StartupException e) {
			// A StartupException says whether logging was ready; if not, the trace goes to
			// standard error. Either way a dialog shows the full stack trace.
			if (e.isLoggingEnabled()) {
				Logger logger = Logger.getLogger(SWTMainWindow.class);
				logger.error("Initialization error has occured.", e);
			} else {
				e.printStackTrace();
			}
			String message = Tool.getStackTraceString(e);
			showInitializingErrorDialog(new StringBuffer("Initialization error has occured.\n")
					.append(message).toString());
		} catch (UnsatisfiedLinkError e) {
			//ネイティブライブラリが見つからない場合（主にSWT）はこれ。
			StringBuffer sb = new StringBuffer("Native library(maybe SWT) not found. ");
			
			// The message lists the native library path and the class path to help locate the
			// missing library.
			sb.append("java.library.path=");
			sb.append(System.getProperty("java.library.path"));
			sb.append("\n").append(System.getProperty("java.class.path"));
			
			if (logger != null) {
				logger.fatal(sb, e);
			} else {
				e.printStackTrace();
				System.err.println(sb);
			}
		} catch (Throwable e) {
			if (logger != null) {
				logger.fatal("Unexpected error occured.", e);
			} else {
				e.printStackTrace();
			}
			// On any other failure, messengers and the hotkey bridge are stopped when they exist,
			// the error handler is notified, and the default display is disposed.
			if (mainWindow != null) {
				if (logger != null) logger.debug("Quitting messengers.");
				if (mainWindow.messengerFacade != null) mainWindow.messengerFacade.quit();
			}
			
			UnexpectedErrorOccured handler = new UnexpectedErrorOccured();
			handler.listen("UnexpectedErrorOccured", e);

			if (mainWindow != null) {
				if (logger != null) logger.debug("Quitting hotkey thread.");
				if (mainWindow.hotkeyEventBridge != null) mainWindow.hotkeyEventBridge.dispose();
			}
			
			Display.getDefault().dispose();
		} finally {
			//TODO SWT以外のスレッドに通知が必要？
			if (logger != null) logger.info("Set a SWTMainWindow.exit true and exit.");
			// The finally block sets the static exit flag on every path out of main.
			exit = true;
		}
	}

	/**
	 * 初回起動時のウィザードを開始します。
	 *
	 */
	private void startFirstWizard() {
		AppPreferences pref = getAppPreferences();
		
		// The wizard runs only on first launch and only when no launch configuration exists yet.
		if (!pref.isFirsttime()) return;
		
		if (!getLaunchConfigurations().getConfigurations().isEmpty()) return;			

		SWTLaunchConfigEditDialog dialog = new SWTLaunchConfigEditDialog(pref, messengerFacade, this,
				this.shell, null);
		Display display = Display.getDefault();
		// A nested event loop blocks here until the wizard's shell is disposed.
		while (!dialog.getShell().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		if (getLaunchConfigurations().getConfigurations().isEmpty()) {
			Shell sh = new Shell(display);
			// The index handed to the cancelled message is 1 on Mac OS X and 0 elsewhere, letting
			// the localized text choose its wording.
			int os = Os.isMacOSX() ? 1 : 0;
			SWTUtils.showInformation(sh, mm.get("SWTLaunchConfigEditDialog.wizard"),
					mm.get("SWTLaunchConfigEditDialog.canceledMessage",
							new Object[] {new Integer(os)}));
			sh.dispose();
		}
	}

	public void addLaunchConfiguration(LaunchConfiguration conf) {
		// The new configuration is appended to the list, and the facade checks that list for a
		// conflict. -1 means none, so the list is saved and startups reloaded. Otherwise the
		// conflicting entry is marked invalid, a warning names it, and nothing is saved.
		List confs = getLaunchConfigurations().getConfigurations();
		confs.add(conf);
		int index = this.messengerFacade.getConflictConfiguration(confs);

		if (index == -1) {
			try {
				getLaunchConfigurations().saveLaunchConfigurations();
				getLaunchConfigurations().reloadStartups();
			} catch (IOException e) {
				logger.error("Failed to save launch configrations.", e);
				SWTUtils.showError(this.shell, mm.get("SWTMainWindow.failedToSaveLaunchConf"));
			}
		} else {
			LaunchConfiguration config = (LaunchConfiguration) confs.get(index);
			config.setIsValid(false);
			
			SWTUtils.showWarning(this.shell, mm.get("SWTMainWindow.conflictDetected", new Object[]{
					config.getName(), config.getProtocol()
			}));
		}
	}

	public void updateLaunchConfiguration(LaunchConfiguration conf) {
		//TODO 未実装
	}

	/**
	 * Marks the quit as explicit so the close that follows runs shutdown() instead of minimizing.
	 */
	public void quit() {
		this.explicitlyQuit = true;
		this.shell.close();
	}
	
	/**
	 * Windows-31J エンコーディングに対応しているかチェックする。
	 * 
	 * @throws StartupException 対応してない場合
	 */
	private static void checkEncodingSupported() {
		// Startup is refused when the runtime lacks the Windows-31J charset; the false flag tells
		// main that logging is not ready.
		if (!Charset.isSupported("Windows-31J")) {
			final String message = mm.get("SWTMainWindow.encodingError");
			throw new StartupException(false, message);
		}
	}
	
	/**
	 * AWTをヘッドレスモードに設定する。<br/>
	 * このメソッドは実行時に引数にて true を指定するのと同じ作用をもちます。
	 * 
	 */
	private static void setAwtHeadless() {
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Menu items name these methods by string in addMenuItem, and ListenerDelegate calls them by
	 * that name, so renaming a method means changing its string too. Exceptions thrown by a
	 * handler go to handleException, which raises UnexpectedErrorOccured on the broker.
	 */
	public class Actions
	extends ListenerDelegate
	{

		protected void handleException(Exception e) {
			getEventBroker().notifyEvent("UnexpectedErrorOccured", e);
		}

		public void doMenuFileTestTray1(SelectionEvent event) {
			TrayItem trayItem = tray.getTrayItem();
			logger.info(new StringBuffer("TrayItem visible=").append(trayItem.getVisible()).toString());
			
			Tray systemTray = display.getSystemTray();
			// Reads the first item of the system tray to compare its visibility with the tray item
			// this window owns.
			TrayItem systemTrayItem = systemTray.getItem(0);
			logger.info(new StringBuffer("TrayItem visible=").append(systemTrayItem.getVisible()).toString());
			
			tray.setNotifyImage();
		}

		public void doMenuFileTestTray2(SelectionEvent event) {
			TrayItem trayItem = tray.getTrayItem();
			logger.info(new StringBuffer("TrayItem visible=").append(trayItem.getVisible()).toString());
			
			Tray systemTray = display.getSystemTray();
			TrayItem systemTrayItem = systemTray.getItem(0);
			logger.info(new StringBuffer("TrayItem visible=").append(systemTrayItem.getVisible()).toString());
			
			tray.showBalloon("テスト", "バルーンのテストです。", false);
		}

		public void doMenuFileTestPath(SelectionEvent event) {
			logger.debug(new StringBuffer("  java.class.path=").append(System.getProperty("java.class.path")).toString());
			logger.debug(new StringBuffer("         user.dir=").append(System.getProperty("user.dir")).toString());
			
			logger.debug("Tool:");
			logger.debug(new StringBuffer("    ClassLocation=").append(Tool.getClassLocation(SWTMainWindow.class)).toString());
			logger.debug(new StringBuffer(" CurrentDirectory=").append(Tool.getCurrentDirectory()).toString());
			logger.debug(new StringBuffer("ExewrapExecutable=").append(Tool.getExewrapExecutable()).toString());
			logger.debug(new StringBuffer(" ProgramDirectory=").append(Tool.getProgramDirectory(SWTMainWindow.class).getAbsolutePath()).toString());
			logger.debug(new StringBuffer(" ProgramDirectory=").append(Tool.getProgramDirectory(SWTMainWindow.class).canWrite()).toString());
			
			logger.debug("PathResolver:");
			PathResolver pathResolver = getAppPreferences().getPolicy().getPathResolver();
			logger.debug(new StringBuffer(" ProgramDirectory=").append(pathResolver.getProgramDirectory().getAbsolutePath()).toString());
			logger.debug(new StringBuffer(" ProgramDirectory=").append(pathResolver.getProgramDirectory().canWrite()).toString());
			
			String[] executable = pathResolver.getExecutable();
			if (executable != null) {
				for (int i = 0; i < executable.length; i++) {
					logger.debug(new StringBuffer("    Executable[").append(i).append("]=").append(executable[i]).toString());
				}
			} else {
				logger.debug("    Executable=null");
			}
			logger.debug(new StringBuffer("         JavaPath=").append(pathResolver.getJavaPath()).toString());
			
			
			// The reflective lookup is wrapped so that any exception from it is ignored and the
			// action still ends normally.
			try {
				Class urlConnectionClass = Class.forName("URLConnection");
				
				Field f = urlConnectionClass.getDeclaredField("resources");
				f.setAccessible(true);
				Map map = (Map) f.get(null);
				Iterator itr = map.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry entry = (Map.Entry) itr.next();
					logger.debug(new StringBuffer().append(entry.getKey()).append('=').append(((byte[]) entry.getValue()).length).toString());
				}
			} catch (Exception e) {
			}
		}

		public void doMenuFileNew(SelectionEvent event) {
			//非ウィンドウ独立モードのときは本画面を表示（不要？本ウィンドウは親にならないが）
			if (!getAppPreferences().getUseIndependentMessageWindow() && !getVisible())
				show(false);
			
			// The two false flags and null passed here are the same for every new window opened
			// from this menu item.
			SWTMessageWindow.openNewMessageWindow(SWTMainWindow.this, getAppPreferences(),
					SWTMainWindow.this.messengerFacade, getMessageLogger(), null, false, false);
		}

		public void doMenuFileNewStickiesSet(SelectionEvent event) {
			//非ウィンドウ独立モードのときは本画面を表示（不要？本ウィンドウは親にならないが）
			if (!getAppPreferences().getUseIndependentMessageWindow() && !getVisible())
				show(false);
			
			SWTMessageWindow.openNewStickiesSet(SWTMainWindow.this, getAppPreferences(),
					messengerFacade, getMessageLogger());
		}

		/**
		 * Raises DisplayWindow on the broker, so the menu item and the hotkey reach the same
		 * SWTDisplayWindow handler.
		 */
		public void doMenuFileDisplay(SelectionEvent event) {
			//TODO メインウィンドウを表示させるか？
			EventBroker broker = getEventBroker();
			broker.notifyEvent("DisplayWindow", null);
		}

		public void doMenuFileSearchMessage(SelectionEvent event) {
			EventBroker broker = getEventBroker();
			broker.notifyEvent("ShowDesktopSearch", null);
		}

		public void doMenuFileOpenStorage(SelectionEvent event) {
			savedMessageWindow.show(true);
		}

		public void doMenuFileOpenLog(SelectionEvent event) {
			AppPreferences pref = getAppPreferences();
			String pathToLog = pref.getMessageLogPath();
			String pathToViewer = pref.getLogViewerPath();
			// Both the viewer path and the log path have to be non-empty; otherwise an information
			// dialog explains it and nothing runs.
			if (pathToViewer == null || pathToViewer.length() == 0
					|| pathToLog == null || pathToLog.length() == 0) {
				SWTUtils.showInformation(getShell(), mm.get("SWTMainWindow.openLog.error.title"),
						mm.get("SWTMainWindow.openLog.error.message"));
				return;
			}
			
			Runtime runtime = Runtime.getRuntime();
			try {
				// The viewer runs as a separate process with the log path as its only argument.
				runtime.exec(new String[] { pathToViewer, pathToLog });
			} catch (IOException e) {
				e.printStackTrace();
				SWTUtils.showError(getShell(), mm.get("SWTMainWindow.openLog.failed", new Object[] {e.getMessage()}));
			}
		}

		public void doMenuFileAbsence(SelectionEvent event) {
			new SWTAbsenceDialog(shell, messengerFacade, getAppPreferences(), false);
		}

		public void doMenuFileConfig(SelectionEvent event) {
			SWTConfigurationDialog dialog = new SWTConfigurationDialog(SWTMainWindow.this,
					SWTMainWindow.this, messengerFacade, getAppPreferences(), getLaunchConfigurations());
			dialog.open();
		}

		public void doMenuFileMinimize(SelectionEvent event) {
			getEventBroker().notifyEvent("MinimizeAllWindows", null);
		}

		public void doMenuFileRestart(SelectionEvent event) {
			logger.info("Restarting...");
			
			// A null helper means an unsupported platform. A successful restart() is followed by a
			// normal quit, so shutdown still saves everything; an IOException leaves the
			// application running and asks the user to restart by hand.
			RestartHelper restartHelper = createRestartHelper();
			if (restartHelper == null) {
				SWTUtils.showError(getShell(), "再起動をサポートしていません。");
				return;
			}
			
			try {
				restartHelper.restart();
				this.doMenuFileQuit(event);
			} catch (IOException e) {
				logger.error("Restart failed.", e);
				SWTUtils.showError(getShell(), "手動で再起動してください。");
			}
		}

		public void doMenuFileVersionUp(SelectionEvent event) {
			logger.info("VersionUp...");
			
			RestartHelper restartHelper = createRestartHelper();
			if (restartHelper == null) {
				SWTUtils.showError(getShell(), "Auto-update not supported.");
				return;
			}
			
			try {
				// Each supported platform key maps to one fixed package name in the policy's
				// update directory. Unsupported platforms and a missing file are only logged, with
				// no dialog; a found file is handed to update() and then the application quits
				// normally.
				File updateDirectory = getAppPreferences().getPolicy().getUpdateDirectoryPath();
				String platform = Os.getPlatform();
				String filename;
				if (platform.equals("win32.32")) {
					filename = "obbebex_w20991231_1.7.7a.zip";
				}
				else if (platform.equals("win32.64")) {
					filename = "obbebex_v20991231_1.7.7a.zip";
				}
				else if (platform.equals("cocoa.64")) {
					filename = "obbebex_s20991231_1.7.7a.dmg";
				}
				else if (platform.equals("gtk.32")) {
					filename = "obbebex_g20991231_1.7.7a.tgz";
				}
				else if (platform.equals("gtk.64")) {
					filename = "obbebex_h20991231_1.7.7a.tgz";
				}
				else {
					logger.warn(new StringBuffer("Unsupported:")
							.append(platform).toString());
					return;
				}
				
				File updateFile = new File(updateDirectory, filename);					
				if (!updateFile.isFile()) {
					logger.warn(new StringBuffer("File not found:")
							.append(updateFile.getAbsolutePath()).toString());
					return;
				}
				
				restartHelper.update(updateFile);
				this.doMenuFileQuit(event);
			} catch (IOException e) {
				logger.error("Restart failed.", e);
				SWTUtils.showError(getShell(), "Auto-update failed.");
			}
		}

		public void doMenuFileQuit(SelectionEvent event) {
			quit();
		}

		public void doMenuHelpHelp(SelectionEvent event) {
			//TODO ここに、ヘルプリンクを置く。Javadoc？
			SWTUtils.showInformation(shell, mm.get("SWTMainWindow.help.title",
					new Object[] {BaseMain.APP_NAME} ),
					mm.get("SWTMainWindow.help.message"));
		}

		public void doMenuHelpOpenWebSite(SelectionEvent event) {
			//TODO ネイティブでやってくれるのか
			Program.launch("http://author.example/obbebex/index.html");
		}

		public void doMenuHelpAbout(SelectionEvent event) {
			// Committed memory is total minus free, e.g. 64 MB total with 40 MB free gives 24 MB.
			long totalMemory = Runtime.getRuntime().totalMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
			long committedMemory = totalMemory - freeMemory;
			
			StringBuffer sb = new StringBuffer();
			String msg = mm.get("SWTMainWindow.about.message", new Object[] {
					BaseMain.APP_NAME,
					"Copyright 2003-2013, Taro Yamada.\nhttp://author.example/\n",
					Version.getVersionText(),
					Version.getBuildNumber(),
					new Long(totalMemory),
					new Long(freeMemory),
					new Long(committedMemory),
			});
			sb.append(msg);
			
			RuntimeProperties rp = getAppPreferences().getRuntime();
			// After the formatted message come login name and host, then each local address on its
			// own line with no newline after the last, then OS and Java details.
			sb.append(rp.getLoginName()).append('@').append(InetAddressUtils.getHostName());
			sb.append('\n');
			String[] addrs = InetAddressUtils.getLocalAddressesString();
			for (int i = 0; i < addrs.length; i++) {
				sb.append(addrs[i]);
				if (i != addrs.length - 1) sb.append('\n');
			}
			
			sb.append('\n');
			sb.append(System.getProperty("os.name")).append('(')
				.append(System.getProperty("os.version")).append(", ")
				.append(System.getProperty("os.arch")).append(", ")
				.append(System.getProperty("sun.os.patch.level")).append(")\n");

			sb.append(System.getProperty("java.runtime.name")).append("\n(")
				.append(System.getProperty("java.runtime.version")).append(", ")
				.append(System.getProperty("java.vm.vendor")).append(")\n");
			sb.append(System.getProperty("java.vm.name")).append(", ")
				.append(System.getProperty("java.vm.info")).append('\n');
			sb.append("java.home=").append(System.getProperty("java.home"));

			SWTUtils.showInformation(shell,
					mm.get("SWTMainWindow.about.title", new Object[] {BaseMain.APP_NAME} ), sb.toString());
		}
		
		public void doMenuHelpFeedback(SelectionEvent event) {
			openFeedbackWindow();
		}
		
		public void doMenuHelpJavawsViewer(SelectionEvent event) {
			try {
				// Errors starting the cache viewer are only logged.
				Runtime.getRuntime().exec("javaws -viewer");
			} catch (IOException ex) {
				logger.error("Exception occurred during execution of Java Cache Viewer.", ex);
			}
		}
		
		public void doMenuHelpRegisterStartup(SelectionEvent event) {
			registerStartup("0");
		}
		
		public void doMenuHelpRegisterStartupStable(SelectionEvent event) {
			registerStartup("1");
		}
		
		public void doMenuHelpRegisterStartupDevelop(SelectionEvent event) {
			registerStartup("2");
		}

		/**
		 * Writes the shortcut script to a temporary file and runs it with wscript, passing the
		 * option chosen by the menu item; either failure is logged and ends the action.
		 */
		private void registerStartup(String option) {
			File f = null;
			try {
				f = copyScript();
			} catch (IOException e) {
				logger.error("Could not create shortcut.", e);
				return;
			}

			try {
				String[] args = {"wscript", f.getAbsolutePath(), option};
				Runtime.getRuntime().exec(args);
			} catch (IOException e) {
				logger.error("Could not execute creating shortcut.", e);
			}
		}

		/**
		 * Copies the bundled shortcut.vbs resource line by line into a new temporary .vbs file. A
		 * line equal to "'include" is replaced by eight assignments str1 to str8 built from
		 * localized messages, e.g. str1 = "text of shortcut.vbs.str1".
		 */
		private File copyScript()
		throws IOException
		{
			File f = null;
			FileOutputStream out = null;
			OutputStreamWriter osw = null;
			BufferedWriter w = null;
			try {
				InputStream in = null;
				InputStreamReader isr = null;
				BufferedReader r = null;
				f = File.createTempFile("shortcut", ".vbs");
				out = new FileOutputStream(f);
				osw = new OutputStreamWriter(out);
				w = new BufferedWriter(osw);
				try {
					final String resourcePath = "/shortcut.vbs";
					in = SWTMainWindow.class.getResourceAsStream(resourcePath);
					// A missing resource is reported as an IOException, which registerStartup logs
					// before returning.
					if (in == null) {
						throw new IOException(new StringBuffer()
								.append("No resource found:").append(resourcePath).toString());
					}
					isr = new InputStreamReader(in);
					r = new BufferedReader(isr);

					String line = null;
					while ((line = r.readLine()) != null) {
						if (line.equals("'include")) {
							for (int i = 1; i <= 8; i++) {
								String replacement = new StringBuffer().append("str").append(i)
										.append(" = \"").append(mm.get("shortcut.vbs.str" + i))
										.append('"').toString();
								w.write(replacement);
								w.newLine();
							}
						} else {
							w.write(line);
							w.newLine();
						}
					}

				} finally {
					if(r != null) r.close();
				}
			} finally {
				// Closing the buffered writer also closes the writer and file stream beneath it.
				if(w!=null) w.close();
			}
			return f;
		}

		public void doMenuHelpOpenConfigFolder(SelectionEvent event) {
			Policy policy = getAppPreferences().getPolicy();
			File path = policy.getPreferenceLocation();
			ToolExecutor exec = new ToolExecutor(getAppPreferences());
			// ToolExecutor opens the preference folder using the tool configured under the
			// "app.fileManager.folder" key.
			exec.openFile("app.fileManager.folder", path);
		}

		public void doMenuWindowFocusMainWindow(SelectionEvent event) {
			setFocus();
		}

		public void doMenuWindowListNext(SelectionEvent event) {
			// Synthesizes the Ctrl+F6 event the switcher expects; the previous-in-list action adds
			// Shift to the state mask to reverse the direction.
			Event keyEvent = new Event();
			keyEvent.type = SWT.Selection;
			keyEvent.keyCode = SWT.F6;
			keyEvent.stateMask = SWT.MOD1;
			
			switcher.handleEvent(keyEvent);
		}

		public void doMenuWindowListPrevious(SelectionEvent event) {
			Event keyEvent = new Event();
			keyEvent.type = SWT.Selection;
			keyEvent.keyCode = SWT.F6;
			keyEvent.stateMask = SWT.MOD1 | SWT.MOD2;
			
			switcher.handleEvent(keyEvent);
		}

		public void doMenuWindowNext(SelectionEvent event) {
			// Synthesizes a Ctrl+PageDown key-down for the switcher; the previous action sends
			// Ctrl+PageUp instead.
			Event keyEvent = new Event();
			keyEvent.type = SWT.KeyDown;
			keyEvent.keyCode = SWT.PAGE_DOWN;
			keyEvent.stateMask = SWT.MOD1;
			
			switcher.handleEvent(keyEvent);
		}

		public void doMenuWindowPrevious(SelectionEvent event) {
			Event keyEvent = new Event();
			keyEvent.type = SWT.KeyDown;
			keyEvent.keyCode = SWT.PAGE_UP;
			keyEvent.stateMask = SWT.MOD1;
			
			switcher.handleEvent(keyEvent);
		}

	}
}
