package dev.evtetro.book;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The quest book's looks: the built-in ones, the custom one, and the theme files they produce.
 * <p>
 * FTB Quests' own look puts nothing on the page and leaves the book as FTB Quests draws it.
 */
public final class Themes {

	private Themes() { }

	/**
	 * The look you make of your own.
	 *
	 * @param style the decorated look whose lines and moving pictures it wears.
	 * @param page the page's tint.
	 * @param lines the lines' colour.
	 * @param glow the pictures' glow colour.
	 * @param done the colour of a finished line.
	 */
	public record Custom(String style, int page, int lines, int glow, int done) {

		public static final Custom DEFAULT = new Custom("dark", 0x18261F, 0x8CCB9E, 0xE4F59A, 0xF2D27A);

		/**
		 * This look, with one of its colours replaced.
		 *
		 * @param part the colour, which is page, lines, glow or done, or style.
		 * @param value the new hex value, or the style's name.
		 * @return the new look, or null if the part or the value is not understood.
		 */
		public Custom with(String part, String value) {
			if (part.equals("style")) {
				var theme = Themes.builtIn(value);
				// Only a decorated built-in may be the style, stored by id: "Deep Sea" becomes
				// ocean, and "none" or "custom" give null.
				return theme != null && theme.decorated() ? new Custom(theme.id, page, lines, glow, done) : null;
			}
			// The colour is checked before the part, so an unknown part with a good colour still
			// gets null from the default case.
			var colour = Themes.colour(value);
			if (colour < 0) return null;
			return switch (part) {
				case "page" -> new Custom(style, colour, lines, glow, done);
				case "lines" -> new Custom(style, page, colour, glow, done);
				case "glow" -> new Custom(style, page, lines, colour, done);
				case "done" -> new Custom(style, page, lines, glow, colour);
				default -> null;
			};
		}

		/** The decorated look whose lines and moving pictures it wears, Midnight if the style is not one. */
		public Theme base() {
			var theme = Themes.builtIn(style);
			// "dark" is Midnight.
			return theme != null && theme.decorated() ? theme : Themes.builtIn("dark");
		}
	}

	/**
	 * One look of the quest book.
	 *
	 * @param id the look's name in settings and commands.
	 * @param name how the look is shown.
	 * @param about a short note about the look.
	 * @param line the line colour.
	 * @param lineAlpha the line's alpha, between 0 and 255.
	 * @param custom the custom look's colours, or null.
	 */
	public record Theme(String id, String name, String about, int line, int lineAlpha, Custom custom) {

		public Theme(String id, String name, String about, int line, int lineAlpha) {
			this(id, name, about, line, lineAlpha, null);
		}

		/** True if this look puts anything on the page. Only false for FTB Quests' own. */
		public boolean decorated() {
			return !id.equals("none");
		}

		/** The id of the look whose lines and pictures this uses: its own, or the custom look's base. */
		public String style() {
			return custom != null ? custom.base().id : id;
		}

		/** The texture the lines are drawn from. */
		public String lineTexture() {
			if (!decorated()) return "ftbquests:textures/gui/dependency.png";
			// For example line_ocean.png for Deep Sea, and line_ocean_white.png for a custom look
			// on it.
			return "evtetro:textures/book/line_" + style() + (custom != null ? "_white" : "") + ".png";
		}

		/** The lines' width, wider for the decorated looks, FTB Quests' own otherwise. */
		public double lineWidth() {
			return decorated() ? 0.33D : 0.255D;
		}

		/** The name the moving pictures are found under; the custom look uses its base's white set. */
		public String pictures() {
			// For example meadow_white for a custom look on Meadow.
			return custom != null ? style() + "_white" : id;
		}

		/** How many variants of the picture the decorated look has. */
		public int variants() {
			return Themes.variants(style());
		}

		/** The most pictures at once: 4 for Meadow, 9 otherwise. */
		public int most() {
			// A custom look on Meadow also gets 4, as style() gives its base.
			return style().equals("meadow") ? 4 : 9;
		}

		/** True if this look's pictures turn as they move. */
		public boolean turns() {
			return style().equals("meadow");
		}

