/*
 * Abstract contract for a purchase backend: consuming a purchase token, finishing a billing flow
 * from a payment result, querying purchases, and detecting restored purchases with made-up order
 * IDs. Results arrive as futures of Either with BillingResult on the left side. A static helper
 * reads the user ID from the auth token's JWT "sub" claim. Two callback interfaces let
 * implementations resolve bundle contents and hand back billing-flow results.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

abstract class PrivonorPurchaseManager {
	@NonNull
	public abstract CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
		@NonNull AuthToken authToken,
		@NonNull ConsumeParams consumeParams,
		@NonNull DecodedPurchaseToken consumeToken,
		@Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
		@NonNull ThreadPool threadPool,
		@Nullable Consumer<StartStopWatch> stopWatchConsumer
	);

	@NonNull
	public abstract CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
		@NonNull XPayments.Result parsedResult,
		@NonNull final OrderInfo orderInfo,
		@NonNull IBundleContentResolver bundleContentResolver,
		@NonNull ICreateBillingFlowResultCallback callback,
		@NonNull ThreadPool threadPool
	);

	@NonNull
	public abstract CompletableFuture<Either<BillingResult, QueryResult>> query(
		@NonNull AuthToken authToken,
		@NonNull QueryPurchasesParams queryParams,
		@Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
		@NonNull ThreadPool threadPool,
		@Nullable Consumer<StartStopWatch> stopWatchConsumer
	);

	public abstract boolean isRestoredWithMadeUpOrderId(
		@NonNull AuthToken authToken,
		@NonNull DecodedPurchaseTokenPrivonor purchaseToken
	);

	@NonNull
	static Either<Error, NonEmptyString> extractUserIdFromAuthToken(
		@NonNull final AuthToken authToken,
		@NonNull final JWTCache jwtCache
	) {
		// Decoding errors pass through unchanged via flatMapRight; a missing or empty "sub" claim
		// fails NonEmptyString.of and yields the supplied error.
		return authToken.getValue().decode(jwtCache).flatMapRight(jwt -> NonEmptyString.of(
			jwt.getJson().optString("sub"),
			() -> Error.of("Couldn't extract user ID from auth token")
		));
	}

	static final class QueryResult {
		@NonNull
		private final List<Purchase> purchases;

		QueryResult(@NonNull List<Purchase> purchases) {
			// The list is stored as given, not copied, so the caller and getPurchases share the
			// same instance.
			this.purchases = purchases;
		}

		@NonNull
		List<Purchase> getPurchases() {
			return purchases;
		}
	}

	interface ICreateBillingFlowResultCallback {
		@NonNull
		Either<BillingResult, List<Purchase>> onCreateBillingFlowResult(
			@NonNull final OrderInfo orderInfo,
			final long orderId,
			@NonNull final Maybe<ProductDetails.BundleDetails> bundleDetails
		);
	}

	interface IBundleContentResolver {
		@NonNull
		CompletableFuture<Maybe<ProductDetails.BundleDetails>> resolveBundleContentsAsync(@NonNull NonEmptyString sku);
	}
}
