/*
 * Drives one payment attempt through the proxy activity's lifecycle and resolves its result
 * future. When the proxy activity opens, it adds the optional navigation listener, builds a
 * payment intent from the order and the payments config, and starts it for result with the
 * client's payment request code. It then notifies the opened listener on the main thread. When the
 * proxy activity closes, it unregisters the payment nonce and either completes the billing flow
 * from a COMPLETED result or asks the server for the order status. It then removes the navigation
 * listener, and any throw in either callback goes to failPaymentFlow.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Fields are set once in the constructor and only read by the two proxy callbacks; the navigation
 * listener added in onProxyActivityOpened is removed in onProxyActivityClosed, so opened must come
 * before closed.
 */
class PaymentFlowListener implements ProxyActivity.IListener
    {
        /**
         * Source of the service hub whose executor runs every continuation here, and of the
         * main-thread scheduler used for the opened notification.
         */
        final BillingClientImplPrivonor billingClient;
        /**
         * Receives an Error when no host activity was obtained or when either callback throws;
         * those paths do not touch newFuture themselves.
         */
        final Consumer failPaymentFlow;
        final OrderInfo orderInfo;
        /**
         * Present only when navigation events should be observed during the payment; it is added
         * just before the payment activity starts and removed when the proxy closes.
         */
        final Optional<NavigationEventManager.IEventListener> maybeNavigationEventListener;
        final boolean sandboxEnabled;
        final ConfigWithoutIntegration.Payments paymentsConfig;
        final ConfigWithoutIntegration.Payments.EventListeners eventListeners;
        /**
         * Key under which this payment is registered; it is unregistered first on close, before
         * any result is inspected.
         */
        final String paymentNonce;
        final PrivonorStoreManager storeManager;
        final ConfigWithoutIntegration.Common commonConfig;
        final PrivonorPurchaseManager purchaseManager;
        /**
         * Result of this payment: completed with Left(BillingResult) on failure, or with
         * Right(Optional) carrying the purchase, where an empty Optional means the billing flow
         * reported nothing.
         */
        final CompletableFuture newFuture;
        /**
         * Handed to the order-status query so its retries can be stopped from outside this
         * listener.
         */
        final AsyncRetryScheduler.Canceller retryCanceller;

        PaymentFlowListener(BillingClientImplPrivonor billingClient, Consumer failPaymentFlow, OrderInfo orderInfo, Optional<NavigationEventManager.IEventListener> maybeNavigationEventListener, boolean sandboxEnabled, ConfigWithoutIntegration.Payments paymentsConfig, ConfigWithoutIntegration.Payments.EventListeners eventListeners, String paymentNonce, PrivonorStoreManager storeManager, ConfigWithoutIntegration.Common commonConfig, PrivonorPurchaseManager purchaseManager, CompletableFuture newFuture, AsyncRetryScheduler.Canceller retryCanceller)
        {
            this.billingClient = billingClient;
            this.failPaymentFlow = failPaymentFlow;
            this.orderInfo = orderInfo;
            this.maybeNavigationEventListener = maybeNavigationEventListener;
            this.sandboxEnabled = sandboxEnabled;
            this.paymentsConfig = paymentsConfig;
            this.eventListeners = eventListeners;
            this.paymentNonce = paymentNonce;
            this.storeManager = storeManager;
            this.commonConfig = commonConfig;
            this.purchaseManager = purchaseManager;
            this.newFuture = newFuture;
            this.retryCanceller = retryCanceller;
        }

        @Override
        public void onProxyActivityClosed(@Nullable ProxyActivity.Result proxyResult)
        {
            try
            {
                // Unregister the payment
                PaymentFlowRegistry.unregisterPayment(paymentNonce);
                // Resolves a purchased SKU into its bundle composition; a resolution error is
                // logged and mapped to Maybe.none(), so the purchase is surfaced as a single
                // product instead of failing. The common config is re-read from the billing client
                // on every call rather than taken from commonConfig.
                final PrivonorPurchaseManager.IBundleContentResolver bundleContentResolver = sku ->
                {
                    ConfigWithoutIntegration.Common bundleContentResolverTimeout = billingClient.getConfig().getCommon();
                    return FutureUtils.map(
                            BillingClientImplPrivonor.resolveBundleComposition(storeManager, bundleContentResolverTimeout, sku, BillingClientImplPrivonor.getServiceHub(billingClient)),
                            maybeSingleSku -> maybeSingleSku.fold(
                                    error ->
                                    {
                                        Logger.warn(
                                                "[BundleExplode] Couldn't resolve a purchased SKU's bundle composition, surfacing it as a single product (sku=%s error=%s)",
                                                sku,
                                                error
                                        );
                                        return Maybe.none();
                                    },
                                    singleSku -> singleSku
                            ),
                            BillingClientImplPrivonor.getServiceHub(billingClient).getExecutorService()
                    );
                };
                // Built by fromRetryPolicies from the configured retry policies, given the
                // pending-order-status override getter and the default profile getter.
                final AsyncRetryScheduler.RetryPolicy queryOrderStatusRetryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                        commonConfig.getRetryPolicies(),
                        RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                        RetryProfile::getDefault
                );
                // Exactly one outcome is chosen below: complete from a parsed result, query the
                // server, or fail at once; invoiceId is filled only on the CANCELLED path.
                boolean haveBillingFlowResult = false;
                Long invoiceId = null;
                boolean queryOrderStatus = false;
                // Only a result carrying the request code used in startActivityForResult belongs
                // to this flow; a null proxyResult means the activity closed without delivering
                // any result.
                if (proxyResult != null && proxyResult.getRequestCode() == BillingClientImplPrivonor.getPaymentRequestCode())
                {
                    Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", proxyResult.getCode(), proxyResult.getData());

                    haveBillingFlowResult = true;
                    XPayments.Result result = null;
                    // A parse failure is logged and leaves result null, which falls through to the
                    // server query instead of failing the payment.
                    try
                    {
                        result = XPayments.Result.fromResultIntent(proxyResult.getData());
                    }
                    catch (Exception parseError)
                    {
                        Logger.errorD(parseError, "Failed to parse the payment activity's result for a billing flow (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);
                    }

                    if (result == null)
                    {
                        Logger.debug("Payment activity didn't return any result, will check order status with the server (sku=%s order_id=%d)..", orderInfo.skuNe, orderInfo.orderId);
                        // Reset because no usable result exists, so the fallback guard below does
                        // not treat this as a handled billing result.
                        haveBillingFlowResult = false;
                        queryOrderStatus = true;
                    }
                    else if (result.getStatus() == XPayments.Status.COMPLETED)
                    {
                        // Completes the flow on the service hub's executor; a present Either has
                        // its Right wrapped in Optional, and an absent one becomes
                        // Right(Optional.empty()), e.g. no purchases returned → success with
                        // nothing to report.
                        FutureUtils.ifCompleted(
                                purchaseManager.completeBillingFlow(
                                        result,
                                        orderInfo,
                                        bundleContentResolver,
                                        BillingClientImplPrivonor::onBillingFlowCompleted,
                                        BillingClientImplPrivonor.getServiceHub(billingClient)
                                ),
                                purchases ->
                                {
                                    newFuture.complete(
                                            purchases
                                                    .map(either -> either.mapRight(Optional::of))
                                                    .orElseGet(() -> Either.right(Optional.empty()))
                                    );
                                    Logger.debug("Payment activity has closed with `completed` (sku=%s order_id=%d)", orderInfo.skuNe.toString(), orderInfo.orderId);
                                },
                                error ->
                                {
                                    // A failed completion future is wrapped with the SKU and order
                                    // id and delivered as a Left billing result, so newFuture is
                                    // still resolved on this path.
                                    final Error processedError = Error.of(
                                            error,
                                            "Failed to complete the billing flow (sku=%s order_id=%d)",
                                            orderInfo.skuNe,
                                            orderInfo.orderId
                                    );
                                    Logger.errorD(processedError);
                                    FutureUtils.completeAsLeft(newFuture, processedError.toBillingResult());
                                },
                                BillingClientImplPrivonor.getServiceHub(billingClient).getExecutorService()
                        );
                    }
                    else if (result.getStatus() == XPayments.Status.CANCELLED)
                    {
                        // A cancel is still checked with the server; the invoice id from the
                        // result, if any, is passed to the status query as the expected invoice,
                        // and an absent id becomes null.
                        invoiceId = PrivonorUtils.extractInvoiceIdFromResult(result).orElse(null);
                        Logger.debug(
                                "Payment activity has closed with `canceled`, but will double-check with the server (sku=%s order_id=%s expected_invoice_id=%s)",
                                orderInfo.skuNe,
                                orderInfo.orderId,
                                Optional.ofNullable(invoiceId).map(String::valueOf).orElse("n/a")
                        );
                        queryOrderStatus = true;
                    }
                    else
                    {
                        // Any other status is handled like a missing result and settled by the
                        // server query.
                        Logger.debug("Payment activity has closed with an unknown result (status=%s), will check order status with the server (sku=%s order_id=%d)..", result.getStatus().toString(), orderInfo.skuNe, orderInfo.orderId);
                        queryOrderStatus = true;
                    }
                }
                else if (proxyResult != null)
                {
                    // A foreign request code fails the payment immediately; queryOrderStatus stays
                    // false, so no server query runs.
                    Logger.errorD(
                            "Payments activity returned an unexpected request code (expected=%d actual=%d sku=%s order_id=%d)",
                            BillingClientImplPrivonor.getPaymentRequestCode(),
                            proxyResult.getRequestCode(),
                            orderInfo.skuNe,
                            orderInfo.orderId
                    );
                    FutureUtils.completeAsLeft(
                            newFuture,
                            Error.of("Payments activity closed unexpectedly (unexpected request code)").toBillingResult()
                    );
                }
                else
                {
                    // Closing without any result still leads to a server check rather than an
                    // outright failure.
                    Logger.errorD("Payments activity closed unexpectedly, checking order status with the server (sku=%s order_id=%d)..", orderInfo.skuNe, orderInfo.orderId);
                    queryOrderStatus = true;
                }

                if (queryOrderStatus)
                {
                    // recoverAsLeft turns a failed query future into Left(BillingResult), so the
                    // outer callback always receives an Either and completes newFuture with its
                    // Right wrapped in Optional.
                    FutureUtils.ifCompleted(
                            FutureUtils.recoverAsLeft(
                                    BillingClientImplPrivonor.queryOrderStatus(
                                            orderInfo,
                                            invoiceId,
                                            sandboxEnabled,
                                            paymentsConfig.isQueryCancellationReasonEnabled(),
                                            bundleContentResolver,
                                            queryOrderStatusRetryPolicy,
                                            retryCanceller,
                                            BillingClientImplPrivonor.getServiceHub(billingClient)
                                    ),
                                    error ->
                                    {
                                        final Error processedError = Error.of(
                                                error,
                                                "Failed to query the order status (sku=%s order_id=%d)",
                                                orderInfo.skuNe,
                                                orderInfo.orderId
                                        );
                                        Logger.errorD(processedError);
                                        return processedError.toBillingResult();
                                    },
                                    BillingClientImplPrivonor.getServiceHub(billingClient).getExecutorService()
                            ),
                            statusMaybeLeft -> newFuture.complete(statusMaybeLeft.mapRight(Optional::of)),
                            BillingClientImplPrivonor.getServiceHub(billingClient).getExecutorService()
                    );
                }
                else if (haveBillingFlowResult == false && !newFuture.isDone())
                {
                    Logger.errorD("Payment future was not resolved by any branch (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId);
                    FutureUtils.completeAsLeft(
                            newFuture,
                            Error.of(
                                    "Payment flow ended in an unexpected state (sku=%s order_id=%d)",
                                    orderInfo.skuNe,
                                    orderInfo.orderId
                            ).toBillingResult()
                    );
                }
                // Counterpart of addListener in onProxyActivityOpened; it runs once the result
                // handling has been dispatched, not after newFuture completes, since that work is
                // asynchronous.
                maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
            }
            catch (Throwable e)
            {
                // Any throw, including from the registry or from dispatching the asynchronous
                // work, is reported with the SKU and order id as context.
                failPaymentFlow.accept(
                        Error.of(
                                e,
                                "Payment flow could not be concluded (sku=%s order_id=%d)",
                                orderInfo.skuNe,
                                orderInfo.orderId
                        )
                );
            }
        }

        @Override
        public void onProxyActivityOpened(@NonNull Either<Error, Activity> maybeActivity)
        {
            try
            {
                // Left means no host activity was obtained, so the flow fails with that error;
                // Right launches the payment and then sends the opened notification.
                maybeActivity.voidFold(
                        error ->
                                failPaymentFlow.accept(
                                        Error.of(
                                                "Payment flow never got an activity to run in (sku=%s order_id=%d error=%s)",
                                                orderInfo.skuNe,
                                                orderInfo.orderId,
                                                error
                                        )
                                ),
                        activity ->
                        {
                            {
                                final ConfigWithoutIntegration.Payments.Activity activityType = orderInfo.activityType;
                                Logger.debug("Starting a proxy activity for payment (order_id=%d accessToken=%s activity=%s)", orderInfo.orderId, orderInfo.accessToken, activityType);
                                maybeNavigationEventListener.ifPresent(NavigationEventManager::addListener);
                                // The intent carries the order's access token and the sandbox
                                // flag; the redirect scheme and host are copied only when the
                                // redirect URI has them.
                                final XPayments.IntentBuilder builder = XPayments.createIntentBuilder(activity)
                                        .accessToken(orderInfo.accessToken)
                                        .isSandbox(sandboxEnabled);
                                final BillingClientImplPrivonor.RedirectUrl redirectUrl = BillingClientImplPrivonor.makePaymentRedirectUrl(activity, paymentsConfig);
                                if (redirectUrl.getUri().getScheme() != null)
                                    builder.setRedirectUriScheme(redirectUrl.getUri().getScheme());
                                if (redirectUrl.getUri().getHost() != null)
                                    builder.setRedirectUriHost(redirectUrl.getUri().getHost());
                                // The configured activity type decides both the launcher type and
                                // whether the system browser is forced.
                                builder.setActivityType(ActivityUtils.convActivityToActivityType(activityType));
                                builder.setForceSystemBrowser(activityType.isSystem());
                                // Maps the configured integer: 0 gives PORTRAIT, 1 gives
                                // LANDSCAPE, and any other value or null gives null, e.g. 2 →
                                // Optional.empty() → null.
                                builder.setActivityOrientationLock(
                                        Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                                .flatMap(integer ->
                                                {
                                                    switch (integer)
                                                    {
                                                        default:
                                                            return Optional.empty();
                                                        case 0:
                                                            return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                        case 1:
                                                            return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                    }
                                                })
                                                .orElse(null)
                                );
                                builder.setTrustedWebActivityImage(
                                        activityType.mapIfTrustedWebActivity(ActivityUtils::convertTWAActivityToImage)
                                );

                                List<String> skipParams = Collections.singletonList("__xrn");
                                builder.setAllowedRedirectCustomParams(skipParams);

                                final Intent intent = builder.build();
                                // This request code must match the one checked in
                                // onProxyActivityClosed, or the result is treated as unexpected
                                // and the payment fails.
                                activity.startActivityForResult(intent, BillingClientImplPrivonor.getPaymentRequestCode());
                            }

                            // onPaymentFlowOpened
                            {
                                // Posted to the main thread only after the payment activity was
                                // started; if the listener holder or its opened listener is null,
                                // nothing is sent.
                                if (eventListeners != null && eventListeners.getOpenedListener() != null)
                                    billingClient.scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                            }
                        }
                );
            }
            catch (Throwable e)
            {
                // Errors while building or starting the intent end the flow here with the SKU and
                // order id as context.
                failPaymentFlow.accept(
                        Error.of(
                                e,
                                "Payment flow could not be started (sku=%s order_id=%d)",
                                orderInfo.skuNe,
                                orderInfo.orderId
                        )
                );
            }
        }
    }
