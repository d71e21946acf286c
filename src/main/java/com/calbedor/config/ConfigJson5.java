/*
 * Rewrites JSON5-style config text into JSON that Gson parses, in one left-to-right scan: quoted
 * strings are copied verbatim, comments are skipped, a comma right before a closing bracket is
 * dropped and bare object keys get double quotes. A stack of open brackets, checked against the
 * output built so far, tells whether a bare word sits where a key belongs.
 */
package com.calbedor.config;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Turns the JSON5-style text of the config files into strict JSON: drops // and block comments and trailing commas,
 * quotes bare object keys. String contents are copied unchanged.
 */
final class ConfigJson5 {
    private ConfigJson5() {
    }

    static String toStrictJson(String raw) {
        StringBuilder out = new StringBuilder(raw.length() + 16);
        Deque<Character> containers = new ArrayDeque<>();
        int length = raw.length();
        int i = 0;
        while (i < length) {
            char c = raw.charAt(i);
            // Strings are matched before the comment checks, so a // inside a quoted value is
            // kept; a backslash skips the next character so an escaped quote does not end the
            // string.
            if (c == '"' || c == '\'') {
                int end = i + 1;
                while (end < length && raw.charAt(end) != c) {
                    end += raw.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, length);
                out.append(raw, i, end);
                i = end;
            } else if (c == '/' && i + 1 < length && raw.charAt(i + 1) == '/') {
                // The line break is left for the next pass, so it stays in the output.
                while (i < length && raw.charAt(i) != '\n' && raw.charAt(i) != '\r') {
                    i++;
                }
            } else if (c == '/' && i + 1 < length && raw.charAt(i + 1) == '*') {
                int end = raw.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
            } else if (c == '{' || c == '[') {
                containers.push(c);
                out.append(c);
                i++;
            } else if (c == '}' || c == ']') {
                int last = lastSignificant(out);
                // Comments never reach the output, so in [1, 2, // last] the comma before ] is
                // still the last significant character and is removed.
                if (last >= 0 && out.charAt(last) == ',') {
                    out.deleteCharAt(last);
                }
                // poll returns null on an empty deque instead of throwing, so a stray closer is
                // copied through.
                containers.poll();
                out.append(c);
                i++;
            } else if (isIdentifierStart(c) && expectsKey(out, containers)) {
                int end = i + 1;
                while (end < length && isIdentifierPart(raw.charAt(end))) {
                    end++;
                }
                out.append('"').append(raw, i, end).append('"');
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * True only inside an object right after { or a comma; after a colon the last character is :,
     * so {mode: true} becomes {"mode": true} with the value left bare.
     */
    private static boolean expectsKey(StringBuilder out, Deque<Character> containers) {
        if (containers.isEmpty() || containers.peek() != '{') {
            return false;
        }
        int last = lastSignificant(out);
        return last >= 0 && (out.charAt(last) == '{' || out.charAt(last) == ',');
    }

    private static int lastSignificant(StringBuilder out) {
        int index = out.length() - 1;
        while (index >= 0 && Character.isWhitespace(out.charAt(index))) {
            index--;
        }
        return index;
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
