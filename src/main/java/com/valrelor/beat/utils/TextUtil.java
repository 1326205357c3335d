/*
 * Collects string helpers for time, date and month formatting, class name splitting, case
 * conversion, list cleanup and joining, count labels, percent and HTML escaping, MD5 hex keys and
 * number abbreviation. Most are pure functions of their arguments; monthToString reads the app
 * locale, formatDayAndTime the 24-hour setting, and numStr shares one NumberFormat built for the
 * default locale at class load.
 */
package com.valrelor.beat.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.preference.BeatPreference;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextUtil {

    private static String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
            "Nov", "Dec"};
    private static String[] monthsKor = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    private static NumberFormat numberFormat = NumberFormat.getInstance();

    public static String timestampToText(long timestamp) {

        // Takes milliseconds; minutes are not wrapped into hours, so 125000 gives 2:05 and 3725000
        // gives 62:05.
        int minute = (int) (timestamp / 1000 / 60);
        int second = (int) (timestamp / 1000 % 60);

        return (new StringBuilder(Integer.toString(minute))).append(":")
                .append((second >= 10) ? second : "0" + second).toString();
    }

    public static String monthToString(int month) {
        Configuration c = BeatApp.getInstance().getResources().getConfiguration();
        boolean isKo = (Locale.KOREAN.equals(c.locale) || Locale.KOREA.equals(c.locale));
        // month runs 1 to 12; English abbreviations are used for the global version or any
        // non-Korean locale, otherwise the bare number.
        return (BeatPreference.isGlobalVersion() || !isKo) ? months[month - 1] : monthsKor[month - 1];
    }

    public static String getShortNameByFQDN(String clazz) {
        int lastDot = clazz.lastIndexOf(".");
        if (lastDot != -1) {
            return clazz.substring(lastDot + 1);
        } else {
            return clazz;
        }
    }
    public static String getPackageName(Class clazz) {
        final String cn = clazz.getName();
        final int lastDot = cn.lastIndexOf(".");
        if (lastDot != -1) {
            return cn.substring(0, lastDot);
        } else {
            return cn;
        }
    }

    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        // Only the first character changes, using the default locale's upper-casing.
        return str.substring(0, 1).toUpperCase().concat(str.substring(1));
    }

    public static String camelize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        int offset = 0;
        for (;;) {
            // Each underscore is dropped and the character after it upper-cased, so foo_bar_baz
            // becomes fooBarBaz; offset skips past both characters.
            int idx = str.indexOf('_', offset);
            if (idx == -1) break;

            sb.append(str.substring(offset, idx));
            sb.append(str.substring(idx + 1, idx + 2).toUpperCase());
            offset = idx + 2;
        }
        if (offset < str.length()) {
            sb.append(str.substring(offset));
        }
        return sb.toString();
    }

    public static List<String> uniq(List<String> list) {
        List<String> ret = new ArrayList<String>();

        // Keeps the first occurrence of each string in original order; contains makes this
        // quadratic in list size.
        for (String e : list) {
            if(!ret.contains(e)) {
                ret.add(e);
            }
        }
        return ret;
    }

    public static String join(List<String> list, String sep) {
        if (list.size() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        // The separator goes after every element but the last, so a, b, c joined with a comma
        // gives a,b,c.
        for(int i = 0; i < list.size() - 1; i++) {
            sb.append(list.get(i));
            sb.append(sep);
        }
        sb.append(list.get(list.size() - 1));
        return sb.toString();
    }

    public static List<String> removeEmpty(List<String> list) {
        List<String> ret = new ArrayList<String>();

        for (String e : list) {
            // Null and whitespace-only entries are dropped; kept entries are stored trimmed.
            if(e != null && !e.trim().equals("")) {
                ret.add(e.trim());
            }
        }
        return ret;
    }

    public static String getTracksCountString(int tracksCount) {
        // Only counts above 1 take the plural, so 0 gives 0 song.
        return tracksCount + ((tracksCount > 1) ? " songs" : " song");
    }

    public static String getAlbumsCountString(int albumsCount) {
        return albumsCount + ((albumsCount > 1) ? " albums" : " album");
    }

    public static String encodePercent(String value) {
        String encoded = null;
        try {
            if (!TextUtils.isEmpty(value)) {
                // URLEncoder produces form encoding; the replacements turn it into
                // percent-encoding where a space is %20, * and ! are escaped and ~ stays literal.
                // A null or empty value, or the encoding exception, leaves the result null.
                encoded = URLEncoder.encode(value, "UTF-8")
                        .replace("+", "%20")
                        .replace("*", "%2A")
                        .replace("%7E", "~")
                        .replace("!", "%21");
            }
        } catch (UnsupportedEncodingException e) {
            // TODO: logging
        }
        return encoded;
    }

    public static String calendarToString(Calendar cal) {
        // Produces yyyy-MM-dd HH:mm:ss on a 24-hour clock; Calendar months are zero-based, hence
        // the +1.
        return String.format("%04d-%02d-%02d %02d:%02d:%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    public static String formatDayAndTime(Context context, final Calendar c) {
        // E is the short weekday; kk gives a 24-hour clock and h with aa a 12-hour one, e.g. Mon
        // 14:05 or Mon 2:05 PM.
        String fmt = DateFormat.is24HourFormat(context) ? "E kk:mm" : "E h:mm aa";
        return (c == null) ? "" : (String) DateFormat.format(fmt, c);
    }

    public static String flatNewsCount(Integer count) {
        // 100 gives 99+, 99 gives 99, null gives 0.
        return (count == null) ? "0" :
                (count > 99) ? "99" + "+" : count.toString();
    }

    public static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
        @Override
        public void afterTextChanged(Editable editable) {}
    }

    public static String md5hash(String key) {
        String cacheKey = null;
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            final byte[] digested = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b: digested) {
                // Writes each byte as two hex digits, high nibble first; the mask drops the sign
                // bits that >> extends, so byte -1 gives ff. The key is encoded with the platform
                // default charset, and null is returned if MD5 is unavailable.
                sb.append(Integer.toHexString((b >> 4) & 0xF));
                sb.append(Integer.toHexString((b >> 0) & 0xF));
            }
            cacheKey = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException only occurs if device does not have the provider.
        }
        return cacheKey;
    }

    public static String abbrNumStr(int num)
    {
        String unit;
        boolean minus = ( num < 0 );
        final int scaled = Math.abs(num);
        // E.g. 1,234,567,890 gives "1.2B", 123,456,789 gives "123M", 1,234,567 gives "1.2M",
        // 123,456 gives "123K" and 1,500 gives "1.5K". Exactly 1,000 stays "1000".
        if ( scaled >= 1_000_000_000 ) {
            // The one-decimal branches round with %.1f in the default locale, so 1,999 gives 2.0K;
            // the branches from 100,000 and 100 million use integer division to show whole
            // numbers.
            unit = String.format("%.1f", (float)scaled / 1_000_000_000) + "B";
        } else if ( scaled >= 100_000_000 ) {
            unit = String.format("%d", scaled / 1_000_000) + "M";
        } else if ( scaled >= 1_000_000 ) {
            unit = String.format("%.1f", (float)scaled / 1_000_000) + "M";
        } else if ( scaled >= 100_000 ) {
            unit = String.format("%d", scaled / 1_000) + "K";
        } else if ( scaled > 1_000 ) {
            unit = String.format("%.1f", (float)scaled / 1_000) + "K";
        } else {
            unit = (scaled + "");
        }

        // The sign is added back after abbreviating the absolute value, so -1,500 gives -1.5K.
        if (minus) unit = "-" + unit;

        return unit;
    }

    // 자리 수 구분 (1000 => 1,000)
    public static String numStr(int num) {
        return numberFormat.format(num);
    }

    public static String convertFormattedBody(String body) {
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        // escape
        Map<String,String> HTML_ENTITY_MAP = new HashMap<String, String>();
        HTML_ENTITY_MAP.put("'", "&#39;");
        HTML_ENTITY_MAP.put("\"", "&quot;");
        HTML_ENTITY_MAP.put(">", "&gt;");
        HTML_ENTITY_MAP.put("<", "&lt;");
        // Ampersands are escaped first so the & in the entities added next is not escaped again.
        String rep = body.replaceAll("&", "&amp;");

        Set<String> escapeKeys = HTML_ENTITY_MAP.keySet();
        for (String key : escapeKeys) {
            String value = HTML_ENTITY_MAP.get(key);
            // The keys are used as regex patterns, which works because none of the four characters
            // is special in a regex.
            rep = rep.replaceAll(key, value);
        }

        // Each CR and each LF becomes its own break, so a CR LF pair yields two.
        rep = rep.replaceAll("[\r\n]", "<br/>");

        // mentions
        StringBuffer sb = new StringBuffer();

        // Matches mentions such as [%nick:42%]; the reluctant group takes the shortest nickname
        // that still leaves a colon, digits and %] after it.
        Pattern pattern = Pattern.compile("\\[%(.+?):(\\d+)%\\]");
        Matcher matcher = pattern.matcher(rep);

        while (matcher.find()) {
            String nickname = matcher.group(1);
            String id = matcher.group(2);

            // Only the nickname is kept; quoteReplacement stops $ or backslash in it being read as
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement("<b>" + nickname + "</b>"));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    public static boolean isDigitsOnly(String value) {
        // False for null or empty input; otherwise true only when every character is a digit.
        return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value);
    }
}
