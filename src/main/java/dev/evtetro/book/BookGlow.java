package dev.evtetro.book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Scatters soft spots of light over the free places of each chapter.
 *
 * <p>Spots are placed on a jittered grid and kept {@link #clear clear} of quests, links,
 * pictures and dependency lines.
 */
public final class BookGlow {

    /** The names of the generated tiles. */
    public static final String PREFIX = "evtetro:block/page_";

    /** What an earlier run put down – {@link #add} removes it too, otherwise reruns stack. */
    private static final String OLD_PREFIX = "evtetro:block/book_glow_";

    private BookGlow() {}

    public static void add(Book book, Themes.Theme look) {
        for (Book.Chapter c : book.chapters) {
            add(c, look.pictures(), look.glow(), look.variants(), look.turns(), look.most());
        }
    }

    /** Looks the theme up by name with {@link Themes#of}. */
    public static void add(Book book, String look) {
        add(book, Themes.of(look));
    }

    /**
     * @param pictures   tile name below {@link #PREFIX}
     * @param tint       color of the light
     * @param variants   number of existing tiles
     * @param turns      rotate the lights and start at a random variant
     * @param most       upper end of how many spots may appear in the chapter –
     *                   the number actually taken also grows with the area.
     */
    static void add(
            Book.Chapter c, String pictures, int tint, int variants, boolean turns, int most) {
        // Remove the tiles of earlier runs, otherwise a rerun would place them again.
        c.images.removeIf(image -> image.texture.startsWith(PREFIX)
                || image.texture.startsWith(OLD_PREFIX));

        List<double[]> things = new ArrayList<>();
        for (Book.Quest q : c.quests) {
            // Half the diameter, but never below 0.5; a size of 0 or less counts as 1. Example:
            // size 3 gives 1.5.
            double r = Math.max(0.5, (q.size > 0 ? q.size : 1.0) / 2.0);
            things.add(new double[] {q.x, q.y, r, r});
        }
        for (Book.Link l : c.links) {
            double r = Math.max(0.5, (l.size > 0 ? l.size : 1.0) / 2.0);
            things.add(new double[] {l.x, l.y, r, r});
        }
        // Old tiles are already removed here. A chapter that drops below three quests and links
        // therefore loses its glow.
        if (things.size() < 3) return;

        // The dependency lines a light may not touch.
        List<double[]> lines = new ArrayList<>();
        for (Book.Quest q : c.quests) {
            for (Book.Quest d : q.dependencies) {
                // Only lines between two quests of this chapter. Dependencies into other chapters
                // draw no line here.
                if (c.quests.contains(d)) lines.add(new double[] {d.x, d.y, q.x, q.y});
            }
        }
        // Picture areas are obstacles too.
        for (Book.Image im : c.images) {
            // Added after the count check, so pictures alone never reach the minimum of three.
            things.add(new double[] {im.x, im.y, im.width / 2.0, im.height / 2.0});
        }

        // How many spots – relative to area, at most the cap.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] t : things) {
            minX = Math.min(minX, t[0] - t[2]);
            maxX = Math.max(maxX, t[0] + t[2]);
            minY = Math.min(minY, t[1] - t[3]);
            maxY = Math.max(maxY, t[1] + t[3]);
        }
        double area = (maxX - minX) * (maxY - minY);
        // Example: area 270 and most 9 give round(9) = 9. Area 30 and most 6 give round(0.67) = 1.
        // The floor of 1 or 2 applies even when most is below it.
        int want = (int) Math.max(most < 9 ? 1 : 2, Math.min(most, Math.round(area / 30.0 * most / 9.0)));

        // Seeded from the chapter key, so a rerun places the same spots.
        Random rnd = new Random(c.key.hashCode() * 31L + 7);
        List<double[]> spots = new ArrayList<>();
        double step = 2.6;
        for (double y = minY + 0.4; y <= maxY - 0.4; y += step) {
            for (double x = minX + 0.4; x <= maxX - 0.4; x += step) {
                // Jitter is up to 0.8 × 2.6 = 2.08 right and down, so a spot may land past maxX or
                // maxY.
                double px = x + rnd.nextDouble() * step * 0.8;
                double py = y + rnd.nextDouble() * step * 0.8;
                double size = 1.4 + rnd.nextDouble() * 1.0;
                if (clear(px, py, size * 0.3, things, lines)) spots.add(new double[] {px, py, size});
            }
        }
        // Uses the same RNG, so the choice is reproducible too. Chosen centers stay at least 3.6
        // apart.
        Collections.shuffle(spots, rnd);
        List<double[]> chosen = new ArrayList<>();
        for (double[] s : spots) {
            if (chosen.size() >= want) break;
            boolean apart = true;
            for (double[] o : chosen) {
                if (Math.hypot(o[0] - s[0], o[1] - s[1]) < 3.6) {
                    apart = false;
                    break;
                }
            }
            if (apart) chosen.add(s);
        }

        int n = 0;
        // The turn gets its own RNG seeded from the chapter, so it does not disturb the one above.
        Random turn = new Random(c.key.hashCode() * 17L + 3);
        // variants must be positive; nextInt and the modulo below both fail on 0. Example: with 4
        // variants and first 2, the tiles run _3, _4, _1, _2.
        int first = turns ? turn.nextInt(variants) : 0;
        for (double[] s : chosen) {
            Book.Image im = new Book.Image(
                    PREFIX + pictures + "_" + (1 + (first + n) % variants),
                    round(s[0]),
                    round(s[1]),
                    round(s[2]),
                    round(s[2]));
            // Draws continue from the placement RNG. Changing the grid loop also changes these
            // alpha values (150 to 219).
            im.alpha = 150 + rnd.nextInt(70);
            im.order = -1;
            im.color = tint;
            if (turns) im.rotation = turn.nextInt(360);
            // Inserted at the front, so later spots come before earlier ones in the list.
            c.images.add(0, im);
            n++;
        }
    }

    /** Does a light of the radius {@code r} rest on the center {@code x/y} without touching anything. */
    private static boolean clear(double x, double y, double r, List<double[]> things, List<double[]> lines) {
        for (double[] t : things) {
            // Box test with 0.55 of extra margin around each obstacle's half-extents.
            if (Math.abs(x - t[0]) < t[2] + r + 0.55 && Math.abs(y - t[1]) < t[3] + r + 0.55) return false;
        }
        for (double[] l : lines) {
            if (segment(x, y, l[0], l[1], l[2], l[3]) < r + 0.35) return false;
        }
        return true;
    }

    /** Distance from the point to the line segment. */
    private static double segment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        // t is clamped to the segment. A zero-length segment measures to its start point.
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    private static double round(double v) {
        // Two decimals, e.g. 1.23456 becomes 1.23.
        return Math.round(v * 100) / 100.0;
    }
}
