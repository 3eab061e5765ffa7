/*
 * Handles both ends of one payment shown through a proxy activity. When the activity opens, it
 * builds a payments intent from the captured config and token and starts it for a result. When the
 * activity closes, it reads that result and asks the server for the invoice status, retrying as
 * needed. It then completes the shared future either with a billing error or with the invoice
 * paired with its purchases. The constructor captures all state in final fields, so each instance
 * serves a single flow, and the navigation listener added on open is only removed on close.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Exceptions thrown inside either callback are caught and passed to failPaymentFlow. Failures in
 * later asynchronous stages go to failFlow instead.
 */
class TokenPaymentFlowListener implements ProxyActivity.IListener {
	final ConfigWithoutIntegration.Payments.EventListeners eventListeners;
	/**
	 * Receives the flow's outcome. The left side holds a billing result on failure, and the right
	 * side holds a pair of the invoice and its purchase list.
	 */
	final CompletableFuture newFuture;
	final AccessToken paymentToken;
	final String token;
	/**
	 * Key the flow is registered under. It is unregistered first thing on close, whatever the
	 * result.
	 */
	final String paymentNonce;
	final ConfigWithoutIntegration.Payments paymentsConfig;
	final boolean sandboxEnabled;
	final Optional maybeNavigationEventListener;
	final BillingFlowTokenParams params;
	final ConfigWithoutIntegration.Common commonConfig;
	final Consumer failFlow;
	final BillingClientImplPrivonor billingClient;
	final Consumer failPaymentFlow;
	final ConfigWithoutIntegration.Payments.Activity paymentActivity;
	/**
	 * Shared by the invoice status query and the order details query, so cancelling it stops both
	 * retry loops.
	 */
	final AsyncRetryScheduler.Canceller retryCanceller;

	/**
	 * Parameters arrive in a different order from the fields.
	 */
	TokenPaymentFlowListener(BillingClientImplPrivonor billingClient, Consumer failPaymentFlow, String token, ConfigWithoutIntegration.Payments.Activity paymentActivity, Optional maybeNavigationEventListener, ConfigWithoutIntegration.Payments paymentsConfig, AccessToken paymentToken, boolean sandboxEnabled, ConfigWithoutIntegration.Payments.EventListeners eventListeners, String paymentNonce, CompletableFuture newFuture, ConfigWithoutIntegration.Common commonConfig, AsyncRetryScheduler.Canceller retryCanceller, BillingFlowTokenParams params, Consumer failFlow) {
		this.billingClient = billingClient;
		this.failPaymentFlow = failPaymentFlow;
		this.token = token;
		this.paymentActivity = paymentActivity;
		this.maybeNavigationEventListener = maybeNavigationEventListener;
		this.paymentsConfig = paymentsConfig;
		this.paymentToken = paymentToken;
		this.sandboxEnabled = sandboxEnabled;
		this.eventListeners = eventListeners;
		this.paymentNonce = paymentNonce;
		this.newFuture = newFuture;
		this.commonConfig = commonConfig;
		this.retryCanceller = retryCanceller;
		this.params = params;
		this.failFlow = failFlow;
	}

