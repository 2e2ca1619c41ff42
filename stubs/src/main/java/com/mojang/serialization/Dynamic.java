// Stand-in for DataFixerUpper's Dynamic: a value together with the ops of its format.
package com.mojang.serialization;

public record Dynamic<T>(DynamicOps<T> ops, T value) {
    public T getValue() { return value; }
}
