/*
 * On an open notice, shows an information balloon on the tray. The title is localized, and the
 * localized text is formatted with the notice's user name, so the argument must be a Message. The
 * preferences argument is not kept.
 */
package obbebex.swt.logic;

import jp.selnolio.tools.MessageMap;

import obbebex.AppPreferences;
import obbebex.Message;
import obbebex.swt.SWTTaskTray;

/** 開封通知をバルーンで知らせます。 */
public class SWTOpenNoticeReceived
extends SWTUIListener
{
	private static final MessageMap mm = MessageMap.getMessageMap();

	private SWTTaskTray tray;

	public SWTOpenNoticeReceived(AppPreferences pref, SWTTaskTray tray) {
		this.tray = tray;
	}

	protected void handle(String eventName, Object arg) {
		this.tray.showBalloon(mm.get("SWTOpenNoticeReceived.title"),
				mm.get("SWTOpenNoticeReceived.message", new Object[] {((Message) arg).userName}), false);
	}
}
