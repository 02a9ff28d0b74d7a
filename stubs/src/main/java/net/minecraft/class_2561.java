// Stand-in for Minecraft 1.21.1's Text (class_2561): a chat/UI text; the stand-in knows plain literals.
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String string) { return new class_5250(string); }
}
