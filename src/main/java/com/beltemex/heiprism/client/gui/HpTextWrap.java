/*
 * Draws a label clipped or wrapped to a width. Text goes onto several lines only when panel equals
 * the text exactly and the text is wider than maxWidth; anything else is cut to one line ending in
 * "...". Wrapping tries every word split into two lines, then into three, and keeps the split with
 * the lowest score. A single long word is cut by characters instead.
 */
package com.beltemex.heiprism.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Text kept inside the card through component-native layout.
 *
 * <p>The wrapper scores splits by overflow and by the width difference between
 * lines, so it balances two short lines instead of filling the first one and
 * leaving the second nearly empty. When no two- or three-line split fits, it
 * uses the three-line split with the least overflow. Text that is not wrapped
 * is truncated with "...".
 */
public final class HpTextWrap {
    /**
     * Vertical spacing in pixels between wrapped lines.
     */
    private static final int LINE_STEP = 10;

    private HpTextWrap() {}

    public static void draw(String panel, GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int color, int maxWidth) {
        String safe = text == null ? "" : text;
        // Wrapping needs panel to be non-empty and equal to the text; in every other case the text
        // stays on one line.
        boolean twoLines = panel != null && !panel.isEmpty() && panel.equals(safe)
                && font.width(safe) > maxWidth;
        if (!twoLines) {
            graphics.text(font, fit(font, safe, maxWidth), x, y, color);
            return;
        }
        // maxWidth is raised to at least 24 before wrapping.
        List<String> lines = balanced(font, safe, Math.max(24, maxWidth));
        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), x, y + i * LINE_STEP, color);
    }

    private static String fit(Font font, String text, int maxWidth) {
        // A maxWidth of zero or less returns the text unchanged. Otherwise a binary search finds
        // the longest prefix that fits in maxWidth minus the width of "...". low only rises to
        // lengths that fit, so the loop ends on the answer, and trailing spaces are stripped
        // before the dots are added.
        if (maxWidth <= 0 || font.width(text) <= maxWidth) return text;
        int available = Math.max(0, maxWidth - font.width("..."));
        int low = 0;
        int high = text.length();
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (font.width(text.substring(0, middle)) <= available) low = middle;
            else high = middle - 1;
        }
        return text.substring(0, low).stripTrailing() + "...";
    }

    static List<String> balanced(Font font, String text, int maxWidth) {
        // Runs of whitespace collapse to one space, so splitting on " " yields no empty words.
        String normalized = text.trim().replaceAll("\\s+", " ");
        if (normalized.isEmpty() || font.width(normalized) <= maxWidth) return List.of(normalized);
        String[] words = normalized.split(" ");
        if (words.length == 1) return splitLongWord(font, normalized, maxWidth);

        List<String> twoLines = best(font, words, 2, maxWidth, true);
        if (twoLines != null) return twoLines;

        List<String> threeLines = best(font, words, 3, maxWidth, true);
        if (threeLines != null) return threeLines;

        // When no split fits, the three-line split with the least overflow wins; with only two
        // words this yields null too, and the text is returned as a single line.
        List<String> threeWithOverflow = best(font, words, 3, maxWidth, false);
        return threeWithOverflow == null ? List.of(normalized) : threeWithOverflow;
    }

    /**
     * Tries every cut point, i after at least one word and, for three lines, j after i, so each
     * line holds at least one word. With requireFit, any split that has a line wider than maxWidth
     * is skipped, and null means no candidate survived. On a tie the earlier split is kept.
     */
    private static List<String> best(Font font, String[] words, int lines, int maxWidth, boolean requireFit) {
        if (words.length < lines) return null;
        long bestScore = Long.MAX_VALUE;
        List<String> best = null;
        if (lines == 2) {
            for (int i = 1; i < words.length; i++) {
                String first = join(words, 0, i);
                String second = join(words, i, words.length);
                int firstWidth = font.width(first);
                int secondWidth = font.width(second);
                if (requireFit && (firstWidth > maxWidth || secondWidth > maxWidth)) continue;
                long score = score(firstWidth, secondWidth, 0, maxWidth);
                if (score < bestScore) {
                    bestScore = score;
                    best = List.of(first, second);
                }
            }
            return best;
        }
        for (int i = 1; i < words.length - 1; i++) {
            for (int j = i + 1; j < words.length; j++) {
                String first = join(words, 0, i);
                String second = join(words, i, j);
                String third = join(words, j, words.length);
                int firstWidth = font.width(first);
                int secondWidth = font.width(second);
                int thirdWidth = font.width(third);
                if (requireFit && (firstWidth > maxWidth || secondWidth > maxWidth || thirdWidth > maxWidth)) continue;
                long score = score(firstWidth, secondWidth, thirdWidth, maxWidth);
                if (score < bestScore) {
                    bestScore = score;
                    best = List.of(first, second, third);
                }
            }
        }
        return best;
    }

    /**
     * Overflow dominates, weighted at 100 times its square, followed by the squared gap between
     * the widest and narrowest lines, then the widest width. For two lines third is 0 and is left
     * out of narrowest. Widths 60 and 40 at maxWidth 80 score 0 + 400 + 60 = 460, which beats 75
     * and 25 at 0 + 2500 + 75 = 2575.
     */
    private static long score(int first, int second, int third, int maxWidth) {
        int widest = Math.max(first, Math.max(second, third));
        int narrowest = third == 0 ? Math.min(first, second) : Math.min(first, Math.min(second, third));
        long overflow = Math.max(0, widest - maxWidth);
        return overflow * overflow * 100L + (long) (widest - narrowest) * (widest - narrowest) + widest;
    }

    private static String join(String[] words, int from, int to) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(words[i]);
        }
        return builder.toString();
    }

    /**
     * Cuts the word into up to two lines, each holding as many characters as fit and at least one
     * even if that one overflows. Everything left goes on a third line without a width check.
     */
    private static List<String> splitLongWord(Font font, String word, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        while (start < word.length() && lines.size() < 2) {
            int end = start + 1;
            while (end <= word.length() && font.width(word.substring(start, end)) <= maxWidth) end++;
            int cut = Math.max(start + 1, end - 1);
            lines.add(word.substring(start, cut));
            start = cut;
        }
        if (start < word.length()) lines.add(word.substring(start));
        return lines;
    }
}
