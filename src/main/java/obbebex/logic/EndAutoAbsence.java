/*
 * On its event, clears the absence state and broadcasts ABSENCE with an empty body. It passes the
 * configured absence text so the facade keeps it.
 */
package obbebex.logic;

import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.MessengerFacade;

/** 自動退席の終了: 在席に戻す。 */
public class EndAutoAbsence implements EventListener {

    private final AppPreferences pref;
    private final MessengerFacade facade;

    public EndAutoAbsence(AppPreferences pref, MessengerFacade facade) {
        this.pref = pref;
        this.facade = facade;
    }

    public void listen(String eventName, Object arg) {
        this.facade.setAbsence(false, this.pref.getAbsenceMessage());
    }
}
