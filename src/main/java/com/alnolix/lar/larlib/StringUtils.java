package com.alnolix.lar.larlib;

/**
 * Reads card numbers and expiry dates out of magnetic track text.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns the digits of the card number, or null when there are none or the track is null.
     * Track 1 is "%B" + PAN + "^..." (the '%' and the format code letter may be absent), track 2
     * ";" + PAN + "=..." and track 3 ";" + two-digit format code + PAN + "=...", the ';' being
     * optional.
     */
    public static String extractPAN(String track, int trackNo) {
        if (track == null) {
            return null;
        }
        int i = 0;
        if (trackNo == 1) {
            if (i < track.length() && track.charAt(i) == '%') {
                i++;
            }
            if (i < track.length() && Character.isLetter(track.charAt(i))) {
                i++;
            }
        } else {
            if (i < track.length() && track.charAt(i) == ';') {
                i++;
            }
            if (trackNo == 3) {
                // The two format code characters are skipped without checking them; on a shorter
                // track start is clamped to the end and null is returned.
                i += 2;
            }
        }
        int start = Math.min(i, track.length());
        int end = start;
        // Reading stops at the first non-digit, so a space or separator inside the number ends it.
        while (end < track.length() && track.charAt(end) >= '0' && track.charAt(end) <= '9') {
            end++;
        }
        return end == start ? null : track.substring(start, end);
    }

    /**
     * Returns the expiry of track-2 text as YYMMDD, the day being the last of the month, from the
     * four digits after '='; "" when there are none.
     */
    public static String extractExpiration(String track2) {
        int sep = track2 == null ? -1 : track2.indexOf('=');
        // Four characters must follow '='.
        if (sep < 0 || track2.length() < sep + 5) {
            return "";
        }
        String yymm = track2.substring(sep + 1, sep + 5);
        for (int i = 0; i < yymm.length(); i++) {
            if (yymm.charAt(i) < '0' || yymm.charAt(i) > '9') {
                return "";
            }
        }
        int yy = Integer.parseInt(yymm.substring(0, 2));
        int mm = Integer.parseInt(yymm.substring(2));
        // Every two-digit year divisible by 4 counts as leap, 00 included: "=2402" gives "240229"
        // and "=2502" gives "250228". Any month other than 2, 4, 6, 9 or 11 gets 31.
        int days = mm == 2 ? (yy % 4 == 0 ? 29 : 28) : (mm == 4 || mm == 6 || mm == 9 || mm == 11) ? 30 : 31;
        // days is always two digits, so the result is always six characters.
        return yymm + days;
    }
}
