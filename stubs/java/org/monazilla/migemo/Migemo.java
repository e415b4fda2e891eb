package org.monazilla.migemo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Stand-in for Migemo (no registry serves it): UTF-8 "key<TAB>word..." dictionary lines. */
public class Migemo {

    private static final List<String[]> dictionary = new ArrayList<String[]>();

    public static synchronized void clearDictionary() {
        dictionary.clear();
    }

    /** Adds the file's lines; an unreadable file adds nothing. */
    public static synchronized void loadDictionary(File file) {
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.indexOf('\t') > 0) dictionary.add(line.split("\t"));
            }
        } catch (IOException e) {
        }
    }

    /** The word quoted, or'ed with every word whose key starts with it. */
    public static synchronized String lookup(String word) {
        StringBuilder sb = new StringBuilder(Pattern.quote(word));
        for (String[] entry : dictionary) {
            if (!entry[0].startsWith(word)) continue;
            for (int i = 1; i < entry.length; i++) {
                if (entry[i].length() > 0) sb.append('|').append(Pattern.quote(entry[i]));
            }
        }
        return sb.toString();
    }
}
