/*
 * Owns the tray icon. It loads a normal and a notify image, shows one of them, and turns clicks
 * into broker events. A menu-detect click shows the given menu. Any other click raises
 * "DisplayWindow" while the notify image shows, otherwise "FocusMainWindow". Without a system tray
 * the item stays null, the image, balloon and dispose methods do nothing, and getTrayItem returns
 * null.
 */
package obbebex.swt;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import obbebex.BaseMain;
import obbebex.EventBroker;

/** タスクトレイのアイコン。システムトレイがなければ何もしません。 */
public class SWTTaskTray
{
	private static final Logger logger = Logger.getLogger(SWTTaskTray.class);

	private Shell shell;
	private TrayItem item;
	private Image normalImage;
	private Image notifyImage;
	private ToolTip tip;

	public SWTTaskTray(final EventBroker broker, Display display, Shell shell, final Menu menu, boolean hasPending) {
		this.shell = shell;
		Tray tray = display.getSystemTray();
		// Returning here leaves the item and both images null; the null checks in the other
		// methods rely on this.
		if (tray == null) {
			logger.warn("System tray is not available.");
			return;
		}
		this.normalImage = new Image(display, getClass().getResourceAsStream("/images/tray.png"));
		this.notifyImage = new Image(display, getClass().getResourceAsStream("/images/tray_notify.png"));
		this.item = new TrayItem(tray, SWT.NONE);
		this.item.setToolTipText(BaseMain.APP_NAME);
		if (hasPending) {
			setNotifyImage();
		} else {
			setNormalImage();
		}
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				if (event.type == SWT.MenuDetect) {
					menu.setVisible(true);
				} else {
					// The identity compare works because setNotifyImage puts this same Image
					// instance on the item, so the icon currently shown decides which event is
					// raised.
					broker.notifyEvent(item.getImage() == notifyImage ? "DisplayWindow" : "FocusMainWindow", null);
				}
			}
		};
		this.item.addListener(SWT.Selection, listener);
		this.item.addListener(SWT.MenuDetect, listener);
	}

	public TrayItem getTrayItem() {
		return this.item;
	}

	public void setNotifyImage() {
		if (this.item != null) this.item.setImage(this.notifyImage);
	}

	public void setNormalImage() {
		if (this.item != null) this.item.setImage(this.normalImage);
	}

	public void showBalloon(String title, String text, boolean error) {
		if (this.item == null) return;
		// The previous tooltip is disposed before a new one is made, so only the latest balloon
		// widget is kept.
		if (this.tip != null) this.tip.dispose();
		this.tip = new ToolTip(this.shell, SWT.BALLOON | (error ? SWT.ICON_ERROR : SWT.ICON_INFORMATION));
		this.tip.setText(title);
		this.tip.setMessage(text);
		this.item.setToolTip(this.tip);
		this.tip.setVisible(true);
	}

	public void dispose() {
		if (this.item == null) return;
		if (this.tip != null) this.tip.dispose();
		this.item.dispose();
		// Images are created only when a tray exists, so both are non-null once the item check
		// above has passed.
		this.normalImage.dispose();
		this.notifyImage.dispose();
	}
}
