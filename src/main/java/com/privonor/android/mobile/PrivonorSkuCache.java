/*
 * Caches one future per SKU for a limited time, so concurrent and repeated lookups share one
 * fetch. acquire reuses live entries under entriesLock and creates pending entries for missing or
 * expired SKUs. It then asks the SkuFetcher once for all pending SKUs outside the lock and
 * completes each pending future from the result. A failed fetch completes the future with an error
 * and removes the entry so the next acquire fetches again; clear drops all entries and fails any
 * still pending.
 */
package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * In-memory TTL cache of per-SKU async values.
 */
@AnyThread
final class PrivonorSkuCache<V> {

    /**
     * Pairs a SKU's future with the elapsedRealtime time it was created; the future may still be
     * pending, and acquire hands it out either way.
     */
    private final class CacheEntry {
        @NonNull
        public final CompletableFuture<Either<Error, Maybe<V>>> future;

        public final long createdAtMillis;

        public CacheEntry(@NonNull CompletableFuture<Either<Error, Maybe<V>>> future, long createdAtMillis) {
            this.future = future;
            this.createdAtMillis = createdAtMillis;
        }

        /**
         * Check if a cached entry has expired.
         */
        private boolean isExpired(long now, long ttlMillis) {
            // A TTL of 0 never expires; otherwise an entry expires once its age reaches the TTL,
            // e.g. created at 1000 with a TTL of 5000 it counts as expired at 6000.
            return ttlMillis > 0 && now - createdAtMillis >= ttlMillis;
        }
    }

    /**
     * Zero means entries never expire.
     */
    private final long ttlMillis;

    @GuardedBy("entriesLock")
    @NonNull
    private final Map<String, CacheEntry> entries = new HashMap<>();

    @NonNull
    private final Object entriesLock = new Object();

    /**
     * Create a new cache instance.
     *
     * @param ttlMillis the cache time-to-live specified in milliseconds or {@code null} to never expire cached entries
     */
    PrivonorSkuCache(@Nullable Long ttlMillis) {
        this.ttlMillis = (ttlMillis == null) ? 0 : ttlMillis.longValue();
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[SkuCache] Initialized (ttl=%s)", (this.ttlMillis > 0)
                    ? this.ttlMillis / 1000.0f + "sec"
                    : "never-expire");
        }
    }

    /**
     * Mark the cached entry as failed. E.g., not found.
     */
    private void evictWithError(@NonNull String sku,
                                @NonNull CacheEntry entry,
                                @NonNull Error error) {
        synchronized (entriesLock) {
            final var currentEntry = entries.get(sku);
            // Removes the entry only if the map still holds this exact entry and it is still
            // pending, so an entry created by a later acquire after expiry or clear is left in
            // place.
            if (currentEntry == entry && entry.future.isDone() == false) {
                entries.remove(sku);
            }
        }
        // Completed outside the lock so callbacks attached to the future do not run while
        // entriesLock is held.
        FutureUtils.completeAsLeft(entry.future, error);
    }

    /**
     * Asynchronously get the cached value for each of the provided SKUs.
     *
     * @param skus     the SKUs to get the values for
     * @param fetcher  the fetcher for the SKUs that are missing from the cache or have expired
     * @param executor the executor service to run the callbacks on, or {@code null}
     * @return a {@link CompletableFuture} containing a map of SKUs to their values
     */
    @NonNull
    CompletableFuture<Map<String, Either<Error, Maybe<V>>>> acquire(
            @NonNull Set<String> skus,
            @NonNull SkuFetcher<V> fetcher,
            @Nullable ExecutorService executor) {
        // Sized from the SKU count so the default 0.75 load factor is not exceeded; for 3 SKUs the
        // capacity is 5.
        final var resultMap = new LinkedHashMap<String, CompletableFuture<Either<Error, Maybe<V>>>>(
                (int) (skus.size() / 0.75f) + 1
        );
        final var missing = new LinkedHashMap<String, CacheEntry>();

        synchronized (entriesLock) {
            // Pending entries are stored before the fetch starts, so another acquire for the same
            // SKU during the fetch reuses the pending future instead of fetching again;
            // elapsedRealtime keeps entry ages correct across wall-clock changes.
            final long now = SystemClock.elapsedRealtime();
            for (final var sku : skus) {
                final var current = entries.get(sku);
                if (current == null || current.isExpired(now, ttlMillis) == true) {
                    // Create a new request
                    final var newEntry = new CacheEntry(FutureUtils.deferred(), now);
                    entries.put(sku, newEntry);
                    missing.put(sku, newEntry);
                    resultMap.put(sku, newEntry.future);
                } else {
                    // Reuse the current request
                    resultMap.put(sku, current.future);
                }
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG)) {
            final int totalSkus = skus.size();
            final int missingSkus = missing.size();
            Logger.debug(
                    "[SkuCache] acquire (requested=%d reused=%d fetching=%d)",
                    totalSkus, totalSkus - missingSkus, missingSkus
            );
        }

        // Get missing items
        if (missing.isEmpty() == false) {
            final var cache = this;
            // One fetch covers all missing SKUs; a SKU absent from the fetched map gets its own
            // error, an exceptional fetch fails every missing SKU, successes stay cached and
            // failures are evicted.
            final var fetcherFuture = fetcher.fetch(missing.keySet());
            FutureUtils.ifCompleted(
                    fetcherFuture,
                    fetchedItems -> missing.forEach((sku, entry) -> {
                        final var fetchOutcome = Maybe.ofNullable(fetchedItems.get(sku));
                        final var fetchResult = fetchOutcome.orElseGet(
                                // Provide an error result if the fetched map doesn't have the requested SKU
                                () -> Either.left(Error.of(
                                        "Fetcher returned no outcome for the requested SKU (sku=%s)", sku)));
                        fetchResult.voidFold(
                                error -> cache.evictWithError(sku, entry, error),
                                itemDetails -> FutureUtils.completeAsRight(entry.future, itemDetails)
                        );
                    }),
                    exception -> missing.forEach((sku, entry) -> cache.evictWithError(
                            sku,
                            entry,
                            Error.of(exception, "SKU fetch failed unexpectedly (sku=%s)", sku)
                    )),
                    executor
            );
        }

        // Combine all the requests and return a map
        final var orderedSkus = new ArrayList<>(resultMap.keySet());
        final var futures = new ArrayList<>(resultMap.values());
        // Results are matched back to SKUs by position, which relies on orderedSkus and futures
        // being copied from the same LinkedHashMap in the same order; the returned HashMap keeps
        // no order.
        return FutureUtils.map(
                FutureUtils.all(futures, executor),
                items -> {
                    final var resultSkuMap = new HashMap<String, Either<Error, Maybe<V>>>();
                    for (int i = 0; i < orderedSkus.size(); ++i) {
                        resultSkuMap.put(orderedSkus.get(i), items.get(i));
                    }
                    return resultSkuMap;
                },
                executor
        );
    }

    /**
     * Wipe out the entire cache and fail all the in-flight fetching requests.
     * Provide an error to the associated futures.
     */
    void clear() {
        final ArrayList<CacheEntry> oldEntries;
        synchronized (entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[SkuCache] clear (num_entries=%d)", entries.size());
            }
            // Entries are copied and removed under the lock, then failed outside it; a caller
            // holding one of those futures gets the error, and the next acquire for that SKU
            // fetches again.
            oldEntries = new ArrayList<>(entries.values());
            entries.clear();
        }
        for (final var entry : oldEntries) {
            FutureUtils.completeAsLeft(
                    entry.future,
                    Error.of("SKU cache was cleared before the fetch completed")
            );
        }
    }
}
