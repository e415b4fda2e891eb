/*
 * Abstract base that builds the shared services in initialize: preferences, a log file handler on
 * the root java.util.logging logger, the launch configurations with their startup list, the event
 * broker, the message logger and the messenger facade. The getters return null until initialize
 * has run. startMessengers also needs it, because it reads the startup list and uses the facade.
 * It starts one messenger per startup configuration and stops at the first LaunchException,
 * leaving the ones already started running.
 */
package obbebex;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/** アプリケーション本体の基底クラス。設定・イベント・メッセンジャーを用意する。 */
public abstract class BaseMain {

    public static final String APP_NAME = "Obbebex";

    protected MessengerFacade messengerFacade;

    private AppPreferences appPreferences;
    private EventBroker eventBroker;
    private MessageLogger messageLogger;
    private LaunchConfigurations launchConfigurations;

    public void initialize() {
        try {
            Policy policy = new Policy();
            this.appPreferences = new AppPreferences(policy);
            // The log file sits in the preference folder and is opened in append mode, so each run
            // adds to it.
            FileHandler handler = new FileHandler(new File(policy.getPreferenceLocation(), "obbebex.log").getPath(), true);
            handler.setFormatter(new SimpleFormatter());
            java.util.logging.Logger.getLogger("").addHandler(handler);
            this.launchConfigurations = new LaunchConfigurations(policy);
            this.launchConfigurations.reloadStartups();
            this.eventBroker = new EventBroker();
            this.messageLogger = new MessageLogger(this.appPreferences);
            this.messengerFacade = new MessengerFacade(this.appPreferences, this.eventBroker);
        } catch (IOException e) {
            // Any IOException becomes an unchecked StartupException with logging enabled. Fields
            // assigned before the failure keep their values.
            throw new StartupException(true, new StringBuffer("Failed to initialize: ").append(e.getMessage()).toString(), e);
        }
    }

    public AppPreferences getAppPreferences() { return this.appPreferences; }

    public EventBroker getEventBroker() { return this.eventBroker; }

    public MessageLogger getMessageLogger() { return this.messageLogger; }

    public LaunchConfigurations getLaunchConfigurations() { return this.launchConfigurations; }

    /** 起動対象の構成ごとにメッセンジャーを開始する。最初の失敗で例外。 */
    protected void startMessengers(ServerListener l) throws LaunchException {
        for (LaunchConfiguration conf : this.launchConfigurations.getStartups()) {
            this.messengerFacade.start(conf, l);
        }
    }
}
