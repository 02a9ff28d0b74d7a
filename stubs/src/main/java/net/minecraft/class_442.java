// Stand-in for Minecraft 1.21.1's TitleScreen (class_442): shown when the client leaves a world; the stand-in draws nothing on it.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Title screen")); }
}
