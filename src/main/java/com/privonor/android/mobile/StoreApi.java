/*
 * Wraps a store backend's HTTP endpoints for an Android client: it creates a payment order for one
 * SKU, reads an order's status, and pages through sellable or virtual items. Every call returns a
 * CompletableFuture of Either, so failures arrive as Left values and are not thrown. Item
 * responses are mapped into immutable value classes in which only the item SKU is required and
 * every other field may be absent. Order creation serializes an immutable PaymentOptions tree
 * (project settings, UI, headers, redirect policy, SDK token settings) into the request body; that
 * tree is changed only through with-methods that copy state into a mutable ProxyState and rebuild.
 * Default instances of each options class are lazily created shared singletons, and install source
 * and tracking ID values are resolved or validated before they are placed into the options.
 */
package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holder for the API client and its value types; it carries no state of its own and exists only to
 * group the nested classes.
 */
final class StoreApi {
    /**
     * Private constructor so the holder cannot be instantiated; everything useful lives in the
     * nested static classes.
     */
    private StoreApi() {
    }

    /**
     * Each endpoint method follows the same order: build the URL from the project base, build a
     * Request, let analytics decorate it with the auth token, then hand it to a send helper
     * together with the optional executor. Exceptions thrown while the request is being built
     * become an already-completed Left future, so callers only ever inspect the Either.
     */
    @AnyThread
    final static class Api extends PrivonorProjectApi {
        /**
         * The analytics object is passed to the superclass, which exposes it as the analytics
         * field used to decorate every request below.
         */
        Api(@NonNull PrivonorApiAnalytics analytics) {
            super(analytics);
        }

        /**
         * Posts an order for one SKU and resolves to its order ID and payment token. The body
         * comes from PaymentOptions.toRequestJson, and the response must carry both order_id and
         * token or the result is Left.
         */
        @NonNull
        CompletableFuture<Either<Error, CreateOrderResult>> createOrderBySkuAsync(
                @NonNull ProjectId projectId,
                @NonNull AuthToken authToken,
                @NonNull String sku,
                @Nullable PaymentOptions paymentOptions,
                long quantity,
                @Nullable String externalTransactionToken,
                @Nullable ExecutorService executor
        ) {
            try {
                // A null options argument falls back to the shared default, which has sandbox set
                // to true, so production orders need options built with withSandbox(false).
                PaymentOptions options = paymentOptions != null ? paymentOptions : PaymentOptions.getDefault();
                // The external transaction token is merged into a copy of the project settings
                // inside toRequestJson, so the caller's options object is left unchanged and the
                // token applies to this one request only.
                JSONObject requestBody = options.toRequestJson(quantity, externalTransactionToken);
                // The SKU is appended with addPathSegment, which percent-encodes it, so a slash
                // inside a SKU stays within one segment instead of adding a path level.
                HttpUrl url = newProjectUrlBuilder(projectId, "payment/item")
                        .addPathSegment(sku)
                        .build();
                Request.Builder requestBuilder = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(requestBody.toString(), PrivonorProjectApi.JSON_MEDIA_TYPE));
                // Decoration has to happen on the builder before build(), because a built Request
                // cannot be changed; a request that skips this step carries no auth header or
                // analytics data.
                analytics.decorateRequest(requestBuilder, authToken);
                Request request = requestBuilder.build();
                // Body parsing is passed in as a function, so a successful HTTP response with a
                // missing order_id or token still resolves to Left through
                // CreateOrderResult.parse.
                return PrivonorProjectApi.sendForProjectJson(
                        request,
                        "StoreCreateOrderBySku",
                        json -> CreateOrderResult.parse(Json.of(json)),
                        "Failed to create an order",
                        executor
                );
            } catch (Exception ex) {
                // Catches anything thrown while the request is assembled, for example from
                // toRequestJson or the URL builder, and reports it with the SKU so the failing
                // item can be identified.
                return FutureUtils.completedAsLeft(Error.of(ex, "Failed to create an order (sku=%s)", sku));
            }
        }

        /**
         * Fetches one order and maps its status text to an OrderStatus. A missing, empty or
         * unrecognised status still gives Right(Maybe.none()), so Left means only a transport,
         * HTTP or build failure.
         */
        @NonNull
        CompletableFuture<Either<Error, Maybe<OrderStatus>>> queryOrderStatusAsync(@NonNull ProjectId projectId, @NonNull AuthToken authToken, long orderId, @Nullable ExecutorService executor) {
            try {
                // The order ID is joined into the path string as decimal digits, so order 42
                // becomes the path order/42 under the project base.
                HttpUrl url = newProjectUrlBuilder(projectId, "order/" + orderId).build();
                Request.Builder requestBuilder = new Request.Builder().url(url);
                analytics.decorateRequest(requestBuilder, authToken);
                Request request = requestBuilder.build();
                return PrivonorProjectApi.sendForProjectJson(request, "StoreGetOrderStatus", json -> {
                    // Absence of the status field is turned into null here rather than into an
                    // error; OrderStatus.parse then maps that null to none.
                    String statusText = Json.of(json).getString("status").orElse(null);
                    return Either.right(OrderStatus.parse(statusText));
                }, "Failed to query an order", executor);
            } catch (Exception ex) {
                return FutureUtils.completedAsLeft(Error.of(ex, "Failed to query an order"));
            }
        }

        /**
         * Fetches one page of sellable items, optionally filtered by SKU, with optional locale,
         * extra fields, country and geo-locale lookup. Filters that are null are left out of the
         * URL entirely, and limit and offset are always sent.
         */
        @NonNull
        CompletableFuture<Either<Error, VirtualItems>> querySellableItemsAsync(
                @NonNull ProjectId projectId,
                @Nullable AuthToken authToken,
                int limit,
                int offset,
                @Nullable List<String> skus,
                @Nullable String locale,
                @Nullable List<String> additionalFields,
                @Nullable String country,
                @Nullable Boolean includeGeoLocale,
                @Nullable ExecutorService executor
        ) {
            // Rejects more than 50 SKUs before any network work, with 50 being the per-page cap
            // named in the message; 51 SKUs give a Left reporting requested=51 max=50, while a
            // null list or up to 50 entries continue. Limit and offset are not checked here.
            if (skus != null && skus.size() > 50) {
                return FutureUtils.completedAsLeft(Error.of(
                        "Too many SKUs in a single sellable items query; chunk to the per-page cap (requested=%d max=%d)",
                        skus.size(), 50
                ));
            }
            try {
                // Limit and offset are written as decimal strings; for example limit 20 and offset
                // 40 request the third page of 20.
                HttpUrl.Builder urlBuilder = newProjectUrlBuilder(projectId, "items")
                        .addQueryParameter("limit", String.valueOf(limit))
                        .addQueryParameter("offset", String.valueOf(offset));
                // Each SKU becomes its own repeated sku[] parameter, in list order; an empty list
                // adds nothing and so behaves the same as null.
                if (skus != null) {
                    for (String sku : skus) {
                        urlBuilder.addQueryParameter("sku[]", sku);
                    }
                }
                if (locale != null) {
                    urlBuilder.addQueryParameter("locale", locale);
                }
                // Additional fields are sent as repeated additional_fields parameters, one per
                // entry, in the same way as the SKUs.
                if (additionalFields != null) {
                    for (String field : additionalFields) {
                        urlBuilder.addQueryParameter("additional_fields", field);
                    }
                }
                if (country != null) {
                    urlBuilder.addQueryParameter("country", country);
                }
                // with_geo is only sent when the caller chose a value; Boolean.FALSE is sent
                // explicitly as false, which is not the same as leaving the parameter out.
                if (includeGeoLocale != null) {
                    urlBuilder.addQueryParameter("with_geo", includeGeoLocale ? "true" : "false");
                }
                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
                analytics.decorateRequest(requestBuilder, authToken);
                Request request = requestBuilder.build();
                // A primitive copy lets the lambda test the flag without unboxing a null Boolean;
                // null and false both mean the geo headers are not read.
                boolean includeGeoLocale2 = includeGeoLocale != null && includeGeoLocale;
                // The lower-level Server.sendForJson is used here because the handler needs the
                // Response itself, both to read the geo headers and to pick the success or error
                // branch from the status code.
                return Server.sendForJson(request, "StoreGetSellableItems", (response, json) -> {
                    // The locale is read before the status check but is only used on the success
                    // branch; it stays null when geo was not requested or a header is missing.
                    Locale geoLocale = includeGeoLocale2 ? parseGeoLocale(response) : null;
                    if (response.isSuccessful()) {
                        return VirtualItems.parse(Json.of(json), geoLocale);
                    } else {
                        // A non-2xx response is turned into an Error from its JSON body and HTTP
                        // status code, for example a 404 body becoming a Left that carries code
                        // 404.
                        return Either.left(Server.parseErrorResponse(json, "Failed to fetch sellable items", response.code()));
                    }
                }, executor);
            } catch (Exception ex) {
                // Only failures thrown while the request is built land here; failures after
                // sending come back through the future returned by sendForJson.
                return FutureUtils.completedAsLeft(Error.of(ex, "Failed to fetch sellable items"));
            }
        }

        // Locale from the geo response headers; null unless both are present.
        @Nullable
        private static Locale parseGeoLocale(@NonNull Response response) {
            String localeCode = response.header("X-User-Locale-Code");
            String countryCode = response.header("X-User-Country-Code");
            // An empty header counts the same as a missing one, so a response with the country
            // header but an empty locale header gives no locale.
            if (localeCode == null || localeCode.isEmpty() || countryCode == null || countryCode.isEmpty()) {
                return null;
            }
            // Locale codes in, for example headers en and US, give the locale en_US; the Locale
            // constructor does not check that the codes exist.
            return new Locale(localeCode, countryCode);
        }

