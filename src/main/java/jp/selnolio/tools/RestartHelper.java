/*
 * Contract for relaunching the application and for updating it from a file.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;

/**
 * アプリの再起動・更新を行うヘルパー。
 */
public interface RestartHelper {

    void restart() throws IOException;

    /** 更新ファイルでアプリを更新し、再起動する。 */
    void update(File updateFile) throws IOException;
}
