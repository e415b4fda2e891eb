/*
 * Marks the user absent with the absence message currently held in preferences, whatever event is
 * delivered.
 */
package obbebex.logic;

import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.MessengerFacade;

/** 自動退席の開始: 不在メッセージで不在にする。 */
public class StartAutoAbsence implements EventListener {

    private final AppPreferences pref;
    private final MessengerFacade facade;

    public StartAutoAbsence(AppPreferences pref, MessengerFacade facade) {
        this.pref = pref;
        this.facade = facade;
    }

    /**
     * Event name and argument are ignored, and the message is read from preferences at the moment
     * of each call.
     */
    public void listen(String eventName, Object arg) {
        this.facade.setAbsence(true, this.pref.getAbsenceMessage());
    }
}
