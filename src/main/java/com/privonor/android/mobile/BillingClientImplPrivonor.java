/*
 * Runs an in-app billing client on top of the Privonor store and PayStation. One volatile
 * connection-state field moves through Disconnected, Connecting, Connected, Authenticated and
 * Closed, and check-then-set steps on it run under the object lock. startConnection must come
 * first. Every other call then goes through authenticateAsync, which authenticates lazily, builds
 * the purchase, event and store managers, and shares a pending authentication. Product queries
 * turn fetched virtual items into ProductDetails. Purchases create an order, open PayStation
 * through a proxy activity, poll the invoice status with retries, and turn a done invoice into
 * Purchase objects, expanding bundles. Listener results are posted to the main thread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Every async step runs on the executor from threadPool and hops back to the main thread through
 * scheduleOnMainThread. Once endConnection has shut that executor down, the instance cannot be
 * used again.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * Request code passed to startActivityForResult each time the proxy activity opens PayStation.
     * Math.abs keeps it positive, as Android only reports results for request codes of zero or
     * more.
     */
    private static final int RC_PRIVONOR_PAYMENT = Math.abs(-1881982296);

    /**
     * Orders invoices by ascending invoice ID, so max() over this comparator yields the invoice
     * with the highest ID, which the class treats as the most recent.
     */
    @NonNull
    private static final Comparator<Server.OrderStatusInfo.Invoice> INVOICES_BY_RECENCY = Comparator.comparingLong(Server.OrderStatusInfo.Invoice::getInvoiceId);
    /**
     * Boolean.compareTo ranks false below true, so under max() any DONE invoice beats every
     * non-done one, and ties fall back to the highest ID. For example, from CANCELED #9 and DONE
     * #3, max() picks DONE #3.
     */
    @NonNull
    private static final Comparator<Server.OrderStatusInfo.Invoice> INVOICES_BY_OUTCOME_THEN_RECENCY = Comparator
            .<Server.OrderStatusInfo.Invoice>comparing(it -> it.getStatus() == InvoicesDataResponse.Status.DONE)
            .thenComparing(INVOICES_BY_RECENCY);

    /**
     * Supplies the executor used for every async continuation in this class. endConnection calls
     * shutdownNow on it, so later submissions to it are rejected.
     */
    @NonNull
    private final ThreadPool threadPool;
    /**
     * Gives the authentication settings, including the project ID used by the store, inventory and
     * event managers, and the optional events config that decides which purchase manager is built.
     */
    @NonNull
    private final Config.Integration.Privonor integration;
    /**
     * Built once from the application context and handed to each PrivonorEventManager that
     * authenticateAsync creates.
     */
    @NonNull
    private final FocusMonitor focusMonitor;

    /**
     * Volatile so the lock-free isClosed checks at the top of public methods see the latest state.
     * Transitions replace the whole state object, often with a copied variant such as
     * withAuthFutureI, and compound read-then-write sequences take the object lock.
     */
    @NonNull
    private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();
    /**
     * Used only by queryProductDetailsAsync, whose formatter calls getOrBuild for each fetched
     * item while the product details result is assembled.
     */
    @NonNull
    private final ProductDetailsMemo productDetailsMemo = new ProductDetailsMemo();

    /**
     * The single step authenticateAsync runs for the first authentication out of the Connected
     * state. runWithRetry wraps it, and the Connected state's JWT cache is passed in.
     */
    @FunctionalInterface
    interface AuthenticationCall {
        /**
         * Must return a future that carries either a BillingResult error or an AuthPayload.
         * authenticateAsync chains on the right side and treats the left side as an authentication
         * failure.
         */
        @NonNull
        @AnyThread
        CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(@NonNull IAuthentication auth,
                                                                           @NonNull Context context,
                                                                           @NonNull ThreadPool threadPool,
                                                                           @NonNull JWTCache jwtCache);
    }
    /**
     * Not final and volatile, so it can be swapped at runtime. It is read again on every initial
     * authentication attempt, including each retry.
     */
    @NonNull
    volatile AuthenticationCall authenticationCall = AuthenticatorFactory::authenticate;

    /**
     * The context's application context is cast to Application for FocusMonitor. The thread pool
     * comes from the shared args, so the instance that is shut down in endConnection is the one
     * passed in here.
     */
    BillingClientImplPrivonor(@NonNull Config.Integration.Privonor integration,
                            @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);
        this.integration = integration;
        this.threadPool = args.getThreadPool();
        this.focusMonitor = new FocusMonitor((Application) args.getContext().getApplicationContext());
    }

    /**
     * Cancellation hook for the inventory page fetcher. It returns true, meaning stop, as soon as
     * the connection state is no longer authenticated, for example after endConnection or after a
     * failed authentication drops back to Connected. The page numbers do not affect the answer.
     */
    @AnyThread
    private static boolean checkIfAuthenticatedForPagedFetcher(int pageIndex, int totalPageCount,
                                                               @NonNull IBillingConnectionStatePrivonor connectionState,
                                                               @NonNull String context) {
        if (!connectionState.isAuthenticated()) {
            Logger.verbose("[%s] Stopping the fetching process due to the connection state not being '%s' anymore", context, BillingConnectionStatePrivonor.Authenticated.getStaticName());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the result shape for a done invoice. With resolved bundle details, each bundle leaf
     * becomes its own purchase. Without them, the ordered SKU becomes a single purchase.
     */
    @NonNull
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(@NonNull OrderInfo orderInfo, long invoiceId,
                                                                                 @NonNull Maybe<ProductDetails.BundleDetails> resolvedBundleDetails) {
        return resolvedBundleDetails.fold(
                bd -> createBundleBillingFlowResult(orderInfo, invoiceId, bd),
                () -> createSingleBillingFlowResult(orderInfo, invoiceId)
        );
    }

    /**
     * Grants bundle contents in place of the bundle SKU. Every leaf gets one Purchase, and all of
     * them share the same signature, purchase time, invoice ID, order ID and developer fields.
     * Each leaf becomes an Either, and ListUtils.collect combines those into the final list or an
     * error.
     */
    @NonNull
    private static Either<BillingResult, List<Purchase>> createBundleBillingFlowResult(@NonNull OrderInfo orderInfo, long invoiceId,
                                                                                       @NonNull ProductDetails.BundleDetails resolvedBundleDetails) {
        // Quantities multiply down the tree. For example, with 2 bundles ordered, each holding 3
        // gold and a nested bundle of 5 gems, the leaves are gold 6 and gems 10.
        List<BundleContentLeaf> bundleContentLeaves = flattenBundleContents(resolvedBundleDetails.getContents(), orderInfo.quantity);

        // A bundle that flattens to nothing yields an error instead of an empty success, so the
        // payment is never reported as granting nothing.
        if (bundleContentLeaves.isEmpty()) {
            return Either.left(
                    Error.of("Bundle resolved to no content to grant (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId)
                            .toBillingResult()
            );
        }

        // The signature is derived from the invoice ID and order ID only. Every leaf purchase of
        // this bundle therefore shares it, and a null result is reported as an error.
        UUID signatureBase = Purchase.generateSignature(invoiceId, orderInfo.orderId);

        if (signatureBase == null) {
            return Either.left(
                    Error.of("Failed to generate a signature for a bundle payment result (sku=%s invoice_id=%d order_id=%d)", orderInfo.skuNe, invoiceId, orderInfo.orderId)
                            .toBillingResult()
            );
        }

        // Read once so that every leaf purchase carries an identical timestamp.
        long nowEpochMillis = System.currentTimeMillis();

        // A blank leaf SKU becomes a BillingResult error that names the bundle and order. The
        // others become Maybe-wrapped purchases for ListUtils.collect.
        return ListUtils.collect(bundleContentLeaves, bcl ->
                NonEmptyString.of(bcl.sku, () -> Error.of("Bundle content has a blank SKU, cannot grant it (bundle_sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId))
                        .mapLeft(Error::toBillingResult)
                        .flatMapRight(sku -> Purchase
                                .createForPrivonor(
                                        sku,
                                        bcl.quantity,
                                        Purchase.Origin.LIVE,
                                        nowEpochMillis,
                                        signatureBase,
                                        invoiceId,
                                        orderInfo.orderId,
                                        orderInfo.developerPayload,
                                        orderInfo.externalTransactionId,
                                        orderInfo.obfuscatedAccountId,
                                        orderInfo.obfuscatedProfileId,
                                        null,
                                        null
                                )
                        ).mapRight(Maybe::of)
        );
    }

    /**
     * Exact type matches always pass. A request for "inapp" can also accept a "bundle" or a
     * "virtual_currency" item when the matching flag is on. For example, requested inapp with
     * resolved bundle and allowBundlesAsInApp true passes, while requested subs with resolved
     * bundle fails.
     */
    @AnyThread
    private static boolean matchesRequestedProductType(@NonNull String requestedProductType,
                                                       @NonNull String resolvedProductType,
                                                       boolean allowBundlesAsInApp,
                                                       boolean allowVirtualCurrencyAsInApp) {
        if (resolvedProductType.equals(requestedProductType)) {
            return true;
        } else if ("inapp".equals(requestedProductType)) {
            return (allowBundlesAsInApp && "bundle".equals(resolvedProductType))
                    || (allowVirtualCurrencyAsInApp && "virtual_currency".equals(resolvedProductType));
        } else {
            return false;
        }
    }

    /**
     * Appends " (sku=X)" to the debug message unless the exact "sku=X" text is already there. This
     * keeps the SKU from appearing twice. For example, "Payment flow has been cancelled (sku=gem)"
     * stays unchanged for SKU gem.
     */
    @NonNull
    private static BillingResult withSkuContext(@NonNull BillingResult error,
                                                @NonNull String sku) {
        String skuContext = "sku=" + sku;

        if (error.getDebugMessage().contains(skuContext)) {
            return error;
        } else {
            return error.withDebugMessage(error.getDebugMessage() + " (" + skuContext + ")");
        }
    }

    /**
     * Builds PaymentOptions from the config and the flow params, then asks the store manager to
     * create an order for one SKU. Any exception, exceptional completion or store error ends as a
     * left BillingResult in the returned future. Success carries an OrderInfo holding the order
     * ID, the access token, the quantity and the developer fields.
     */
    @NonNull
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(@NonNull BillingFlowParams billingFlowParams,
                                                                                        @NonNull BillingFlowParams.ProductDetailsParams productDetailsParams,
                                                                                        @Nullable Integer quantity,
                                                                                        @NonNull Context context,
                                                                                        @NonNull AuthenticatorWithToken authenticatorWithToken,
                                                                                        @NonNull ConfigWithoutIntegration.Common commonConfig,
                                                                                        @NonNull ConfigWithoutIntegration.Payments paymentsConfig,
                                                                                        @NonNull ConfigWithoutIntegration.Payments.Activity activityConfig,
                                                                                        @NonNull PrivonorStoreManager storeManager,
                                                                                        @NonNull ThreadPool threadPool,
                                                                                        @NonNull String pfrNonce,
                                                                                        @Nullable Consumer<StartStopWatch> sw) {
        // A stopwatch is only created when a timing callback is given. That callback receives it
        // once the order succeeds, so the timing covers building the options and the store round
        // trip.
        StartStopWatch createOrderSw = sw != null ? new StartStopWatch() : null;
        CompletableFuture<Either<BillingResult, OrderInfo>> result = new CompletableFuture<>();

        ProductDetails product = productDetailsParams.getProductDetails();

        // Shared by recoverAsLeft, which converts an exceptional store future, and by
        // errorCompleter, which handles throws while building the request. Both paths therefore
        // produce the same message.
        Function<Throwable, Error> errorFormatter = e -> Error.of(e, "Gave up creating an order (sku=%s)", product.getProductId());
        Consumer<Throwable> errorCompleter = e -> {
            Error error = errorFormatter.apply(e);
            Logger.errorD(error);
            FutureUtils.completeAsLeft(result, error.toBillingResult());
        };

        // Runs the whole build on the pool, so the caller, which is runWithRetry in
        // launchBillingFlow, only waits on the result future.
        CompletableFuture.runAsync(() -> {
            try {
                Logger.debug("Started creating an order for a product (sku=%s)", product.getProductId());

                // Generate PayStation return URL: a custom one from the config is used as is, otherwise the default app:// one
                RedirectUrl redirectUrl = makePaymentRedirectUrl(context, paymentsConfig);
                Uri.Builder returnUrl = redirectUrl.getUri().buildUpon();

                // Add PFR nonce only if using default URL
                if (redirectUrl.isInternal()) {
                    returnUrl.appendQueryParameter("__xrn", pfrNonce);
                }

                String returnUrlSt = returnUrl
                        .build()
                        .toString();
                Logger.debug("Payments redirect URL: " + returnUrlSt);

                String currencyCode;
                String language;
                String country;
                // Resolve the locale (the override, or the device one if falling back is enabled)
                {
                    // The override wins. Otherwise the device locale is used, but only when
                    // falling back is enabled. With neither, currency, language and country all
                    // stay null and the options omit them.
                    Optional<LocaleInfo> localeInfo = OptionalUtils.or(
                            commonConfig.getLocaleOverride(),
                            () -> OptionalUtils.of(commonConfig.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
                    );
                    String resolvedCurrencyCode = localeInfo.flatMap(info -> info.getCurrencyCode().map(NonEmptyString::getString)).orElse(null);
                    String resolvedLanguage = localeInfo.map(info -> info.getLocale().getLanguage()).orElse(null);
                    String resolvedCountry = localeInfo.map(info -> info.getLocale().getCountry()).orElse(null);

                    currencyCode = resolvedCurrencyCode;
                    language = resolvedLanguage;
                    country = resolvedCountry;

                    Logger.debug(
                            "PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
                            NonEmptyString.of(resolvedCurrencyCode).map(NonEmptyString::toString).orElse("n/a"),
                            NonEmptyString.of(resolvedLanguage).map(NonEmptyString::toString).orElse("n/a")
                    );
                }

                ConfigWithoutIntegration.Payments.Theme theme = paymentsConfig.getTheme();
                Optional<Integer> paymentMethodId = Optional.ofNullable(billingFlowParams.paymentMethodId);
                // A blank tracking ID is ignored. One that fails to parse is logged and dropped
                // instead of failing the order.
                Optional<StoreApi.TrackingId> trackingId = NonEmptyString.of(billingFlowParams.trackingId)
                        .flatMap(st -> StoreApi.TrackingId.parse(st.getString()).fold(e -> {
                            Logger.error(e);
                            return Optional.empty();
                        }, Optional::of));
                // The parsed tracking ID also ends up among the custom parameters, next to the
                // config and flow-param values.
                Map<String, String> customParams = makeCustomParameters(paymentsConfig, billingFlowParams, trackingId.orElse(null));

                // An explicit close-button setting wins. Without one, the close button is shown
                // unless the activity config is the custom-tabs kind.
                StoreApi.PaymentOptions.MobileHeader mobileHeader = StoreApi.PaymentOptions.MobileHeader.getDefault()
                        .withCloseButtonShown(OptionalUtils.fold(
                                Optional.ofNullable(paymentsConfig.getCloseButton()),
                                ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                                () -> !Optional.ofNullable(paymentsConfig.getActivity()).filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs).isPresent()
                        ));

                // A desktop header is set only when the show-logo setting is non-null. Otherwise
                // it is left out entirely.
                Optional<StoreApi.PaymentOptions.DesktopHeader> desktopHeader = Optional.ofNullable(paymentsConfig.isShowLogoEnabled())
                        .map(logoVisible -> StoreApi.PaymentOptions.DesktopHeader.getDefault().withLogoVisible(logoVisible));

                // The theme style from the config wins. Otherwise the default Ui's own theme value
                // is passed back explicitly.
                StoreApi.PaymentOptions.Ui ui = StoreApi.PaymentOptions.Ui.getDefault()
                        .withSize(Optional.ofNullable(theme.getSize()).map(ConfigWithoutIntegration.Payments.Theme::sizeToString).orElse(null))
                        .withTheme(
                                Optional.ofNullable(theme.getStyle())
                                        .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                                        .orElseGet(() -> StoreApi.PaymentOptions.Ui.getDefault().getTheme().orElse(null))
                        )
                        .withDesktopHeader(desktopHeader.orElse(null))
                        .withMobileHeader(mobileHeader);
                // A missing redirect condition defaults to 3 before conversion to its string form,
                // and a missing timeout defaults to 3 seconds. Manual redirection is allowed for
                // status "any".
                StoreApi.PaymentOptions.RedirectPolicy redirectPolicy = StoreApi.PaymentOptions.RedirectPolicy.getDefault()
                        .withRedirectConditions(ConfigWithoutIntegration.Payments.redirectConditionToString(Optional.ofNullable(paymentsConfig.getRedirectCondition()).orElse(3)))
                        .withDelay(Optional.ofNullable(paymentsConfig.getRedirectTimeoutSecs()).orElse(3))
                        .withStatusForManualRedirection("any")
                        .withRedirectButtonCaption(paymentsConfig.getRedirectButtonText());
                Optional<String> externalTransactionToken = Optional.ofNullable(billingFlowParams.externalTransactionToken);
                // Maps the four activity-config variants, in fold order, to a browser type so the
                // SDK token settings match how PayStation will be shown.
                StoreApi.BrowserType browserType = activityConfig.fold(
                        () -> StoreApi.BrowserType.EXTERNAL,
                        () -> StoreApi.BrowserType.WEB_VIEW,
                        () -> StoreApi.BrowserType.CUSTOM_TABS,
                        w -> StoreApi.BrowserType.TRUSTED_WEB_ACTIVITY
                );
                Logger.debug("BrowserType: %s (activity=%s)", browserType, activityConfig);

                // Carries the return URL built above. The buy-button solution is sent only when
                // enabled; otherwise null leaves it out.
                StoreApi.PaymentOptions.ProjectSettings projectSettings = StoreApi.PaymentOptions.ProjectSettings.getDefault()
                        .withUi(ui)
                        .withPaymentMethodId(paymentMethodId.orElse(null))
                        .withReturnUrl(returnUrlSt)
                        .withRedirectPolicy(redirectPolicy)
                        .withExternalId(billingFlowParams.externalTransactionId)
                        .withSolution(paymentsConfig.isBuyButtonSolutionEnabled() ? StoreApi.Solution.BUY_BUTTON : null)
                        .withSdkTokenSettings(StoreApi.PaymentOptions.SdkTokenSettings.getDefault().withBrowserType(browserType))
                        .withEmailConsent(paymentsConfig.isEmailCollectionConsentOptInEnabled());

                // Resolved against the context and may be none, in which case no install source is
                // sent.
                Maybe<StoreApi.InstallSource> installSource = StoreApi.InstallSource.resolve(paymentsConfig.getInstallSource(), context);
                Logger.debug("InstallSource: " + installSource.map(StoreApi.InstallSource::getValue).orElse("n/a"));

                StoreApi.PaymentOptions paymentOptions = StoreApi.PaymentOptions.getDefault()
                        .withCurrency(currencyCode)
                        .withLocale(language)
                        .withCountry(country)
                        .withSandbox(commonConfig.isSandboxEnabled())
                        .withCustomParameters(customParams)
                        .withTrackingId(trackingId.orElse(null))
                        .withInstallSource(installSource.orElse(null))
                        .withProjectSettings(projectSettings);

                // A null quantity means 1. The same number is stored in OrderInfo, where it later
                // multiplies the bundle leaf quantities.
                int intQuantity = quantity != null ? quantity : 1;
                // recoverAsLeft turns an exceptional store future into a left result through
                // errorFormatter. errorCompleter catches failures raised while handling the
                // outcome.
                FutureUtils.ifCompleted(FutureUtils.recoverAsLeft(storeManager.createOrderBySkuAsync(
                        product.getProductId(),
                        paymentOptions,
                        intQuantity,
                        externalTransactionToken.orElse(null),
                        threadPool.getExecutorService()
                ), errorFormatter, threadPool.getExecutorService()), v -> v.voidFold(error -> {
                    // When the store error message contains the marker checked here, the log gets
                    // an extra hint about the external transaction ID setting. The BillingResult
                    // itself does not carry the hint.
                    Optional<String> excessData = Optional.of(error.message)
                            .flatMap(msg -> OptionalUtils.of(
                                    msg.contains("[0401-2000]"),
                                    () -> StringUtils.format(
                                            "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, but you're not specifying the ID via `%s.%s`, see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                                            BillingFlowParams.class.getSimpleName(),
                                            BillingFlowParams.ProductDetailsParams.class.getSimpleName()
                                    )
                            ));

                    Logger.error(
                            "Failed to create an order on Privonor (sku=%s): %s%s",
                            product.getProductId(),
                            error,
                            excessData.map(st -> " (" + st + ")").orElse("")
                    );
                    // The wrapped error keeps the store error's recoverability.
                    FutureUtils.completeAsLeft(result, Error
                            .of("Failed to create order for an item (sku=%s): %s", product.getProductId(), error)
                            .withRecoverability(error.getRecoverability())
                            .toBillingResult()
                    );
                }, orderStatusInfo -> {
                    Logger.debug("Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)", product.getProductId(), orderStatusInfo.getOrderId(), orderStatusInfo.getToken());

                    if (sw != null) {
                        sw.accept(createOrderSw);
                    }

                    // A blank product ID still fails at this point with code 4, even though the
                    // order was created. Otherwise the order's token is wrapped in an AccessToken
                    // for opening PayStation.
                    OptionalUtils.voidFold(
                            NonEmptyString.of(product.getProductId()),
                            sku -> {
                                AccessToken accessToken = new AccessToken(orderStatusInfo.getToken());

                                FutureUtils.completeAsRight(result, new OrderInfo(
                                        orderStatusInfo.getOrderId(),
                                        accessToken,
                                        sku,
                                        intQuantity,
                                        billingFlowParams.developerPayload,
                                        billingFlowParams.externalTransactionId,
                                        billingFlowParams.obfuscatedAccountId,
                                        billingFlowParams.obfuscatedProfileId,
                                        activityConfig
                                ));
                            },
                            () -> FutureUtils.completeAsLeft(result, BillingResult.create(4, "Product doesn't have a valid SKU specified"))
                    );
                }), errorCompleter, threadPool.getExecutorService());
            } catch (Exception e) {
                // Catches exceptions thrown while building the payment options, before any store
                // call is made.
                errorCompleter.accept(e);
            }
        }, threadPool.getExecutorService());

        return result;
    }

    /**
     * Resolves every requested product against the fetch results in request order. An error from
     * any product fails the whole query. If nothing survives, for example because every product
     * was skipped as unavailable, the result is code 4 with the requested IDs listed.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, List<ProductDetails>> assembleQueryProductDetailsResult(@NonNull QueryProductDetailsParams params,
                                                                                                 @NonNull Map<String, Either<Error, Maybe<FetchedVirtualItem>>> fetchedItems,
                                                                                                 boolean skipVirtualItemsWithoutMappings,
                                                                                                 boolean allowBundlesAsInApp,
                                                                                                 boolean allowVirtualCurrencyAsInApp,
                                                                                                 @NonNull Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> productDetailsFormat) {
        List<QueryProductDetailsParams.Product> productList = params.getProductList();

        // The formatter is applied only to items whose type matches the request.
        return ListUtils
                .collect(productList, p -> resolveProduct(p, fetchedItems, skipVirtualItemsWithoutMappings, allowBundlesAsInApp, allowVirtualCurrencyAsInApp, productDetailsFormat))
                .flatMapRight(pdl -> {
                    if (pdl.isEmpty()) {
                        return Either.left(
                                Error.of("No requested products could be fetched [%s]", ListUtils.reduceToString(productList, QueryProductDetailsParams.Product::getProductId))
                                        .toBillingResult(4)
                        );
                    } else {
                        return Either.right(pdl);
                    }
                });
    }

    /**
     * Three outcomes for each product. A missing map entry is an error. A fetch error is converted
     * to a BillingResult. A fetched item is formatted when its type matches the request;
     * otherwise, like an absent item, it goes to resolveUnavailableProduct.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, Maybe<ProductDetails>> resolveProduct(@NonNull QueryProductDetailsParams.Product product,
                                                                               @NonNull Map<String, Either<Error, Maybe<FetchedVirtualItem>>> fetchedItems,
                                                                               boolean skipVirtualItemsWithoutMappings,
                                                                               boolean allowBundlesAsInApp,
                                                                               boolean allowVirtualCurrencyAsInApp,
                                                                               @NonNull Function<FetchedVirtualItem, Either<BillingResult, ProductDetails>> productDetailsFormat) {
        // Looked up by product ID, so products that share an ID share one fetch outcome.
        return Maybe.ofNullable(fetchedItems.get(product.getProductId())).fold(
                fetched -> fetched
                        .mapLeft(Error::toBillingResult)
                        .flatMapRight(item -> item.fold(
                                virtualItem -> {
                                    String requestedProductType = product.getProductType();
                                    // An item with no type, or one PrivonorItemType cannot parse,
                                    // takes the requested type and so always matches.
                                    String resolvedProductType = virtualItem.getVirtualItem().getType()
                                            .flatMap(PrivonorItemType::parse)
                                            .map(PrivonorItemType::getProductType)
                                            .orElse(requestedProductType);

                                    // For example, a "virtual_currency" item requested as "inapp"
                                    // with allowVirtualCurrencyAsInApp false fails this check and
                                    // is reported with its actual type.
                                    if (matchesRequestedProductType(requestedProductType, resolvedProductType, allowBundlesAsInApp, allowVirtualCurrencyAsInApp)) {
                                        return productDetailsFormat.apply(virtualItem).mapRight(Maybe::of);
                                    } else {
                                        return resolveUnavailableProduct(product, Maybe.of(resolvedProductType), skipVirtualItemsWithoutMappings);
                                    }
                                },
                                () -> resolveUnavailableProduct(product, Maybe.none(), skipVirtualItemsWithoutMappings)
                        )),
                () -> Either.left(Error.of("Fetch returned no outcome for the requested product (sku=%s)", product.getProductId()).toBillingResult())
        );
    }

    /**
     * With skipping enabled, the product is logged as a warning and left out (Maybe.none).
     * Otherwise it fails with code 4. The message names the actual type when one was resolved.
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, Maybe<ProductDetails>> resolveUnavailableProduct(@NonNull QueryProductDetailsParams.Product product,
                                                                                          @NonNull Maybe<String> resolvedProductType,
                                                                                          boolean skipVirtualItemsWithoutMappings) {
        String message = resolvedProductType.fold(
                actualType -> StringUtils.format("Requested product is not available as the requested type (sku=%s requested_type=%s actual_type=%s)", product.getProductId(), product.getProductType(), actualType),
                () -> StringUtils.format("Requested product (sku=%s) not available", product.getProductId())
        );

        if (skipVirtualItemsWithoutMappings) {
            Logger.warn(message);
            return Either.right(Maybe.none());
        } else {
            return Either.left(Error.of(message).toBillingResult(4));
        }
    }

    /**
     * Every public operation runs through this method. From Connected, it starts the first
     * authentication and builds the managers. From an authenticated state, it either shares the
     * pending future or chains a reauthentication onto a finished one. Any other state fails at
     * once. When a new state is produced, the future is wrapped to initialize analytics, update
     * the store token and start the event manager on a freshly issued token, and to fall back to
     * Connected on a failure, and that state is stored.
     */
    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(@Nullable Consumer<StartStopWatch> sw) {
        StartStopWatch authenticateSw = sw != null ? new StartStopWatch() : null;

        Config.Integration.Privonor.Authentication authentication = integration.getAuthentication();

        // The authenticate-specific retry override from the config is used when present. Otherwise
        // the default profile applies.
        AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                this.getConfig().getCommon().getRetryPolicies(),
                RetryPolicies::getAuthenticateRetryProfileOverride,
                RetryProfile::getDefault
        );

        // Holding the lock while the state is read and replaced keeps concurrent callers from both
        // starting a first authentication or both chaining a reauthentication.
        synchronized (this) {
            IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();

            // We want to do the init only when we're transitioning from the Connected state
            Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> connectionState;
            // Only the Connected state triggers a first authentication. Its JWT cache is reused by
            // both the authenticator and the purchase manager.
            if (state instanceof BillingConnectionStatePrivonor.Connected) {
                BillingConnectionStatePrivonor.Connected state_ = (BillingConnectionStatePrivonor.Connected) state;

                Logger.debug("Performing initial authentication.");

                // Each retry calls authenticationCall afresh.
                CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = FutureUtils.runWithRetry(
                        () -> this.authenticationCall.authenticate(authentication, this.getContext(), this.threadPool, state_.getJWTCache()),
                        retryPolicy,
                        threadPool.getExecutorService()
                );

                PrivonorEventManager eventManager;
                PrivonorPurchaseManager purchaseManager;

                // The presence of an events config picks the purchase source: an event-driven
                // manager, or an inventory-based manager that fetches in pages.
                Optional<Config.Integration.Privonor.Events> eventsConfigOpt = Optional.ofNullable(this.integration.getEvents());
                if (eventsConfigOpt.isPresent()) {
                    Config.Integration.Privonor.Events eventsConfig = eventsConfigOpt.get();
                    Logger.debug(
                            "Created an event manager:\n\tDefaultQueryPeriod=%s\n\tQueryPeriodWhenExpecting=%s\n\tHandleExternalFreePurchases=%s\n\tHasCustomListener=%s",
                            eventsConfig.getDefaultQueryPeriod() != null ? eventsConfig.getDefaultQueryPeriod().getPeriodMillis() + "ms" : "off",
                            eventsConfig.getQueryProfileIfExpectingPurchases() != null
                                    ? StringUtils.format(
                                    "%dms (timeout=%dms max_tick_count=%s)",
                                    eventsConfig.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                    eventsConfig.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                    eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0
                                            ? eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount()
                                            : "n/a"
                            )
                                    : "off",
                            eventsConfig.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                            eventsConfig.getEventListener() != null
                    );

                    // The default query period, when set, is applied as an infinite profile under
                    // a fixed internal name.
                    eventManager = new PrivonorEventManager(this.getConfig().getCommon(), this.focusMonitor, this.threadPool);

                    if (eventsConfig.getDefaultQueryPeriod() != null) {
                        eventManager.applyQueryProfile(
                                "__internal_default_query_profile__",
                                EventQueryProfile.createInfinite(eventsConfig.getDefaultQueryPeriod())
                        );
                    }

                    // Purchases discovered by events go to onPurchasesUpdated with OK on the main
                    // thread. Errors from that path are only logged.
                    purchaseManager = new PrivonorPurchaseManagerEvents(
                            eventsConfig,
                            eventManager,
                            AppContext.of(this.getContext()),
                            state_.getJWTCache(),
                            v -> v.voidFold(Logger::error, pl -> MainThreadScheduler.schedule(() -> this.getListener().onPurchasesUpdated(BillingResultHelper.OK, pl)))
                    );

                    // When the user listener returns true, the event is reported as consumed.
                    // Otherwise it yields no result.
                    if (eventsConfig.getEventListener() != null) {
                        eventManager.addListener(e -> OptionalUtils.of(eventsConfig.getEventListener().onEvent(e), () -> PrivonorEventManager.ListenerResult.CONSUME));
                    }
                } else {
                    // The fetcher's stop check reads the live connection state on every page. A
                    // client that closes or falls back mid-fetch therefore stops paging.
                    purchaseManager = new PrivonorPurchaseManagerInventory(
                            50,
                            getConfig().getCommon().isCollapseRestoredMultiUnitPurchases(),
                            (pageIndex, totalPageCount, context) -> checkIfAuthenticatedForPagedFetcher(pageIndex, totalPageCount, this.getBillingConnectionStateInternal(), context),
                            new PrivonorInventoryManager(
                                    this.integration.getAuthentication().getProjectId(),
                                    makeStoreAnalytics(this.getConfig().getAnalytics())
                            ),
                            state_.getJWTCache()
                    );
                    // Leaves the authenticated state without an event manager, so later steps see
                    // an empty Optional and skip starting or shutting it down.
                    eventManager = null;
                }
                Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());

                connectionState = Either.right(new BillingConnectionStatePrivonor.Authenticated(
                        state_,
                        authFuture,
                        eventManager,
                        purchaseManager,
                        new PrivonorStoreManager(integration.getAuthentication().getProjectId(), makeStoreAnalytics(getConfig().getAnalytics()), getConfig().getCommon().getProductCacheTtlMillis().orElse(null))
                ));
            } else if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                // A state that is already authenticated keeps its managers. Only its
                // authentication future may be replaced.
                BillingConnectionStatePrivonor.IAuthenticated state_ = (BillingConnectionStatePrivonor.IAuthenticated) state;

                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");

                // Re-authenticate once the previous attempt has finished; a pending one is shared as is
                CompletableFuture<Either<BillingResult, AuthPayload>> authState_ = state_.getAuthFuture();
                // A finished future is extended by reauthenticating through its authenticator. A
                // failed previous result stays failed, because flatMapRight only runs on success.
                // A still-pending future is returned as is without changing the state.
                if (authState_.isDone()) {
                    connectionState = Either.right(state_.withAuthFutureI(FutureUtils.flatMapRight(
                            authState_,
                            p -> FutureUtils.runWithRetry(
                                    () -> p.authenticatorWithToken.reauthenticate(this.getContext(), this.threadPool),
                                    retryPolicy,
                                    threadPool.getExecutorService()
                            ),
                            threadPool.getExecutorService()
                    )));
                } else {
                    connectionState = Either.left(authState_);
                }
            } else {
                // Disconnected, Connecting and Closed all fail immediately with a wrong-state
                // result that names Connected as the expected state.
                connectionState = Either.left(FutureUtils.<Either<BillingResult, AuthPayload>>completedAsLeft(BillingResult.forWrongState("Authentication", BillingConnectionStatePrivonor.Connected.getStaticName(), state)));
            }

            // On a freshly issued token, initialize Privonor and start the event manager before handing out the result
            CompletableFuture<Either<BillingResult, AuthPayload>> result = connectionState
                    .getLeftOr(s -> {
                        // Only newly produced states get here. The wrapped future is stored, so
                        // later callers share the initialization steps instead of repeating them.
                        // The stored future is then mapped so that a failure of the authentication, of
                        // a reauthentication or of the initialization is logged and schedules a
                        // return to Connected. The next call then authenticates from scratch.
                        BillingConnectionStatePrivonor.IAuthenticated s_ = s.withAuthFutureI(FutureUtils.mapLeft(FutureUtils.map(s.getAuthFuture(), either -> either.flatMapRight(p -> {
                            // A reused token skips initialization. Only a newly issued token
                            // initializes analytics, refreshes the store token and starts the
                            // event manager.
                            if (p instanceof AuthPayload.WithNewToken) {
                                Either<BillingResult, AuthPayload> initResult = initPrivonor((AuthPayload.WithNewToken) p, this.getConfig().getAnalytics(), sw != null ? sw_ -> {
                                    sw_.stop("[Authentication] Initialized Privonor", Logger::verbose);
                                } : null);

                                // The store token is refreshed before the event manager starts, so
                                // store calls made after this authentication use the new token.
                                s.getStoreManager().updateAuthToken(p.authenticatorWithToken.authToken);

                                // A failure to start the event manager turns the whole
                                // authentication result into a left, even though the token itself
                                // is valid.
                                return initResult.flatMapRight(p_ -> OptionalUtils.fold(
                                        s.getEventManager(),
                                        em -> em
                                                .start(authentication.getProjectId(), p_.authenticatorWithToken.authToken)
                                                .mapLeft(Error::toBillingResult),
                                        Either::rightUnit
                                ).mapRight(u -> p_));
                            } else {
                                return Either.right(p);
                            }
                        }), threadPool.getExecutorService()), l -> {
                            Logger.errorD("Authentication failed: " + l.toString());

                            // Fall back to the connected state, so that the next call authenticates from scratch
                            this.scheduleOnMainThread(() -> {
                                // Re-checked under the lock on the main thread, because
                                // endConnection or another transition may have happened in the
                                // meantime.
                                synchronized (this) {
                                    if (getBillingConnectionStateInternal().isAuthenticated()) {
                                        BillingConnectionStatePrivonor.IAuthenticated authenticated = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                                        // An event manager started by an earlier authentication
                                        // stops here; the next authentication starts a new one.
                                        authenticated.getEventManager().ifPresent(PrivonorEventManager::shutdown);
                                        this.setBillingConnectionState(authenticated.toConnected());
                                    }
                                }
                            });

                            // The original error is passed through unchanged, so callers waiting
                            // on this future still see the failure.
                            return l;
                        }, threadPool.getExecutorService()));

                        // Stored while still under the lock, so any caller that sees this state
                        // waits on the same wrapped future.
                        this.setBillingConnectionState(s_);

                        return s_.getAuthFuture();
                    });

            // The timing callback runs only after the full authentication and initialization chain
            // has finished.
            if (sw != null) {
                result = FutureUtils.map(result, either -> {
                    sw.accept(authenticateSw);
                    return either;
                }, threadPool.getExecutorService());
            }

            return result;
        }
    }

    /**
     * Creates exactly one purchase for the ordered SKU and quantity. A null signature is thrown as
     * an exception, so it ends up in the same detailed error as any other failure, with SKU,
     * quantity, invoice and order IDs.
     */
    @NonNull
    private static Either<BillingResult, List<Purchase>> createSingleBillingFlowResult(@NonNull OrderInfo orderInfo, long invoiceId) {
        try {
            UUID signatureBase = Purchase.generateSignature(invoiceId, orderInfo.orderId);

            if (signatureBase == null) {
                throw new Exception("Failed to generate a signature for a payment result");
            }

            return Purchase
                    .createForPrivonor(
                            orderInfo.skuNe,
                            orderInfo.quantity,
                            Purchase.Origin.LIVE,
                            System.currentTimeMillis(),
                            signatureBase,
                            invoiceId,
                            orderInfo.orderId,
                            orderInfo.developerPayload,
                            orderInfo.externalTransactionId,
                            orderInfo.obfuscatedAccountId,
                            orderInfo.obfuscatedProfileId,
                            null,
                            null
                    )
                    .mapRight(Collections::singletonList);
        } catch (Exception e) {
            return Either.left(
                    Error.of("Failed to create a payment result (sku=%s quantity=%d invoice_id=%d order_id=%d):\n  %s", orderInfo.skuNe, orderInfo.quantity, invoiceId, orderInfo.orderId, e.getMessage())
                            .toBillingResult()
            );
        }
    }

    /**
     * Fetches store items for a set of SKUs, using the same locale rules as order creation. The
     * batch size is clamped to 1..50: a configured 200 becomes 50, 0 becomes 1, and no setting
     * gives 50. The parallel-request count defaults to 0 and is passed through unchanged.
     */
    @NonNull
    private static CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> fetchVirtualItemsBySkusAsync(@NonNull PrivonorStoreManager storeManager,
                                                                                                                        @NonNull ConfigWithoutIntegration.Common commonConfig,
                                                                                                                        @NonNull Set<String> skus,
                                                                                                                        @NonNull ThreadPool threadPool,
                                                                                                                        @Nullable Consumer<StartStopWatch> sw) {
        Optional<LocaleInfo> localeInfo = OptionalUtils.or(
                commonConfig.getLocaleOverride(),
                () -> OptionalUtils.of(commonConfig.isFallbackToDeviceLocale(), LocaleInfo::getDefault)
        );
        // Clamped to 1..50 items per request
        int maxItemsPerRequest = Math.max(1, Math.min(50, commonConfig.getMaxItemsPerProductRequest().orElse(50)));
        int maxParallelRequests = commonConfig.getMaxParallelProductRequests().orElse(0);

        return storeManager.queryVirtualItemsBySkusAsync(
                skus,
                localeInfo.map(info -> info.getLocale().getLanguage()).orElse(null),
                localeInfo.map(info -> info.getLocale().getCountry()).orElse(null),
                commonConfig.isFetchPersonalizedProductsOnly(),
                commonConfig.isUseGeoLocaleOnProductQuery(),
                maxItemsPerRequest,
                maxParallelRequests,
                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                        commonConfig.getRetryPolicies(),
                        RetryPolicies::getQueryProductsRetryProfileOverride,
                        RetryProfile::getDefault
                ),
                threadPool.getExecutorService(),
                sw
        );
    }

    /**
     * Looks up one SKU and returns its bundle details. A missing map entry, an absent item or a
     * non-bundle product gives Maybe.none. A fetch error or a failed conversion to ProductDetails
     * gives a left.
     */
    @NonNull
    private static CompletableFuture<Either<BillingResult, Maybe<ProductDetails.BundleDetails>>> resolveBundleContentsAsync(@NonNull PrivonorStoreManager storeManager,
                                                                                                                            @NonNull ConfigWithoutIntegration.Common commonConfig,
                                                                                                                            @NonNull NonEmptyString bundleSku,
                                                                                                                            @NonNull ThreadPool threadPool) {
        // No timing callback is passed, since this lookup happens inside the purchase flow.
        return FutureUtils.map(
                fetchVirtualItemsBySkusAsync(storeManager, commonConfig, Collections.singleton(bundleSku.getString()), threadPool, null),
                m -> Maybe.ofNullable(m.get(bundleSku.getString()))
                        .orElseGet(() -> Either.right(Maybe.none()))
                        .mapLeft(Error::toBillingResult)
                        .flatMapRight(dt -> dt.fold(
                                v -> ProductDetails.fromFetchedVirtualItem(v).mapRight(pd -> Maybe.ofNullable(pd.getBundleDetails())),
                                () -> Either.right(Maybe.none())
                        )),
                threadPool.getExecutorService()
        );
    }

    /**
     * Waits for a definitive invoice, then decides the outcome. DONE resolves the bundle contents
     * and builds the purchases. A non-done invoice becomes a cancellation with code 1, unless the
     * caller asked to disambiguate and the invoice is real, in which case it becomes a failure
     * with code 6.
     */
    @NonNull
    private static CompletableFuture<Either<BillingResult, List<Purchase>>> queryOrderStatusAsync(@NonNull OrderInfo orderInfo,
                                                                                                  @Nullable Long expectedInvoiceId,
                                                                                                  boolean createSignatureIfAnonymous,
                                                                                                  boolean disambiguateFinalOutcome,
                                                                                                  @NonNull PrivonorPurchaseManager.IBundleContentResolver bundleContentResolver,
                                                                                                  @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                                                                  @Nullable AsyncRetryScheduler.Canceller retryCanceller,
                                                                                                  @NonNull ThreadPool threadPool) {
        Logger.debug("Requesting order status (order_id=%d sku=%s)..", orderInfo.orderId, orderInfo.skuNe);

        // Used when retries run out. With disambiguation this is a failure with code 6; without
        // it, it reads as code 1 like a cancellation.
        Supplier<BillingResult> onExhausted = () -> {
            return Error.of("Payment flow has failed because order status couldn't be queried (order_id=%s sku=%s)", orderInfo.orderId, orderInfo.skuNe)
                    .toBillingResult(disambiguateFinalOutcome ? 6 : 1);
        };

        // Every error, including ones built further down, is logged at debug level by the final
        // mapLeft before it is returned.
        CompletableFuture<Either<BillingResult, List<Purchase>>> result = FutureUtils.map(FutureUtils.flatMap(queryInvoiceStatusAsync(
                orderInfo.accessToken,
                expectedInvoiceId,
                createSignatureIfAnonymous,
                retryPolicy,
                retryCanceller,
                onExhausted,
                threadPool
        ), invoiceStatusEither -> {
            try {
                return invoiceStatusEither.fold(
                        error -> FutureUtils.<Either<BillingResult, List<Purchase>>>completed(Either.left(error)),
                        invoice -> {
                            Logger.debug("Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)", invoice.getStatus(), orderInfo.orderId, invoice.getCompletedOrderId().orElse(-1L), orderInfo.skuNe, invoice.getInvoiceId());

                            if (invoice.getStatus() == InvoicesDataResponse.Status.DONE) {
                                return FutureUtils.map(
                                        bundleContentResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                                        bd -> BillingClientImplPrivonor.createBillingFlowResult(orderInfo, invoice.getInvoiceId(), bd),
                                        threadPool.getExecutorService()
                                );
                            } else if (!disambiguateFinalOutcome || invoice.getInvoiceId() == -1L) {
                                return FutureUtils.completed(Either.left(Error.of("Payment flow has been canceled (order_id=%d sku=%s)", orderInfo.orderId, orderInfo.skuNe).toBillingResult(1)));
                            } else {
                                return FutureUtils.completed(Either.left(Error.of("Payment flow has failed (order_id=%d sku=%s status=%s)", orderInfo.orderId, orderInfo.skuNe, invoice.getStatus()).toBillingResult(6)));
                            }
                        }
                );
            } catch (Exception e) {
                // Catches exceptions thrown while reading the invoice or starting bundle
                // resolution, and reports them as this order's failure.
                return FutureUtils.<Either<BillingResult, List<Purchase>>>completed(Either.left(Error.of(e, "Couldn't build the order status result (order_id=%d sku=%s)", orderInfo.orderId, orderInfo.skuNe).toBillingResult()));
            }
        }, threadPool.getExecutorService()), either -> either.mapLeft(e -> {
            Logger.debug(e.toString());
            return e;
        }), threadPool.getExecutorService());

        return result;
    }

    /**
     * Polls the order behind an access token until it reports a definitive invoice. A fetch
     * failure stops the retries at once. A missing expected invoice, or no final status yet, means
     * another try. When the retries run out, the last reported invoices may still answer the call
     * if an invoice ID was expected.
     */
    @NonNull
    static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> queryInvoiceStatusAsync(@NonNull AccessToken token,
                                                                                                            @Nullable Long expectedInvoiceId,
                                                                                                            boolean createSignatureIfAnonymous,
                                                                                                            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
                                                                                                            @Nullable AsyncRetryScheduler.Canceller retryCanceller,
                                                                                                            @Nullable Supplier<BillingResult> onExhausted,
                                                                                                            @NonNull ThreadPool threadPool) {
        Logger.debug("Requesting invoice status (access_token=%s expected_invoice_id=%s)..", token.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

        // A null policy means the default retry profile.
        AsyncRetryScheduler.RetryPolicy retryPolicy_ = retryPolicy != null ? retryPolicy : AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.getDefault());

        // Invoices reported by the latest query, consulted once the retries run out
        AtomicReference<List<Server.OrderStatusInfo.Invoice>> latestResult = new AtomicReference<>(Collections.emptyList());

        // Each attempt returns either a scheduler action (left), such as try-again or terminate,
        // or the chosen invoice (right). The canceller from the billing flow can abort the loop
        // between attempts.
        CompletableFuture<Either<AsyncRetryScheduler.Failure, Server.OrderStatusInfo.Invoice>> result = AsyncRetryScheduler.run(
                retryPolicy_.withOnExhausted(() -> {
                    Logger.warnD("Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or got stuck in processing (access_token=%s expected_invoice_id=%s)", token.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
                    return OptionalUtils.fold(
                            Optional.ofNullable(onExhausted),
                            Supplier::get,
                            () -> Error.of("Exhausted all attempts to query actual invoice status (token=%s)", token.getToken()).toBillingResult()
                    );
                }),
                retryCanceller,
                () -> {
                    Logger.debug("Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)", token.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

                    // A network or parse failure terminates instead of retrying, so the outcome
                    // becomes a terminated failure, which is never rescued from the last reported
                    // invoices.
                    return FutureUtils.fold(
                            Server.queryOrderStatusAsync(token, createSignatureIfAnonymous, threadPool.getExecutorService()),
                            e -> Either.left(AsyncRetryScheduler.Action.<Server.OrderStatusInfo.Invoice>forTerminate(Error.of("Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'", token.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"), e))),
                            r -> {
                                List<Server.OrderStatusInfo.Invoice> invoices = r.getInvoices();

                                // Saved before any filtering, so exhaustion handling sees every
                                // reported invoice, including ones that do not match the expected
                                // ID.
                                latestResult.set(invoices);

                                // For example, with reported [#5 PROCESSING, #7 DONE] and expected
                                // ID 5, only #5 remains. It is not final yet, so the query runs
                                // again.
                                invoices = invoices.isEmpty()
                                        // No invoices at all are treated as a canceled one with an unknown ID
                                        ? Collections.singletonList(new Server.OrderStatusInfo.Invoice(InvoicesDataResponse.Status.CANCELED, -1L, null))
                                        // When an invoice ID is expected, only that invoice is relevant
                                        : expectedInvoiceId != null
                                            ? (
                                                invoices.stream()
                                                        .filter(i -> i.getInvoiceId() == expectedInvoiceId)
                                                        .collect(Collectors.toList())
                                              )
                                            : invoices;

                                if (expectedInvoiceId != null && invoices.isEmpty()) {
                                    // The expected invoice may show up in a later query, so don't answer from the other invoices yet
                                    Logger.debug("Expected invoice is not in the order status yet, will query again (expected_invoice_id=%d reported_invoices=%d)", expectedInvoiceId, r.getInvoices().size());
                                    return Either.left(AsyncRetryScheduler.Action.forTryAgain());
                                }

                                // For example, from [#3 CANCELED, #4 DONE] the DONE #4 is chosen,
                                // and from [#3 PROCESSING] nothing is chosen, so the loop tries
                                // again.
                                Optional<Server.OrderStatusInfo.Invoice> separatedInvoice = selectDefinitiveInvoice(invoices);
                                // Without a final status, wait on potential order processing
                                if (!separatedInvoice.isPresent() && Logger.isAllowed(LogLevel.DEBUG)) {
                                    Logger.debug("Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)", token.getToken(), invoices.stream().max(INVOICES_BY_RECENCY).map(s -> s.getStatus().toString()).orElse("n/a"));
                                }
                                // An empty choice becomes a try-again action. A present one ends
                                // the retries with that invoice.
                                return Either.ofOptional(separatedInvoice, AsyncRetryScheduler.Action::forTryAgain);
                            },
                            threadPool.getExecutorService()
                    );
                }
        );

        // Only the exhausted kind of failure can still be turned into an invoice. Every other
        // failure becomes a BillingResult.
        return FutureUtils.map(
                result,
                either -> either
                        .flatMapLeft(f -> resolveExhaustedAgainstOrder(f, token, expectedInvoiceId, latestResult.get()))
                        .mapRight(inv -> {
                            Logger.debug("Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)", inv.getStatus(), inv.getCompletedOrderId().orElse(-1L), inv.getInvoiceId(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

                            return inv;
                        }),
                threadPool.getExecutorService()
        );
    }

    /**
     * Rescues an exhausted poll only when an invoice ID was expected and the last query reported
     * at least one invoice. It then answers from the definitive invoice among all reported ones.
     * For example, with expected #8 never appearing and last reported [#7 DONE], it returns #7
     * with a warning. Aborted, terminated and cancelled failures pass through as their own billing
     * results.
     */
    @NonNull
    private static Either<BillingResult, Server.OrderStatusInfo.Invoice> resolveExhaustedAgainstOrder(@NonNull AsyncRetryScheduler.Failure failure,
                                                                                                      @NonNull AccessToken token,
                                                                                                      @Nullable Long expectedInvoiceId,
                                                                                                      @NonNull List<Server.OrderStatusInfo.Invoice> latestInvoices) {
        return failure.fold(
                aborted -> Either.left(failure.toBillingResult()),
                exhausted -> expectedInvoiceId != null && !latestInvoices.isEmpty()
                        ? OptionalUtils.fold(
                                selectDefinitiveInvoice(latestInvoices),
                                invoice -> {
                                    Logger.warn(
                                            "Expected invoice never appeared in the order, answering from every reported invoice instead (access_token=%s expected_invoice_id=%d reported_invoices=%d)",
                                            token.getToken(),
                                            expectedInvoiceId,
                                            latestInvoices.size()
                                    );
                                    return Either.right(invoice);
                                },
                                () -> Either.left(failure.toBillingResult())
                        )
                        : Either.left(failure.toBillingResult()),
                terminated -> Either.left(failure.toBillingResult()),
                cancelled -> Either.left(failure.toBillingResult())
        );
    }

    /**
     * Returns empty when the list is empty or nothing has a final status. For example, [#2 DONE,
     * #9 CANCELED] gives #2, because done ranks above recency.
     */
    @NonNull
    private static Optional<Server.OrderStatusInfo.Invoice> selectDefinitiveInvoice(@NonNull List<Server.OrderStatusInfo.Invoice> invoices) {
        return invoices
                .stream()
                .filter(i -> {
                    // Canceled and finished invoices are final; among them a done one wins, then the most recent one
                    return i.getStatus() == InvoicesDataResponse.Status.CANCELED || i.getStatus().isFinishedStatus();
                })
                .max(INVOICES_BY_OUTCOME_THEN_RECENCY);
    }

    /**
     * A plain volatile read. Callers that act on the value hold the object lock when the decision
     * must not race with a transition.
     */
    @AnyThread
    @NonNull
    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return this.connectionState;
    }

    /**
     * Does not take the lock itself. The sequences that check and then set the state wrap both
     * steps in synchronized(this).
     */
    @AnyThread
    private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Fails immediately when the decoded token has no original order ID. A failed status fetch is
     * logged and reported as a generic validation failure. An order whose status is neither PAID
     * nor DONE gives code 8. Success echoes the purchase token.
     */
    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, String>> validateByOrderStatusAsync(@NonNull ValidateParams params,
                                                                                        @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseToken,
                                                                                        @NonNull BillingConnectionStatePrivonor.IAuthenticated state,
                                                                                        @Nullable StartStopWatch sw) {
        // A purchase is valid once its original order is paid or done
        return Either.ofOptional(
                decodedPurchaseToken.getOriginalOrderId(),
                () -> Error.of("Purchase doesn't have the original order ID associated with it (purchaseToken=%s)", params.getPurchaseToken())
        ).fold(
                e -> FutureUtils.completedAsLeft(e.toBillingResult()),
                orderId -> {
                    // A separate stopwatch times only the order-status request.
                    StartStopWatch validateSw = sw != null ? new StartStopWatch() : null;

                    return FutureUtils.map(state
                            .getStoreManager()
                            .queryOrderStatusAsync(orderId, threadPool.getExecutorService()), either -> {
                        if (validateSw != null) {
                            validateSw.stop("[Validate] Privonor order status", Logger::verbose);
                        }

                        return either.fold(
                                e -> {
                                    Logger.errorD(e);
                                    return Either.left(Error.of("Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken()).toBillingResult());
                                },
                                os -> os.contains(orderStatus -> orderStatus == StoreApi.OrderStatus.PAID || orderStatus == StoreApi.OrderStatus.DONE)
                                        ? Either.right(params.getPurchaseToken())
                                        : Either.left(Error.of("The specified purchase couldn't be validated (sku=%s originalOrderId=%s)", decodedPurchaseToken.getSkuNe(), orderId).toBillingResult(8)));
                    }, threadPool.getExecutorService());
                }
        );
    }

    /**
     * Returns at once. The outcome arrives through stateFuture, which holds one of three things:
     * empty when the client closed during setup (nothing is reported), a wrong-state marker when
     * the client was not Disconnected at the call, or the setup result. A successful result is the
     * Connected state holding a fresh JWT cache.
     */
    @Override
    @AnyThread
    public void startConnection(@NonNull BillingClientStateListener listener) {
        ConfigWithoutIntegration.Common commonConfig = this.getConfig().getCommon();

        // Timing is only recorded when debug is enabled.
        StartStopWatch sw = commonConfig.isDebugEnabled() ? new StartStopWatch() : null;
        CompletableFuture<Optional<Either<WrongConnectionState, Either<BillingResult, IBillingConnectionStatePrivonor>>>> stateFuture = new CompletableFuture<>();

        // The handler is registered before any work starts, so it runs no matter how quickly
        // stateFuture completes.
        FutureUtils.ifCompleted(stateFuture, wrongStateEitherEither -> {
            wrongStateEitherEither.ifPresent(wrongStateEither -> wrongStateEither.voidFold(
                    wse -> {
                        IBillingConnectionState connectionState = wse.connectionState;

                        // Reports based on the state found at the call. Connected answers OK,
                        // Connecting answers ALREADY_CONNECTING, and Closed answers
                        // SERVICE_DISCONNECTED, because a closed client cannot restart. Anything
                        // else gets a wrong-state error.
                        if (connectionState.isConnected()) {
                            Logger.warn("Client is already initialized. No need to re-initialize");
                            this.scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
                        } else if (connectionState.isConnecting()) {
                            Logger.warn("Client is already being initialized");
                            this.scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
                        } else if (connectionState.isClosed()) {
                            Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
                            this.scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
                        } else {
                            Error error = Error.of(
                                    MiscUtils.buildWrongConnectionStateErrorMessage("Client initialization has been attempted while in a", BillingConnectionStatePrivonor.Disconnected.getInstance().toString(), connectionState)
                            );

                            Logger.warn(error.toString());

                            this.scheduleOnMainThread(() -> listener.onBillingSetupFinished(error.toBillingResult()));
                        }
                    },
                    we -> this.scheduleOnMainThread(() -> {
                        if (sw != null) {
                            sw.stop("[StartConnection] Total", Logger::verbose);
                        }

                        // A setup failure calls endConnection, which moves the client to Closed
                        // and shuts the executor down. A new instance is then needed.
                        we.voidFold(
                                l -> {
                                    // Initialization failed, release whatever was set up so far
                                    this.endConnection();
                                    // The listener is told about the failure only after
                                    // endConnection has run.
                                    listener.onBillingSetupFinished(l);
                                },
                                r -> {
                                    // If the client left Connecting while setup ran, for example
                                    // because endConnection closed it, the Connected state is
                                    // discarded. Only a warning is logged and the listener is not
                                    // called.
                                    synchronized (this) {
                                        IBillingConnectionStatePrivonor state = this.getBillingConnectionStateInternal();
                                        if (state.isConnecting()) {
                                            this.setBillingConnectionState(r);
                                            listener.onBillingSetupFinished(BillingResultHelper.OK);

                                            // Unless authentication is deferred, it starts right
                                            // after the listener is told. Its future is stored in
                                            // the state, so the first operation shares it instead
                                            // of starting another.
                                            if (!commonConfig.isDeferredAuthenticationEnabled()) {
                                                this.scheduleOnMainThread(() -> this.authenticateAsync(
                                                        sw != null ? sw_ -> sw_.stop("[StartConnection] Authenticated", Logger::verbose) : null
                                                ));
                                            }
                                        } else {
                                            // The message names Connecting as the expected state
                                            // and includes the state actually found.
                                            Logger.warn(BillingResult.forWrongState("StartConnection", BillingConnectionStatePrivonor.Connecting.getStaticName(), this.getBillingConnectionStateInternal()).toString());
                                        }
                                    }
                                }
                        );
                    })
            ));
        }, this.threadPool.getExecutorService());

        // The lock makes the Disconnected check and the switch to Connecting one step, so two
        // concurrent calls cannot both start setup.
        synchronized (this) {
            IBillingConnectionState state = getBillingConnectionStateInternal();
            // Only a Disconnected client starts setup. Any other state goes straight to the
            // wrong-state branch.
            if (state.isDisconnected()) {
                Logger.verbose("Client has started the initialization process (version: %s)", "3.0.62");

                this.setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());

                // Setup leaves the caller's thread. Its steps hop between the pool and the main
                // thread.
                CompletableFuture.runAsync(() -> {
                    // Re-checked on the worker, since endConnection may have closed the client
                    // before this task ran.
                    synchronized (this) {
                        IBillingConnectionStatePrivonor state_ = this.getBillingConnectionStateInternal();
                        if (state_.isConnecting()) {
                            ConfigWithoutIntegration.Payments paymentsConfig = this.getConfig().getPayments();

                            // An override is applied only when at least one domain is set. For
                            // example, a production domain with no sandbox domain gives a pair of
                            // (domain, empty), and the sandbox keeps its default.
                            Optional<Pair<Optional<String>, Optional<String>>> domainOverrides = Optional.ofNullable(paymentsConfig.getDomainOverrideConfig())
                                    .flatMap(dc -> {
                                        Optional<String> productionDomain = Optional.ofNullable(dc.getProductionDomain());
                                        Optional<String> sandboxDomain = Optional.ofNullable(dc.getSandboxDomain());

                                        return OptionalUtils.of(productionDomain.isPresent() || sandboxDomain.isPresent(), () -> Pair.create(productionDomain, sandboxDomain));
                                    });

                            // Completes once the domain override, if any, has been applied. The
                            // browser setup below waits for it.
                            CompletableFuture<Void> initFuture = new CompletableFuture<>();

                            OptionalUtils.voidFold(
                                    domainOverrides,
                                    d -> {
                                        // XPayments.setCustomDomainConfig runs on the main thread.
                                        // initFuture is completed only afterwards, so later steps
                                        // see the new domains.
                                        this.scheduleOnMainThread(() -> {
                                            // The same domain override is applied to both PayStation versions
                                            PayStationDomainConfig resolvedConfig = PayStationDomainConfig
                                                    .newBuilder()
                                                    .setProductionDomain(d.first.orElse(null))
                                                    .setSandboxDomain(d.second.orElse(null))
                                                    .build();
                                            CustomDomainConfig customDomainConfig = CustomDomainConfig.newBuilder()
                                                    .setDomainConfig(XPayments.PayStationVersion.V3, resolvedConfig)
                                                    .setDomainConfig(XPayments.PayStationVersion.V4, resolvedConfig)
                                                    .build();
                                            XPayments.setCustomDomainConfig(customDomainConfig);

                                            Logger.debug("Applied domain overrides (production=%s sandbox=%s)", d.first.orElse("<default>"), d.second.orElse("<default>"));

                                            initFuture.complete(null);
                                        });
                                    },
                                    () -> {
                                        initFuture.complete(null);
                                    }
                            );

                            // The chain runs in order: domain overrides, then browser providers
                            // and the PayStation cache on the main thread, then the JWT cache and
                            // the Connected state.
                            FutureUtils.ifCompleted(
                                    FutureUtils.map(
                                            FutureUtils.flatMap(initFuture, u -> {
                                                CompletableFuture<Void> result = new CompletableFuture<>();

                                                // Configure the embedded browser providers and warm up the PayStation cache
                                                this.scheduleOnMainThread(() -> {
                                                    try {
                                                        ConfigWithoutIntegration.Payments.Activity activityConfig = paymentsConfig.getActivity();

                                                        // Provider blacklists, weights and the TWA fallback
                                                        // are only configured for the embedded-browser
                                                        // activity config. Other configs leave BrowserUtils
                                                        // untouched.
                                                        if (activityConfig instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) {
                                                            ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser activityConfig_ = (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) activityConfig;

                                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserBlacklistedProviders(activityConfig_.getBlacklistedProviders());
                                                            com.privonor.android.payments.ui.utils.BrowserUtils.setEmbeddedProviderBlacklistEnabled(activityConfig_.isInternalProviderBlacklistEnabled());
                                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserBlacklistedTWAProviders(activityConfig_.getBlacklistedTWAProviders());
                                                            com.privonor.android.payments.ui.utils.BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(activityConfig_.isInternalTWAProviderBlacklistEnabled());
                                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserProviderWeights(activityConfig_.getProviderWeights());
                                                            com.privonor.android.payments.ui.utils.BrowserUtils.setUserFallbackToFirstAvailableTWA(activityConfig_.isFallbackToFirstAvailableTWAProvider());
                                                        }

                                                        // Getting the instance warms up the PayStation cache
                                                        // ahead of the first payment.
                                                        PayStationCache.Companion.getInstance(this.getContext());
                                                        Logger.debug("Initialized PayStation activity cache");
                                                    } catch (Exception e) {
                                                        // A cache or provider setup failure is only logged.
                                                        // The chain still completes, and connection setup
                                                        // continues.
                                                        Logger.warn(e, "Failed to initialize the PayStation cache");
                                                    }

                                                    // Completed on every path, including after an
                                                    // exception, so the chain never stalls here.
                                                    result.complete(null);
                                                });

                                                return result;
                                            }, this.threadPool.getExecutorService()),
                                            // Lastly, create the JWT cache for the connected state
                                            u -> JWTCache.create(this.getContext(), 0, null).mapBoth(Error::toBillingResult, BillingConnectionStatePrivonor.Connected::new),
                                            this.threadPool.getExecutorService()
                                    ),
                                    v -> stateFuture.complete(Optional.of(Either.right(v))),
                                    this.threadPool.getExecutorService()
                            );
                        } else {
                            // When the client has already closed, the result is empty and no
                            // listener call is made. Any other unexpected state reports a
                            // wrong-state error.
                            stateFuture.complete(OptionalUtils.of(!this.getBillingConnectionStateInternal().isClosed(), () -> Either.right(Either.<BillingResult, IBillingConnectionStatePrivonor>left(
                                    BillingResult.forWrongState("Connecting", BillingConnectionStatePrivonor.Connecting.getStaticName(), this.getBillingConnectionStateInternal())
                            ))));
                        }
                    }
                }, threadPool.getExecutorService());
            } else {
                // Carries the state seen at the call, so the handler can choose the right answer
                // for Connected, Connecting or Closed.
                stateFuture.complete(Optional.of(Either.<WrongConnectionState, Either<BillingResult, IBillingConnectionStatePrivonor>>left(new WrongConnectionState(this.connectionState))));
            }
        }
    }

    /**
     * Shuts down the managers held by an authenticated state and the JWT cache of a connected one,
     * then moves to Closed. The executor is shut down on every call, even when the client was
     * already closed or never connected.
     */
    @Override
    @AnyThread
    public void endConnection() {
        ExecutorService executorService;
        synchronized (this) {
            IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
            // Disconnected and Closed have nothing to release, so the state stays as it is.
            if (!state.isClosed() && !state.isDisconnected()) {
                if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                    BillingConnectionStatePrivonor.IAuthenticated state_ = (BillingConnectionStatePrivonor.IAuthenticated) state;
                    state_.getEventManager().ifPresent(PrivonorEventManager::shutdown);
                    Logger.debug("Shutdown the event manager..");
                    state_
                            .getStoreManager()
                            .shutdown();
                    Logger.debug("Shutdown the store manager..");
                }

                // isConnected guards the cast. Authenticated states are expected to pass it too,
                // so their JWT cache is also shut down.
                if (state.isConnected()) {
                    ((BillingConnectionStatePrivonor.IConnected) state).getJWTCache().shutdown();
                }

                this.setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '" + this.getBillingConnectionStateInternal() + "'");
            }
            // Read under the lock, but shutdownNow runs after it is released, so tasks that take
            // the lock can still finish or be interrupted without blocking this call.
            executorService = this.threadPool.getExecutorService();
        }
        executorService.shutdownNow();
    }

    @Override
    @NonNull
    @AnyThread
    public IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    /**
     * A fixed mapping from feature names to results. Only "fff" is reported as supported, the
     * listed names get their specific unsupported result, and any other name gets UNKNOWN_FEATURE.
     */
    @Override
    @AnyThread
    @NonNull
    public BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature) {
        switch (feature) {
            case "jjj":
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            case "ggg":
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            case "bbb":
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            case "priceChangeConfirmation":
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            case "subscriptions":
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            case "subscriptionsUpdate":
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            case "fff":
                return BillingResultHelper.OK;
            default:
                return BillingResultHelper.UNKNOWN_FEATURE;
        }
    }

    /**
     * On a closed client this returns without ever calling the listener. Otherwise it
     * authenticates, fetches the requested SKUs in batches, and assembles the details in request
     * order on the pool. The outcome is posted to the main thread unless the client has closed by
     * then.
     */
    @Override
    @AnyThread
    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                         @NonNull ProductDetailsResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) return;

        final ConfigWithoutIntegration.Common commonConfig = this.getConfig().getCommon();

        final boolean debugEnabled = commonConfig.isDebugEnabled();

        StartStopWatch sw = debugEnabled ? new StartStopWatch() : null;

        // Reports a failure with a null list on the main thread. The closed check happens at
        // delivery time.
        Consumer<Error> splittedErrorListener = e -> {
            Logger.errorD(e);

            this.scheduleOnMainThread(() -> {
                this.getBillingConnectionStateInternal().ifNotClosed(() -> {
                    listener.onProductDetailsResponse(e.toBillingResult(), null);
                });
            });
        };

        // If authentication ends exceptionally, it becomes a left result, so the listener still
        // hears about it.
        FutureUtils.ifCompleted(
                FutureUtils.recoverAsLeft(this.authenticateAsync(sw != null ? s -> s.stop("[QueryProductDetails] Authenticated", Logger::verbose) : null), e -> {
                    Error error = Error.of(e, "Product details query gave up (sku_count=%d)", params.getProductList().size());

                    Logger.errorD(error);
                    return error.toBillingResult();
                }, threadPool.getExecutorService()),
                v -> v.voidFold(
                        result -> this.scheduleOnMainThread(() -> this.getBillingConnectionStateInternal().ifNotClosed(() -> listener.onProductDetailsResponse(result, null))),
                        r -> {
                            // The lock keeps the state from being closed between the check and
                            // reading the store manager.
                            synchronized (this) {
                                IBillingConnectionStatePrivonor connectionState_ = this.getBillingConnectionStateInternal();
                                if (connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                    BillingConnectionStatePrivonor.IAuthenticated connectionState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState_;

                                    // Duplicate IDs collapse into one fetch. Assembly still walks
                                    // the original list, so a duplicated ID appears twice in the
                                    // result. For example, [a, a, b] fetches 2 SKUs and returns 3
                                    // details.
                                    Set<String> joinedProducts = params.getProductList().stream().map(QueryProductDetailsParams.Product::getProductId).collect(Collectors.toSet());
                                    Logger.debug("Fetching virtual items from the server (sku_count=%d)", joinedProducts.size());
                                    FutureUtils.ifCompleted(
                                            fetchVirtualItemsBySkusAsync(connectionState.getStoreManager(), commonConfig, joinedProducts, threadPool, sw != null ? s -> s.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose) : null),
                                            r_ -> {
                                                StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;

                                                // The skip flag turns unavailable products into
                                                // omissions. The two allow flags let bundles and
                                                // virtual currency answer "inapp" requests.
                                                Either<BillingResult, List<ProductDetails>> inputResult = assembleQueryProductDetailsResult(
                                                        params,
                                                        r_,
                                                        commonConfig.isSkipNonExistentProductsOnQuery(),
                                                        commonConfig.isAllowBundlesAsInApp(),
                                                        commonConfig.isAllowVirtualCurrencyAsInApp(),
                                                        i -> productDetailsMemo.getOrBuild(i)
                                                );

                                                if (sw_ != null) {
                                                    sw_.stop("[QueryProductDetails] Assembled product details", Logger::verbose);
                                                }
                                                if (sw != null) {
                                                    sw.stop("[QueryProductDetails] Total", Logger::verbose);
                                                }

                                                // If the client closed while products were being
                                                // fetched, the result is dropped rather than
                                                // delivered.
                                                this.scheduleOnMainThread(() -> this.getBillingConnectionStateInternal().ifNotClosed(() -> inputResult.voidFold(
                                                        e -> listener.onProductDetailsResponse(e, null),
                                                        pd -> listener.onProductDetailsResponse(BillingResultHelper.OK, pd)
                                                )));
                                            },
                                            e -> splittedErrorListener.accept(Error.of(e, "Product details fetch or assembly gave up (sku_count=%d)", joinedProducts.size())),
                                            this.threadPool.getExecutorService()
                                    );
                                } else {
                                    // The wrong-state message is only logged while not closed. The
                                    // listener gets code 6 unless the client is closed when the
                                    // post runs.
                                    connectionState_.ifNotClosed(() -> Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryProductDetails]", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState_)));
                                    this.scheduleOnMainThread(() -> this.getBillingConnectionStateInternal().ifNotClosed(() -> listener.onProductDetailsResponse(BillingResult.create(6, "Failed to create a product details query request"), null)));
                                }
                            }
                        }
                ),
                e -> splittedErrorListener.accept(Error.of(e, "Product details query gave up")),
                threadPool.getExecutorService()
        );
    }

    /**
     * Concurrent calls share one purchase fetch: the first call stores its future in the
     * authenticated state, and later calls wait on that future until it completes and is removed.
     */
    @AnyThread
    @Override
    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params,
                                    @NonNull PurchasesResponseListener listener) {
        // Nothing is reported when the client is already closed.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final boolean debugEnabled = this.getConfig().getCommon().isDebugEnabled();

        StartStopWatch sw = debugEnabled ? new StartStopWatch() : null;

        // flatMapRight skips the purchase fetch when authentication fails and passes the failure
        // straight to the listener.
        FutureUtils.ifCompleted(FutureUtils.flatMapRight(this.authenticateAsync(sw != null ? s -> s.stop("[QueryPurchases] Authenticated", Logger::verbose) : null), v -> {
            synchronized (this) {
                // Validating once again in case the connection state changed meanwhile
                IBillingConnectionState connectionState_ = this.getBillingConnectionStateInternal();
                if (!(connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
                    Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryPurchases]", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState_));

                    connectionState_.ifNotClosed(() -> Logger.errorD(error));
                    return FutureUtils.completedAsLeft(error.toBillingResult());
                }

                BillingConnectionStatePrivonor.IAuthenticated connectionState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState_;

                // A shared pending fetch was started with the first caller's params and retry
                // policy, so a later caller with different params gets that same result.
                CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesFuture = connectionState
                        .getPurchasesQueryFuture()
                        .map(f -> {
                            // A fetch started by an earlier call is still pending, share it
                            Logger.debug("Found a pending purchases fetch request, waiting on it..");
                            return f;
                        })
                        .orElseGet(() -> {
                            // No fetch is pending, start one and remember it in the state
                            Logger.debug("No pending purchases fetch request found, creating a new one..");

                            // Uses the current auth token and the query-purchases retry override,
                            // falling back to the default profile.
                            CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> f_ = connectionState.getPurchaseManager()
                                    .query(
                                            v.authenticatorWithToken.authToken,
                                            params,
                                            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                                    this.getConfig().getCommon().getRetryPolicies(),
                                                    RetryPolicies::getQueryPurchasesRetryProfileOverride,
                                                    RetryProfile::getDefault
                                            ),
                                            threadPool,
                                            sw != null ? s -> s.stop("[QueryPurchases] Fetched purchases", Logger::verbose) : null
                                    );
                            // Stored before the completion handler is attached, so a call arriving
                            // in between finds and shares this fetch.
                            this.setBillingConnectionState(connectionState.withPurchasesQueryFutureI(f_));

                            // Once the fetch finishes, any pending fetch held by the current
                            // authenticated state is cleared, so the next call queries again.
                            FutureUtils.ifCompleted(
                                    f_,
                                    qr -> {
                                        synchronized (this) {
                                            if (this.getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                                // Forget the finished fetch so that later calls start a new one
                                                BillingConnectionStatePrivonor.IAuthenticated latestState = (BillingConnectionStatePrivonor.IAuthenticated) this.getBillingConnectionStateInternal();

                                                latestState
                                                        .getPurchasesQueryFuture()
                                                        .ifPresent(f -> {
                                                            Logger.debug("Removing existing pending purchases fetch request");
                                                            this.setBillingConnectionState(latestState.withPurchasesQueryFutureI(null));
                                                        })
                                                ;
                                            }
                                        }
                                    },
                                    this.threadPool.getExecutorService()
                            );

                            return f_;
                        });

                // Callers only see the purchase list, not the rest of the query result.
                return FutureUtils.mapRight(purchasesFuture, PrivonorPurchaseManager.QueryResult::getPurchases, threadPool.getExecutorService());
            }
        }, threadPool.getExecutorService()), pl -> {
            if (sw != null) {
                sw.stop("[QueryPurchases] Total", Logger::verbose);
            }

            // Delivered on the main thread, and dropped if the client closed in the meantime.
            this.scheduleOnMainThread(() -> this
                    .getBillingConnectionStateInternal()
                    .ifNotClosed(() -> pl.voidFold(
                            e -> listener.onQueryPurchasesResponse(e, null),
                            pl_ -> listener.onQueryPurchasesResponse(
                                    BillingResultHelper.OK,
                                    pl_
                            )
                    ))
            );
        }, threadPool.getExecutorService());
    }

    /**
     * Returns the current auth token, authenticating first if needed. A failure passes its
     * BillingResult with a null token.
     */
    @Override
    @AnyThread
    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback listener) {
        if (this.getBillingConnectionStateInternal().isClosed()) return;

        StartStopWatch sw = this.getConfig().getCommon().isDebugEnabled() ? new StartStopWatch() : null;

        FutureUtils.ifCompleted(
                this.authenticateAsync(sw != null ? s -> s.stop("[GetAuthenticationToken] Authenticated", Logger::verbose) : null),
                v -> this.scheduleOnMainThread(() -> v.voidFold(
                        e -> listener.onAuthenticationTokenReceived(e, null),
                        p -> listener.onAuthenticationTokenReceived(BillingResultHelper.OK, p.authenticatorWithToken.authToken)
                )),
                threadPool.getExecutorService()
        );
    }

    /**
     * Acknowledgement is never supported here. The answer is posted to the main thread even when
     * the client is closed.
     */
    @Override
    @AnyThread
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        this.scheduleOnMainThread(() -> listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED));
    }

    /**
     * Decodes the purchase token and hands it to the purchase manager with the consume retry
     * policy. A parse error or an empty decode fails without a network call. Success echoes the
     * caller's purchase token.
     */
    @Override
    @AnyThread
    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener l) {
        if (getBillingConnectionStateInternal().isClosed()) return;

        final boolean debugEnabled = this.getConfig().getCommon().isDebugEnabled();
        StartStopWatch sw = debugEnabled ? new StartStopWatch() : null;

        FutureUtils.ifCompleted(FutureUtils.flatMapRight(this.authenticateAsync(sw != null ? s -> s.stop("[Consume] Authenticated", Logger::verbose) : null), v -> {
            synchronized (this) {
                IBillingConnectionStatePrivonor connectionState_ = this.getBillingConnectionStateInternal();
                if (connectionState_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                    BillingConnectionStatePrivonor.IAuthenticated connectionState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState_;

                    // A parse failure and an empty decode are kept apart, so each gets its own
                    // error.
                    return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken()).fold(
                            e -> FutureUtils.completedAsLeft(e.toBillingResult()),
                            o -> OptionalUtils.fold(
                                    o,
                                    data -> {
                                        Logger.debug("[Consume] Decoded a purchase token: (%s)", data);

                                        // The current auth token from the authentication result is
                                        // passed along with the decoded token data.
                                        return connectionState.getPurchaseManager().consume(
                                                v.authenticatorWithToken.authToken,
                                                params,
                                                data,
                                                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(this.getConfig().getCommon().getRetryPolicies(), RetryPolicies::getConsumePurchasesRetryProfileOverride, RetryProfile::getDefault),
                                                this.threadPool,
                                                sw != null ? s_ -> s_.stop("[Consume] Purchase manager consumption", Logger::verbose) : null
                                        );
                                    },
                                    () -> FutureUtils.completedAsLeft(Error.of("A valid purchase token is required for consumption").toBillingResult())
                            )
                    );
                } else {
                    // Logged only while not closed. The listener call after this is also skipped
                    // once the client is closed.
                    BillingResult error = BillingResult.forWrongState("Consume", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState_);

                    connectionState_.ifNotClosed(() -> Logger.errorD(error.toString()));
                    return FutureUtils.completedAsLeft(error);
                }
            }
        }, threadPool.getExecutorService()), v -> {
            if (sw != null) {
                sw.stop("[Consume] Total", Logger::verbose);
            }

            this.scheduleOnMainThread(() -> this
                    .getBillingConnectionStateInternal()
                    .ifNotClosed(() -> v.voidFold(
                            e -> l.onConsumeResponse(e, null),
                            o -> l.onConsumeResponse(BillingResultHelper.OK, params.getPurchaseToken())
                    ))
            );
        }, threadPool.getExecutorService());
    }

    /**
     * Accepts restored purchases with a made-up order ID without a server check, and validates all
     * others against the status of their original order. The state is read without the lock.
     */
    @AnyThread
    @Override
    public void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener) {
        if (getBillingConnectionStateInternal().isClosed()) return;

        final boolean debugEnabled = this.getConfig().getCommon().isDebugEnabled();
        StartStopWatch sw = debugEnabled ? new StartStopWatch() : null;

        // A failed authentication skips validation, and its error reaches the listener.
        FutureUtils.ifCompleted(FutureUtils.flatMapRight(this.authenticateAsync(sw != null ? s -> s.stop("[Validate] Authenticated", Logger::verbose) : null), v -> {
            IBillingConnectionStatePrivonor state = this.getBillingConnectionStateInternal();
            if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                BillingConnectionStatePrivonor.IAuthenticated state_ = (BillingConnectionStatePrivonor.IAuthenticated) state;
                // A token that decodes to nothing is turned into an error here, so it takes the
                // same failure path as a parse error.
                return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken()).flatMapRight(o -> Either.ofOptional(o, () -> Error.of("A valid purchase token is required for validation"))).fold(
                        e -> FutureUtils.completedAsLeft(e.toBillingResult()),
                        pt -> {
                            // Restored purchases with a made-up order ID can't be checked against the server
                            if (state_.getPurchaseManager().isRestoredWithMadeUpOrderId(v.authenticatorWithToken.authToken, pt)) {
                                Logger.debug("[Validate] Accepted a restored purchase without a server check (sku=%s)", pt.getSkuNe());
                                return FutureUtils.completedAsRight(params.getPurchaseToken());
                            } else {
                                return this.validateByOrderStatusAsync(params, pt, state_, sw);
                            }
                        }
                );
            } else {
                // Any state other than authenticated, for example one that fell back to Connected,
                // fails with a wrong-state result.
                return FutureUtils.completedAsLeft(BillingResult.forWrongState("Validate", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state));
            }
        }, threadPool.getExecutorService()), v -> {
            if (sw != null) {
                sw.stop("[Validate] Total", Logger::verbose);
            }

            this.scheduleOnMainThread(() -> this
                    .getBillingConnectionStateInternal()
                    .ifNotClosed(() -> v.voidFold(
                            e -> listener.onValidateResponse(e, null),
                            st -> listener.onValidateResponse(BillingResultHelper.OK, st)
                    ))
            );
        }, threadPool.getExecutorService());
    }

    /**
     * Starts a payment flow for an already issued payment token
     *
     * @param activity the Payments SDK will need an android activity to launch an Android Activity
     * @param params   parameters to open the PayStation
     * @return a BillingResult, mostly used as an immediate input validation; this value does NOT represent a result of the payment itself
     */
    @Override
    @NonNull
    @UiThread
    public BillingResult launchBillingFlow(@NonNull Activity activity,
                                           @NonNull BillingFlowTokenParams params) {
        // Returns OK as soon as the flow is scheduled. The payment outcome only arrives through
        // onPurchasesUpdated and the configured event listeners.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        final ConfigWithoutIntegration.Common commonConfig = this.getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = this.getConfig().getPayments();
        ConfigWithoutIntegration.Payments.EventListeners listeners = paymentsConfig.getEventListeners();

        final boolean debugEnabled = commonConfig.isDebugEnabled();
        final StartStopWatch sw = debugEnabled ? new StartStopWatch() : null;

        boolean sandbox = commonConfig.isSandboxEnabled();
        String token = params.getPaymentToken();

        Logger.debug("[LaunchBillingFlow] Sandbox: " + sandbox + " Token: " + StringUtils.obfuscateForRelease(token));

        Supplier<Error> canceledError = () -> Error.of("Payment flow using token has been cancelled (token=%s)", token);

        BillingFlowCanceller canceller_ = params.getCanceller();
        // A flow cancelled before it started returns code 1 immediately, and no authentication or
        // PayStation launch happens.
        if (canceller_ != null && canceller_.isCancelled()) {
            return canceledError.get().toBillingResult(1);
        }

        // Bridges the flow canceller to the retry scheduler's canceller, so cancelling later stops
        // the invoice polling.
        AsyncRetryScheduler.Canceller canceller = Optional.ofNullable(canceller_)
                .map(c -> {
                    AsyncRetryScheduler.Canceller canceller__ = new AsyncRetryScheduler.Canceller();
                    canceller_.setCallback(canceller__::cancel);
                    return canceller__;
                })
                .orElse(null);

        // In this flow a success always carries an empty purchase list, because no order info
        // exists to build purchases from.
        CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> future = new CompletableFuture<>();
        Consumer<Error> completeError = e -> {
            Logger.errorD(e);
            FutureUtils.completeAsLeft(future, e.toBillingResult());
        };

        // Exceptional authentication becomes a left result. The launch itself then runs on the
        // main thread.
        FutureUtils.ifCompleted(
                FutureUtils.recoverAsLeft(this.authenticateAsync(sw != null ? s -> s.stop("[LaunchBillingFlow] Authenticated", Logger::verbose) : null), e -> {
                    Error error = Error.of(e, "Payment flow could not authenticate (token=%s)", StringUtils.obfuscateForRelease(token));

                    Logger.errorD(error);
                    return error.toBillingResult();
                }, threadPool.getExecutorService()),
                v -> this.scheduleOnMainThread(() -> {
                    try {
                        v.voidFold(
                                e -> FutureUtils.completeAsLeft(future, e),
                                p -> {
                                    Logger.debug("[LaunchBillingFlow] Warming up the payments module..");

                                    try {
                                        // Builds a throwaway intent with a placeholder token to
                                        // warm up the payments module. The intent is never
                                        // started, and any exception is ignored.
                                        new XPayments.IntentBuilder(activity)
                                                .accessToken(new AccessToken("dummy"))
                                                .isSandbox(sandbox)
                                                .setPayStationClosedCallback(b -> {
                                                })
                                                .build();
                                    } catch (Exception ignored) {
                                    }

                                    IBillingConnectionStatePrivonor connectionState_ = this.getBillingConnectionStateInternal();
                                    // Checked on the main thread just before launching, since
                                    // authentication may have succeeded while the client was
                                    // closing.
                                    if (connectionState_.isAuthenticated()) {
                                        AccessToken accessToken = new AccessToken(params.getPaymentToken());

                                        ConfigWithoutIntegration.Payments.Activity activityConfig = ActivityUtils.adjustForOptimalActivity(activity, paymentsConfig.getActivity());

                                        // Report loading as done once the page has finished, failed or been aborted
                                        Optional<NavigationEventManager.IEventListener> loadedListener = Optional
                                                .ofNullable(listeners)
                                                .flatMap(ls -> Optional.ofNullable(ls.getLoadedListener()))
                                                .map(cb -> e -> {
                                                    if (e instanceof NavigationEvent.LoadingFinished || e instanceof NavigationEvent.LoadingFailed || e instanceof NavigationEvent.LoadingAborted) {
                                                        this.scheduleOnMainThread(cb::onLoaded);
                                                    }
                                                });

                                        // A random nonce is registered before PayStation opens.
                                        // Every exit path unregisters it together with the loaded
                                        // listener.
                                        String pfrNonce = UUID.randomUUID().toString();

                                        // Unregisters the PFR nonce and the loaded listener, then reports the error
                                        Consumer<Error> completeError_ = e -> {
                                            PaymentFlowRegistry.unregisterPayment(pfrNonce);
                                            loadedListener.ifPresent(NavigationEventManager::removeListener);
                                            completeError.accept(e);
                                        };

                                        // The NON_TAGGED kind is used here, as opposed to TAGGED
                                        // in the SKU-based flow.
                                        PaymentFlowRegistry.registerPayment(pfrNonce, PaymentFlowRegistry.NonceType.NON_TAGGED);

                                        // PayStation is started for a result from the proxy
                                        // activity instead of the caller's activity.
                                        ProxyActivity.open(activity, proxyActivity -> {
                                            try {
                                                Logger.debug("[LaunchBillingFlow] Opening PayStation (activity=%s)", activityConfig);
                                                loadedListener.ifPresent(NavigationEventManager::addListener);

                                                proxyActivity.startActivityForResult(new XPayments.IntentBuilder(proxyActivity)
                                                        .accessToken(accessToken)
                                                        .isSandbox(sandbox)
                                                        .setPayStationClosedCallback(isPaymentSuccessful -> {
                                                            // PayStation closing without success counts as a
                                                            // user cancellation, and no invoice query is made.
                                                            if (!isPaymentSuccessful) {
                                                                PaymentFlowRegistry.unregisterPayment(pfrNonce);
                                                                loadedListener.ifPresent(NavigationEventManager::removeListener);
                                                                FutureUtils.completeAsLeft(future, BillingResultHelper.USER_CANCELED);
                                                                return;
                                                            }

                                                            // Polls with no expected invoice, asks for a
                                                            // signature for anonymous orders, and uses the
                                                            // default retry profile with the flow's canceller.
                                                            FutureUtils.ifCompleted(
                                                                    queryInvoiceStatusAsync(accessToken, null, true, null, canceller, null, threadPool),
                                                                    either -> {
                                                                        PaymentFlowRegistry.unregisterPayment(pfrNonce);
                                                                        loadedListener.ifPresent(NavigationEventManager::removeListener);

                                                                        either.voidFold(
                                                                                result -> FutureUtils.completeAsLeft(future, result),
                                                                                invoice -> {
                                                                                    // Only DONE counts as a success. Any other
                                                                                    // definitive status is reported as a user
                                                                                    // cancellation.
                                                                                    if (invoice.getStatus() == InvoicesDataResponse.Status.DONE) {
                                                                                        FutureUtils.completeAsRight(future, Pair.create(invoice, Collections.<Purchase>emptyList()));
                                                                                    } else {
                                                                                        FutureUtils.completeAsLeft(future, BillingResultHelper.USER_CANCELED);
                                                                                    }
                                                                                }
                                                                        );
                                                                    },
                                                                    threadPool.getExecutorService()
                                                            );
                                                        })
                                                        .build(), RC_PRIVONOR_PAYMENT);
                                            } catch (Exception e) {
                                                completeError_.accept(Error.of(e, "Payment flow could not open PayStation (token=%s)", StringUtils.obfuscateForRelease(token)));
                                            }
                                        });
                                    } else {
                                        BillingResult error = BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState_);
                                        FutureUtils.completeAsLeft(future, error);
                                    }
                                }
                        );
                    } catch (Throwable th) {
                        // Catches anything thrown while setting up the launch on the main thread,
                        // so the future still completes.
                        completeError.accept(Error.of(th, "Payment flow could not be set up (token=%s)", StringUtils.obfuscateForRelease(token)));
                    }
                }),
                threadPool.getExecutorService()
        );

        // The final handler on the pool reports the outcome on the main thread, unless the client
        // has closed.
        FutureUtils.ifCompleted(future, v -> {
            if (sw != null) {
                sw.stop("[LaunchBillingFlow] Total", Logger::verbose);
            }

            this.scheduleOnMainThread(() -> this
                    .getBillingConnectionStateInternal()
                    .ifNotClosed(() -> v.voidFold(
                            e -> {
                                // The reference comparison swaps the shared USER_CANCELED constant
                                // for a message that names the token, keeping the same response
                                // code.
                                BillingResult result = e == BillingResultHelper.USER_CANCELED
                                        ? canceledError.get().toBillingResult(e.getResponseCode())
                                        : e;

                                this.getListener().onPurchasesUpdated(result, null);

                                // Results with code 1 also notify the cancelled listener.
                                if (e.getResponseCode() == 1 && listeners != null && listeners.getCancelledListener() != null) {
                                    listeners.getCancelledListener().onCancelled();
                                }
                            },
                            pair -> {
                                List<Purchase> pl = pair.second;
                                // This flow only yields an empty list, so a success is logged and
                                // then reported through the completed listener instead of
                                // onPurchasesUpdated.
                                if (!pl.isEmpty()) {
                                    this.getListener().onPurchasesUpdated(BillingResultHelper.OK, pl);
                                } else {
                                    Logger.info("[LaunchBillingFlow] Payment was successful, the result came without a valid order ID and will likely be handled on the developer's backend (invoice_id=%d)", pair.first.getInvoiceId());
                                }

                                if (listeners != null && listeners.getCompletedListener() != null) {
                                    listeners.getCompletedListener().onCompleted();
                                }
                            }
                    ))
            );
        }, threadPool.getExecutorService());

        // OK only means the flow was scheduled.
        return BillingResultHelper.OK;
    }

    /**
     * Starts the specified payment flow
     * <p>
     * A note -- this request has to be made from the Activity's thread
     *
     * @param activity the Payments SDK will need an android activity to launch an Android Activity
     * @param params   parameters to open the PayStation
     * @return a BillingResult, mostly used as an immediate input validation; this value does NOT represent a result of the payment itself
     */
    @Override
    @NonNull
    @UiThread
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        // Validates synchronously and returns early for a closed client, an empty or multi-item
        // list, direct virtual currency, or a cancellation that already happened. It then
        // authenticates, creates an order with retries, opens PayStation on the main thread and
        // polls the order. The result reaches onPurchasesUpdated with the SKU added to errors.
        if (getBillingConnectionStateInternal().isClosed()) {
            return BillingResultHelper.SERVICE_DISCONNECTED;
        }

        List<BillingFlowParams.ProductDetailsParams> pdpList = params.productDetailsParamsList;

        // Exactly one product is required. Zero and more than one each get their own result.
        if (pdpList.isEmpty()) {
            return BillingResultHelper.EMPTY_SKU_LIST;
        } else if (pdpList.size() > 1) {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }

        final ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();

        final boolean debugEnabled = commonConfig.isDebugEnabled();
        final StartStopWatch sw = debugEnabled ? new StartStopWatch() : null;

        boolean sandbox = commonConfig.isSandboxEnabled();
        // Only the first and only entry is used from here on.
        ProductDetails product = pdpList.get(0).getProductDetails();

        // Direct virtual currency purchases are not allowed -- users must purchase currency packs (bundles) that grant virtual currency instead
        if ("virtual_currency".equals(product.getProductType())) {
            Logger.warn("[LaunchBillingFlow] Rejecting a direct virtual currency purchase (sku=%s); use virtual currency package (a currency bundle) instead.", product.getProductId());
            return BillingResultHelper.VIRTUAL_CURRENCY_NOT_PURCHASABLE;
        }

        // The offer details are only read when debug logging would print them.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Optional<ProductDetails.OneTimePurchaseOfferDetails> offerDetails = Optional.ofNullable(product.getOneTimePurchaseOfferDetails());

            Logger.debug(
                    "[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
                    sandbox,
                    product.getProductId(),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice).orElse("n/a"),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode).orElse("n/a"),
                    offerDetails.map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros).map(String::valueOf).orElse("n/a")
            );
        }

        Supplier<Error> canceledError = () -> Error.of("Payment flow has been cancelled (sku=%s)", product.getProductId());

        BillingFlowCanceller canceller_ = params.getCanceller();
        // A flow cancelled before it started returns code 1 at once, with a message that names the
        // SKU.
        if (canceller_ != null && canceller_.isCancelled()) {
            return canceledError.get().toBillingResult(1);
        }

        // Cancelling through this bridge stops both the order-creation retries and the status
        // polling.
        AsyncRetryScheduler.Canceller canceller = Optional.ofNullable(canceller_)
                .map(c -> {
                    AsyncRetryScheduler.Canceller canceller__ = new AsyncRetryScheduler.Canceller();
                    canceller_.setCallback(canceller__::cancel);
                    return canceller__;
                })
                .orElse(null);
        // Created before the order so that createOrderAsync can add it to the default return URL.
        // The same nonce is registered just before PayStation opens.
        String pfrNonce = UUID.randomUUID().toString();

        ConfigWithoutIntegration.Payments.EventListeners listeners = paymentsConfig.getEventListeners();

        // A success always holds a present list. The Optional type allows an empty outcome, which
        // is then delivered without any call.
        CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> future = new CompletableFuture<>();
        Consumer<Error> completeError = e -> {
            Logger.errorD(e);
            FutureUtils.completeAsLeft(future, e.toBillingResult());
        };

        // Each retry builds a fresh request and creates a new order.
        CompletableFuture<Either<BillingResult, OrderInfo>> orderFuture = FutureUtils.recoverAsLeft(FutureUtils.flatMapRight(this.authenticateAsync(sw != null ? s -> s.stop("[LaunchBillingFlow] Authenticated", Logger::verbose) : null), v -> {
            IBillingConnectionState state = this.getBillingConnectionStateInternal();
            if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                BillingConnectionStatePrivonor.IAuthenticated state_ = (BillingConnectionStatePrivonor.IAuthenticated) state;

                // The activity config is adjusted for this activity before the order is created,
                // so the requested browser type matches how PayStation will open.
                ConfigWithoutIntegration.Payments.Activity activityConfig = ActivityUtils.adjustForOptimalActivity(activity, paymentsConfig.getActivity());

                BillingFlowParams.ProductDetailsParams pdp = pdpList.get(0);

                // Uses the create-order retry override when configured and the default profile
                // otherwise.
                return FutureUtils.runWithRetry(
                        () -> createOrderAsync(
                                params,
                                pdp,
                                pdp.getQuantity(),
                                this.getContext(),
                                v.authenticatorWithToken,
                                commonConfig,
                                paymentsConfig,
                                activityConfig,
                                state_.getStoreManager(),
                                this.threadPool,
                                pfrNonce,
                                sw != null ? s -> s.stop("[LaunchBillingFlow] Formed an order", Logger::verbose) : null
                        ),
                        AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                commonConfig.getRetryPolicies(),
                                RetryPolicies::getCreateOrderRetryProfileOverride,
                                RetryProfile::getDefault
                        ),
                        canceller,
                        threadPool.getExecutorService()
                );
            } else {
                BillingResult error = BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state);
                state.ifNotClosed(() -> Logger.errorD(error.toString()));
                return FutureUtils.completedAsLeft(
                        error
                );
            }
        }, threadPool.getExecutorService()), e -> {
            Error error = Error.of(e, "Payment flow could not create its order (sku=%s)", product.getProductId());

            Logger.errorD(error);
            return error.toBillingResult();
        }, threadPool.getExecutorService());

        // The launch runs on the main thread after the order exists. A failed order completes the
        // future with its error.
        FutureUtils.ifCompleted(orderFuture, v -> this.scheduleOnMainThread(() -> {
            try {
                v.voidFold(
                        e -> FutureUtils.completeAsLeft(future, e),
                        oi -> {
                            Logger.debug("Created an order for a product (sku=%s order_id=%d access_token=%s)", oi.skuNe, oi.orderId, oi.accessToken);

                            IBillingConnectionStatePrivonor connectionState_ = this.getBillingConnectionStateInternal();
                            // Checked again on the main thread, since the client may have closed
                            // while the order was being created.
                            if (connectionState_.isAuthenticated()) {
                                BillingConnectionStatePrivonor.IAuthenticated connectionState = (BillingConnectionStatePrivonor.IAuthenticated) connectionState_;

                                PrivonorStoreManager storeManager = connectionState.getStoreManager();

                                // Report loading as done once the page has finished, failed or been aborted
                                Optional<NavigationEventManager.IEventListener> loadedListener = Optional
                                        .ofNullable(listeners)
                                        .flatMap(ls -> Optional.ofNullable(ls.getLoadedListener()))
                                        .map(cb -> e -> {
                                            if (e instanceof NavigationEvent.LoadingFinished || e instanceof NavigationEvent.LoadingFailed || e instanceof NavigationEvent.LoadingAborted) {
                                                this.scheduleOnMainThread(cb::onLoaded);
                                            }
                                        });

                                // Unregisters the PFR nonce and the loaded listener, then reports the error
                                Consumer<Error> completeError_ = e -> {
                                    PaymentFlowRegistry.unregisterPayment(pfrNonce);
                                    loadedListener.ifPresent(NavigationEventManager::removeListener);
                                    completeError.accept(e);
                                };

                                // Registered right before opening. The unregister steps in the
                                // close callback, the error handler and the query handler undo it
                                // on every exit.
                                PaymentFlowRegistry.registerPayment(pfrNonce, PaymentFlowRegistry.NonceType.TAGGED);

                                ProxyActivity.open(activity, proxyActivity -> {
                                    try {
                                        loadedListener.ifPresent(NavigationEventManager::addListener);

                                        // The order's own access token opens PayStation, tying the
                                        // payment to the created order.
                                        proxyActivity.startActivityForResult(new XPayments.IntentBuilder(proxyActivity)
                                                .accessToken(oi.accessToken)
                                                .isSandbox(sandbox)
                                                .setPayStationClosedCallback(isPaymentSuccessful -> {
                                                    if (!isPaymentSuccessful) {
                                                        PaymentFlowRegistry.unregisterPayment(pfrNonce);
                                                        loadedListener.ifPresent(NavigationEventManager::removeListener);
                                                        FutureUtils.completeAsLeft(future, BillingResultHelper.USER_CANCELED);
                                                        return;
                                                    }

                                                    // Disambiguation is on, so a real non-done invoice
                                                    // fails with code 6 and a cancellation gives code 1.
                                                    // A failed bundle lookup is turned into none, and
                                                    // the order then yields a single purchase of the
                                                    // bundle SKU.
                                                    FutureUtils.ifCompleted(
                                                            queryOrderStatusAsync(
                                                                    oi,
                                                                    null,
                                                                    true,
                                                                    true,
                                                                    sku -> FutureUtils.map(
                                                                            resolveBundleContentsAsync(storeManager, commonConfig, sku, threadPool),
                                                                            either -> either.fold(error -> Maybe.<ProductDetails.BundleDetails>none(), bundleDetails -> bundleDetails),
                                                                            threadPool.getExecutorService()
                                                                    ),
                                                                    null,
                                                                    canceller,
                                                                    threadPool
                                                            ),
                                                            either -> {
                                                                // Cleanup runs before the future completes, whether
                                                                // the query succeeded or not.
                                                                PaymentFlowRegistry.unregisterPayment(pfrNonce);
                                                                loadedListener.ifPresent(NavigationEventManager::removeListener);

                                                                either.voidFold(
                                                                        result -> FutureUtils.completeAsLeft(future, result),
                                                                        pl -> FutureUtils.completeAsRight(future, Optional.of(pl))
                                                                );
                                                            },
                                                            threadPool.getExecutorService()
                                                    );
                                                })
                                                .build(), RC_PRIVONOR_PAYMENT);
                                    } catch (Exception e) {
                                        completeError_.accept(Error.of(e, "Payment flow could not open PayStation (sku=%s)", oi.skuNe));
                                    }
                                });
                            } else {
                                BillingResult error = BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState_);
                                FutureUtils.completeAsLeft(future, error);
                            }
                        }
                );
            } catch (Throwable th) {
                completeError.accept(Error.of(th, "Payment flow could not be set up (sku=%s)", product.getProductId()));
            }
        }), threadPool.getExecutorService());

        FutureUtils.ifCompleted(future, v -> {
            if (sw != null) {
                sw.stop("[LaunchBillingFlow] Total", Logger::verbose);
            }

            this.scheduleOnMainThread(() -> this
                    .getBillingConnectionStateInternal()
                    .ifNotClosed(() -> v.voidFold(
                            e -> {
                                // The reference comparison swaps the shared USER_CANCELED constant
                                // for a message that names the SKU, keeping its response code.
                                BillingResult result = e == BillingResultHelper.USER_CANCELED
                                        ? canceledError.get().toBillingResult(e.getResponseCode())
                                        : e;

                                // withSkuContext adds the SKU once to errors that do not already
                                // mention it.
                                this.getListener().onPurchasesUpdated(withSkuContext(result, product.getProductId()), null);

                                // Results with code 1 also notify the cancelled listener.
                                if (e.getResponseCode() == 1 && listeners != null && listeners.getCancelledListener() != null) {
                                    listeners.getCancelledListener().onCancelled();
                                }
                            },
                            pl -> pl.ifPresent(pl_ -> {
                                this.getListener().onPurchasesUpdated(BillingResultHelper.OK, pl_);

                                if (listeners != null && listeners.getCompletedListener() != null) {
                                    listeners.getCompletedListener().onCompleted();
                                }
                            })
                    ))
            );
        }, threadPool.getExecutorService());

        // OK only means the flow was scheduled.
        return BillingResultHelper.OK;
    }

    /**
     * Always answers NOT_SUPPORTED with a null config, even when the client is closed.
     */
    @Override
    @AnyThread
    public void getBillingConfigAsync(@NonNull GetBillingConfigParams params,
                                      @NonNull BillingConfigResponseListener listener) {
        this.scheduleOnMainThread(() -> listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Purchase history is never supported. The answer is posted on the main thread without a state
     * check.
     */
    @Override
    @AnyThread
    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params, @NonNull PurchaseHistoryResponseListener listener) {
        this.scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    /**
     * Holds the state that made startConnection refuse to start, so its handler can pick the
     * answer to report.
     */
    private static final class WrongConnectionState {
        @NonNull
        final IBillingConnectionState connectionState;

        WrongConnectionState(@NonNull IBillingConnectionState connectionState) {
            this.connectionState = connectionState;
        }
    }

    /**
     * One granted item from a flattened bundle. Its quantity already includes every enclosing
     * bundle's quantity and the ordered quantity.
     */
    private static final class BundleContentLeaf {
        @NonNull
        private final String sku;
        private final int quantity;

        BundleContentLeaf(@NonNull String sku, int quantity) {
            this.sku = sku;
            this.quantity = quantity;
        }
    }

    /**
     * The custom parameter keys that makeCustomParameters fills from the config and the flow
     * params.
     */
    static final class CustomParams {
        @NonNull
        static final String CUSTOM_USER_ID = "custom_user_id";
        @NonNull
        static final String CUSTOM_PAYLOAD = "custom_payload";
        @NonNull
        static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        @NonNull
        static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
        @NonNull
        static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
        @NonNull
        static final String CUSTOM_TRACKING_ID = "custom_tid";
        @NonNull
        static final String CUSTOM_ID = "custom_id";

        // Maps each reserved custom parameter key to the setter that fills it
        @NonNull
        public static final Map<String, String> RESERVED_KEY_SETTERS;

        static {
            // A LinkedHashMap keeps the keys in insertion order. The map is then wrapped as
            // unmodifiable.
            Map<String, String> reservedKeySetters = new LinkedHashMap<>();
            reservedKeySetters.put(CUSTOM_USER_ID, "Config.Payments.withCustomUserId");
            reservedKeySetters.put(CUSTOM_PAYLOAD, "BillingFlowParams.Builder.setDeveloperPayload");
            reservedKeySetters.put(CUSTOM_OBFUSCATED_ACCOUNT_ID, "BillingFlowParams.Builder.setObfuscatedAccountId");
            reservedKeySetters.put(CUSTOM_OBFUSCATED_PROFILE_ID, "BillingFlowParams.Builder.setObfuscatedProfileId");
            reservedKeySetters.put(CUSTOM_EXTERNAL_TRANSACTION_ID, "BillingFlowParams.Builder.setExternalTransactionId");
            reservedKeySetters.put(CUSTOM_TRACKING_ID, "BillingFlowParams.Builder.setTrackingId");
            reservedKeySetters.put(CUSTOM_ID, "Config.Payments.withAttributionUserId");
            RESERVED_KEY_SETTERS = Collections.unmodifiableMap(reservedKeySetters);
        }
    }

    /**
     * Null or blank values are skipped, and the tracking ID is added when present. The caller's
     * customParameters are applied last, so they can replace reserved keys. For example, a
     * developer payload of "p" with customParameters {custom_payload: "x"} sends "x".
     */
    @NonNull
    static Map<String, String> makeCustomParameters(@NonNull ConfigWithoutIntegration.Payments paymentsConfig,
                                                    @NonNull BillingFlowParams params,
                                                    @Nullable StoreApi.TrackingId trackingId) {
        Map<String, String> result = new LinkedHashMap<>();

        // of2 yields none for a null or blank value, so empty settings never create keys.
        NonEmptyString.of2(paymentsConfig.getCustomUserId()).ifSome(p -> result.put(CustomParams.CUSTOM_USER_ID, p.getString()));
        NonEmptyString.of2(paymentsConfig.getAttributionUserId()).ifSome(p -> result.put(CustomParams.CUSTOM_ID, p.getString()));
        NonEmptyString.of2(params.developerPayload).ifSome(p -> result.put(CustomParams.CUSTOM_PAYLOAD, p.getString()));
        NonEmptyString.of2(params.obfuscatedAccountId).ifSome(p -> result.put(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID, p.getString()));
        NonEmptyString.of2(params.obfuscatedProfileId).ifSome(p -> result.put(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID, p.getString()));
        NonEmptyString.of2(params.externalTransactionId).ifSome(p -> result.put(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID, p.getString()));
        // Errors for the TrackingId are already logged
        if (trackingId != null) {
            // A tracking ID that failed to parse arrives as null and is left out.
            result.put(CustomParams.CUSTOM_TRACKING_ID, trackingId.getValue());
        }

        // BillingFlowParams.customParameters should be applied last in order to make sure none of the above methods could be used to overwrite any explicitly input custom parameters
        result.putAll(params.customParameters);

        // The result is a new mutable map, ordered from the config values through the flow values
        // to the caller's parameters.
        return result;
    }

    /**
     * A return URI together with whether it is the default app URI. Only internal URIs get the
     * flow nonce added in createOrderAsync.
     */
    static final class RedirectUrl {
        @NonNull
        private final Uri uri;
        private final boolean internal;

        private RedirectUrl(@NonNull Uri uri, boolean internal) {
            this.uri = uri;
            this.internal = internal;
        }

        @NonNull
        static RedirectUrl forCustom(@NonNull Uri uri) {
            return new RedirectUrl(uri, false);
        }

        @NonNull
        static RedirectUrl forInternal(@NonNull Uri uri) {
            return new RedirectUrl(uri, true);
        }

        @NonNull
        Uri getUri() {
            return this.uri;
        }

        boolean isInternal() {
            return this.internal;
        }
    }

    @NonNull
    static RedirectUrl makePaymentRedirectUrl(@NonNull Context context,
                                              @NonNull ConfigWithoutIntegration.Payments paymentsConfig) {
        String internalHost = "xpayment." + context.getPackageName();
        Uri configUri = Maybe.ofNullable(paymentsConfig.getRedirectUri()).orElseGet(() -> Uri.parse("app://" + internalHost));

        // Only the default app://xpayment.<package> URI counts as internal
        if ("app".equals(configUri.getScheme()) && internalHost.equals(configUri.getHost())) {
            return RedirectUrl.forInternal(configUri);
        } else {
            return RedirectUrl.forCustom(configUri);
        }
    }

    /**
     * Initializes the Privonor IAP subsystem
     */
    @AnyThread
    @NonNull
    private static Either<BillingResult, AuthPayload> initPrivonor(@NonNull AuthPayload.WithNewToken auth,
                                                                 @NonNull ConfigWithoutIntegration.Analytics analyticsConfig,
                                                                 @Nullable Consumer<StartStopWatch> sw) {
        // A stopwatch is created only when a timing callback is given. That callback receives it
        // after analytics are set up.
        StartStopWatch initSw = sw != null ? new StartStopWatch() : null;

        try {
            // A failure here makes the whole authentication fail, even though the token was
            // issued.
            initPrivonorAnalytics(analyticsConfig);
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult());
        }

        Logger.verbose("Initialized Privonor subsystems.");

        if (sw != null) {
            sw.accept(initSw);
        }
        return Either.right(auth);
    }

    /**
     * Passes the SDK and game engine analytics info to the login and payments modules
     */
    private static void initPrivonorAnalytics(@NonNull ConfigWithoutIntegration.Analytics analyticsConfig) {
        PrivonorApiAnalytics storeAnalytics = makeStoreAnalytics(analyticsConfig);

        // The same four values are pushed into both the login and the payments analytics
        // utilities.
        String sdk = storeAnalytics.getSdk();
        String sdkVersion = storeAnalytics.getSdkVersion();
        String gameEngine = storeAnalytics.getGameEngine();
        String gameEngineVersion = storeAnalytics.getGameEngineVersion();

        // Account
        AnalyticsUtils.setSdk(sdk);
        AnalyticsUtils.setSdkVersion(sdkVersion);
        AnalyticsUtils.setGameEngine(gameEngine);
        AnalyticsUtils.setGameEngineVersion(gameEngineVersion);

        // Pay Station
        com.privonor.android.payments.util.AnalyticsUtils.setSdk(sdk);
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion(sdkVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }

    /**
     * Flattens nested bundle contents depth first, in order. A node that is not a bundle, or a
     * bundle with no contents, becomes a leaf under its own SKU. For example, [2x A, 1x bundle{3x
     * B}] with a reference quantity of 2 gives A 4 and B 6.
     */
    @NonNull
    private static List<BundleContentLeaf> flattenBundleContents(@NonNull List<ProductDetails.ContentItem> content,
                                                                 int referenceQuantity) {
        List<BundleContentLeaf> result = new ArrayList<>();

        for (ProductDetails.ContentItem node : content) {
            // Each level multiplies by the quantity of its parent path.
            int nodeReferenceQuantity = node.getQuantity() * referenceQuantity;

            // A bundle with no listed contents is granted as its own SKU instead of disappearing.
            if (node.getType() != ProductDetails.ContentItem.Type.BUNDLE || node.getContents().isEmpty()) {
                result.add(new BundleContentLeaf(node.getSku(), nodeReferenceQuantity));
            } else {
                result.addAll(flattenBundleContents(node.getContents(), nodeReferenceQuantity));
            }
        }

        return result;
    }

    /**
     * A missing game engine or engine version is sent as an empty string instead of null.
     */
    @NonNull
    private static PrivonorApiAnalytics makeStoreAnalytics(@NonNull ConfigWithoutIntegration.Analytics analyticsConfig) {
        PrivonorApiAnalytics result = PrivonorApiAnalytics
                .of("mobile")
                .withSdkVersion("3.0.62")
                .withGameEngine(Optional.ofNullable(analyticsConfig.getGameEngine()).orElse(""))
                .withGameEngineVersion(Optional.ofNullable(analyticsConfig.getGameEngineVersion()).orElse(""));

        return result;
    }
}