        /**
         * Same request shape, SKU cap and response handling as querySellableItemsAsync, but
         * against the items/virtual_items path and with its own call label and error text, so
         * changes to one query usually need the same change in the other.
         */
        @NonNull
        CompletableFuture<Either<Error, VirtualItems>> queryVirtualItemsAsync(
                @NonNull ProjectId projectId,
                @Nullable AuthToken authToken,
                int limit,
                int offset,
                @Nullable List<String> skus,
                @Nullable String locale,
                @Nullable List<String> additionalFields,
                @Nullable String country,
                @Nullable Boolean includeGeoLocale,
                @Nullable ExecutorService executor
        ) {
            // Same 50-SKU guard as the sellable items query, checked before any request is built,
            // with the message naming the virtual items query.
            if (skus != null && skus.size() > 50) {
                return FutureUtils.completedAsLeft(Error.of(
                        "Too many SKUs in a single virtual items query; chunk to the per-page cap (requested=%d max=%d)",
                        skus.size(), 50
                ));
            }
            try {
                // Only the path differs from the sellable query; all the query parameters below
                // are added in the same order and under the same rules.
                HttpUrl.Builder urlBuilder = newProjectUrlBuilder(projectId, "items/virtual_items")
                        .addQueryParameter("limit", String.valueOf(limit))
                        .addQueryParameter("offset", String.valueOf(offset));
                if (skus != null) {
                    for (String sku : skus) {
                        urlBuilder.addQueryParameter("sku[]", sku);
                    }
                }
                if (locale != null) {
                    urlBuilder.addQueryParameter("locale", locale);
                }
                if (additionalFields != null) {
                    for (String field : additionalFields) {
                        urlBuilder.addQueryParameter("additional_fields", field);
                    }
                }
                if (country != null) {
                    urlBuilder.addQueryParameter("country", country);
                }
                if (includeGeoLocale != null) {
                    urlBuilder.addQueryParameter("with_geo", includeGeoLocale ? "true" : "false");
                }
                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
                analytics.decorateRequest(requestBuilder, authToken);
                Request request = requestBuilder.build();
                // Null-safe primitive copy of the geo flag for the response handler, as in the
                // sellable query.
                boolean includeGeoLocale2 = includeGeoLocale != null && includeGeoLocale;
                // The handler needs the raw Response here as well, to read the geo headers and the
                // status code before choosing the parse branch.
                return Server.sendForJson(request, "StoreGetVirtualItems", (response, json) -> {
                    Locale geoLocale = includeGeoLocale2 ? parseGeoLocale(response) : null;
                    if (response.isSuccessful()) {
                        return VirtualItems.parse(Json.of(json), geoLocale);
                    } else {
                        return Either.left(Server.parseErrorResponse(json, "Failed to fetch virtual items", response.code()));
                    }
                }, executor);
            } catch (Exception ex) {
                return FutureUtils.completedAsLeft(Error.of(ex, "Failed to fetch virtual items"));
            }
        }
    }

    /**
     * One page of items together with the has_more paging flag and the optional locale taken from
     * the geo headers; it is built only by parse and cannot be changed afterwards.
     */
    final static class VirtualItems {
        @Nullable
        private final Locale geoLocale;

        private final boolean hasMore;
        @NonNull
        private final List<VirtualItem> items;

        private VirtualItems(boolean hasMore, @NonNull List<VirtualItem> items, @Nullable Locale geoLocale) {
            this.hasMore = hasMore;
            this.items = items;
            this.geoLocale = geoLocale;
        }

        /**
         * Always returns Right: items that fail to parse are logged and skipped, so a page can
         * hold fewer items than the server sent. A missing has_more is read as false, which
         * callers that page through results treat as the last page.
         */
        @NonNull
        static Either<Error, VirtualItems> parse(@NonNull Json json, @Nullable Locale geoLocale) {
            boolean hasMore = json.getBoolean("has_more").orElse(false);
            List<Json> items = json.getObjectArray("items");
            var list = new ArrayList<VirtualItem>(items.size());
            for (int i = 0; i < items.size(); i++) {
                // A 1-based copy of the loop counter is taken because the lambda cannot capture
                // the changing i; with three items and a bad second one, the log reads 2/3 and the
                // list holds two items.
                var index = i + 1;
                // voidFold sends a parse error to the warning log and a parsed item to list::add,
                // so item order is kept apart from the skipped entries.
                VirtualItem.parse(items.get(i)).voidFold(
                        error -> Logger.warnD("[Store] Failed to parse an item (%d/%d), skipping: %s", index, items.size(), error.message),
                        list::add);
            }
            // The list is wrapped read-only before it is stored, so getItems() callers cannot add
            // or remove entries.
            return Either.right(new VirtualItems(
                    hasMore,
                    Collections.unmodifiableList(list),
                    geoLocale
            ));
        }

        /**
         * None when geo lookup was not requested or when either response header was missing or
         * empty.
         */
        @NonNull
        Maybe<Locale> getGeoLocale() {
            return Maybe.ofNullable(geoLocale);
        }

        @NonNull
        List<VirtualItem> getItems() {
            return items;
        }

        boolean hasMore() {
            return hasMore;
        }
    }

    /**
     * Immutable store item built from one element of the items array. Only sku is guaranteed;
     * nested prices, promotions, inventory options, limits and bundle content are each optional,
     * and the list fields are empty rather than null.
     */
    final static class VirtualItem {
        /**
         * The attributes value kept as canonical JSON text rather than parsed, so callers decode
         * it themselves.
         */
        @Nullable
        private final String attributesJson;
        @Nullable
        private final String bundleType;
        @NonNull
        private final List<Content> content;
        @Nullable
        private final String description;
        @Nullable
        private final String imageUrl;
        @Nullable
        private final InventoryOption inventoryOption;
        /**
         * False when is_free is absent from the response.
         */
        private final boolean isFree;
        @Nullable
        private final ItemLimits limits;
        @Nullable
        private final String name;
        @Nullable
        private final Price price;
        @NonNull
        private final List<Promotion> promotions;
        @NonNull
        private final String sku;
        @Nullable
        private final String type;
        @Nullable
        private final Price totalContentPrice;
        /**
         * Raw value of virtual_item_type, kept as a string and not mapped to a fixed set.
         */
        @Nullable
        private final String virtualItemType;
        /**
         * Read-only list; it is empty when the response has no virtual_prices array.
         */
        @NonNull
        private final List<VirtualPrice> virtualPrices;

        private VirtualItem(
                @NonNull String sku,
                @Nullable String type,
                @Nullable String virtualItemType,
                @Nullable String name,
                @Nullable String description,
                @Nullable String imageUrl,
                @Nullable String attributesJson,
                boolean isFree,
                @Nullable Price price,
                @NonNull List<VirtualPrice> virtualPrices,
                @NonNull List<Promotion> promotions,
                @Nullable InventoryOption inventoryOption,
                @Nullable ItemLimits limits,
                @Nullable String bundleType,
                @Nullable Price totalContentPrice,
                @NonNull List<Content> content
        ) {
            this.sku = sku;
            this.type = type;
            this.virtualItemType = virtualItemType;
            this.name = name;
            this.description = description;
            this.imageUrl = imageUrl;
            this.attributesJson = attributesJson;
            this.isFree = isFree;
            this.price = price;
            this.virtualPrices = virtualPrices;
            this.promotions = promotions;
            this.inventoryOption = inventoryOption;
            this.limits = limits;
            this.bundleType = bundleType;
            this.totalContentPrice = totalContentPrice;
            this.content = content;
        }

        @NonNull
        Maybe<String> getAttributesJson() {
            return Maybe.ofNullable(attributesJson);
        }

        @NonNull
        Maybe<String> getBundleType() {
            return Maybe.ofNullable(bundleType);
        }

        @NonNull
        List<Content> getContent() {
            return content;
        }

        @NonNull
        Maybe<String> getDescription() {
            return Maybe.ofNullable(description);
        }

        @NonNull
        Maybe<String> getImageUrl() {
            return Maybe.ofNullable(imageUrl);
        }

        @NonNull
        Maybe<InventoryOption> getInventoryOption() {
            return Maybe.ofNullable(inventoryOption);
        }

        @NonNull
        Maybe<ItemLimits> getLimits() {
            return Maybe.ofNullable(limits);
        }

        @NonNull
        Maybe<String> getName() {
            return Maybe.ofNullable(name);
        }

        @NonNull
        Maybe<Price> getPrice() {
            return Maybe.ofNullable(price);
        }

        @NonNull
        List<Promotion> getPromotions() {
            return promotions;
        }

        @NonNull
        String getSku() {
            return sku;
        }

        @NonNull
        Maybe<String> getType() {
            return Maybe.ofNullable(type);
        }

        @NonNull
        Maybe<Price> getTotalContentPrice() {
            return Maybe.ofNullable(totalContentPrice);
        }

        @NonNull
        Maybe<String> getVirtualItemType() {
            return Maybe.ofNullable(virtualItemType);
        }

        @NonNull
        List<VirtualPrice> getVirtualPrices() {
            return virtualPrices;
        }

        boolean isFree() {
            return isFree;
        }

        /**
         * Fails only when sku is missing; every other field is optional and is stored as null or
         * as an empty list, so one bad optional field never drops the item.
         */
        @NonNull
        static Either<Error, VirtualItem> parse(@NonNull Json json) {
            // getString with an error supplier yields Left when sku is absent, and mapRight builds
            // the item only on Right, so no partially built item is returned.
            return json.getString("sku", () -> Error.of("Virtual item is missing `sku`")).mapRight(sku -> {
                return new VirtualItem(
                        sku,
                        json.getString("type").orElse(null),
                        json.getString("virtual_item_type").orElse(null),
                        json.getString("name").orElse(null),
                        json.getString("description").orElse(null),
                        json.getString("image_url").orElse(null),
                        json.getCanonicalText("attributes").orElse(null),
                        json.getBoolean("is_free").orElse(false),
                        json.getObject("price").map(Price::of).orElse(null),
                        Collections.unmodifiableList(json.getObjectArray("virtual_prices").stream().map(VirtualPrice::of).collect(Collectors.toList())),
                        Collections.unmodifiableList(json.getObjectArray("promotions").stream().map(Promotion::of).collect(Collectors.toList())),
                        json.getObject("inventory_options").map(InventoryOption::of).orElse(null),
                        json.getObject("limits").map(ItemLimits::of).orElse(null),
                        json.getString("bundle_type").orElse(null),
                        json.getObject("total_content_price").map(Price::of).orElse(null),
                        Collections.unmodifiableList(json.getObjectArray("content").stream().map(Content::of).collect(Collectors.toList()))
                );
            });
        }

        /**
         * A money value with an optional discounted and undiscounted amount and a currency code.
         * BigDecimal keeps the decimal digits exactly, so 9.99 is not rounded the way a double
         * could round it.
         */
        final static class Price {
            @Nullable
            private final BigDecimal amount;
            @Nullable
            private final BigDecimal amountWithoutDiscount;
            @Nullable
            private final String currency;

            private Price(@Nullable BigDecimal amount, @Nullable BigDecimal amountWithoutDiscount, @Nullable String currency) {
                this.amount = amount;
                this.amountWithoutDiscount = amountWithoutDiscount;
                this.currency = currency;
            }

            @NonNull
            Maybe<BigDecimal> getAmount() {
                return Maybe.ofNullable(amount);
            }

            @NonNull
            Maybe<BigDecimal> getAmountWithoutDiscount() {
                return Maybe.ofNullable(amountWithoutDiscount);
            }

            @NonNull
            Maybe<String> getCurrency() {
                return Maybe.ofNullable(currency);
            }

            /**
             * Never fails: any missing or non-numeric field becomes null and its getter returns
             * none.
             */
            @NonNull
            static Price of(@NonNull Json json) {
                return new Price(
                        json.getBigDecimal("amount").orElse(null),
                        json.getBigDecimal("amount_without_discount").orElse(null),
                        json.getString("currency").orElse(null)
                );
            }
        }

        /**
         * One entry of virtual_prices with its own sku, type, default flag and computed amounts.
         * isDefault is a nullable Boolean so an absent flag stays separate from an explicit false.
         */
        final static class VirtualPrice {
            @Nullable
            private final CalculatedPrice calculatedPrice;
            @Nullable
            private final Boolean isDefault;
            @Nullable
            private final String sku;
            @Nullable
            private final String type;

            private VirtualPrice(@Nullable String sku, @Nullable String type, @Nullable Boolean isDefault, @Nullable CalculatedPrice calculatedPrice) {
                this.sku = sku;
                this.type = type;
                this.isDefault = isDefault;
                this.calculatedPrice = calculatedPrice;
            }

            @NonNull
            Maybe<CalculatedPrice> getCalculatedPrice() {
                return Maybe.ofNullable(calculatedPrice);
            }

            @NonNull
            Maybe<String> getSku() {
                return Maybe.ofNullable(sku);
            }

            @NonNull
            Maybe<String> getType() {
                return Maybe.ofNullable(type);
            }

            @NonNull
            Maybe<Boolean> isDefault() {
                return Maybe.ofNullable(isDefault);
            }

            /**
             * Never fails; each missing field becomes null, including calculated_price.
             */
            @NonNull
            static VirtualPrice of(@NonNull Json json) {
                return new VirtualPrice(
                        json.getString("sku").orElse(null),
                        json.getString("type").orElse(null),
                        json.getBoolean("is_default").orElse(null),
                        json.getObject("calculated_price").map(CalculatedPrice::of).orElse(null)
                );
            }

            /**
             * The amounts computed for a virtual price, with and without a discount, both optional
             * BigDecimals.
             */
            final static class CalculatedPrice {
                @Nullable
                private final BigDecimal amount;
                @Nullable
                private final BigDecimal amountWithoutDiscount;

                private CalculatedPrice(@Nullable BigDecimal amount, @Nullable BigDecimal amountWithoutDiscount) {
                    this.amount = amount;
                    this.amountWithoutDiscount = amountWithoutDiscount;
                }

                @NonNull
                Maybe<BigDecimal> getAmount() {
                    return Maybe.ofNullable(amount);
                }

                @NonNull
                Maybe<BigDecimal> getAmountWithoutDiscount() {
                    return Maybe.ofNullable(amountWithoutDiscount);
                }

                @NonNull
                static CalculatedPrice of(@NonNull Json json) {
                    return new CalculatedPrice(
                            json.getBigDecimal("amount").orElse(null),
                            json.getBigDecimal("amount_without_discount").orElse(null)
                    );
                }
            }
        }

        /**
         * One element of a bundle's content; it can hold its own content list, so bundles nest to
         * any depth the JSON has.
         */
        final static class Content {
            @NonNull
            private final List<Content> content;
            @Nullable
            private final String description;
            @Nullable
            private final String imageUrl;
            @Nullable
            private final String name;
            @Nullable
            private final Price price;
            /**
             * Defaults to 1 when quantity is absent, so a content entry without a count is read as
             * a single unit.
             */
            private final int quantity;
            @NonNull
            private final String sku;
            @Nullable
            private final String type;

            private Content(
                    @NonNull String sku,
                    @Nullable String type,
                    @Nullable String name,
                    @Nullable String description,
                    @Nullable String imageUrl,
                    int quantity,
                    @Nullable Price price,
                    @NonNull List<Content> content
            ) {
                this.sku = sku;
                this.type = type;
                this.name = name;
                this.description = description;
                this.imageUrl = imageUrl;
                this.quantity = quantity;
                this.price = price;
                this.content = content;
            }

            @NonNull
            List<Content> getContent() {
                return content;
            }

            @NonNull
            Maybe<String> getDescription() {
                return Maybe.ofNullable(description);
            }

            @NonNull
            Maybe<String> getImageUrl() {
                return Maybe.ofNullable(imageUrl);
            }

            @NonNull
            Maybe<String> getName() {
                return Maybe.ofNullable(name);
            }

            @NonNull
            Maybe<Price> getPrice() {
                return Maybe.ofNullable(price);
            }

            int getQuantity() {
                return quantity;
            }

            @NonNull
            String getSku() {
                return sku;
            }

            @NonNull
            Maybe<String> getType() {
                return Maybe.ofNullable(type);
            }

            /**
             * Unlike VirtualItem.parse, a missing sku does not reject the entry; it is stored as
             * an empty string so getSku() never returns null.
             */
            @NonNull
            static Content of(@NonNull Json json) {
                return new Content(
                        json.getString("sku").orElse(""),
                        json.getString("type").orElse(null),
                        json.getString("name").orElse(null),
                        json.getString("description").orElse(null),
                        json.getString("image_url").orElse(null),
                        json.getInt("quantity").orElse(1),
                        json.getObject("price").map(Price::of).orElse(null),
                        Collections.unmodifiableList(json.getObjectArray("content").stream().map(Content::of).collect(Collectors.toList()))
                );
            }
        }

        /**
         * A promotion attached to an item. Start and end dates are kept as unparsed strings, and
         * bonus and limits as canonical JSON text, so interpreting them is left to the caller.
         */
        final static class Promotion {
            @Nullable
            private final String bonusJson;
            @Nullable
            private final String dateEnd;
            @Nullable
            private final String dateStart;
            @Nullable
            private final Discount discount;
            @Nullable
            private final String limitsJson;

            private Promotion(@Nullable String dateStart, @Nullable String dateEnd, @Nullable Discount discount,
                    @Nullable String bonusJson, @Nullable String limitsJson) {
                this.dateStart = dateStart;
                this.dateEnd = dateEnd;
                this.discount = discount;
                this.bonusJson = bonusJson;
                this.limitsJson = limitsJson;
            }

            @NonNull
            Maybe<String> getBonusJson() {
                return Maybe.ofNullable(bonusJson);
            }

            @NonNull
            Maybe<String> getDateEnd() {
                return Maybe.ofNullable(dateEnd);
            }

            @NonNull
            Maybe<String> getDateStart() {
                return Maybe.ofNullable(dateStart);
            }

            @NonNull
            Maybe<Discount> getDiscount() {
                return Maybe.ofNullable(discount);
            }

            @NonNull
            Maybe<String> getLimitsJson() {
                return Maybe.ofNullable(limitsJson);
            }

            /**
             * Never fails; each missing field becomes null and its getter returns none.
             */
            @NonNull
            static Promotion of(@NonNull Json json) {
                return new Promotion(
                        json.getString("date_start").orElse(null),
                        json.getString("date_end").orElse(null),
                        json.getObject("discount").map(Discount::of).orElse(null),
                        json.getCanonicalText("bonus").orElse(null),
                        json.getCanonicalText("limits").orElse(null)
                );
            }

            /**
             * A discount given as a percent and/or a value, both kept as the strings the response
             * holds rather than converted to numbers.
             */
            final static class Discount {
                @Nullable
                private final String percent;
                @Nullable
                private final String value;

                private Discount(@Nullable String percent, @Nullable String value) {
                    this.percent = percent;
                    this.value = value;
                }

                @NonNull
                Maybe<String> getPercent() {
                    return Maybe.ofNullable(percent);
                }

                @NonNull
                Maybe<String> getValue() {
                    return Maybe.ofNullable(value);
                }

                @NonNull
                static Discount of(@NonNull Json json) {
                    return new Discount(
                            json.getString("percent").orElse(null),
                            json.getString("value").orElse(null)
                    );
                }
            }
        }

        /**
         * How a purchased item behaves in inventory: an optional consumable block and an optional
         * expiration period kept as canonical JSON text.
         */
        final static class InventoryOption {
            @Nullable
            private final Consumable consumable;
            @Nullable
            private final String expirationPeriodJson;

            private InventoryOption(@Nullable Consumable consumable, @Nullable String expirationPeriodJson) {
                this.consumable = consumable;
                this.expirationPeriodJson = expirationPeriodJson;
            }

            @NonNull
            Maybe<Consumable> getConsumable() {
                return Maybe.ofNullable(consumable);
            }

            @NonNull
            Maybe<String> getExpirationPeriodJson() {
                return Maybe.ofNullable(expirationPeriodJson);
            }

            @NonNull
            static InventoryOption of(@NonNull Json json) {
                return new InventoryOption(
                        json.getObject("consumable").map(Consumable::of).orElse(null),
                        json.getCanonicalText("expiration_period").orElse(null)
                );
            }

            /**
             * Consumable settings; usagesCount is a nullable Long, so an absent count stays
             * separate from zero.
             */
            final static class Consumable {
                @Nullable
                private final Long usagesCount;

                private Consumable(@Nullable Long usagesCount) {
                    this.usagesCount = usagesCount;
                }

                @NonNull
                Maybe<Long> getUsagesCount() {
                    return Maybe.ofNullable(usagesCount);
                }

                @NonNull
                static Consumable of(@NonNull Json json) {
                    return new Consumable(json.getLong("usages_count").orElse(null));
                }
            }
        }

        /**
         * Purchase limits for an item; only the per-user block is read.
         */
        final static class ItemLimits {
            @Nullable
            private final PerUser perUser;

            private ItemLimits(@Nullable PerUser perUser) {
                this.perUser = perUser;
            }

            @NonNull
            Maybe<PerUser> getPerUser() {
                return Maybe.ofNullable(perUser);
            }

            @NonNull
            static ItemLimits of(@NonNull Json json) {
                return new ItemLimits(
                        json.getObject("per_user").map(PerUser::of).orElse(null)
                );
            }

            /**
             * Per-user purchase limit. available and total default to 0 when absent, so a missing
             * value reads the same as a real limit of zero.
             */
            final static class PerUser {
                private final int available;
                @Nullable
                private final RecurrentSchedule recurrentSchedule;
                private final int total;

                private PerUser(int available, int total, @Nullable RecurrentSchedule recurrentSchedule) {
                    this.available = available;
                    this.total = total;
                    this.recurrentSchedule = recurrentSchedule;
                }

                int getAvailable() {
                    return available;
                }

                @NonNull
                Maybe<RecurrentSchedule> getRecurrentSchedule() {
                    return Maybe.ofNullable(recurrentSchedule);
                }

                int getTotal() {
                    return total;
                }

                /**
                 * Never fails; missing counts become 0 and a missing recurrent_schedule becomes
                 * null.
                 */
                @NonNull
                static PerUser of(@NonNull Json json) {
                    return new PerUser(
                            json.getInt("available").orElse(0),
                            json.getInt("total").orElse(0),
                            json.getObject("recurrent_schedule").map(RecurrentSchedule::of).orElse(null)
                    );
                }

                /**
                 * When a per-user limit resets. intervalType is kept as raw text, and
                 * resetNextDate is an int that is 0 when absent.
                 */
                final static class RecurrentSchedule {
                    @Nullable
                    private final String intervalType;
                    private final int resetNextDate;

                    private RecurrentSchedule(@Nullable String intervalType, int resetNextDate) {
                        this.intervalType = intervalType;
                        this.resetNextDate = resetNextDate;
                    }

                    @NonNull
                    Maybe<String> getIntervalType() {
                        return Maybe.ofNullable(intervalType);
                    }

                    int getResetNextDate() {
                        return resetNextDate;
                    }

                    @NonNull
                    static RecurrentSchedule of(@NonNull Json json) {
                        return new RecurrentSchedule(
                                json.getString("interval_type").orElse(null),
                                json.getInt("reset_next_date").orElse(0)
                        );
                    }
                }
            }
        }
    }

    /**
     * The result of creating an order: the numeric order ID and the token used to open payment for
     * it. Both fields are always present once built.
     */
    final static class CreateOrderResult {
        private final long orderId;
        @NonNull
        private final String token;

        private CreateOrderResult(long orderId, @NonNull String token) {
            this.orderId = orderId;
            this.token = token;
        }

        long getOrderId() {
            return orderId;
        }

        @NonNull
        String getToken() {
            return token;
        }

        /**
         * order_id is checked before token, and flatMapRight stops at the first failure, so a
         * response missing both reports only the missing order_id.
         */
        @NonNull
        static Either<Error, CreateOrderResult> parse(@NonNull Json json) {
            return json.getLong("order_id", () -> Error.of("Create-order response is missing `order_id`"))
                    .flatMapRight(orderId -> json.getString("token", () -> Error.of("Create-order response is missing `token`"))
                            .mapRight(token -> new CreateOrderResult(orderId, token)));
        }
    }

    /**
     * Immutable options for creating an order: currency, locale, country, sandbox flag, custom
     * parameters, tracking ID, install source and project settings. Every with-method returns a
     * new instance and leaves the receiver unchanged, so one options object can be reused across
     * requests.
     */
    final static class PaymentOptions {
        /**
         * Theme identifier put into the default Ui; withTheme replaces it, and withTheme(null)
         * removes it from the request.
         */
        @NonNull
        private static final String DEFAULT_THEME = "63295aab2e47fab76f7708e3";
        /**
         * Platform label written twice into the order body, under user.mobile_app.platform and
         * under settings.sdk.platform.
         */
        @NonNull
        private static final String PLATFORM = "android";
        @Nullable
        private final String country;
        @Nullable
        private final String currency;
        /**
         * Kept in insertion order once set through a with-method, which is the order used when the
         * entries are written into custom_parameters.
         */
        @NonNull
        private final Map<String, String> customParameters;
        @Nullable
        private final InstallSource installSource;
        @Nullable
        private final String locale;
        @NonNull
        private final ProjectSettings projectSettings;
        /**
         * True in the default instance, so orders created without explicit options run in sandbox
         * mode.
         */
        private final boolean sandbox;
        @Nullable
        private final TrackingId trackingId;

        private PaymentOptions(
                @Nullable String currency,
                @Nullable String locale,
                @Nullable String country,
                boolean sandbox,
                @NonNull Map<String, String> customParameters,
                @Nullable TrackingId trackingId,
                @Nullable InstallSource installSource,
                @NonNull ProjectSettings projectSettings
        ) {
            this.currency = currency;
            this.locale = locale;
            this.country = country;
            this.sandbox = sandbox;
            this.customParameters = customParameters;
            this.trackingId = trackingId;
            this.installSource = installSource;
            this.projectSettings = projectSettings;
        }

        /**
         * Shared default instance, created the first time it is requested through the holder
         * class.
         */
        @NonNull
        static PaymentOptions getDefault() {
            return DefaultInstanceHolder.INSTANCE;
        }

        @NonNull
        Maybe<String> getCountry() {
            return Maybe.ofNullable(country);
        }

        @NonNull
        Maybe<String> getCurrency() {
            return Maybe.ofNullable(currency);
        }

        /**
         * Returns a read-only view, so callers must use withCustomParameter or
         * withCustomParameters to change the parameters.
         */
        @NonNull
        Map<String, String> getCustomParameters() {
            return Collections.unmodifiableMap(customParameters);
        }

        @NonNull
        Maybe<InstallSource> getInstallSource() {
            return Maybe.ofNullable(installSource);
        }

        @NonNull
        Maybe<String> getLocale() {
            return Maybe.ofNullable(locale);
        }

        @NonNull
        ProjectSettings getProjectSettings() {
            return projectSettings;
        }

        @NonNull
        Maybe<TrackingId> getTrackingId() {
            return Maybe.ofNullable(trackingId);
        }

        boolean isSandbox() {
            return sandbox;
        }

        /**
         * Builds the order body: currency, locale and country only when set, sandbox and quantity
         * always, settings from the project settings, and a user object holding mobile_app and an
         * optional tracking_id. Quantity is written as given without any range check.
         */
        @NonNull
        JSONObject toRequestJson(long quantity, @Nullable String externalTransactionToken) {
            // A local copy of the settings gets the external token, so the token reaches
            // settings.sdk for this body while the stored projectSettings field is left as it was.
            var settings = projectSettings;
            if (externalTransactionToken != null) {
                settings = settings.withSdkTokenSettings(
                        settings.getSdk().withExternalTransactionToken(externalTransactionToken)
                );
            }
            var mobileApp = Json.empty()
                    .put("platform", PLATFORM);
            // install_source is written inside mobile_app only when an install source was set; its
            // value comes from the subclass's getValue.
            if (installSource != null) {
                mobileApp.put("install_source", installSource.getValue());
            }
            var user = Json.empty()
                    .put("mobile_app", mobileApp);
            // The tracking ID goes in as a nested object, for example user.tracking_id.value
            // holding the 32-character ID.
            if (trackingId != null) {
                user.put("tracking_id", Json.empty().put("value", trackingId.getValue()));
            }
            var request = Json.empty()
                    .putIfNonNull("currency", currency)
                    .putIfNonNull("locale", locale)
                    .putIfNonNull("country", country)
                    .put("sandbox", sandbox)
                    .put("quantity", quantity)
                    .put("settings", settings.toJson())
                    .put("user", user);
            // custom_parameters is left out entirely when empty; a map holding a to 1 gives
            // custom_parameters with a set to 1.
            if (!customParameters.isEmpty()) {
                var parameters = Json.empty();
                for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                    parameters.put(entry.getKey(), entry.getValue());
                }
                request.put("custom_parameters", parameters);
            }
            // unwrap returns the underlying org.json object that the Api turns into the request
            // body string.
            return request.unwrap();
        }

        /**
         * Sets the browser type in the SDK token settings; passing null clears it so browser_type
         * is left out of the body.
         */
        @NonNull
        PaymentOptions withBrowserType(@Nullable BrowserType browserType) {
            // A lambda selects the Function overload of withProjectSettings, which works on the
            // current settings and then replaces them.
            return withProjectSettings(settings -> {
                return settings.withSdkTokenSettings(settings.getSdk().withBrowserType(browserType));
            });
        }

        @NonNull
        PaymentOptions withCountry(@Nullable String country) {
            return copyWith(state -> state.country = country);
        }

        @NonNull
        PaymentOptions withCurrency(@Nullable String currency) {
            return copyWith(state -> state.currency = currency);
        }

        /**
         * Copy-on-write: a new LinkedHashMap is filled from the current map and then changed, so
         * earlier instances keep their map. Re-adding an existing key replaces its value and keeps
         * its position.
         */
        @NonNull
        PaymentOptions withCustomParameter(@NonNull String key, @NonNull String value) {
            return copyWith(state -> {
                LinkedHashMap<String, String> customParameters = new LinkedHashMap<>(state.customParameters);
                customParameters.put(key, value);
                state.customParameters = customParameters;
            });
        }

        /**
         * Replaces the whole map with a copy, so later changes to the caller's map do not reach
         * this options object.
         */
        @NonNull
        PaymentOptions withCustomParameters(@NonNull Map<String, String> customParameters) {
            return copyWith(state -> state.customParameters = new LinkedHashMap<>(customParameters));
        }

        @NonNull
        PaymentOptions withInstallSource(@Nullable InstallSource installSource) {
            return copyWith(state -> state.installSource = installSource);
        }

        @NonNull
        PaymentOptions withLocale(@Nullable String locale) {
            return copyWith(state -> state.locale = locale);
        }

        @NonNull
        PaymentOptions withProjectSettings(@NonNull ProjectSettings projectSettings) {
            return copyWith(state -> state.projectSettings = projectSettings);
        }

        @NonNull
        PaymentOptions withSandbox(boolean sandbox) {
            return copyWith(state -> state.sandbox = sandbox);
        }

        /**
         * Passes through withUi, then withProjectSettings, then copyWith, so the theme change
         * creates new Ui, ProjectSettings and PaymentOptions instances.
         */
        @NonNull
        PaymentOptions withTheme(@Nullable String theme) {
            return withUi(ui -> ui.withTheme(theme));
        }

        @NonNull
        PaymentOptions withTrackingId(@Nullable TrackingId trackingId) {
            return copyWith(state -> state.trackingId = trackingId);
        }

        /**
         * Applies f to the current Ui inside the current project settings and stores the result in
         * a new options object.
         */
        @NonNull
        PaymentOptions withUi(@NonNull Function<Ui, Ui> f) {
            return withProjectSettings(settings -> settings.withUi(f));
        }

        /**
         * f receives the current settings; its result replaces them through the overload that
         * takes a value.
         */
        @NonNull
        PaymentOptions withProjectSettings(@NonNull Function<ProjectSettings, ProjectSettings> f) {
            return withProjectSettings(f.apply(projectSettings));
        }

        /**
         * Snapshots every field into a mutable ProxyState, lets the caller change it, and builds a
         * new instance from it; the receiver is never touched, so instances can be shared between
         * threads.
         */
        @NonNull
        private PaymentOptions copyWith(@NonNull Consumer<ProxyState> modify) {
            ProxyState proxyState = new ProxyState(this);
            modify.accept(proxyState);
            return proxyState.toPaymentOptions();
        }

        /**
         * Desktop header layout for the payment UI: visibility flags, a header type and a close
         * button with its icon. It uses the same copy-through-ProxyState pattern as
         * PaymentOptions.
         */
        final static class DesktopHeader {
            @NonNull
            private static final String DEFAULT_CLOSE_BUTTON_ICON = "cross";
            @NonNull
            private static final String DEFAULT_TYPE = "normal";
            private final boolean closeButton;
            @NonNull
            private final String closeButtonIcon;
            private final boolean visible;
            private final boolean visibleLogo;
            private final boolean visibleName;
            private final boolean visiblePurchase;
            @NonNull
            private final String type;

            /**
             * Shared default: every flag true, type normal, close icon cross.
             */
            @NonNull
            static DesktopHeader getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            @NonNull
            String getCloseButtonIcon() {
                return closeButtonIcon;
            }

            @NonNull
            String getType() {
                return type;
            }

            boolean isCloseButtonShown() {
                return closeButton;
            }

            boolean isLogoVisible() {
                return visibleLogo;
            }

            boolean isNameVisible() {
                return visibleName;
            }

            boolean isPurchaseVisible() {
                return visiblePurchase;
            }

            boolean isVisible() {
                return visible;
            }

            /**
             * Every field is always written, unlike the optional fields in Ui or ProjectSettings,
             * so a header that is set sends its full state.
             */
            @NonNull
            Json toJson() {
                return Json.empty()
                        .put("is_visible", visible)
                        .put("visible_logo", visibleLogo)
                        .put("visible_name", visibleName)
                        .put("visible_purchase", visiblePurchase)
                        .put("type", type)
                        .put("close_button", closeButton)
                        .put("close_button_icon", closeButtonIcon);
            }

            @NonNull
            DesktopHeader withCloseButtonIcon(@NonNull String closeButtonIcon) {
                return copyWith(state -> state.closeButtonIcon = closeButtonIcon);
            }

            @NonNull
            DesktopHeader withCloseButtonShown(boolean closeButton) {
                return copyWith(state -> state.closeButton = closeButton);
            }

            @NonNull
            DesktopHeader withLogoVisible(boolean visibleLogo) {
                return copyWith(state -> state.visibleLogo = visibleLogo);
            }

            @NonNull
            DesktopHeader withNameVisible(boolean visibleName) {
                return copyWith(state -> state.visibleName = visibleName);
            }

            @NonNull
            DesktopHeader withPurchaseVisible(boolean visiblePurchase) {
                return copyWith(state -> state.visiblePurchase = visiblePurchase);
            }

            @NonNull
            DesktopHeader withType(@NonNull String type) {
                return copyWith(state -> state.type = type);
            }

            @NonNull
            DesktopHeader withVisible(boolean visible) {
                return copyWith(state -> state.visible = visible);
            }

            /**
             * Same snapshot, change and rebuild steps as PaymentOptions.copyWith, producing a new
             * header.
             */
            @NonNull
            private DesktopHeader copyWith(@NonNull Consumer<ProxyState> modify) {
                ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toDesktopHeader();
            }

            private DesktopHeader(
                    boolean visible,
                    boolean visibleLogo,
                    boolean visibleName,
                    boolean visiblePurchase,
                    @NonNull String type,
                    boolean closeButton,
                    @NonNull String closeButtonIcon
            ) {
                this.visible = visible;
                this.visibleLogo = visibleLogo;
                this.visibleName = visibleName;
                this.visiblePurchase = visiblePurchase;
                this.type = type;
                this.closeButton = closeButton;
                this.closeButtonIcon = closeButtonIcon;
            }

            /**
             * Holds the default so it is created on first use; the JVM's class initialization
             * makes that single creation thread-safe.
             */
            private final static class DefaultInstanceHolder {
                @NonNull
                final static DesktopHeader INSTANCE = new DesktopHeader(
                        true,
                        true,
                        true,
                        true,
                        DEFAULT_TYPE,
                        true,
                        DEFAULT_CLOSE_BUTTON_ICON
                );
            }

            /**
             * Mutable mirror of every header field; a change to one field must be copied both in
             * its constructor and in toDesktopHeader, or with-methods will silently drop it.
             */
            private final static class ProxyState {
                boolean closeButton;
                @NonNull
                String closeButtonIcon;
                boolean visible;
                boolean visibleLogo;
                boolean visibleName;
                boolean visiblePurchase;
                @NonNull
                String type;

                ProxyState(@NonNull DesktopHeader desktopHeader) {
                    this.closeButton = desktopHeader.closeButton;
                    this.closeButtonIcon = desktopHeader.closeButtonIcon;
                    this.visible = desktopHeader.visible;
                    this.visibleLogo = desktopHeader.visibleLogo;
                    this.visibleName = desktopHeader.visibleName;
                    this.visiblePurchase = desktopHeader.visiblePurchase;
                    this.type = desktopHeader.type;
                }

                @NonNull
                DesktopHeader toDesktopHeader() {
                    return new DesktopHeader(
                            visible,
                            visibleLogo,
                            visibleName,
                            visiblePurchase,
                            type,
                            closeButton,
                            closeButtonIcon
                    );
                }
            }
        }

        /**
         * Mobile header settings: whether a close button is shown and which icon it uses.
         */
        final static class MobileHeader {
            @NonNull
            private static final String DEFAULT_CLOSE_BUTTON_ICON = "cross";
            private final boolean closeButton;
            @NonNull
            private final String closeButtonIcon;

            /**
             * Shared default with the close button hidden, unlike the desktop default, which shows
             * it.
             */
            @NonNull
            static MobileHeader getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            @NonNull
            String getCloseButtonIcon() {
                return closeButtonIcon;
            }

            boolean isCloseButtonShown() {
                return closeButton;
            }

            /**
             * Both fields are always written; Ui nests this object under mobile.header.
             */
            @NonNull
            Json toJson() {
                return Json.empty()
                        .put("close_button", closeButton)
                        .put("close_button_icon", closeButtonIcon);
            }

            @NonNull
            MobileHeader withCloseButtonIcon(@NonNull String closeButtonIcon) {
                return copyWith(state -> state.closeButtonIcon = closeButtonIcon);
            }

            @NonNull
            MobileHeader withCloseButtonShown(boolean closeButton) {
                return copyWith(state -> state.closeButton = closeButton);
            }

            /**
             * Same snapshot, change and rebuild steps as the other option types.
             */
            @NonNull
            private MobileHeader copyWith(@NonNull Consumer<ProxyState> modify) {
                ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toMobileHeader();
            }

            private MobileHeader(boolean closeButton, @NonNull String closeButtonIcon) {
                this.closeButton = closeButton;
                this.closeButtonIcon = closeButtonIcon;
            }

            private final static class DefaultInstanceHolder {
                @NonNull
                final static MobileHeader INSTANCE = new MobileHeader(false, DEFAULT_CLOSE_BUTTON_ICON);
            }

            /**
             * Mutable mirror used only by copyWith; both fields must be carried across both ways.
             */
            private final static class ProxyState {
                boolean closeButton;
                @NonNull
                String closeButtonIcon;

                ProxyState(@NonNull MobileHeader mobileHeader) {
                    this.closeButton = mobileHeader.closeButton;
                    this.closeButtonIcon = mobileHeader.closeButtonIcon;
                }

                @NonNull
                MobileHeader toMobileHeader() {
                    return new MobileHeader(closeButton, closeButtonIcon);
                }
            }
        }

        /**
         * Project-level payment settings sent as the settings object: ui and sdk always, plus
         * payment method, return URL, redirect policy, external ID, solution and email consent
         * when set.
         */
        final static class ProjectSettings {
            @NonNull
            private final Ui ui;
            @Nullable
            private final Integer paymentMethodId;
            @Nullable
            private final String returnUrl;
            @Nullable
            private final RedirectPolicy redirectPolicy;
            @Nullable
            private final String externalId;
            @Nullable
            private final Solution solution;
            @NonNull
            private final SdkTokenSettings sdk;
            @Nullable
            private final Boolean emailConsent;

            /**
             * Shared default holding the default Ui and SdkTokenSettings with every optional field
             * null.
             */
            @NonNull
            static ProjectSettings getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            @NonNull
            Maybe<String> getExternalId() {
                return Maybe.ofNullable(externalId);
            }

            @NonNull
            Maybe<Integer> getPaymentMethodId() {
                return Maybe.ofNullable(paymentMethodId);
            }

            @NonNull
            Maybe<RedirectPolicy> getRedirectPolicy() {
                return Maybe.ofNullable(redirectPolicy);
            }

            @NonNull
            Maybe<String> getReturnUrl() {
                return Maybe.ofNullable(returnUrl);
            }

            @NonNull
            SdkTokenSettings getSdk() {
                return sdk;
            }

            @NonNull
            Maybe<Solution> getSolution() {
                return Maybe.ofNullable(solution);
            }

            @NonNull
            Ui getUi() {
                return ui;
            }

            @NonNull
            Maybe<Boolean> isEmailConsentEnabled() {
                return Maybe.ofNullable(emailConsent);
            }

            /**
             * ui and sdk are always written; each optional field is added only when non-null, so
             * the default settings send only ui and sdk.
             */
            @NonNull
            Json toJson() {
                var requestJson = Json.empty()
                        .put("ui", ui.toJson())
                        .put("sdk", sdk.toJson());
                if (paymentMethodId != null) {
                    // The Integer is unboxed and widened to long before being written as
                    // payment_method.
                    requestJson.put("payment_method", (long) paymentMethodId);
                }
                requestJson.putIfNonNull("return_url", returnUrl);
                if (redirectPolicy != null) {
                    requestJson.put("redirect_policy", redirectPolicy.toJson());
                }
                requestJson.putIfNonNull("external_id", externalId);
                if (solution != null) {
                    requestJson.put("solution", solution.getValue());
                }
                if (emailConsent != null) {
                    // Sent under the key collect_partner_event_email_consent, and only when
                    // consent has been set.
                    requestJson.put("collect_partner_event_email_consent", (boolean) emailConsent);
                }
                return requestJson;
            }

            /**
             * Takes a primitive, so consent can be set to true or false here but not reset to null
             * through this method.
             */
            @NonNull
            ProjectSettings withEmailConsent(boolean emailConsent) {
                return copyWith(state -> state.emailConsent = emailConsent);
            }

            @NonNull
            ProjectSettings withExternalId(@Nullable String externalId) {
                return copyWith(state -> state.externalId = externalId);
            }

            @NonNull
            ProjectSettings withPaymentMethodId(@Nullable Integer paymentMethodId) {
                return copyWith(state -> state.paymentMethodId = paymentMethodId);
            }

            @NonNull
            ProjectSettings withRedirectPolicy(@Nullable RedirectPolicy redirectPolicy) {
                return copyWith(state -> state.redirectPolicy = redirectPolicy);
            }

            @NonNull
            ProjectSettings withReturnUrl(@Nullable String returnUrl) {
                return copyWith(state -> state.returnUrl = returnUrl);
            }

            /**
             * Replaces the whole SDK token settings object; toRequestJson uses this to add the
             * external token to a copy.
             */
            @NonNull
            ProjectSettings withSdkTokenSettings(@NonNull SdkTokenSettings sdk) {
                return copyWith(state -> state.sdk = sdk);
            }

            @NonNull
            ProjectSettings withSolution(@Nullable Solution solution) {
                return copyWith(state -> state.solution = solution);
            }

            @NonNull
            ProjectSettings withUi(@NonNull Ui ui) {
                return copyWith(state -> state.ui = ui);
            }

            /**
             * Works on the current Ui; PaymentOptions.withUi calls this inside its own settings
             * function.
             */
            @NonNull
            ProjectSettings withUi(@NonNull Function<Ui, Ui> f) {
                return withUi(f.apply(ui));
            }

            /**
             * Same snapshot, change and rebuild steps as the other option types.
             */
            @NonNull
            private ProjectSettings copyWith(@NonNull Consumer<ProxyState> modify) {
                ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toProjectSettings();
            }

            private ProjectSettings(
                    @NonNull Ui ui,
                    @Nullable Integer paymentMethodId,
                    @Nullable String returnUrl,
                    @Nullable RedirectPolicy redirectPolicy,
                    @Nullable String externalId,
                    @Nullable Solution solution,
                    @NonNull SdkTokenSettings sdk,
                    @Nullable Boolean emailConsent
            ) {
                this.ui = ui;
                this.paymentMethodId = paymentMethodId;
                this.returnUrl = returnUrl;
                this.redirectPolicy = redirectPolicy;
                this.externalId = externalId;
                this.solution = solution;
                this.sdk = sdk;
                this.emailConsent = emailConsent;
            }

            /**
             * Only ui and sdk are non-null, matching the two fields that toJson always writes.
             */
            private final static class DefaultInstanceHolder {
                @NonNull
                final static ProjectSettings INSTANCE = new ProjectSettings(
                        Ui.getDefault(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        SdkTokenSettings.getDefault(),
                        null
                );
            }

            /**
             * Mutable mirror of all eight settings fields; a new field must be added here, in its
             * constructor and in toProjectSettings.
             */
            private final static class ProxyState {
                @Nullable
                Boolean emailConsent;
                @Nullable
                String externalId;
                @Nullable
                Integer paymentMethodId;
                @Nullable
                RedirectPolicy redirectPolicy;
                @Nullable
                String returnUrl;
                @NonNull
                SdkTokenSettings sdk;
                @Nullable
                Solution solution;
                @NonNull
                Ui ui;

                ProxyState(@NonNull ProjectSettings projectSettings) {
                    this.emailConsent = projectSettings.emailConsent;
                    this.externalId = projectSettings.externalId;
                    this.paymentMethodId = projectSettings.paymentMethodId;
                    this.redirectPolicy = projectSettings.redirectPolicy;
                    this.returnUrl = projectSettings.returnUrl;
                    this.sdk = projectSettings.sdk;
                    this.solution = projectSettings.solution;
                    this.ui = projectSettings.ui;
                }

                @NonNull
                ProjectSettings toProjectSettings() {
                    return new ProjectSettings(
                            ui,
                            paymentMethodId,
                            returnUrl,
                            redirectPolicy,
                            externalId,
                            solution,
                            sdk,
                            emailConsent
                    );
                }
            }
        }

        /**
         * How the payment page redirects when it finishes: a delay plus optional conditions, a
         * status for manual redirect and a button caption, all sent as given.
         */
        final static class RedirectPolicy {
            private final int delay;
            @Nullable
            private final String redirectButtonCaption;
            @Nullable
            private final String redirectConditions;
            @Nullable
            private final String statusForManualRedirection;

            /**
             * Shared default with delay 0 and every text field null.
             */
            @NonNull
            static RedirectPolicy getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            int getDelay() {
                return delay;
            }

            @NonNull
            Maybe<String> getRedirectButtonCaption() {
                return Maybe.ofNullable(redirectButtonCaption);
            }

            @NonNull
            Maybe<String> getRedirectConditions() {
                return Maybe.ofNullable(redirectConditions);
            }

            @NonNull
            Maybe<String> getStatusForManualRedirection() {
                return Maybe.ofNullable(statusForManualRedirection);
            }

            /**
             * delay is always written, including 0; the three text fields are left out when null.
             */
            @NonNull
            Json toJson() {
                return Json.empty()
                        .put("delay", delay)
                        .putIfNonNull("redirect_conditions", redirectConditions)
                        .putIfNonNull("status_for_manual_redirection", statusForManualRedirection)
                        .putIfNonNull("redirect_button_caption", redirectButtonCaption);
            }

            @NonNull
            RedirectPolicy withDelay(int delay) {
                return copyWith(state -> state.delay = delay);
            }

            @NonNull
            RedirectPolicy withRedirectButtonCaption(@Nullable String redirectButtonCaption) {
                return copyWith(state -> state.redirectButtonCaption = redirectButtonCaption);
            }

            @NonNull
            RedirectPolicy withRedirectConditions(@Nullable String redirectConditions) {
                return copyWith(state -> state.redirectConditions = redirectConditions);
            }

            @NonNull
            RedirectPolicy withStatusForManualRedirection(@Nullable String statusForManualRedirection) {
                return copyWith(state -> state.statusForManualRedirection = statusForManualRedirection);
            }

            /**
             * Same snapshot, change and rebuild steps as the other option types.
             */
            @NonNull
            private RedirectPolicy copyWith(@NonNull Consumer<ProxyState> modify) {
                ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toRedirectPolicy();
            }

            /**
             * The parameter order differs from the field order; ProxyState.toRedirectPolicy passes
             * arguments in this order, so reordering either side would swap strings without a
             * compile error.
             */
            private RedirectPolicy(
                    @Nullable String redirectConditions,
                    int delay,
                    @Nullable String statusForManualRedirection,
                    @Nullable String redirectButtonCaption
            ) {
                this.redirectConditions = redirectConditions;
                this.delay = delay;
                this.statusForManualRedirection = statusForManualRedirection;
                this.redirectButtonCaption = redirectButtonCaption;
            }

            private final static class DefaultInstanceHolder {
                @NonNull
                final static RedirectPolicy INSTANCE = new RedirectPolicy(
                        null,
                        0,
                        null,
                        null
                );
            }

            /**
             * Mutable mirror of the four redirect fields used only by copyWith.
             */
            private final static class ProxyState {
                int delay;
                @Nullable
                String redirectButtonCaption;
                @Nullable
                String redirectConditions;
                @Nullable
                String statusForManualRedirection;

                ProxyState(@NonNull RedirectPolicy redirectPolicy) {
                    this.delay = redirectPolicy.delay;
                    this.redirectButtonCaption = redirectPolicy.redirectButtonCaption;
                    this.redirectConditions = redirectPolicy.redirectConditions;
                    this.statusForManualRedirection = redirectPolicy.statusForManualRedirection;
                }

                @NonNull
                RedirectPolicy toRedirectPolicy() {
                    return new RedirectPolicy(
                            redirectConditions,
                            delay,
                            statusForManualRedirection,
                            redirectButtonCaption
                    );
                }
            }
        }

        /**
         * SDK-specific token settings sent as settings.sdk: an optional browser type and an
         * optional external transaction token.
         */
        final static class SdkTokenSettings {
            @Nullable
            private final BrowserType browserType;
            @Nullable
            private final String externalTransactionToken;

            @NonNull
            static SdkTokenSettings getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            @NonNull
            Maybe<BrowserType> getBrowserType() {
                return Maybe.ofNullable(browserType);
            }

            @NonNull
            Maybe<String> getExternalTransactionToken() {
                return Maybe.ofNullable(externalTransactionToken);
            }

            /**
             * platform is always android; the token and browser type appear only when set, with
             * the browser type written as its wire value.
             */
            @NonNull
            Json toJson() {
                var result = Json.empty()
                        .put("platform", PLATFORM)
                        .putIfNonNull("external_transaction_token", externalTransactionToken);
                if (browserType != null) {
                    result.put("browser_type", browserType.getValue());
                }
                return result;
            }

            @NonNull
            SdkTokenSettings withBrowserType(@Nullable BrowserType browserType) {
                return copyWith(state -> state.browserType = browserType);
            }

            @NonNull
            SdkTokenSettings withExternalTransactionToken(@Nullable String externalTransactionToken) {
                return copyWith(state -> state.externalTransactionToken = externalTransactionToken);
            }

            /**
             * Same snapshot, change and rebuild steps as the other option types.
             */
            @NonNull
            private SdkTokenSettings copyWith(@NonNull Consumer<ProxyState> modify) {
                ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toSdkTokenSettings();
            }

            /**
             * The token comes first, then the browser type, in the order toSdkTokenSettings passes
             * them.
             */
            private SdkTokenSettings(@Nullable String externalTransactionToken, @Nullable BrowserType browserType) {
                this.externalTransactionToken = externalTransactionToken;
                this.browserType = browserType;
            }

            /**
             * Default with neither field set, so only platform is written.
             */
            private final static class DefaultInstanceHolder {
                @NonNull
                final static SdkTokenSettings INSTANCE = new SdkTokenSettings(
                        null,
                        null
                );
            }

            private final static class ProxyState {
                @Nullable
                BrowserType browserType;
                @Nullable
                String externalTransactionToken;

                ProxyState(@NonNull SdkTokenSettings sdkTokenSettings) {
                    this.browserType = sdkTokenSettings.browserType;
                    this.externalTransactionToken = sdkTokenSettings.externalTransactionToken;
                }

                @NonNull
                SdkTokenSettings toSdkTokenSettings() {
                    return new SdkTokenSettings(
                            externalTransactionToken,
                            browserType
                    );
                }
            }
        }

        /**
         * Payment UI settings: size, theme, the quick payment button flag and optional desktop and
         * mobile headers, each left out of the body when null.
         */
        final static class Ui {
            @Nullable
            private final DesktopHeader desktopHeader;
            @Nullable
            private final Boolean googlePayQuickPaymentButtonEnabled;
            @Nullable
            private final MobileHeader mobileHeader;
            @Nullable
            private final String size;
            @Nullable
            private final String theme;

            @NonNull
            static Ui getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }

            @NonNull
            Maybe<DesktopHeader> getDesktopHeader() {
                return Maybe.ofNullable(desktopHeader);
            }

            @NonNull
            Maybe<MobileHeader> getMobileHeader() {
                return Maybe.ofNullable(mobileHeader);
            }

            @NonNull
            Maybe<String> getSize() {
                return Maybe.ofNullable(size);
            }

            @NonNull
            Maybe<String> getTheme() {
                return Maybe.ofNullable(theme);
            }

            @NonNull
            Maybe<Boolean> isGooglePayQuickPaymentButtonEnabled() {
                return Maybe.ofNullable(googlePayQuickPaymentButtonEnabled);
            }

            /**
             * Only non-null fields are written, so Ui.getDefault() sends just its theme and the
             * quick payment button flag.
             */
            @NonNull
            Json toJson() {
                var result = Json.empty()
                        .putIfNonNull("size", size)
                        .putIfNonNull("theme", theme);
                // The nullable flag is unboxed only after the null check and sent as
                // gp_quick_payment_button.
                if (googlePayQuickPaymentButtonEnabled != null) {
                    result.put("gp_quick_payment_button", (boolean) googlePayQuickPaymentButtonEnabled);
                }
                // Each header is nested two levels deep, as desktop.header or mobile.header.
                if (desktopHeader != null) {
                    result.put("desktop", Json.empty().put("header", desktopHeader.toJson()));
                }
                if (mobileHeader != null) {
                    result.put("mobile", Json.empty().put("header", mobileHeader.toJson()));
                }
                return result;
            }

            @NonNull
            Ui withDesktopHeader(@Nullable DesktopHeader desktopHeader) {
                return copyWith(state -> state.desktopHeader = desktopHeader);
            }

            @NonNull
            Ui withGooglePayQuickPaymentButtonEnabled(@Nullable Boolean googlePayQuickPaymentButtonEnabled) {
                return copyWith(state -> state.googlePayQuickPaymentButtonEnabled = googlePayQuickPaymentButtonEnabled);
            }

            @NonNull
            Ui withMobileHeader(@Nullable MobileHeader mobileHeader) {
                return copyWith(state -> state.mobileHeader = mobileHeader);
            }

            @NonNull
            Ui withSize(@Nullable String size) {
                return copyWith(state -> state.size = size);
            }

            @NonNull
            Ui withTheme(@Nullable String theme) {
                return copyWith(state -> state.theme = theme);
            }

            /**
             * Same snapshot, change and rebuild steps as the other option types.
             */
            @NonNull
            private Ui copyWith(@NonNull Consumer<ProxyState> modify) {
                ProxyState proxyState = new ProxyState(this);
                modify.accept(proxyState);
                return proxyState.toUi();
            }

            private Ui(
                    @Nullable String size,
                    @Nullable String theme,
                    @Nullable Boolean googlePayQuickPaymentButtonEnabled,
                    @Nullable DesktopHeader desktopHeader,
                    @Nullable MobileHeader mobileHeader
            ) {
                this.size = size;
                this.theme = theme;
                this.googlePayQuickPaymentButtonEnabled = googlePayQuickPaymentButtonEnabled;
                this.desktopHeader = desktopHeader;
                this.mobileHeader = mobileHeader;
            }

            /**
             * Default with the fixed theme and the quick payment button enabled, while size and
             * both headers are unset.
             */
            private final static class DefaultInstanceHolder {
                @NonNull
                final static Ui INSTANCE = new Ui(
                        null,
                        DEFAULT_THEME,
                        true,
                        null,
                        null
                );
            }

            /**
             * Mutable mirror of the five Ui fields used only by copyWith.
             */
            private final static class ProxyState {
                @Nullable
                DesktopHeader desktopHeader;
                @Nullable
                Boolean googlePayQuickPaymentButtonEnabled;
                @Nullable
                MobileHeader mobileHeader;
                @Nullable
                String size;
                @Nullable
                String theme;

                ProxyState(@NonNull Ui ui) {
                    this.desktopHeader = ui.desktopHeader;
                    this.googlePayQuickPaymentButtonEnabled = ui.googlePayQuickPaymentButtonEnabled;
                    this.mobileHeader = ui.mobileHeader;
                    this.size = ui.size;
                    this.theme = ui.theme;
                }

                @NonNull
                Ui toUi() {
                    return new Ui(
                            size,
                            theme,
                            googlePayQuickPaymentButtonEnabled,
                            desktopHeader,
                            mobileHeader
                    );
                }
            }
        }

        /**
         * Default options: no currency, locale, country, tracking ID or install source, sandbox
         * on, an empty custom parameter map and default project settings.
         */
        private final static class DefaultInstanceHolder {
            @NonNull
            final static PaymentOptions INSTANCE = new PaymentOptions(
                    null,
                    null,
                    null,
                    true,
                    Collections.emptyMap(),
                    null,
                    null,
                    ProjectSettings.getDefault()
            );
        }

        /**
         * Mutable mirror of the options fields. customParameters is carried across by reference;
         * the with-methods swap in a new map instead of changing it, so the source instance's map
         * stays as it was.
         */
        private final static class ProxyState {
            @Nullable
            String country;
            @Nullable
            String currency;
            @NonNull
            Map<String, String> customParameters;
            @Nullable
            InstallSource installSource;
            @Nullable
            String locale;
            @NonNull
            ProjectSettings projectSettings;
            boolean sandbox;
            @Nullable
            TrackingId trackingId;

            ProxyState(@NonNull PaymentOptions paymentOptions) {
                this.country = paymentOptions.country;
                this.currency = paymentOptions.currency;
                this.customParameters = paymentOptions.customParameters;
                this.installSource = paymentOptions.installSource;
                this.locale = paymentOptions.locale;
                this.projectSettings = paymentOptions.projectSettings;
                this.sandbox = paymentOptions.sandbox;
                this.trackingId = paymentOptions.trackingId;
            }

            @NonNull
            PaymentOptions toPaymentOptions() {
                return new PaymentOptions(
                        currency,
                        locale,
                        country,
                        sandbox,
                        customParameters,
                        trackingId,
                        installSource,
                        projectSettings
                );
            }
        }
    }

    /**
     * A validated tracking ID; an instance exists only through parse, so every TrackingId holds
     * exactly 32 ASCII letters or digits.
     */
    final static class TrackingId {
        /**
         * Anchored at both ends, so a 33-character string or one with a hyphen does not match.
         */
        @NonNull
        private static final Pattern VALID_PATTERN = Pattern.compile("^[a-zA-Z0-9]{32}$");
        @NonNull
        private final String value;

        @NonNull
        String getValue() {
            return value;
        }

        /**
         * Returns Left for null or any string that does not match, with the rejected value in the
         * message; a 32-character alphanumeric string gives Right.
         */
        @NonNull
        static Either<Error, TrackingId> parse(@Nullable String value) {
            if (value == null || !VALID_PATTERN.matcher(value).matches()) {
                return Either.left(Error.of("Tracking ID must be exactly 32 alphanumeric characters (id=%s)", value));
            }
            return Either.right(new TrackingId(value));
        }

        private TrackingId(@NonNull String value) {
            this.value = value;
        }
    }

    /**
     * Where the app was installed from, as the string sent under install_source. The private
     * constructor limits subclasses to the three nested ones: an explicitly configured value, a
     * known installer, or any other installer package name.
     */
    abstract static class InstallSource {
        @NonNull
        private static final String INSTALLER_APTOIDE = "cm.aptoide.pt";
        @NonNull
        private static final String INSTALLER_EPIC_GAMES = "com.epicgames.portal";
        @NonNull
        private static final String INSTALLER_GOOGLE_PLAY = "com.android.vending";

        @NonNull
        abstract String getValue();

        /**
         * A non-blank configured value wins over detection, so " my_store " becomes
         * Configured("my_store"); a null or blank value falls back to asking the package manager.
         */
        @NonNull
        static Maybe<InstallSource> resolve(@Nullable String raw, @NonNull Context context) {
            // Trimming first means input made only of whitespace counts as empty and triggers
            // detection.
            String input = (raw != null ? raw.trim() : null);
            if (input == null || input.isEmpty()) {
                return detect(context);
            }
            return Maybe.of(new Configured(input));
        }

        /**
         * No installer reported gives none; each of three known installer package names maps to a
         * fixed Known value, and any other package name is passed through as Custom.
         */
        @NonNull
        private static Maybe<InstallSource> detect(@NonNull Context context) {
            String installerPackageName = resolveInstallerPackageName(context);
            if (installerPackageName == null) {
                return Maybe.none();
            }
            if (installerPackageName.equals(INSTALLER_GOOGLE_PLAY)) {
                return Maybe.of(Known.GOOGLE_PLAY);
            }
            if (installerPackageName.equals(INSTALLER_APTOIDE)) {
                return Maybe.of(Known.APTOIDE);
            }
            if (installerPackageName.equals(INSTALLER_EPIC_GAMES)) {
                return Maybe.of(Known.EPIC_GAMES_STORE);
            }
            return Maybe.of(new Custom(installerPackageName));
        }

        /**
         * Any exception from the package manager is logged and treated as an unknown installer, so
         * resolve returns none rather than failing.
         */
        @Nullable
        private static String resolveInstallerPackageName(@NonNull Context context) {
            try {
                return context.getPackageManager().getInstallerPackageName(context.getPackageName());
            } catch (Exception ex) {
                Logger.warnD(ex, "[Store] Couldn't resolve the installer package name");
                return null;
            }
        }

        private InstallSource() {
        }

        /**
         * A value supplied by the caller, used as given after trimming.
         */
        private final static class Configured extends InstallSource {
            @NonNull
            private final String value;

            private Configured(@NonNull String value) {
                super();
                this.value = value;
            }

            @Override
            @NonNull
            String getValue() {
                return value;
            }
        }

        /**
         * Fixed labels for the recognized installers, shared as singletons.
         */
        private final static class Known extends InstallSource {
            @NonNull
            static final Known GOOGLE_PLAY = new Known("google_play");
            @NonNull
            static final Known APTOIDE = new Known("aptoide");
            @NonNull
            static final Known EPIC_GAMES_STORE = new Known("epic_games_store");
            @NonNull
            private final String value;

            private Known(@NonNull String value) {
                super();
                this.value = value;
            }

            @Override
            @NonNull
            String getValue() {
                return value;
            }
        }

        /**
         * Carries the raw installer package name as the value sent to the server.
         */
        private final static class Custom extends InstallSource {
            @NonNull
            private final String installerPackageName;

            private Custom(@NonNull String installerPackageName) {
                super();
                this.installerPackageName = installerPackageName;
            }

            @Override
            @NonNull
            String getValue() {
                return installerPackageName;
            }
        }
    }

    /**
     * Browser used to open the payment page; each constant carries the string written as
     * browser_type.
     */
    enum BrowserType {
        EXTERNAL("system_browser"),
        WEB_VIEW("webview"),
        CUSTOM_TABS("custom_tabs"),
        TRUSTED_WEB_ACTIVITY("trusted_web_activity");

        @NonNull
        private final String value;

        @NonNull
        String getValue() {
            return value;
        }

        BrowserType(String value) {
            this.value = value;
        }
    }

    /**
     * Solution type sent under settings.solution; only the buy button value is defined.
     */
    enum Solution {
        BUY_BUTTON("buy_button");

        @NonNull
        private final String value;

        @NonNull
        String getValue() {
            return value;
        }

        Solution(String value) {
            this.value = value;
        }
    }

    /**
     * Order lifecycle states, each holding the status text the server returns.
     */
    enum OrderStatus {
        NEW("new"),
        PAID("paid"),
        DONE("done"),
        CANCELED("canceled");

        @NonNull
        private final String value;

        OrderStatus(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive match on the server text, so PAID maps to PAID. Null or empty input
         * gives none without logging, and unknown text gives none with a warning.
         */
        @NonNull
        static Maybe<OrderStatus> parse(@Nullable String statusText) {
            if (statusText == null || statusText.isEmpty()) {
                return Maybe.none();
            }
            for (OrderStatus status : values()) {
                if (status.value.equalsIgnoreCase(statusText)) {
                    return Maybe.of(status);
                }
            }
            // An unrecognised status is logged and then reported as none, the same result a
            // missing status gives.
            Logger.warn("[Store] Couldn't map `status` to a known order status, treating the order as not owned (status=%s)", statusText);
            return Maybe.none();
        }

        @NonNull
        String getValue() {
            return value;
        }
    }
}