	@Override
	public void onProxyActivityOpened(@NonNull Either<Error, Activity> either) {
		// The left side carries the error that stopped the proxy activity from opening, and the
		// right side carries the activity to launch from.
		try {
			either.voidFold(error -> {
				failPaymentFlow.accept(Error.of("Payment flow never got an activity to run in (token=%s error=%s)", token, error));
			}, activity -> {
				Logger.debug("Starting a proxy activity for payment (token=%s activity=%s)", token, paymentActivity);
				// Registered before launch so navigation events during payment reach it.
				// onProxyActivityClosed removes it again.
				maybeNavigationEventListener.ifPresent((Consumer<NavigationEventManager.IEventListener>)NavigationEventManager::addListener);
				BillingClientImplPrivonor.RedirectUrl redirectUrl = BillingClientImplPrivonor.makePaymentRedirectUrl(activity, paymentsConfig);
				XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(activity).accessToken(paymentToken).isSandbox(sandboxEnabled);
				// Scheme and host are each set only when the redirect URI has them, so a
				// missing part leaves the builder's own value in place.
				if (redirectUrl.getUri().getScheme() != null) {
					intentBuilder.setRedirectUriScheme(redirectUrl.getUri().getScheme());
				}
				if (redirectUrl.getUri().getHost() != null) {
					intentBuilder.setRedirectUriHost(redirectUrl.getUri().getHost());
				}
				intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(paymentActivity));
				intentBuilder.setForceSystemBrowser(paymentActivity.isSystem());
				// 0 locks to portrait, 1 to landscape, anything else leaves the orientation unlocked
				intentBuilder.setActivityOrientationLock(Optional.ofNullable((Object)paymentsConfig.getActivityOrientationLock()).flatMap((Function<Object, Optional<ActivityOrientationLock>>) lock -> {
					// Any value other than 0 or 1, for example 2, yields an empty Optional,
					// and orElse then passes null as the lock.
					switch ((Integer)lock) {
						case 0:
							return Optional.of(ActivityOrientationLock.PORTRAIT);
						case 1:
							return Optional.of(ActivityOrientationLock.LANDSCAPE);
						default:
							return Optional.empty();
					}
				}).orElse(null));
				intentBuilder.setTrustedWebActivityImage(paymentActivity.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage));
				// The same request code is compared against on close to decide whether the
				// result belongs to this payment.
				safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, intentBuilder.build(), BillingClientImplPrivonor.b4());
				// Fires only after the launch call returns, and only when both the holder and
				// its listener exist. It is posted to the main thread rather than run here.
				if (eventListeners != null && eventListeners.getOpenedListener() != null) {
					billingClient.scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
				}
			});
		}
		catch (Throwable throwable) {
			failPaymentFlow.accept(Error.of(throwable, "Payment flow could not be started (token=%s)", StringUtils.obfuscateForRelease(this.token)));
			return;
		}
	}

	@Override
	public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
		try {
			// Done before anything else, so the nonce is released even if a later step throws.
			PaymentFlowRegistry.unregisterPayment(this.paymentNonce);
			Maybe invoiceId = Maybe.none();
			// Becomes false only on a request code mismatch, because that branch has already
			// completed the future.
			boolean flag = true;
			if (result != null && result.getRequestCode() == BillingClientImplPrivonor.b4()) {
				Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", result.getCode(), result.getData());
				XPayments.Result paymentResult;
				try {
					// A result that cannot be parsed is logged and treated as having no invoice
					// ID. The flow still goes on to query the server.
					paymentResult = XPayments.Result.fromResultIntent(result.getData());
				}
				catch (Exception exception) {
					Logger.errorD(exception, "Failed to parse the payment activity's result for a billing flow with the token (token=%s)", this.token);
					paymentResult = null;
				}
				// Stays empty when parsing failed or the result held no invoice ID.
				invoiceId = Maybe.ofNullable(paymentResult).flatMap(PrivonorUtils::extractInvoiceIdFromResult);
			} else if (result != null) {
				Logger.errorD("Payments activity returned an unexpected request code (expected=%d actual=%d token=%s)", BillingClientImplPrivonor.b4(), result.getRequestCode(), this.token);
				FutureUtils.completeAsLeft(this.newFuture, Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult());
				flag = false;
			} else {
				// A null result is not treated as failure; the server's invoice status decides the
				// outcome.
				Logger.errorD("Payments activity closed unexpectedly, checking invoice status with the server (token=%s)..", this.token);
			}
			if (flag) {
				// Uses the pending-order status override when configured, otherwise the default
				// profile. The same policy is reused for the order details query below.
				final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(this.commonConfig.getRetryPolicies(), RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride, RetryProfile::getDefault);
				final Maybe lastInvoiceId = invoiceId;
				// Used once retries give up. It reports code 6 when cancellation reasons are
				// enabled and 1 otherwise. With no invoice ID the message shows n/a.
				Supplier failureSupplier = () -> Error.of("Payment flow has failed because invoice status couldn't be queried (expected_invoice_id=%s token=%s)", lastInvoiceId.map((Function<Long, String>) String::valueOf).orElse("n/a"), paymentToken)
						.toBillingResult(paymentsConfig.isQueryCancellationReasonEnabled() ? 6 : 1);
				ThreadPool threadPool = BillingClientImplPrivonor.a4(this.billingClient);
				// A missing invoice ID is passed as null. Exceptions from the query are turned
				// into left-side billing results instead of failing the future.
				FutureUtils.ifCompleted(FutureUtils.recoverAsLeft(BillingClientImplPrivonor.queryInvoiceStatusAsync(this.paymentToken, (Long)invoiceId.orElse(null), this.sandboxEnabled, retryPolicy, this.retryCanceller, failureSupplier, threadPool), throwable -> {
					Error error = Error.of(throwable, "Failed to query the invoice status (token=%s)", token);
					Logger.errorD(error);
					return error.toBillingResult();
				}, BillingClientImplPrivonor.a4(this.billingClient).getExecutorService()), either -> either.voidFold(billingResult -> {
					// Code 1 is the cancellation code used elsewhere here, so it is logged only as
					// a warning. Any other code is logged as an error.
					if (billingResult.getResponseCode() != 1) {
						Logger.errorD(billingResult.toString());
					} else {
						Logger.warnD("Invoice status query failed: %s", billingResult.toString());
					}
					FutureUtils.completeAsLeft(newFuture, billingResult);
				}, invoice -> {
					XPayments.Status status;
					// DONE maps to COMPLETED and CANCELED maps to CANCELLED. Any other status
					// becomes UNKNOWN, which falls through to the failure or cancellation branches
					// below.
					switch (invoice.getStatus()) {
						case DONE:
							status = XPayments.Status.COMPLETED;
							break;
						case CANCELED:
							status = XPayments.Status.CANCELLED;
							break;
						default:
							Logger.debug("Unexpected invoice status: " + invoice.getStatus());
							status = XPayments.Status.UNKNOWN;
							break;
					}
					if (status == XPayments.Status.COMPLETED) {
						// An invoice with a completed order ID leads to an order details query.
						// Without one, the configured fallback below decides the outcome.
						OptionalUtils.voidFold(invoice.getCompletedOrderId(), orderId -> {
							// Retried with the same policy and canceller as the invoice query. Its
							// errors are mapped into billing results so the left branch can report
							// them.
							FutureUtils.ifCompleted(FutureUtils.recoverAsLeft(FutureUtils.runWithRetry(() -> FutureUtils.mapLeft(Server.queryOrderDetailsAsync(orderId.longValue(), BillingClientImplPrivonor.Z3(billingClient).getAuthentication().getProjectId(), paymentToken, BillingClientImplPrivonor.a4(billingClient).getExecutorService()), Error::toBillingResult, BillingClientImplPrivonor.a4(billingClient).getExecutorService()),
									retryPolicy, retryCanceller, BillingClientImplPrivonor.a4(billingClient).getExecutorService()), throwable -> {
								Error error = Error.of(throwable, "Failed to query information for an order (token=%s)", token);
								Logger.errorD(error);
								return error.toBillingResult();
							}, BillingClientImplPrivonor.a4(billingClient).getExecutorService()), orderEither -> orderEither.voidFold(billingResult -> {
								Error error = Error.of("Failed to query information for an order (token=%s):\n  %s", token, billingResult.getDebugMessage());
								Logger.errorD(error);
								FutureUtils.completeAsLeft(newFuture, error.toBillingResult());
							}, orderDetails -> OptionalUtils.voidFold(orderDetails.getItems().stream().findFirst(), orderDetailsItem -> {
								// The right side of the result is paired with the invoice so
								// callers get both. The left side is left as it is.
								Either purchases = BillingClientImplPrivonor.d4(new OrderInfo(orderId, paymentToken, orderDetailsItem.getSkuNe(), orderDetailsItem.getQuantity(), params.getDeveloperPayload(), null, null, null, paymentActivity), invoice.getInvoiceId())
										.mapRight(list -> Pair.create(invoice, list));
								newFuture.complete(purchases);
							}, () -> {
								Error error = Error.of("Payment status doesn't contain the item information (token=%s)", token);
								Logger.errorD(error);
								FutureUtils.completeAsLeft(newFuture, error.toBillingResult());
							})), throwable -> failFlow.accept(Error.of(throwable, "Payment flow could not conclude from its order details (token=%s)", StringUtils.obfuscateForRelease(token))),
									BillingClientImplPrivonor.a4(billingClient).getExecutorService());
						}, () -> {
							// A non-null per-call override wins over the config flag. For example,
							// a null override with the config flag set to true takes the fallback
							// path.
							if ((Boolean)Optional.ofNullable(params.getInvokePurchasesUpdatedIfOrderIdMissingOverride()).orElse(paymentsConfig.isInvokePurchasesUpdatedIfOrderIdMissing())) {
								long l = invoice.getInvoiceId();
								// The invoice ID is passed for both arguments. A null signature is
								// reported as an error below rather than completing with a
								// purchase.
								UUID uUID = Purchase.generateSignature(l, l);
								if (uUID != null) {
									// The purchase is built from the invoice ID, the current time
									// and the signature. Errors during creation become billing
									// results.
									newFuture.complete(Purchase.create(null, 1, Purchase.Origin.LIVE, System.currentTimeMillis(), uUID, l, -1L, params.getDeveloperPayload(), null, null, null, null, null, null)
											.mapBoth(Error::toBillingResult, purchase -> Pair.create(invoice, Collections.singletonList(purchase))));
									return;
								}
								FutureUtils.completeAsLeft(newFuture, Error.of("Failed to generate a purchase signature for a customized payment token without an order ID (invoice_id=%d token=%s)", l, token).toBillingResult());
								return;
							}
							// With the fallback disabled, the flow succeeds but reports no
							// purchases.
							FutureUtils.completeAsRight(newFuture, Pair.create(invoice, Collections.emptyList()));
						});
						return;
					}
					// An invoice ID of -1 is not reported as a failure even when cancellation
					// reasons are enabled. For example, CANCELED with the feature off ends below
					// with code 1.
					if (paymentsConfig.isQueryCancellationReasonEnabled() && invoice.getInvoiceId() != -1L) {
						FutureUtils.completeAsLeft(newFuture, Error.of("Payment flow has failed (token=%s status=%s)", token, invoice.getStatus()).toBillingResult(6));
						return;
					}
					FutureUtils.completeAsLeft(newFuture, Error.of("Payment flow has been canceled (token=%s)", token).toBillingResult(1));
				}), throwable -> failFlow.accept(Error.of(throwable, "Payment flow could not conclude from its invoice status (token=%s)", StringUtils.obfuscateForRelease(token))),
						BillingClientImplPrivonor.a4(this.billingClient).getExecutorService());
			} else if (!this.newFuture.isDone()) {
				// Reached only on a request code mismatch. That branch normally completes the
				// future already, so this is a guard that it ends.
				Logger.errorD("Payment future was not resolved by any branch (token=%s)", this.token);
				FutureUtils.completeAsLeft(this.newFuture, Error.of("Payment flow ended in an unexpected state (token=%s)", this.token).toBillingResult());
			}
			// Removed once the asynchronous query has been started, not once it finishes.
			this.maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
		}
		catch (Throwable throwable) {
			// Catches anything thrown while setting up the close handling, including from the
			// registry or the logger.
			this.failPaymentFlow.accept(Error.of((Throwable)throwable, (String)"Payment flow could not be concluded (token=%s)", (Object[])new Object[]{StringUtils.obfuscateForRelease((String)this.token)}));
		}
	}

	/**
	 * Logs the call, then does nothing when the intent is null. Otherwise it starts the activity
	 * for a result with the given request code.
	 */
	public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {
		com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
