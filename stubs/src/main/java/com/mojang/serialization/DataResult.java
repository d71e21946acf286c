// Stand-in for Mojang DataFixerUpper written for the TRS mod; not the real code.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Either a value or an error message (a partial value is not kept). */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message.get());
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) {
            onError.accept(error);
            return Optional.empty();
        }
        return Optional.ofNullable(value);
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error + "']";
    }
}
