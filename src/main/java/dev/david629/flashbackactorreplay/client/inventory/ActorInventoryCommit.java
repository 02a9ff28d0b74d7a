package dev.david629.flashbackactorreplay.client.inventory;

import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Single commit path for every actor-inventory edit.
 *
 * <p>Callers must pass the complete previous snapshot explicitly.  Nothing is read from an
 * ambient "current" field.</p>
 */
public final class ActorInventoryCommit {
    private ActorInventoryCommit() {
    }

    /**
     * Applies {@code edit} to {@code previous}, submits the complete result, and returns the
     * authoritative post-submit snapshot supplied by {@code authoritativeReader}, falling back to
     * the submitted snapshot when the reader returns {@code null}.
     */
    public static ActorInventory apply(
        ActorInventory previous,
        UnaryOperator<ActorInventory> edit,
        Submitter submitter,
        Supplier<ActorInventory> authoritativeReader
    ) throws Exception {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(edit, "edit");
        Objects.requireNonNull(submitter, "submitter");
        Objects.requireNonNull(authoritativeReader, "authoritativeReader");
        // A null edit result fails here, before anything is submitted.
        ActorInventory updated = Objects.requireNonNull(edit.apply(previous), "updated actor inventory");
        submitter.submit(updated);
        // Read after the submit so the caller gets what the session actually holds. A null read
        // keeps the submitted snapshot.
        ActorInventory authoritative = authoritativeReader.get();
        return authoritative == null ? updated : authoritative;
    }

    @FunctionalInterface
    public interface Submitter {
        void submit(ActorInventory inventory) throws Exception;
    }
}
