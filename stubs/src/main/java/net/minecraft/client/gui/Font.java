// Stand-in for Minecraft's Font: measures and wraps text with a fixed advance per character; nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * ADVANCE;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text instanceof Line line ? width(line.text()) : 0;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / ADVANCE)));
    }

    /** Breaks the text into lines no wider than the width, at spaces where possible. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(new Line(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    /** One wrapped line of plain text. */
    public record Line(String text) implements FormattedCharSequence {
    }
}
