package dev.evtetro.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a guide book, Patchouli or Citadel, with the items, recipes
 * and entities it names.
 */
public final class GuidePage {
    /**
     * Which mod's book format the page came from.
     */
    public enum Format { PATCHOULI, CITADEL }
    public final Format format;
    /** book is namespace:book. */
    public final String book, ns, entry, entryTitle, entryIcon, category;
    /**
     * index is the page's position among its entry's object pages. Citadel pages always have
     * sortnum and index 0.
     */
    public final int sortnum, index;
    public final String title, text;
    /** Parent entry (Citadel pages only). */
    public final String parent;
    public final List<String> items = new ArrayList<>();
    public final List<String> recipes = new ArrayList<>();
    public final List<String> entities = new ArrayList<>();

    public GuidePage(Format format, String book, String ns, String entry, String entryTitle, String entryIcon,
                     String category, int sortnum, int index, String title, String text, String parent) {
        this.format = format; this.book = book; this.ns = ns; this.entry = entry; this.entryTitle = entryTitle;
        this.entryIcon = entryIcon; this.category = category; this.sortnum = sortnum; this.index = index;
        this.title = title; this.text = text; this.parent = parent;
    }
}