		/** The pictures' glow colour for the custom look, or -1 for the others. */
		public int glow() {
			return custom != null ? custom.glow : -1;
		}

		/** A key that changes with the style and the colours the pictures use; empty for FTB Quests' own. */
		public String fingerprint() {
			if (!decorated()) return "";
			// Only the style, lines and glow go into the key, so a new page or done colour keeps
			// it; the default custom look gives look=custom/dark/8CCB9E/E4F59A.
			return custom == null ? "look=" + id :
				String.format(Locale.ROOT, "look=custom/%s/%06X/%06X", style(), custom.lines, custom.glow);
		}

		/** A custom look, written out so that it can be read back to the same look. */
		public String spec() {
			if (custom == null) return id;
			// Lower-case hex in the order page, lines, glow, done, the order fromSpec reads back;
			// the default gives custom/dark/18261f/8ccb9e/e4f59a/f2d27a. base() writes an unusable
			// style as dark.
			return String.format(Locale.ROOT, "custom/%s/%06x/%06x/%06x/%06x",
				custom.base().id, custom.page, custom.lines, custom.glow, custom.done);
		}

		/** The file to write, or null to write none and let FTB Quests' own look show through. */
		public byte[] file() {
			if (!decorated()) return null;
			if (custom != null) return Themes.customFile(custom).getBytes(StandardCharsets.UTF_8);
			// Null if no file is shipped for this look.
			return Themes.resource(id);
		}
	}

	public static final Theme NONE = new Theme("none", "FTB Quests' own",
		"the book as FTB Quests draws it, lines with arrows", 0xCCA3A3, 0x78);

	/**
	 * NONE must be declared above this, as List.of throws on a null element; ALL reads this list
	 * through custom() and builtIn, so it must stay below it.
	 */
	public static final List<Theme> BUILT_IN = List.of(
		NONE,
		new Theme("dark", "Midnight", "see-through dark pages, soft blue lights drifting",
			0x83AFD4, 0xB4),
		new Theme("ember", "Ember", "warm charcoal pages, sparks rising and flickering",
			0xCF8E5F, 0xB4),
		new Theme("blossom", "Blossom", "dusky plum pages, cherry petals falling",
			0xCF93B1, 0xB4),
		new Theme("ocean", "Deep Sea", "deep blue-green pages, bubbles rising, wavy lines",
			0x6EB8CD, 0xB4),
		new Theme("arcane", "Arcane", "violet pages, glowing runes that appear and fade",
			0xAA8ED4, 0xB4),
		new Theme("frost", "Frost", "light blue frosted pages, snowflakes drifting down, icy lines",
			0x557FA6, 0xC8),
		new Theme("meadow", "Meadow", "deep green pages, butterflies fluttering, lines like vines",
			0x9CC77A, 0xB4),
		new Theme("atlas", "Atlas", "parchment pages, routes drawn in ink, a ship and a compass in the margins",
			0x5A4030, 0xC8)
	);

	/** Every look, the custom one last with its default colours. */
	public static final List<Theme> ALL = Stream.concat(BUILT_IN.stream(), Stream.of(custom(Custom.DEFAULT))).toList();

	/** The number of picture variants a look has. */
	public static int variants(String look) {
		// Every look but meadow has 3, unknown ids and "none" included.
		return look.equals("meadow") ? 6 : 3;
	}

	/** What a look's pictures are called. */
	public static String picturesName(String look) {
		return switch (look) {
			case "ember" -> "sparks";
			case "blossom" -> "petals";
			case "ocean" -> "bubbles";
			case "arcane" -> "runes";
			case "frost" -> "snowflakes";
			case "meadow" -> "butterflies";
			case "atlas" -> "ink sketches";
			default -> "lights";
		};
	}

	/** The custom look in these colours, or in the default ones if there are none. */
	public static Theme custom(Custom custom) {
		var c = custom != null ? custom : Custom.DEFAULT;
		return new Theme("custom", "Custom", "your own colours, with the lines and " +
			picturesName(c.base().id) + " of " + c.base().name, c.lines, 0xB4, c);
	}

