// Stand-in for Mojang DataFixerUpper written for the TRS mod; not the real code.
package com.mojang.serialization;

/** Turns a value into data of some DynamicOps and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
