package dev.evtetro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Minecraft version reduced to its leading numeric core, comparable part by part.
 *
 * <p>Both the 1.x scheme ({@code 1.20.1}) and the year-based scheme ({@code 26.0}) are handled;
 * since the leading number is compared first, {@code 26.0} sorts above {@code 1.21.11}.
 */
public final class McVersion implements Comparable<McVersion> {

    /**
     * Matches either a dotted run or a bare number of two or more digits. "1.20.1-forge" yields
     * "1.20.1"; a lone digit matches nothing.
     */
    private static final Pattern NUMERIC = Pattern.compile("(\\d+(?:\\.\\d+)+|\\d{2,})");

    public static final McVersion V1_20_1 = parse("1.20.1");

    public static final McVersion V1_20_5 = parse("1.20.5");

    public static final McVersion V1_21 = parse("1.21");

    /** 26.0 — first year-based version; everything below uses the 1.x scheme. */
    public static final McVersion V26 = parse("26.0");

    private final int[] parts;
    private final String raw;

    private McVersion(int[] parts, String raw) {
        this.parts = parts;
        this.raw = raw;
    }

    /** Parse the leading numeric core of a version string, or null if there is none. */
    public static McVersion parse(String s) {
        if (s == null) return null;
        Matcher m = NUMERIC.matcher(s.trim());
        if (!m.find()) return null;
        String core = m.group(1);
        String[] bits = core.split("\\.");
        List<Integer> nums = new ArrayList<>();
        for (String b : bits) {
            try {
                nums.add(Integer.parseInt(b));
            } catch (NumberFormatException e) {
                // A part too large for int ends the core there. If the first part fails, nums
                // stays empty and null is returned.
                break;
            }
        }
        if (nums.isEmpty()) return null;
        return new McVersion(nums.stream().mapToInt(Integer::intValue).toArray(), core);
    }

    /**
     * The <em>lower bound</em> of a version range such as {@code ">=1.21 <=1.21.11"}:
     * the smallest dotted-number run that looks like a Minecraft version, or null if there is none.
     */
    public static McVersion fromRange(String range) {
        if (range == null) return null;
        // Needs at least one dot, so bare numbers in a range are ignored. ">=1.21 <=1.21.11" gives
        // 1.21 and 1.21.11.
        Matcher m = Pattern.compile("(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(range);
        McVersion best = null;
        while (m.find()) {
            McVersion v = parse(m.group(1));
            // Drops runs such as "21.11" that isPlausibleMinecraft rejects.
            if (v == null || !v.isPlausibleMinecraft()) continue;
            if (best == null || v.compareTo(best) < 0) best = v; // lowest = range lower bound
        }
        return best;
    }

    /**
     * Accepts a 1.x version with a minor part below 100, or a year-based version whose leading
     * number lies between 24 and 99; anything else (e.g. {@code 21.11}) is rejected.
     */
    public boolean isPlausibleMinecraft() {
        if (parts[0] == 1) return parts.length >= 2 && parts[1] >= 0 && parts[1] < 100;
        return parts[0] >= 24 && parts[0] < 100; // year-based: 26.x, 27.x, ...
    }

    public int part(int i) {
        // Missing parts read as 0, so 1.21 compares equal to 1.21.0.
        return i < parts.length ? parts[i] : 0;
    }

    public boolean atLeast(McVersion other) { return compareTo(other) >= 0; }

    public boolean below(McVersion other) { return compareTo(other) < 0; }

    @Override
    public int compareTo(McVersion o) {
        // Part by part, leading number first; missing parts count as zero.
        int n = Math.max(parts.length, o.parts.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(part(i), o.part(i));
            if (c != 0) return c;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof McVersion && compareTo((McVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Uses only the first three parts, zero-padded, so 1.21 and 1.21.0 hash alike, as equals
        // requires.
        for (int i = 0; i < 3; i++) h = h * 31 + part(i);
        return h;
    }

    @Override
    public String toString() {
        // Returns the matched core, not the input: parsing "1.20.1-forge" prints "1.20.1".
        return raw;
    }
}