	/**
	 * A look by name.
	 *
	 * @return the custom look with its default colours for "custom", FTB Quests' own for anything unknown.
	 */
	public static Theme of(String name) {
		return of(name, null);
	}

	/**
	 * As above, but with {@code custom} being the custom look's colours.
	 *
	 * @param name the look's id or name.
	 * @param custom the custom look's colours, used if "custom" is asked for.
	 * @return the look, or FTB Quests' own for anything unknown.
	 */
	public static Theme of(String name, Custom custom) {
		// Checked first because the custom look is not in BUILT_IN; any case, surrounding blanks
		// ignored.
		if (name != null && name.trim().equalsIgnoreCase("custom")) return custom(custom);
		var theme = builtIn(name);
		return theme != null ? theme : NONE;
	}

	/**
	 * Reads back exactly what {@link Theme#spec} has written out: a built-in look's id, or a custom look with its
	 * style and four six-digit colours.
	 *
	 * @return the look, or null if the spec is not one.
	 */
	public static Theme fromSpec(String spec) {
		if (spec == null) return null;
		var parts = spec.trim().split("/");
		if (parts.length == 1) {
			// A bare "custom" carries no colours, so it is not a spec.
			if (parts[0].equals("custom")) return null;
			var theme = builtIn(parts[0]);
			// Only the exact id is taken, so a shown name such as "Deep Sea" or an upper-case id
			// gives null even though builtIn would match it.
			return theme != null && theme.id.equals(parts[0]) ? theme : null;
		}
		if (parts.length == 6 && parts[0].equals("custom")) {
			var base = builtIn(parts[1]);
			var colours = new int[4];
			for (var i = 0; i < 4; i++) {
				// The length check keeps out the three-digit and #-prefixed forms colour() also
				// accepts, so only what spec writes is read back.
				colours[i] = parts[i + 2].length() == 6 ? colour(parts[i + 2]) : -1;
				if (colours[i] < 0) return null;
			}
			// The base must be a decorated look named by its exact id, so "none" is refused.
			return base != null && base.decorated() && base.id.equals(parts[1]) ?
				custom(new Custom(base.id, colours[0], colours[1], colours[2], colours[3])) : null;
		}
		return null;
	}

	private static Theme builtIn(String name) {
		if (name != null) {
			//matched by id, or by shown name ignoring case and spaces
			var wanted = name.trim().toLowerCase(Locale.ROOT);
			for (var theme : BUILT_IN) {
				// Ids are lower case, so the lower-cased name matches an id directly; shown names
				// also match without spaces, so "deepsea" finds Deep Sea.
				if (theme.id.equals(wanted) || theme.name.toLowerCase(Locale.ROOT).replace(" ", "")
					.equals(wanted.replace(" ", ""))) return theme;
			}
		}
		return null;
	}

	private static final Pattern HEX = Pattern.compile("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{3})");

	/** A colour by its six-digit hex, #ed8224 or ed8224, or by its three-digit one, #e82; -1 if it is neither. */
	public static int colour(String text) {
		if (text == null) return -1;
		var matcher = HEX.matcher(text.trim());
		if (!matcher.matches()) return -1;
		var hex = matcher.group(1);
		// Each digit is doubled, so #e82 becomes ee8822.
		if (hex.length() == 3) hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		// At most six digits match, so the result lies in 0 to 0xFFFFFF and -1 cannot be a colour.
		return Integer.parseInt(hex, 16);
	}

	/** A colour's written form, #ED8224. */
	public static String hex(int colour) {
		return String.format(Locale.ROOT, "#%06X", colour & 0xFFFFFF);
	}

