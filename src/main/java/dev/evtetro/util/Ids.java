/*
 * Derives positive 64-bit ids by hashing the salt and key joined with '|', rehashing with a '#n'
 * suffix until the value is above 1 and unused. Each returned id is recorded, so one generator
 * never hands out the same id twice.
 */
package dev.evtetro.util;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Stable 64-bit ids derived from a salt and a key. */
public final class Ids {

    private final Set<Long> used = new HashSet<>();
    private final String salt;

    public Ids(String salt) {
        this.salt = salt;
    }

    /** Stable positive id for {@code key}, de-duplicated within this generator. */
    public long id(String key) {
        String k = salt + "|" + key;
        long id = fnv1a64(k) & Long.MAX_VALUE;
        int attempt = 0;
        // The used set makes results depend on call order: asking for the same key twice gives a
        // different id the second time.
        while (id <= 1 || used.contains(id)) {
            attempt++;
            id = fnv1a64(k + "#" + attempt) & Long.MAX_VALUE;
        }
        used.add(id);
        return id;
    }

    public String hex(String key) {
        return hex(id(key));
    }

    public static String hex(long id) {
        return String.format("%016X", id);
    }

    static long fnv1a64(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return h;
    }
}
