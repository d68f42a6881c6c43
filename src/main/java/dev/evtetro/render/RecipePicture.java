/*
 * Turns a recipe Layout into a scaled picture. draw picks a logical canvas size for the layout's
 * kind, paints the bevelled frame first, and then draws slots, an arrow or flame, and the output
 * slot over it. Every primitive goes through fill, which multiplies logical coordinates by the
 * scale, so all positions in draw are logical pixels. Item icons come from the ItemRenderer, with
 * a drawn placeholder when it returns null. Counts and "+N" labels use the built-in pixel font.
 */
package dev.evtetro.render;

import java.util.List;

/**
 * Draws a recipe into a {@link Canvas}. Coordinates are in logical pixels, multiplied by the scale;
 * each drawn cell is a 16x16 item on an 18px slot grid, and output slots are 26px.
 */
final class RecipePicture {

    /** At most this many inputs in a row before we show "+N". */
    static final int STRIP_MAX = 7;

    /**
     * Palette for the frame and slots. Slots look sunken, with DARK on their top and left edges
     * and LIGHT on the bottom and right, while the frame reverses this so it looks raised.
     */
    private static final int BG       = 0xFFC6C6C6;
    private static final int DARK     = 0xFF373737;
    private static final int LIGHT    = 0xFFFFFFFF;
    private static final int SLOT     = 0xFF8B8B8B;
    private static final int SHADOW   = 0xFF555555;
    private static final int OUTLINE  = 0xFF000000;
    private static final int ARROW    = 0xFF8B8B8B;

    /**
     * ROW has no case of its own in draw and is handled by the default branch, as any other value
     * would be.
     */
    enum Kind {GRID, SHAPED, COOK, ROW, STRIP}

    /**
     * Logical size: the canvas is width*scale by height*scale pixels, and frame uses these values
     * to find the picture's edges.
     */
    final int width;
    final int height;
    /** The drawn picture, at the chosen scale. */
    final Canvas image;

    /** Canvas pixels per logical pixel. */
    private final int s;
    private final ItemRenderer items;

    private RecipePicture(int width, int height, int scale, ItemRenderer items) {
        this.width = width;
        this.height = height;
        this.s = scale;
        this.items = items;
        this.image = new Canvas(width * scale, height * scale);
    }

    /** What the layout is, independent of how we draw it. */
    static final class Layout {
        Kind kind;
        /** Inputs in the order the grid is filled, row major. Null entries are empty slots. */
        List<String> cells;
        /** Grid width for a shaped recipe; ignored otherwise. */
        int cols = 3;
        String output;
        int count = 1;
        /** Station shown above the arrow, if any. */
        String station;
    }

