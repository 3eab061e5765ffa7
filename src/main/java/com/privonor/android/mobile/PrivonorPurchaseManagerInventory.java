/*
 * Restores purchases for inventory mode by turning the user's inventory and virtual-currency
 * balance into made-up Purchase objects, and completes and consumes purchases through
 * PrivonorInventoryManager. query builds a holder key from the project ID and the user ID in the
 * auth token. It then either pages through the inventory (fetchInventoryItemsAsync, then filtered
 * and split into batches by queryInventory) or reads the balance (queryVirtualBalance). Each
 * restored purchase gets an invoice ID hashed from the holder key, SKU and batch index, and
 * isRestoredWithMadeUpOrderId recomputes those hashes to recognise such purchases later. All
 * asynchronous steps run on the ThreadPool's executor, and the optional onFinished callback
 * receives a stopwatch started when the call began.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Inventory mode implementation of {@link PrivonorPurchaseManager}.
 */
final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * If {@link #collapseRestoredMultiUnitPurchases} is <code>false</code>, a purchase is split into single-unit
     * batches only while its quantity is below this cap; larger quantities are collapsed into a single entry.
     */
    private static final int HARD_SPLIT_QUANTITY_CAP_PER_SKU = 100;

    /**
     * Callback to query the caller if they want the process to stop.
     * Used to stop the inventory fetching sequence when no further results are needed.
     */
    interface ICheckIfInterruptedCallback {
        /**
         * Check if an operation should be interrupted
         *
         * @param total the number of already fetched items
         * @param limit the fetch request page limit
         * @param caller the caller's name
         * @return <code>true</code> to interrupt, <code>false</code> to keep going
         */
        boolean onCheckIfInterrupted(int total, int limit, @NonNull String caller);
    }

    /**
     * Page size requested from the inventory; fetchInventoryItemsAsync clamps it to the range 0 to
     * 50 before paging starts.
     */
    private final int maxItemsPerPage;

    /**
     * When true, every inventory entry becomes one purchase carrying its whole quantity; when
     * false, entries below HARD_SPLIT_QUANTITY_CAP_PER_SKU are split into one purchase per unit.
     */
    private final boolean collapseRestoredMultiUnitPurchases;

    /**
     * Asked before each page is fetched, with the running total, the page limit and this class's
     * name as caller; returning true ends paging and keeps the items already fetched.
     */
    @NonNull
    private final ICheckIfInterruptedCallback checkIfInterruptedCallback;

    /**
     * Source of inventory pages, the virtual balance, the project ID and the consume call.
     */
    @NonNull
    private final PrivonorInventoryManager inventoryManager;

    /**
     * Read by computeHolderKey to pull the user ID out of the auth token.
     */
    @NonNull
    private final JWTCache jwtCache;

    PrivonorPurchaseManagerInventory(int maxItemsPerPage,
                                   boolean collapseRestoredMultiUnitPurchases,
                                   @NonNull ICheckIfInterruptedCallback checkIfInterruptedCallback,
                                   @NonNull PrivonorInventoryManager inventoryManager,
                                   @NonNull JWTCache jwtCache) {
        this.maxItemsPerPage = maxItemsPerPage;
        this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
        this.checkIfInterruptedCallback = checkIfInterruptedCallback;
        this.inventoryManager = inventoryManager;
        this.jwtCache = jwtCache;
    }

    /**
     * Compute a user-scoped holder key for the inventory rows from the project ID and the user ID.
     */
    @NonNull
    private String computeHolderKey(@NonNull AuthToken authToken) {
        // If the token yields no user ID, a warning is logged and the user part is left empty, so
        // invoice IDs for such tokens depend only on the project ID, SKU and index.
        String userId = extractUserIdFromAuthToken(authToken, jwtCache)
                .fold(error -> {
                    Logger.warn(
                            "[PrivonorPurchaseManagerInventory] Restored purchase IDs are not scoped to the user, " +
                                    "the auth token has no user ID: %s",
                            error);
                    return "";
                }, NonEmptyString::getString);
        // The key has the shape projectId:userId; both restore queries and matchesRestoredId
        // derive invoice IDs from it, so they must compute it the same way for the same token.
        return inventoryManager.getProjectId().value + ":" + userId;
    }

    /**
     * Compute the stable invoice ID for the current user and index.
     */
    private static long computeRestoredId(@NonNull String holderKey, int index) {
        // Masking with 0x7fffffffL keeps only the low 31 bits of the 64-bit hash, so the ID is
        // never negative and at most 2147483647; the same input always gives the same ID, which is
        // what lets matchesRestoredId recompute it.
        return HashUtils.computeStableHash64(holderKey + ":" + index) & 0x7fffffffL;
    }

    /**
     * Create an inventory-restored purchase.
     */
    @NonNull
    private static Either<BillingResult, Purchase> createBatchedPurchase(@NonNull String holderKey,
                                                                         @NonNull NonEmptyString sku,
                                                                         int quantity,
                                                                         int index) {
        // Mix the SKU into the holder key -> keep invoice IDs unique across different SKUs.
        final long invoiceId = computeRestoredId(holderKey + ":" + sku.getString(), index);
        // The one ID is passed twice to both generateSignature and createForPrivonor, and
        // matchesRestoredId later requires a token's invoice ID to equal its original order ID; a
        // null signature becomes a Left BillingResult and createForPrivonor runs only when a
        // signature exists.
        return Either.ofNullable(Purchase.generateSignature(invoiceId, invoiceId), () -> Error.of(
                "Failed to generate a signature (sku=%s order_id=%d invoice_id=%d quantity=%d)",
                sku, invoiceId, invoiceId, quantity).toBillingResult())
                .flatMapRight(signature -> Purchase.createForPrivonor(
                        sku,
                        quantity,
                        Purchase.Origin.INVENTORY_RESTORE,
                        0L,
                        signature,
                        invoiceId,
                        invoiceId,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                ));
    }

    /**
     * Asynchronously fetch items from {@link #inventoryManager}.
     */
    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, List<InventoryApi.InventoryItem>>> fetchInventoryItemsAsync(
            @NonNull AuthToken authToken,
            int maxItems,
            @NonNull BiFunction<Integer, Integer, Boolean> isInterrupted,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFinished) {
        // The stopwatch is created only when onFinished will read it, and is handed over once
        // paging has ended, whether it succeeded or failed.
        final var stopWatch = (onFinished != null) ? new StartStopWatch() : null;
        // Clamps the page size to 0..50; for example 200 becomes 50 and -5 becomes 0.
        final int maxItemsSaturated = Math.max(0, Math.min(maxItems, 50));

        // The paging lambda cannot assign a local variable and may run on executor threads, so a
        // page error is kept in an AtomicReference and read only after paging completes.
        final var fetchError = new AtomicReference<Maybe<Error>>(Maybe.none());
        return FutureUtils.map(
                PagedFetcher.fetch(
                        maxItemsSaturated,
                        threadPool.getExecutorService(),
                        (total, limit) -> {
                            // Checked before each page, with total as the number of items fetched
                            // so far and limit as the page size; finishing here ends paging
                            // without an error, so the items already fetched are still returned.
                            if (isInterrupted.apply(total, limit) == true) {
                                // Interrupted, stop fetching the other pages
                                return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                            }
                            // Each page requests limit items starting at offset total; a
                            // successful page continues paging with its items, while a failed page
                            // records the error and ends paging.
                            return FutureUtils.map(
                                    inventoryManager.queryInventoryAsync(
                                            authToken,
                                            limit,
                                            total,
                                            threadPool.getExecutorService()),
                                    either -> either.fold(
                                            error -> {
                                                Logger.errorD(error);
                                                fetchError.set(Maybe.of(error));
                                                // Abort fetching if the error has occurred
                                                return PagedFetcher.FetchResult.forFinished();
                                            },
                                            result -> PagedFetcher.FetchResult.forContinue(result.getItems())
                                    ),
                                    threadPool.getExecutorService());
                        }
                ),
                fetchedItems -> {
                    if (onFinished != null) {
                        onFinished.accept(stopWatch);
                    }
                    // A recorded error wins over any items fetched before it, so a failure on the
                    // third page discards the first two; with no error, an absent item list
                    // becomes an empty list.
                    return fetchError.get().<Either<BillingResult, List<InventoryApi.InventoryItem>>>fold(
                            error -> Either.left(error.toBillingResult()),
                            () -> Either.right(fetchedItems.orElseGet(Collections::emptyList)));
                },
                threadPool.getExecutorService());
    }

    /**
     * Check if the purchase's invoice ID is one of the IDs made up for restored purchases.
     */
    private static boolean matchesRestoredId(@NonNull String holderKey,
                                             @NonNull DecodedPurchaseTokenPrivonor privonorToken) {
        // Restored purchases carry the same value as invoice ID and original order ID, so a token
        // where they differ or the invoice ID is missing is rejected before any hashing.
        final var orderId = privonorToken.getInvoiceId().orElse(null);
        if (orderId == null || !orderId.equals(privonorToken.getOriginalOrderId().orElse(null))) {
            return false;
        }
        long orderIdValue = orderId.longValue();
        String sku = privonorToken.getSkuNe().getString();
        // Tries indices 0 to 99, which covers every index queryInventory produces when splitting
        // (quantities below 100 give indices up to 98) and index 0 used for collapsed entries and
        // balances; each index is checked against the holder-key-scoped hash and against a hash of
        // the SKU alone, so at most 200 hashes are computed per call.
        return IntStream.range(0, HARD_SPLIT_QUANTITY_CAP_PER_SKU)
                .anyMatch(index ->
                        computeRestoredId(holderKey + ":" + sku, index) == orderIdValue
                                || computeRestoredId(sku, index) == orderIdValue);
    }

    /**
     * Query the current user's inventory.
     */
    @NonNull
    private CompletableFuture<Either<BillingResult, QueryResult>> queryInventory(
            @NonNull AuthToken authToken,
            @NonNull String holderKey,
            @NonNull QueryPurchasesParams params,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFinished) {
        // Times the whole query, fetching plus processing; the fetch's own duration is logged
        // separately through the callback passed below, which exists only when onFinished is
        // given.
        final var stopWatch = (onFinished != null) ? new StartStopWatch() : null;
        // The supplier calls fetchInventoryItemsAsync afresh on each attempt, so a retry restarts
        // paging from offset 0 with a new error holder; only a Right list of items reaches the
        // processing step.
        return FutureUtils.mapRight(
                FutureUtils.runWithRetry(
                        () -> fetchInventoryItemsAsync(
                                authToken,
                                maxItemsPerPage,
                                (total, limit) -> checkIfInterruptedCallback.onCheckIfInterrupted(
                                        total,
                                        limit,
                                        "PrivonorPurchaseManagerInventory"
                                ),
                                threadPool,
                                (stopWatch == null
                                        ? null
                                        : watch -> watch.stop(
                                        "[PrivonorPurchaseManagerInventory] Fetched inventory items",
                                        msg -> Logger.verbose(msg)))
                        ),
                        retryPolicy,
                        threadPool.getExecutorService()
                ),
                fetchedItems -> {
                    // Times the filtering and batching step on its own.
                    final var omtStopWatch = (stopWatch != null) ? new StartStopWatch() : null;
                    Logger.debug(String.format(
                            "[PrivonorPurchaseManagerInventory] Filtering purchases fetch request (type=%s)",
                            params.getProductType()));
                    // Lists of more than 256 items go through a parallel stream; collecting to a
                    // list keeps the input order either way.
                    final var purchases = (fetchedItems.size() > 256
                            ? fetchedItems.parallelStream()
                            : fetchedItems.stream())
                            .filter(item -> {
                                // Filter rules: time-limited items are dropped, virtual-currency
                                // items are dropped because queryVirtualBalance covers them, items
                                // without a known type are dropped, and the rest are kept only
                                // when their item type maps to the requested product type.
                                if (item.getVirtualItemType()
                                        .contains(type -> type == InventoryApi.VirtualItemType.TIME_LIMITED_ITEM)) {
                                    // Skip time-limited items
                                    return false;
                                }
                                return item.getType().fold(
                                        type -> {
                                            if (type == InventoryApi.ItemType.VIRTUAL_CURRENCY) {
                                                Logger.warn(
                                                        "[PrivonorPurchaseManagerInventory] The item inventory listed " +
                                                                "an owned virtual currency; " +
                                                                "skipping it, currency is restored from the balance " +
                                                                "endpoint (sku=%s)",
                                                        item.getSku());
                                                return false;
                                            }
                                            return type.getPrivonorItemType()
                                                    .getProductType()
                                                    .equals(params.getProductType());
                                        },
                                        () -> {
                                            Logger.warn(
                                                    "[PrivonorPurchaseManagerInventory] Skipping an inventory item " +
                                                            "of an unsupported type (sku=%s)",
                                                    item.getSku());
                                            return false;
                                        });
                            })
                            .map(item -> OptionalUtils.fold(NonEmptyString.of(item.getSku()), sku -> {
                                // A missing quantity counts as one unit; an item whose SKU is
                                // empty produces no purchases.
                                int quantity = item.getQuantity()
                                        .map(Long::intValue).orElse(1);
                                // Worked examples: without collapsing, quantity 3 gives
                                // unitsPerBatch 1 and three 1-unit purchases at indices 0, 1 and
                                // 2, while quantity 150 reaches the cap and becomes one purchase
                                // of 150 at index 0; with collapsing, quantity 5 becomes one
                                // purchase of 5.
                                final int unitsPerBatch;
                                if (collapseRestoredMultiUnitPurchases == false) {
                                    if (quantity < HARD_SPLIT_QUANTITY_CAP_PER_SKU) {
                                        unitsPerBatch = 1;
                                    } else {
                                        Logger.warn(
                                                "[PrivonorPurchaseManagerInventory] Purchase quantity (%d) for SKU " +
                                                        "'%s' exceeds hard split cap (%d); " +
                                                        "collapsing into a single batch.",
                                                quantity, sku,
                                                HARD_SPLIT_QUANTITY_CAP_PER_SKU);
                                        unitsPerBatch = quantity;
                                    }
                                } else {
                                    // At least one unit, so a zero quantity gives no batches
                                    // instead of a division by zero.
                                    unitsPerBatch = Math.max(quantity, 1);
                                }

                                // Ceiling division gives the number of batches needed to cover the
                                // quantity and only sizes the list; the loop then fills it with
                                // the actual batch sizes, the last batch taking any remainder.
                                int numBatches = (quantity + unitsPerBatch - 1) / unitsPerBatch;
                                var batchQuantities = new ArrayList<Integer>(numBatches);
                                int remaining = quantity;
                                while (remaining > 0) {
                                    int batchQuantity = Math.min(unitsPerBatch, remaining);
                                    remaining -= batchQuantity;
                                    batchQuantities.add(batchQuantity);
                                }
                                // Each batch becomes a purchase whose index feeds the invoice ID
                                // hash, so batches of one SKU get distinct IDs and an unchanged
                                // inventory yields the same IDs on every query; a failure creating
                                // a batch is logged with the SKU, and that SKU is left out.
                                return ListUtils.collect(
                                        IntStream.range(0, batchQuantities.size())
                                                .boxed()
                                                .collect(Collectors.toList()),
                                        index -> createBatchedPurchase(
                                                holderKey, sku,
                                                batchQuantities.get(index), index
                                        ).mapRight(Maybe::of)
                                ).getRightOr(fetchError -> {
                                    Logger.errorD(String.format(
                                            "[PrivonorPurchaseManagerInventory] Failed to create a purchase, " +
                                                    "while fetching the inventory (sku=%s): %s",
                                            sku,
                                            fetchError));
                                    return Collections.emptyList();
                                });
                            }, Collections::emptyList))
                            .flatMap(Collection::stream)
                            .collect(Collectors.toList());
                    if (omtStopWatch != null) {
                        omtStopWatch.stop(
                                "[PrivonorPurchaseManagerInventory] Processed inventory items",
                                msg -> Logger.verbose(msg));
                    }
                    if (onFinished != null) {
                        onFinished.accept(stopWatch);
                    }
                    return new QueryResult(purchases);
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Query the virtual-currency balance and emit one purchase per SKU with a positive balance, used instead of
     * {@link #queryInventory} for the virtual_currency product type.
     */
    @NonNull
    private CompletableFuture<Either<BillingResult, QueryResult>> queryVirtualBalance(
            @NonNull AuthToken authToken,
            @NonNull String holderKey,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFinished) {
        final var stopWatch = (onFinished != null) ? new StartStopWatch() : null;
        // The balance request is retried under retryPolicy, with each error logged and converted
        // to a BillingResult; only a successful balance is mapped to purchases.
        return FutureUtils.mapRight(
                FutureUtils.runWithRetry(
                        () -> FutureUtils.map(
                                inventoryManager.queryVirtualBalanceAsync(authToken, threadPool.getExecutorService()),
                                either -> either.fold(
                                        error -> {
                                            Logger.errorD(error);
                                            return Either.left(error.toBillingResult());
                                        },
                                        Either::right),
                                threadPool.getExecutorService()),
                        retryPolicy, threadPool.getExecutorService()),
                balance -> {
                    final var omtStopWatch = (stopWatch != null) ? new StartStopWatch() : null;
                    Logger.debug(
                            "[PrivonorPurchaseManagerInventory] Mapping virtual currency balance to purchases " +
                                    "(item_count=%d)",
                            balance.getItems().size());
                    final var purchases = balance.getItems().stream()
                            .map(item -> NonEmptyString.of2(item.getSku()).fold(
                                    sku -> {
                                        // Zero and negative balances yield no purchase.
                                        final long amount = item.getAmount();
                                        if (amount <= 0) {
                                            Logger.debug(
                                                    "[PrivonorPurchaseManagerInventory] Skipping a non-positive " +
                                                            "virtual balance (sku=%s amount=%d)",
                                                    sku, amount);
                                            return Collections.emptyList();
                                        }
                                        final int quantity;
                                        // The balance is a long but a purchase quantity is an int,
                                        // so larger values are clamped; for example 3000000000
                                        // becomes 2147483647.
                                        if (amount > Integer.MAX_VALUE) {
                                            Logger.warn(
                                                    "[PrivonorPurchaseManagerInventory] Virtual balance for SKU '%s' " +
                                                            "(%d) exceeds %d; clamping.",
                                                    sku, amount, Integer.MAX_VALUE);
                                            quantity = Integer.MAX_VALUE;
                                        } else {
                                            quantity = (int) amount;
                                        }
                                        // Each SKU gets one purchase at index 0, so its invoice ID
                                        // is the same one the first inventory batch of that SKU
                                        // would get under the same holder key.
                                        final var purchase = createBatchedPurchase(holderKey, sku, quantity, 0);
                                        // A purchase that cannot be created is logged and that SKU
                                        // is left out, rather than failing the whole query.
                                        return purchase.fold(
                                                error -> {
                                                    Logger.errorD(String.format(
                                                            "[PrivonorPurchaseManagerInventory] Failed to create a " +
                                                                    "purchase, while fetching the " +
                                                                    "virtual balance (sku=%s): %s",
                                                            sku,
                                                            error));
                                                    return Collections.emptyList();
                                                },
                                                Collections::singletonList);
                                    },
                                    Collections::emptyList))
                            .flatMap(Collection::stream)
                            .collect(Collectors.toList());
                    if (omtStopWatch != null) {
                        omtStopWatch.stop(
                                "[PrivonorPurchaseManagerInventory] Processed virtual balance",
                                msg -> Logger.verbose(msg));
                    }
                    if (onFinished != null) {
                        onFinished.accept(stopWatch);
                    }
                    return new QueryResult(purchases);
                },
                threadPool.getExecutorService());
    }

    @Override
    @NonNull
    public CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
            @NonNull XPayments.Result paymentResult,
            @NonNull OrderInfo orderInfo,
            @NonNull IBundleContentResolver bundleContentResolver,
            @NonNull ICreateBillingFlowResultCallback createBillingFlowResultCallback,
            @NonNull ThreadPool threadPool) {
        // The outer try turns any exception thrown while starting the work into a completed Left
        // result, so callers always get a future; every path wraps its result in Optional.of, so
        // the Optional is never empty.
        try {
            // Extract the invoice ID, then resolve the bundle contents to build the result
            return PrivonorUtils.extractInvoiceIdFromResult(paymentResult).fold(
                    invoiceId -> FutureUtils.map(
                            bundleContentResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                            bundleContents -> {
                                // Exceptions from the result callback are caught here, inside the
                                // mapping step, because the outer try only covers code that runs
                                // before the futures complete.
                                try {
                                    final var billingFlowResult = createBillingFlowResultCallback.onCreateBillingFlowResult(
                                            orderInfo, invoiceId, bundleContents);
                                    return Optional.of(billingFlowResult);
                                } catch (Exception e) {
                                    return Optional.of(Either.left(Error.of(
                                            e,
                                            "Failed to build the billing flow result (sku=%s order_id=%d)",
                                            orderInfo.skuNe,
                                            orderInfo.orderId
                                    ).toBillingResult()));
                                }
                            },
                            threadPool.getExecutorService()
                    ),
                    () -> FutureUtils.completed(Optional.of(Either.left(Error.of(
                            "Payment result doesn't have a valid invoice ID (sku=%s order_id=%d)",
                            orderInfo.skuNe,
                            orderInfo.orderId
                    ).toBillingResult()))));
        } catch (Exception e) {
            return FutureUtils.completed(Optional.of(Either.left(Error.of(
                    e,
                    "Failed to complete the billing flow (sku=%s order_id=%d)",
                    orderInfo.skuNe,
                    orderInfo.orderId
            ).toBillingResult())));
        }
    }

    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams consumeParams,
            @NonNull DecodedPurchaseToken purchaseToken,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFinished) {
        // The stopwatch covers every retry attempt; onFinished is called once after the last
        // attempt, on success or failure.
        final var stopWatch = (onFinished != null) ? new StartStopWatch() : null;
        return FutureUtils.map(
                FutureUtils.runWithRetry(
                        () -> {
                            // Privonor tokens consume their own quantity and other tokens consume
                            // one unit; this is read inside the supplier, so each retry attempt
                            // computes it again.
                            final long quantity = (long) purchaseToken.asPrivonor()
                                    .<Long>map(privonorToken -> (long) privonorToken.getQuantity())
                                    .orElse(1L);
                            // On success the original token is returned unchanged; on failure the
                            // error is logged and converted to a BillingResult, which becomes that
                            // attempt's outcome for runWithRetry.
                            return FutureUtils.map(
                                    inventoryManager.consumeItemAsync(
                                            authToken,
                                            purchaseToken.getSkuNe().getString(),
                                            quantity,
                                            null,
                                            threadPool.getExecutorService()),
                                    either -> either.fold(
                                            error -> {
                                                Logger.errorD(error);
                                                return Either.left(error.toBillingResult());
                                            },
                                            unit -> Either.right(purchaseToken)),
                                    threadPool.getExecutorService());
                        },
                        retryPolicy, threadPool.getExecutorService()),
                result -> {
                    if (onFinished != null) {
                        onFinished.accept(stopWatch);
                    }
                    return result;
                },
                threadPool.getExecutorService());
    }

    @Override
    public boolean isRestoredWithMadeUpOrderId(@NonNull AuthToken authToken,
                                               @NonNull DecodedPurchaseTokenPrivonor privonorToken) {
        // The holder key is recomputed from the current token, so a purchase restored under
        // another user or project is recognised only if its ID matches the SKU-only hash.
        return matchesRestoredId(computeHolderKey(authToken), privonorToken);
    }

    @Override
    @NonNull
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams params,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> onFinished) {
        // Computed once per query and shared by every purchase that query creates.
        final var holderKey = computeHolderKey(authToken);
        // Virtual currency is restored from the balance endpoint instead of the inventory.
        if ("virtual_currency".equals(params.getProductType())) {
            return queryVirtualBalance(authToken, holderKey, retryPolicy, threadPool, onFinished);
        }
        return queryInventory(authToken, holderKey, params, retryPolicy, threadPool, onFinished);
    }
}
