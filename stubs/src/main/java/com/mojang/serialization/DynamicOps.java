// Stand-in for Mojang DataFixerUpper written for the TRS mod; not the real code.
package com.mojang.serialization;

/** A data format (here only JSON) that codecs read and write. */
public interface DynamicOps<T> {
    T empty();
}
