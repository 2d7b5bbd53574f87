// Stand-in of the Paper API for NorneNix: legacy section-sign colour and format codes.
package org.bukkit;

public enum ChatColor {
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    GREEN('a'),
    AQUA('b'),
    LIGHT_PURPLE('d'),
    WHITE('f'),
    BOLD('l');

    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** The text without any section-sign codes; null stays null. */
    public static String stripColor(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(input.length());
        for (int index = 0; index < input.length(); index++) {
            char c = input.charAt(index);
            if (c == COLOR_CHAR && index + 1 < input.length()) {
                index++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
