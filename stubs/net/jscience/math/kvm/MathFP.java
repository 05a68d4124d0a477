/*
 * Stand-in for the MathFP fixed-point library for J2ME, which no registry serves.
 * Holds just the members that converter calls: a number is an int with 12 fraction bits.
 */
package net.jscience.math.kvm;

public class MathFP {

    private static final int BITS = 12;

    /** Parses a decimal string such as "100", "12.5" or "-0.9234". */
    public static int toFP(String s) {
        s = s.trim();
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        String whole = dot < 0 ? s : s.substring(0, dot);
        String fraction = dot < 0 ? "" : s.substring(dot + 1);
        if (fraction.length() > 9) {
            fraction = fraction.substring(0, 9);
        }
        long value = whole.length() == 0 ? 0 : Long.parseLong(whole) << BITS;
        if (fraction.length() > 0) {
            long scale = 1;
            for (int i = 0; i < fraction.length(); i++) {
                scale *= 10;
            }
            value += ((Long.parseLong(fraction) << BITS) + scale / 2) / scale;
        }
        return (int) (negative ? -value : value);
    }

    /** Multiplies two fixed-point numbers. */
    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> BITS);
    }

    /** Writes a fixed-point number in decimal, rounded to three places. */
    public static String toString(int fp) {
        long value = fp;
        String sign = value < 0 ? "-" : "";
        long thousandths = ((value < 0 ? -value : value) * 1000 + (1 << (BITS - 1))) >> BITS;
        String fraction = String.valueOf(1000 + thousandths % 1000).substring(1);
        return sign + thousandths / 1000 + "." + fraction;
    }
}
