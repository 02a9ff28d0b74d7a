// Stand-in for Minecraft 1.21.1's RegistryKeys (class_7924): the keys of the registries the stand-in has.
package net.minecraft;

public class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(class_2960.method_60656("item"));
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.method_29180(class_2960.method_60656("enchantment"));
    public static final class_5321<class_2378<class_9331<?>>> DATA_COMPONENT_TYPE = class_5321.method_29180(class_2960.method_60656("data_component_type"));
}
