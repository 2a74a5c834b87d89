// Stand-in for brigadier's StringReader (no registry serves brigadier): a cursor over the typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** Reads a "quoted" string (with \" and \\ escapes) or, unquoted, up to the next space. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        char quote = peek(); int start = cursor; skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = peek(); skip();
            // Any character may follow a backslash here, whereas brigadier allows only the quote
            // or a backslash and throws otherwise.
            if (c == '\\' && canRead()) { out.append(peek()); skip(); }
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        cursor = start;
        throw new CommandSyntaxException("Unclosed quoted string", string, start);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String word = readUnquotedString();
        try { return Integer.parseInt(word); } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + word + "'", string, start);
        }
    }
}