    /**
     * Each branch except STRIP builds its width from the same pieces: a 5px margin, the input
     * area, a 7px gap, the 22px arrow, a 7px gap, the 26px result and a 5px margin. For three
     * columns that is 5+54+7+22+7+26+5 = 126, the fixed GRID width, and for COOK's single slot it
     * is 90. A null kind makes the switch throw a NullPointerException.
     */
    static RecipePicture draw(Layout l, ItemRenderer items, int scale) {
        RecipePicture p;
        switch (l.kind) {
            case GRID: {
                p = new RecipePicture(126, 64, scale, items);
                p.frame();
                // GRID always draws nine slots. Positions past the end of the list are empty,
                // cells beyond nine are not drawn, and no station is drawn.
                for (int i = 0; i < 9; i++) {
                    p.slot(5 + (i % 3) * 18, 5 + (i / 3) * 18,
                            i < l.cells.size() ? l.cells.get(i) : null);
                }
                p.arrow(66, 24);
                p.result(95, 19, l.output, l.count);
                break;
            }
            case SHAPED: {
                int cols = Math.max(1, l.cols);
                // Rows round up so every cell gets a slot: 7 cells in 3 columns give 3 rows with
                // the last two slots empty. An empty list still yields one row.
                int rows = Math.max(1, (l.cells.size() + cols - 1) / cols);
                int inner = Math.max(18 * rows, 26); // fit the result slot
                // 33 leaves room for the station icon above the arrow. With inner 33, mid is 21,
                // the icon starts at row 5, and the arrow head starts at 23 and ends at 37, just
                // inside the inner area's bottom at 38.
                if (l.station != null) inner = Math.max(inner, 33);
                p = new RecipePicture(5 + cols * 18 + 7 + 22 + 7 + 26 + 5, 5 + inner + 5, scale, items);
                p.frame();
                // Centres the grid vertically in the inner area. One row in a 26px area gives top
                // 5 + (26 - 18) / 2 = 9.
                int top = 5 + (inner - rows * 18) / 2;
                for (int i = 0; i < cols * rows; i++) {
                    p.slot(5 + (i % cols) * 18, top + (i / cols) * 18,
                            i < l.cells.size() ? l.cells.get(i) : null);
                }
                int ax = 5 + cols * 18 + 7;
                int mid = 5 + inner / 2;
                p.arrowWithStation(ax, mid, l.station);
                // mid - 13 centres the 26px result slot on the inner area's midline.
                p.result(ax + 22 + 7, mid - 13, l.output, l.count);
                break;
            }
            case COOK: {
                p = new RecipePicture(90, 46, scale, items);
                p.frame();
                // Only the first cell is drawn, and an empty list leaves the slot empty.
                p.slot(5, 5, l.cells.isEmpty() ? null : l.cells.get(0));
                // The flame sits below the 18px input slot, on rows 25 to 38 of the 46px picture.
                p.flame(7, 25);
                int mid = 23;
                // The arrow head spans 15 rows from mid - 8 and the result spans mid - 13 to mid +
                // 13, so both centre near row 23.
                p.arrow(30, mid - 8);
                p.result(59, mid - 13, l.output, l.count);
                break;
            }
            case STRIP: {
                // n is at least one slot and at most STRIP_MAX. With 10 cells, n is 7: six items
                // are drawn and the seventh slot shows +4 for the four remaining cells.
                int n = Math.max(1, Math.min(STRIP_MAX, l.cells.size()));
                p = new RecipePicture(5 + n * 18 + 5, 28, scale, items);
                p.frame();
                for (int i = 0; i < n; i++) {
                    int x = 5 + i * 18;
                    if (i == n - 1 && l.cells.size() > STRIP_MAX) {
                        p.slot(x, 5, null);
                        // Centres the label in the slot's 16px interior. "+4" is 11px wide, so it
                        // moves right by 2.
                        p.text(x + 1, 10, "+" + (l.cells.size() - STRIP_MAX + 1), 16);
                    } else {
                        p.slot(x, 5, i < l.cells.size() ? l.cells.get(i) : null);
                    }
                }
                break;
            }
            default: {
                // Up to nine inputs, wrapped three to a line.
                int n = Math.max(1, Math.min(9, l.cells.size()));
                // Fewer than three inputs stay on one line of that width, so two inputs make a 2x1
                // grid. More than nine inputs are cut to nine.
                int cols = Math.min(3, n);
                int rows = (n + cols - 1) / cols;
                int inner = Math.max(18 * rows, 26); // fit the result slot
                if (l.station != null) inner = Math.max(inner, 33);
                p = new RecipePicture(5 + cols * 18 + 7 + 22 + 7 + 26 + 5, 5 + inner + 5, scale, items);
                p.frame();
                int top = 5 + (inner - rows * 18) / 2;
                for (int i = 0; i < n; i++) {
                    p.slot(5 + (i % cols) * 18, top + (i / cols) * 18,
                            i < l.cells.size() ? l.cells.get(i) : null);
                }
                int ax = 5 + cols * 18 + 7;
                int mid = 5 + inner / 2;
                p.arrowWithStation(ax, mid, l.station);
                p.result(ax + 22 + 7, mid - 13, l.output, l.count);
                break;
            }
        }
        return p;
    }

    private void fill(int x, int y, int w, int h, int argb) {
        image.fill(x * s, y * s, w * s, h * s, argb);
    }

    /**
     * The outline leaves the four corner pixels unpainted. The background is filled before the
     * highlight and shadow lines so that they stay on top of it.
     */
    private void frame() {
        int w = width, h = height;
        fill(1, 0, w - 2, 1, OUTLINE);
        fill(1, h - 1, w - 2, 1, OUTLINE);
        fill(0, 1, 1, h - 2, OUTLINE);
        fill(w - 1, 1, 1, h - 2, OUTLINE);
        fill(1, 1, w - 2, h - 2, BG);
        fill(1, 1, w - 3, 1, LIGHT);
        fill(1, 1, 1, h - 3, LIGHT);
        fill(2, h - 2, w - 3, 1, SHADOW);
        fill(w - 2, 2, 1, h - 3, SHADOW);
    }

    /**
     * The 16px item sits one pixel in from the 18px slot's top-left corner, inside the dark and
     * light borders.
     */
    private void slot(int x, int y, String item) {
        fill(x, y, 18, 18, SLOT);
        fill(x, y, 17, 1, DARK);
        fill(x, y, 1, 17, DARK);
        fill(x + 1, y + 17, 17, 1, LIGHT);
        fill(x + 17, y + 1, 1, 17, LIGHT);
        if (item != null) item(x + 1, y + 1, item);
    }

    private void result(int x, int y, String item, int count) {
        fill(x, y, 26, 26, SLOT);
        fill(x, y, 25, 1, DARK);
        fill(x, y, 1, 25, DARK);
        fill(x + 1, y + 25, 25, 1, LIGHT);
        fill(x + 25, y + 1, 1, 25, LIGHT);
        if (item != null) {
            item(x + 5, y + 5, item);
            if (count > 1) {
                String c = String.valueOf(count);
                // Right-aligns the count at the icon's right edge. For 16 the text is 11px wide
                // and starts at x + 11, so with its one-pixel shadow it ends at x + 22. y + 14
                // puts the 7px digits over the lower part of the icon.
                text(x + 5 + 17 - (c.length() * 6 - 1), y + 5 + 9, c, 0);
            }
        }
    }

