/*
 * Supplies the preference folder under the user's home and paths below it. It also reads the
 * launch-configuration edit permission from a bundled policy.properties resource.
 */
package obbebex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.PathResolver;

/** 配置と権限の方針。user.home は呼び出しごとに読む。 */
public class Policy {

    private static final Logger logger = Logger.getLogger(Policy.class);

    public File getPreferenceLocation() {
        File dir = new File(System.getProperty("user.home"), ".obbebex");
        // Creates the folder on each call when it is absent.
        dir.mkdirs();
        return dir;
    }

    public File getUpdateDirectoryPath() {
        File dir = new File(getPreferenceLocation(), "update");
        dir.mkdirs();
        return dir;
    }

    public File getMigemoDictionariesPath() {
        // Unlike the update folder, this one is not created.
        return new File(getPreferenceLocation(), "migemo");
    }

    public PathResolver getPathResolver() {
        return new PathResolver(BaseMain.class);
    }

    public boolean canEditLaunchConfiguration() {
        Properties p = new Properties();
        try (InputStream in = Policy.class.getResourceAsStream("/policy.properties")) {
            // A missing resource leaves the properties empty.
            if (in != null) p.load(in);
        } catch (IOException e) {
            logger.warn("Failed to read policy.properties.", e);
        }
        // Permission is granted only when the key reads true, ignoring case; a missing resource or
        // key denies it.
        return Boolean.valueOf(p.getProperty("policy.canEditLaunchConfiguration")).booleanValue();
    }
}
