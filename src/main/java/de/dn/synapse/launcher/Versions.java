/*
 * Checks that a version name is digits joined by single dots, and orders such names by number,
 * part by part. ORDER wraps compare, which hands each pair of parts to compareNumbers.
 * compareNumbers compares by digit count and then as text, so a part of any length is never parsed
 * into a fixed-size number.
 */
package de.dn.synapse.launcher;

import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * Versionsnamen der Installation: welche Namen gelten und wie sie geordnet
 * werden.
 *
 * <p>Ein Versionsname besteht aus Zahlen, getrennt durch Punkte – etwa
 * {@code 1.2}, {@code 1.10} oder {@code 2.0.1}. Damit ist jeder gültige Name
 * ein einzelner Ordnername unter {@code versions/}.</p>
 */
public final class Versions {

    // Digits separated by single dots: no separator, no leading or trailing dot, so neither "."
    // nor ".." nor a path can pass.
    private static final Pattern NAME = Pattern.compile("[0-9]+(\\.[0-9]+)*");

    /**
     * Versionsordnung, älteste zuerst: die Teile werden als Zahlen verglichen
     * (1.9 vor 1.10 vor 2.0), ein kürzerer Name vor einem längeren mit gleichem
     * Anfang (1.2 vor 1.2.0).
     */
    public static final Comparator<String> ORDER = Versions::compare;

    private Versions() {
    }

    /** Ist der Name eine gültige Version? */
    public static boolean valid(String version) {
        // Null gives false instead of an exception. matches() requires the whole string to fit the
        // pattern, so "1.2." and " 1.2" both fail.
        return version != null && NAME.matcher(version).matches();
    }

    /**
     * Example: 1.9 against 1.10 splits into [1, 9] and [1, 10]. The first parts tie, then 9 has
     * fewer digits than 10, so the loop returns -1 and 1.9 sorts first.
     */
    private static int compare(String a, String b) {
        String[] left  = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int order = compareNumbers(left[i], right[i]);
            if (order != 0) {
                return order;
            }
        }
        // Every shared part is equal here, so the name with fewer parts is the older one: 1.2
        // sorts before 1.2.0.
        if (left.length != right.length) {
            return Integer.compare(left.length, right.length);
        }
        // Equal as numbers but written differently (1.02 and 1.2): the plain text decides, so the
        // order stays total and the same on every run.
        return a.compareTo(b);
    }

    /** Vergleicht zwei Ziffernfolgen als Zahlen, gleich welcher Länge. */
    private static int compareNumbers(String a, String b) {
        // The lookahead keeps at least one digit, so "007" becomes "7" and "000" becomes "0"
        // rather than an empty string.
        String left  = a.replaceFirst("^0+(?=.)", "");
        String right = b.replaceFirst("^0+(?=.)", "");
        // Once leading zeros are gone, more digits means a larger number, and equal lengths
        // compare correctly as text. For example, "12" against "9" gives 1 by length alone, with
        // no overflow for any size.
        return left.length() != right.length()
            ? Integer.compare(left.length(), right.length())
            : left.compareTo(right);
    }
}
