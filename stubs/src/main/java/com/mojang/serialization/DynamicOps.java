// Stand-in for DataFixerUpper's DynamicOps: the format a Dynamic's value is written in (here only NBT).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
