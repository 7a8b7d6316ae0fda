package com.lanviza.text;

import java.util.Map;

/**
 * Gives the text to show for an English text: its entry in the table, else the English itself.
 */
public class TextProvider {

    private final Map<String, ?> table;

    public TextProvider(Map<String, ?> table) {
        this.table = table;
    }

    public String getText(String english) {
        Object text = table.get(english);
        // A missing entry or a value that is not a String, e.g. a stored int, falls back to the
        // English.
        return text instanceof String ? (String) text : english;
    }
}
