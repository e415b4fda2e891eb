/*
 * Handles an incoming message event. It logs the message, adds it to storage and plays the sound;
 * while absent, it also answers the sender with the absence text.
 */
package obbebex.logic;

import java.io.IOException;
import java.util.Collections;

import jp.selnolio.logging.Logger;
import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.SoundPlayer;
import obbebex.swt.SWTMessageStorage;

/** 新着メッセージ: ログに記録し、保管箱へ未読として入れ、音を鳴らし、不在なら不在メッセージを返す。 */
public class NewMessageReceived implements EventListener {

    private static final Logger log = Logger.getLogger(NewMessageReceived.class);

    private final AppPreferences pref;
    private final MessageLogger logger;
    private final SWTMessageStorage storage;
    private final SoundPlayer player;
    private final MessengerFacade facade;

    public NewMessageReceived(AppPreferences pref, MessageLogger logger, SWTMessageStorage storage,
            SoundPlayer player, MessengerFacade facade) {
        this.pref = pref;
        this.logger = logger;
        this.storage = storage;
        this.player = player;
        this.facade = facade;
    }

    public void listen(String eventName, Object arg) {
        // arg must be a Message.
        Message m = (Message) arg;
        this.logger.log(m);
        this.storage.add(m);
        this.player.play();
        // There is no reply when present, or when the incoming message arrived already opened, as
        // absence replies do, so two absent clients do not answer each other endlessly.
        if (!this.facade.isAbsent() || m.opened) return;
        Message reply = new Message();
        // Marked opened so it goes out with an empty id; the receiver then neither sends an open
        // notice nor replies.
        reply.initialOpened();
        reply.setCurrentTime();
        reply.userName = this.pref.getUserName();
        reply.groupName = this.pref.getGroupName();
        reply.message = this.pref.getAbsenceMessage();
        try {
            // The incoming message serves as the recipient, through its source address and port.
            this.facade.send(reply, Collections.singletonList(m));
        } catch (IOException e) {
            // A failed reply is only logged; the message is already stored.
            log.warn("Failed to send absence message.", e);
        }
    }
}