	/** The file shipped for a look, or null if there is none. */
	private static byte[] resource(String id) {
		try (InputStream in = Themes.class.getResourceAsStream("/evtetro/themes/" + id + ".txt")) {
			// A look with no shipped file, or one that fails to read, gives null.
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The FTB Quests theme file for a custom look, built from its colours, keeping the base look's line thickness
	 * and speeds.
	 */
	static String customFile(Custom custom) {
		var base = custom.base();
		var own = resource(base.id);
		// A base with no shipped file is read as empty text, so the three carried keys below are
		// left out.
		var file = new String(own != null ? own : new byte[0], StandardCharsets.UTF_8);

		var lineHsv = Themes.hsv(custom.lines);
		// With the default lines 0x8CCB9E the hue is about 0.381 and the saturation about 0.31, so
		// vivid is about 0.55 and the accent comes to 0x74FF9C.
		var vivid = Math.min(1F, lineHsv[1] * 1.6F + 0.05F);
		var accent = rgb(lineHsv[0], vivid, 1F);

		//a light page gets dark text and deeper borders, a dark one light text
		var light = luminance(custom.page) > 0.5D;
		var title = light ? rgb(lineHsv[0], Math.min(1F, lineHsv[1] * 1.3F + 0.2F), 0.45F) : rgb(lineHsv[0], lineHsv[1] * 0.92F, 1F);
		var border = rgb(lineHsv[0], Math.min(1F, lineHsv[1] * 1.3F + 0.1F), light ? 0.62F : 0.4F);
		var border2 = rgb(lineHsv[0], Math.min(1F, lineHsv[1] * 1.3F + 0.1F), light ? 0.5F : 0.58F);
		var text = light ? mix(custom.page, 0x000000, 0.86D) : mix(custom.page, 0xFFFFFF, 0.9D);
		var label = mix(custom.page, text, 0.45D);

		//panels are lightened on a light page and darkened on a dark one
		var panel = light ? mix(custom.page, 0xFFFFFF, 0.35D) : scale(custom.page, 0.42D);
		var menu = light ? mix(custom.page, 0xFFFFFF, 0.3D) : scale(custom.page, 0.46D);
		var view = light ? mix(custom.page, 0xFFFFFF, 0.4D) : scale(custom.page, 0.42D);

		var properties = new StringBuilder();
		properties.append("// Evtetro's custom look for the quest book (setting \"bookTheme\": \"custom\", colours in \"customTheme\",\n");
		properties.append("// or /evtetro theme custom). The lines and moving pictures of ").append(base.name).append(", in these colours.\n");
		properties.append("[*]\n");
		// Two hex digits of alpha go before the six colour digits.
		properties.append("background:                   ftblibrary:textures/gui/background_squares.png; color=#8A").append(h(custom.page)).append("; tile_size=64\n");
		properties.append("key_reference_background:     ftblibrary:textures/gui/background_squares.png; color=#C8").append(h(custom.page)).append("; tile_size=64\n");
		properties.append("chapter_panel_background:     hollow_rectangle:#").append(h(border)).append("; round_edges + #C8").append(h(panel)).append("; padding=1\n");
		properties.append("context_menu:                 hollow_rectangle:#").append(h(border)).append("; round_edges + #EC").append(h(menu)).append("; padding=1\n");
		properties.append("selected_chapter_highlight_1: #5C").append(h(accent)).append('\n');
		properties.append("selected_chapter_highlight_2: #20").append(h(accent)).append("\n\n");
		properties.append("text_color:          #").append(h(text)).append('\n');
		properties.append("hover_text_color:    #").append(h(title)).append('\n');
		properties.append("disabled_text_color: #").append(h(label)).append('\n');
		properties.append("widget_border:       #").append(h(border)).append('\n');
		properties.append("widget_background:   #50000000\n\n");
		properties.append("quest_view_background:             hollow_rectangle:#").append(h(border2)).append("; round_edges + #E8").append(h(view)).append("; padding=1\n");
		properties.append("quest_view_border:                 #").append(h(border2)).append('\n');
		properties.append("quest_view_title:                  #").append(h(title)).append('\n');
		properties.append("quest_started_color:               #C8").append(h(accent)).append('\n');
		properties.append("quest_completed_color:             #C8").append(h(custom.done)).append('\n');
		properties.append("dependency_line_texture:           evtetro:textures/book/line_").append(base.id).append("_white.png\n");
		properties.append("dependency_line_completed_color:   #").append(h(custom.done)).append('\n');
		properties.append("dependency_line_uncompleted_color: #E8").append(h(accent)).append('\n');
		properties.append("dependency_line_unavailable_color: #B4").append(h(custom.lines)).append('\n');
		//the line's thickness and the two speeds are carried over from the base look's file
		for (var key : new String[]{"dependency_line_thickness", "dependency_line_unselected_speed", "dependency_line_selected_speed"}) {
			// (?m) lets ^ match at each line start, so the key must begin a line; \S+ takes the
			// value up to the first blank.
			Matcher found = Pattern.compile("(?m)^" + key + ":\\s*(\\S+)").matcher(file);
			// Padding the key to 35 columns lines its value up with the dependency_line_ entries
			// above, whose longest key with its space is 35 wide.
			if (found.find()) properties.append(String.format(Locale.ROOT, "%-35s%s%n", key + ":", found.group(1)));
		}
		// %n below writes the platform's line separator, so on Windows the carried keys would end
		// in \r\n while the rest end in \n; this makes every line end in \n.
		return properties.toString().replace("\r\n", "\n");
	}

	private static String h(int colour) {
		// Upper case, zero-padded to six digits and without alpha, so it can follow an alpha
		// prefix.
		return String.format(Locale.ROOT, "%06X", colour & 0xFFFFFF);
	}

	/** HSV, each part in 0 to 1. */
	static float[] hsv(int colour) {
		var r = ((colour >> 16) & 0xFF) / 255F;
		var g = ((colour >> 8) & 0xFF) / 255F;
		var b = (colour & 0xFF) / 255F;
		var max = Math.max(r, Math.max(g, b));
		var min = Math.min(r, Math.min(g, b));
		var d = max - min;
		var h = 0F;
		if (d > 0) {
			// % keeps the sign of its left side, so a colour with red highest and blue above green
			// gives a negative hue, wrapped into 0 to 1 below.
			if (max == r) h = ((g - b) / d) % 6F;
			else if (max == g) h = (b - r) / d + 2F;
			else h = (r - g) / d + 4F;
			h /= 6F;
			if (h < 0) h += 1F;
		}
		// Black has max 0, so its saturation is 0 instead of a division by zero; greys get hue 0.
		return new float[]{h, max == 0 ? 0F : d / max, max};
	}

	/** The parts of HSV, each in 0 to 1. */
	static int rgb(float h, float s, float v) {
		// h % 1 turns a hue of 1 into 0, both red; the default branch covers sector 5.
		var i = h % 1F * 6F;
		var f = (int) Math.floor(i);
		var x = i - f;
		var p = v * (1F - s);
		var q = v * (1F - s * x);
		var t = v * (1F - s * (1F - x));
		float r, g, b;
		switch (f % 6) {
			case 0 -> { r = v; g = t; b = p; }
			case 1 -> { r = q; g = v; b = p; }
			case 2 -> { r = p; g = v; b = t; }
			case 3 -> { r = p; g = q; b = v; }
			case 4 -> { r = t; g = p; b = v; }
			default -> { r = v; g = p; b = q; }
		}
		return Math.round(r * 255F) << 16 | Math.round(g * 255F) << 8 | Math.round(b * 255F);
	}

	private static double luminance(int colour) {
		// Rec. 709 weights applied straight to the 0 to 255 channels, giving 0 for black and 1 for
		// white.
		return (0.2126D * ((colour >> 16) & 0xFF) + 0.7152D * ((colour >> 8) & 0xFF) + 0.0722D * (colour & 0xFF)) / 255D;
	}

	/** Mixes {@code a} towards {@code b} by {@code amount}, from 0 to 1. */
	private static int mix(int a, int b, double amount) {
		// Each channel is mixed on its own and bits above the low 24 are ignored; amount 0 gives
		// a, 1 gives b.
		var r = (int) Math.round(((a >> 16) & 0xFF) * (1D - amount) + ((b >> 16) & 0xFF) * amount);
		var g = (int) Math.round(((a >> 8) & 0xFF) * (1D - amount) + ((b >> 8) & 0xFF) * amount);
		var b2 = (int) Math.round((a & 0xFF) * (1D - amount) + (b & 0xFF) * amount);
		return r << 16 | g << 8 | b2;
	}

	/** Scales a colour by {@code amount}, from 0 to 1. */
	private static int scale(int colour, double amount) {
		return mix(0x000000, colour, amount);
	}
}