    /** The item's real icon when it can be rendered, else a grey placeholder with a question mark. */
    void item(int x, int y, String item) {
        // A null icon selects the placeholder below instead of the rendered image.
        Canvas icon = items.render(item);
        if (icon != null) {
            image.draw(icon, x * s, y * s, 16 * s, 16 * s, 0xFFFFFFFF);
        } else {
            // Placeholder: a darker 10x10 square with a lighter 8x8 inside, then a few dark pixels
            // forming the question mark.
            fill(x + 3, y + 3, 10, 10, 0xFF6F6F6F);
            fill(x + 4, y + 4, 8, 8, 0xFFA8A8A8);
            fill(x + 7, y + 6, 2, 1, DARK);
            fill(x + 8, y + 7, 1, 2, DARK);
            fill(x + 7, y + 9, 1, 1, DARK);
            fill(x + 7, y + 11, 1, 1, DARK);
        }
    }

    /** An arrow with the station it happens in floated above it. */
    private void arrowWithStation(int ax, int mid, String station) {
        if (station != null) {
            // The station icon starts 16 rows above mid and the arrow starts 2px below the icon.
            // Without a station, the arrow alone is placed at mid - 8.
            int sy = mid - 16;
            item(ax + 3, sy, station);
            arrow(ax, sy + 18);
        } else {
            arrow(ax, mid - 8);
        }
    }

    private void arrow(int x, int y) {
        // The 15x5 shaft lies on rows 5 to 9. The head is eight columns starting at x + 14, each
        // one row lower and two rows shorter than the last, so it tapers from 15 rows to 1 around
        // row 7, for a total width of 22.
        fill(x, y + 5, 15, 5, ARROW);
        for (int i = 0; i < 8; i++) fill(x + 14 + i, y + i, 1, 15 - 2 * i, ARROW);
    }

    private void flame(int x, int y) {
        // Each row is 14 pixels, one character per pixel. '.' maps to 0 and is skipped, so the
        // background shows through.
        String[] rows = {
            "......r.......",
            ".....rr.......",
            ".....ror......",
            "....rooor.r...",
            "...rooooor.r..",
            "..rr.oyyoorr..",
            "..rooyyyyoor..",
            ".rooyyyyyyoor.",
            ".rooyyyyyyoor.",
            ".rooyywwyyoor.",
            ".rroyywwyyorr.",
            "..rooyyyyoor..",
            "...rrooooorr..",
            ".....rrrrr....",
        };
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                int col = switch (rows[r].charAt(c)) {
                    case 'r' -> 0xFFC4290B;
                    case 'o' -> 0xFFF07613;
                    case 'y' -> 0xFFFCC72F;
                    case 'w' -> 0xFFFFF6B5;
                    default -> 0;
                };
                if (col != 0) fill(x + c, y + r, 1, 1, col);
            }
        }
    }

    /** 5x7 pixel font for the counts and "+N". */
    private static final String[] FONT = {
            "01110,10001,10011,10101,11001,10001,01110", // 0
            "00100,01100,00100,00100,00100,00100,11111", // 1
            "01110,10001,00001,00110,01000,10000,11111",
            "01110,10001,00001,00110,00001,10001,01110",
            "00010,00110,01010,10010,11111,00010,00010", // 4
            "11111,10000,11110,00001,00001,10001,01110",
            "00110,01000,10000,11110,10001,10001,01110", // 6
            "11111,10001,00001,00010,00100,00100,00100", // 7
            "01110,10001,10001,01110,10001,10001,01110",
            "01110,10001,10001,01111,00001,00010,01100", // 9
            "00000,00100,00100,11111,00100,00100,00000", // +
    };

    /**
     * A character's position here is the index of its glyph in FONT, so the two must keep the same
     * order.
     */
    private static final String GLYPHS = "0123456789+";

    private void text(int x, int y, String text, int centreIn) {
        // Each glyph is 5px wide with a 1px gap, so the width leaves out the trailing gap. A
        // centreIn of 0 keeps x as the left edge.
        int w = text.length() * 6 - 1;
        if (centreIn > 0) x += (centreIn - w) / 2;
        // The dark pass, offset one pixel down and right, is drawn first so the white pass lands
        // on top and the dark one shows as a drop shadow.
        for (int pass = 0; pass < 2; pass++) {
            int color = pass == 0 ? 0xFF3F3F3F : 0xFFFFFFFF;
            int off = pass == 0 ? 1 : 0;
            for (int i = 0; i < text.length(); i++) {
                int g = GLYPHS.indexOf(text.charAt(i));
                // Characters not in GLYPHS draw nothing but still take their 6px advance.
                if (g < 0) continue;
                String[] rows = FONT[g].split(",");
                for (int r = 0; r < 7; r++) {
                    for (int c = 0; c < 5; c++) {
                        if (rows[r].charAt(c) == '1') {
                            fill(x + i * 6 + c + off, y + r + off, 1, 1, color);
                        }
                    }
                }
            }
        }
    }
}
