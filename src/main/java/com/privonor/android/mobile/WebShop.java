/*
 * Starts a web shop purchase by opening a URL built from WebShopParams, with user, SKU, redirect
 * and tracking query parameters plus an optional purchase country. Both entry points end in the
 * params overload. That overload validates the fields in a fixed order, builds the parameter list,
 * calls WebUtils.openUrl and collects any outcome in a single future. The callback is posted to
 * the main thread, with the Unit result mapped to a null Void.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The class that is responsible for Privonor SDK WebShop.
 */
public final class WebShop {

    public interface ILaunchBillingFlowCallback {

        void onLaunchBillingFlow(@NonNull final Either<Error, Void> result);

    }

    @AnyThread
    public static void launchBillingFlow(
        @NonNull final Context context,
        @NonNull final String url,
        @NonNull final String sku,
        @NonNull final String userId,
        @NonNull final String redirectUrl,
        @NonNull final ILaunchBillingFlowCallback callback
    ) {
        // The values go to the builder unchecked; validation happens in the overload this calls.
        launchBillingFlow(context, WebShopParams.newBuilder()
            .setWebshopUrl(url)
            .setSku(sku)
            .setUserId(userId)
            .setRedirectUrl(redirectUrl)
            .build(), callback);
    }

    @NonNull
    private static Optional<WebUtils.QueryParam> resolvePurchaseCountryQueryParam(@NonNull final PurchaseCountry value) {
        // The first fold case adds no parameter, the second uses LocaleInfo.getDefault() and the
        // third the custom LocaleInfo. A locale with no country, such as plain en, also yields
        // nothing, while en_US gives purchase-country=US.
        return value.<Optional<LocaleInfo>>fold(
            Optional::empty,
            () -> Optional.of(LocaleInfo.getDefault()),
            customLocaleInfo -> Optional.of(customLocaleInfo.getLocaleInfo())
        ).flatMap(
            localeInfo -> NonEmptyString
                .of(localeInfo.getLocale().getCountry())
                .map(country -> WebUtils.QueryParam.of("purchase-country", country.getString()))
        );
    }

    @AnyThread
    public static void launchBillingFlow(
        @NonNull final Context context,
        @NonNull final WebShopParams params,
        @NonNull final ILaunchBillingFlowCallback callback
    ) {
        final CompletableFuture<Either<Error, Unit>> resultFuture = new CompletableFuture<>();

        // TextUtils.isEmpty treats null as empty. The checks stop at the first failure, so only
        // one error is reported: with both the SKU and the user ID empty, only the SKU error is
        // returned.
        if (TextUtils.isEmpty(params.getWebshopUrl())) {
            FutureUtils.completeAsError(resultFuture, "Webshop URL is invalid");
        }
        else if (TextUtils.isEmpty(params.getSku())) {
            FutureUtils.completeAsError(resultFuture, "Webshop SKU is invalid");
        }
        else if (TextUtils.isEmpty(params.getUserId())) {
            FutureUtils.completeAsError(resultFuture, "Webshop user ID is invalid");
        }
        else if (TextUtils.isEmpty(params.getRedirectUrl())) {
            FutureUtils.completeAsError(resultFuture, "Webshop redirect URL is invalid");
        }
        else {
            try {
                // An unresolved country becomes null and is filtered out, so only the first four
                // parameters are guaranteed, in this order.
                final List<WebUtils.QueryParam> queryParams = Stream
                    .of(
                        WebUtils.QueryParam.of("user-id", params.getUserId()),
                        WebUtils.QueryParam.of("purchase-sku", params.getSku()),
                        WebUtils.QueryParam.of("redirect-url", params.getRedirectUrl()),
                        WebUtils.QueryParam.of("utm_content", "buy_button"),
                        resolvePurchaseCountryQueryParam(params.getPurchaseCountry()).orElse(null)
                    )
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

                // Failures that openUrl returns pass through as its Either; only thrown exceptions
                // reach the catch below.
                resultFuture.complete(WebUtils.openUrl(context, params.getWebshopUrl(), queryParams));
            }
            catch (final Exception e) {
                // The message lists all four parameters to identify which launch failed.
                FutureUtils.completeAsLeft(
                    resultFuture,
                    Error.of(
                        e,
                        "Failed to launch a webshop billing flow (url=%s sku=%s userId=%s redirectUrl=%s)",
                        params.getWebshopUrl(),
                        params.getSku(),
                        params.getUserId(),
                        params.getRedirectUrl()
                    )
                );
            }
        }

        // Every branch above completes resultFuture before this line. mapRight replaces Unit with
        // null to fit the callback's Either<Error, Void> type.
        FutureUtils.ifCompleted(
            resultFuture,
            it -> MainThreadScheduler.schedule(() -> callback.onLaunchBillingFlow(it.mapRight(unit -> null)))
        );
    }

}
