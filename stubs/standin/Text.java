// Part of the stand-in game, not of Minecraft: shows a tellraw text component as the plain line a
// player would read, with its buttons spelled out so a tester can follow them.
package standin;

import java.util.List;
import java.util.Map;

final class Text {
    private Text() {}

    /**
     * The component's words: "text" (or a "translate" key as it stands), then "extra", for a
     * component, an array or a plain string. A part with a click action shows as
     * {@code [label -> /command]} (a link's address in place of the command); one that only puts
     * a command in the chat line shows as {@code [label ~> /command]}.
     */
    static String plain(Object component) {
        StringBuilder b = new StringBuilder();
        append(b, component);
        return b.toString();
    }

    private static void append(StringBuilder b, Object c) {
        if (c instanceof List<?> parts) {
            for (Object part : parts) append(b, part);
        } else if (c instanceof Map<?, ?> m) {
            // Colours, formatting and hover text are dropped here, where Minecraft shows them.
            StringBuilder own = new StringBuilder();
            // Only text and translate are read: a translation's "with" arguments, and score,
            // selector, keybind and nbt components, which Minecraft fills in, show nothing here.
            Object text = m.containsKey("text") ? m.get("text") : m.get("translate");
            if (text != null) append(own, text);
            if (m.get("extra") instanceof List<?> extra) append(own, extra);
            // Before 1.21.5 the key is clickEvent and the target "value"; from then on click_event
            // with "command" or "url".
            Object click = m.containsKey("click_event") ? m.get("click_event") : m.get("clickEvent");
            if (!(click instanceof Map<?, ?> event)) {
                b.append(own);
                return;
            }
            Object target = event.get("value") != null ? event.get("value")
                    : event.get("command") != null ? event.get("command") : event.get("url");
            // Spaces around the label stay outside the brackets; a label's own brackets are dropped.
            String label = own.toString();
            int from = 0;
            int to = label.length();
            while (from < to && label.charAt(from) == ' ') from++;
            while (to > from && label.charAt(to - 1) == ' ') to--;
            String core = label.substring(from, to);
            if (core.length() >= 2 && core.startsWith("[") && core.endsWith("]")) core = core.substring(1, core.length() - 1);
            String arrow = "suggest_command".equals(event.get("action")) ? " ~> " : " -> ";
            b.append(label, 0, from).append('[').append(core).append(arrow).append(target).append(']')
                    .append(label, to, label.length());
        } else if (c instanceof Double d && d == Math.rint(d)) {
            b.append(d.longValue());
        } else if (c != null) {
            b.append(c);
        }
    }
}
