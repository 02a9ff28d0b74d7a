// Stand-in for Minecraft 1.21.1's MutableText (class_5250): a literal text.
package net.minecraft;

import java.util.Objects;

/**
 * A bare string, while the game's text adds style and sibling texts.
 */
public class class_5250 implements class_2561 {
    private final String literal;

    class_5250(String literal) { this.literal = Objects.requireNonNull(literal, "literal"); }

    @Override
    public String getString() { return literal; }

    @Override
    public boolean equals(Object other) { return other instanceof class_5250 text && text.literal.equals(literal); }

    @Override
    public int hashCode() { return literal.hashCode(); }

    @Override
    public String toString() { return "literal{" + literal + "}"; }
}
