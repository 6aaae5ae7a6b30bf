/*
 * Null-tolerant static string helpers. They test for emptiness, match whole strings against two
 * precompiled email and phone patterns, return the first match of a caller's regex, and pull a
 * file path out of a Uri.
 */
package com.evdavan.sdk.util;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String checks and searches. Every check accepts null.
 */
public class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /** Mainland mobile number: 11 digits starting with 13-19. */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    public static boolean isPhone(String value) {
        return value != null && PHONE.matcher(value).matches();
    }

    /**
     * First match of regex in input, or null when there is none.
     */
    public static String findString(String regex, String input) {
        return findString(regex, input, false);
    }

    /**
     * First match of regex in input, or null when there is none; ignoreCase makes the match
     * case-insensitive.
     */
    public static String findString(String regex, String input, boolean ignoreCase) {
        if (regex == null || input == null) {
            return null;
        }
        // The pattern is compiled anew on every call, and a malformed regex throws
        // PatternSyntaxException instead of yielding null.
        Pattern pattern = ignoreCase ? Pattern.compile(regex, Pattern.CASE_INSENSITIVE) : Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        // group() is the whole match, not a capture group; regex "\\d+" on "ab12cd34" gives "12".
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Decoded file path of a file URI (or of a URI without scheme); null for other schemes, whose
     * path names no file.
     */
    public static String uriToFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A scheme-less Uri such as one parsed from "/sdcard/a.jpg" is treated as a plain path,
        // which getPath() returns decoded.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        return null;
    }
}
