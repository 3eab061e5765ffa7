/*
 * Deduplicates order status lookups per order ID. The first caller for an order inserts a deferred
 * future and is the only one that starts the provider; every other caller gets that same future.
 * Entries are pruned lazily on each query once their future is done and at least TTL_MILLIS have
 * passed since creation, so a pending request never expires. Failures evict the entry so the next
 * call refetches, while successes stay cached until the TTL passes. clear fails every outstanding
 * future and empties the map.
 */
package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * A short-lived cache keyed by `orderId` that collapses concurrent order status queries for the
 * same order into a single shared in-flight request, while still allowing later calls to refetch
 * once a completed entry's TTL expires.
 */
@AnyThread
final class PrivonorOrderStatusCache {
	/**
	 * Measured from entry creation, not completion: an entry created at 1000 ms and done at 1300
	 * ms expires at 1500 ms or later.
	 */
	private static final long TTL_MILLIS = 500;

	@GuardedBy("entriesLock")
	@NonNull
	private final Map<Long, CacheEntry> entries = new HashMap<>();
	@NonNull
	private final Object entriesLock = new Object();

	void clear() {
		final List<CacheEntry> entriesCopy;
		synchronized (entriesLock) {
			if (Logger.isAllowed(LogLevel.DEBUG)) {
				Logger.debug("[OrderStatusCache] clear (num_entries=%d)", entries.size());
			}

			// Futures are completed only after the lock is released, so callbacks chained on them
			// never run while entriesLock is held.
			entriesCopy = new ArrayList<>(entries.values());
			entries.clear();
		}

		for (final CacheEntry entry : entriesCopy) {
			FutureUtils.completeAsLeft(
				entry.future,
				Error.of("Order status cache was cleared before the query completed")
			);
		}
	}

	/** @noinspection resource */
	@NonNull
	CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> query(
		final long orderId,
		@NonNull final Supplier<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> orderStatusProvider,
		@Nullable final ExecutorService executor
	) {
		// Synchronized because we want to prevent duplicate requests for the same order ID
		final CacheEntry entry;
		final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;
		synchronized (entriesLock) {
			// elapsedRealtime is monotonic, so wall-clock changes cannot make an entry look
			// expired early or late.
			final var currentTimeMillis = SystemClock.elapsedRealtime();
			entries.values().removeIf(e -> e.isExpired(currentTimeMillis));

			final var existingEntry = entries.get(orderId);
			if (existingEntry != null) {
				// entry stays null for callers who join an existing future; it doubles as the flag
				// that this caller must start the fetch.
				entry = null;
				future = existingEntry.future;
			} else {
				entry = new CacheEntry(FutureUtils.deferred(), currentTimeMillis);
				entries.put(orderId, entry);
				future = entry.future;
			}
		}

		if (Logger.isAllowed(LogLevel.DEBUG)) {
			Logger.debug("[OrderStatusCache] query (order_id=%d fetching=%b)", orderId, entry != null);
		}

		if (entry != null) {
			final var finalEntry = entry;
			FutureUtils.ifCompleted(
				orderStatusProvider.get(),
				value -> {
					// A completed provider result is still an Either: Left evicts and fails the
					// entry, while Right, including an empty Maybe, completes it and stays cached.
					value.voidFold(
						(final Error e) -> evictWithError(orderId, finalEntry, e),
						(final Maybe<StoreApi.OrderStatus> orderStatus) -> {
							FutureUtils.completeAsRight(finalEntry.future, orderStatus);
						}
					);
				},
				e -> {
					evictWithError(orderId, finalEntry, Error.of(
						e,
						"Order status query failed unexpectedly (order_id=%d)",
						orderId
					));
				},
				executor
			);
		}

		return future;
	}

	private void evictWithError(
		final long orderId,
		@NonNull final CacheEntry finalEntry,
		@NonNull final Error error
	) {
		synchronized (entriesLock) {
			// In case the entry has expired before we complete the future, make sure we only
			// remove the exact same entry, not some newer entry for the same order ID
			if (entries.get(orderId) == finalEntry) {
				entries.remove(orderId);
			}
		}
		// The entry is removed before its future fails, so a caller who reacts to the error by
		// querying again gets a fresh entry instead of the failed one.
		FutureUtils.completeAsLeft(finalEntry.future, error);
	}

	private static final class CacheEntry {
		public final long createdAtMillis;
		@NonNull
		public final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;

		public CacheEntry(
			@NonNull final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future,
			final long createdAtMillis
		) {
			this.future = future;
			this.createdAtMillis = createdAtMillis;
		}

		private boolean isExpired(final long currentTimeMillis) {
			// A pending future never expires, however old, so a slow request keeps absorbing
			// duplicate queries.
			return future.isDone() && ((currentTimeMillis - createdAtMillis) >= TTL_MILLIS);
		}
	}
}
