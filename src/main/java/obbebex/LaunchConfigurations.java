/*
 * Loads and saves launch configurations in launch.properties in the preference folder. It uses
 * indexed keys launch.N.name, protocol, port and valid, with launch.count as the total. The
 * constructor reads the file when it exists, and saveLaunchConfigurations writes the whole list
 * back. reloadStartups copies the valid entries into a separate startup list, so edits to the main
 * list reach the startups only after it runs again.
 */
package obbebex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.selnolio.tools.PropertiesUtils;

/** 起動構成の一覧(設定フォルダの launch.properties)。 */
public class LaunchConfigurations {

    private final File file;
    private final List<LaunchConfiguration> configurations = new ArrayList<LaunchConfiguration>();
    private List<LaunchConfiguration> startups = new ArrayList<LaunchConfiguration>();

    public LaunchConfigurations(Policy policy) throws IOException {
        this.file = new File(policy.getPreferenceLocation(), "launch.properties");
        // Without a file, the list stays empty.
        if (!this.file.exists()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(this.file)) {
            p.load(in);
        }
        // The count bounds the loop, so entries with an index at or above it are ignored.
        int count = PropertiesUtils.getInt(p, "launch.count", 0);
        for (int i = 0; i < count; i++) {
            String k = "launch." + i + '.';
            LaunchConfiguration c = new LaunchConfiguration(p.getProperty(k + "name"),
                    p.getProperty(k + "protocol", "udp"), PropertiesUtils.getInt(p, k + "port", 0));
            // Boolean.valueOf is true only for the text true, ignoring case, so any other value
            // marks the entry invalid. A missing key keeps it valid.
            c.setIsValid(Boolean.valueOf(p.getProperty(k + "valid", "true")).booleanValue());
            this.configurations.add(c);
        }
    }

    public List<LaunchConfiguration> getConfigurations() { return this.configurations; }

    public void saveLaunchConfigurations() throws IOException {
        Properties p = new Properties();
        // The count comes from the list size, so the indexes 0 to size-1 written below are exactly
        // the ones the constructor reads back.
        p.setProperty("launch.count", Integer.toString(this.configurations.size()));
        for (int i = 0; i < this.configurations.size(); i++) {
            LaunchConfiguration c = this.configurations.get(i);
            String k = "launch." + i + '.';
            p.setProperty(k + "name", c.getName());
            p.setProperty(k + "protocol", c.getProtocol());
            p.setProperty(k + "port", Integer.toString(c.getPort()));
            p.setProperty(k + "valid", Boolean.toString(c.isValid()));
        }
        // The file is replaced with the new properties, and the application name is used as the
        // header comment.
        try (OutputStream out = new FileOutputStream(this.file)) {
            p.store(out, BaseMain.APP_NAME);
        }
    }

    public void reloadStartups() {
        List<LaunchConfiguration> list = new ArrayList<LaunchConfiguration>();
        for (LaunchConfiguration c : this.configurations) {
            if (c.isValid()) list.add(c);
        }
        // A new list replaces the old one instead of clearing it in place, so a list already
        // returned by getStartups stays unchanged.
        this.startups = list;
    }

    public List<LaunchConfiguration> getStartups() { return this.startups; }
}
