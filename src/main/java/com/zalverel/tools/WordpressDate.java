package com.zalverel.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats a post's date the way the site does: its PHP date format in its time zone.
 */
public class WordpressDate {

    private static final WordpressDate instance = new WordpressDate();

    /** PHP date letters and the SimpleDateFormat pattern each stands for. */
    private static final String PHP = "djDlNSwzWFmMntLoYyaABgGhHisuveIOPTZcrU";

    public static WordpressDate getInstance() {
        return instance;
    }

    public String parse(Date date) {
        if (date == null) {
            return "";
        }
        String phpFormat = SettingsUtils.getDateFormat();
        SimpleDateFormat format = new SimpleDateFormat(phpFormat.length() > 0 ? toJavaPattern(phpFormat) : "yyyy-MM-dd", Locale.getDefault());
        String zone = SettingsUtils.getTimeZone();
        if (zone.length() > 0) {
            format.setTimeZone(TimeZone.getTimeZone(zone));
        }
        return format.format(date);
    }

    /** E.g. "F j, Y" gives "MMMM d, yyyy"; letters with no equivalent are left out. */
    static String toJavaPattern(String php) {
        StringBuilder pattern = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i <= php.length(); i++) {
            char c = i < php.length() ? php.charAt(i) : 0;
            if (c == '\\' && i + 1 < php.length()) {
                literal.append(php.charAt(++i));
            } else if (c != 0 && PHP.indexOf(c) < 0) {
                literal.append(c);
            } else {
                // text between date letters goes quoted, as one piece
                if (literal.length() > 0) {
                    pattern.append('\'').append(literal.toString().replace("'", "''")).append('\'');
                    literal.setLength(0);
                }
                if (c != 0) {
                    pattern.append(javaFor(c));
                }
            }
        }
        return pattern.toString();
    }

    private static String javaFor(char c) {
        switch (c) {
            case 'd': return "dd";
            case 'j': return "d";
            case 'D': return "EEE";
            case 'l': return "EEEE";
            case 'F': return "MMMM";
            case 'M': return "MMM";
            case 'm': return "MM";
            case 'n': return "M";
            case 'Y': return "yyyy";
            case 'y': return "yy";
            case 'a': case 'A': return "a";
            case 'g': return "h";
            case 'h': return "hh";
            case 'G': return "H";
            case 'H': return "HH";
            case 'i': return "mm";
            case 's': return "ss";
            case 'T': return "z";
            default: return "";
        }
    }
}
