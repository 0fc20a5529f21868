// Stand-in for Mojang brigadier com.mojang.brigadier.StringReader: a cursor over a command line.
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
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** A "quoted" or 'quoted' string with \ escapes, or else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        char end = read();
        StringBuilder out = new StringBuilder();
        for (boolean escaped = false; canRead(); ) {
            char c = read();
            if (escaped) {
                // Unlike Brigadier, which steps the cursor back onto the bad character and records
                // the reader's position in the exception, this stub leaves the cursor past it and
                // throws with a message only.
                if (c != end && c != '\\') throw new CommandSyntaxException("Invalid escape sequence '" + c + "' in quoted string");
                out.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == end) return out.toString();
            else out.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
