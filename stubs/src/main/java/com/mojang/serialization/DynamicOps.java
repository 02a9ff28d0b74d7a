// Stand-in for DataFixerUpper's DynamicOps (not served by any registry here): names a data format; the stand-in codecs know JSON only.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
