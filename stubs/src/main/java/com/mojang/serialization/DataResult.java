// Stand-in for DataFixerUpper's DataResult (not served by any registry here): a value or an error message.
// An interface, as in the DataFixerUpper that Minecraft 1.21.1 ships, so calls compile as the game links them.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public interface DataResult<R> {
    static <R> DataResult<R> success(R value) { return new Success<>(value); }

    static <R> DataResult<R> error(String message) { return new Error<>(message); }

    Optional<R> result();

    <R2> DataResult<R2> map(Function<? super R, ? extends R2> function);

    default boolean isSuccess() { return result().isPresent(); }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.of(value); }

        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) { return success(function.apply(value)); }
    }

    record Error<R>(String message) implements DataResult<R> {
        public Optional<R> result() { return Optional.empty(); }

        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) { return error(message); }
    }
}
