/*
 * Defines the billing client's connection states as a fixed set of immutable subclasses of
 * IBillingConnectionStatePrivonor. Closed, Connecting and Disconnected carry no data and are lazily
 * created singletons. Connected holds a JWT cache, and Authenticated wraps a Connected together
 * with the auth future, purchase and store managers, an optional event manager and an optional
 * purchases query future. Authenticated is changed only by copying through its with-methods and
 * drops back to its Connected via toConnected. asConnecting is the type test offered at this
 * level, returning the instance only for Connecting.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Holds no state of its own; every nested state has only final fields, so instances can be shared
 * across threads once published.
 */
@AnyThread
final class BillingConnectionStatePrivonor
    {
        /**
         * Data-free state shared as one instance; every getInstance call returns the same object,
         * so Closed can be recognised by identity.
         */
        public static final class Closed extends IBillingConnectionStatePrivonor
        {
            @NonNull
            public static Closed getInstance()
            {
                return InstanceHolder.instance;
            }

            /**
             * Holder idiom: the instance is created on the first getInstance call, and JVM class
             * initialisation guarantees it is created once even under concurrent calls.
             */
            private static final class InstanceHolder
            {
                public static final Closed instance = new Closed();

                private InstanceHolder() {}
            }

            /**
             * Private so getInstance is the only way to obtain a Closed.
             */
            private Closed()
            {
                super();
            }

            /**
             * Not a Connecting state, so empty; only Connecting returns itself here.
             */
            @Override
            @NonNull
            public Optional<Connecting> asConnecting()
            {
                return Optional.empty();
            }

            @Override
            @NonNull
            public String toString()
            {
                return Closed.class.getSimpleName();
            }
        }

        /**
         * Single-instance marker for a connection in progress and the one state whose asConnecting
         * is non-empty.
         */
        public static final class Connecting extends IBillingConnectionStatePrivonor
        {
            @NonNull
            public static Connecting getInstance()
            {
                return InstanceHolder.instance;
            }

            private static final class InstanceHolder
            {
                /**
                 * Literal name used by getStaticName and toString, while the other states use
                 * their class's simple name.
                 */
                public static final String STATIC_NAME = "Connecting";

                public static final Connecting instance = new Connecting();

                private InstanceHolder() {}
            }

            @NonNull
            public static String getStaticName()
            {
                return InstanceHolder.STATIC_NAME;
            }

            private Connecting()
            {
                super();
            }

            @Override
            @NonNull
            public Optional<Connecting> asConnecting()
            {
                // Returning itself lets callers detect and use the Connecting state without a
                // cast.
                return Optional.of(this);
            }

            @Override
            @NonNull
            public String toString()
            {
                return getStaticName();
            }
        }

        /**
         * Another data-free singleton, distinct from Closed by identity and by its toString.
         */
        public static final class Disconnected extends IBillingConnectionStatePrivonor
        {
            @NonNull
            public static Disconnected getInstance()
            {
                return InstanceHolder.instance;
            }

            private static final class InstanceHolder
            {
                public static final Disconnected instance = new Disconnected();

                private InstanceHolder() {}
            }

            private Disconnected()
            {
                super();
            }

            @Override
            @NonNull
            public Optional<Connecting> asConnecting()
            {
                return Optional.empty();
            }

            @Override
            @NonNull
            public String toString()
            {
                return Disconnected.class.getSimpleName();
            }
        }

        /**
         * Base for every state that holds a JWT cache, so the cache is reachable both before and
         * after authentication.
         */
        public static abstract class IConnected extends IBillingConnectionStatePrivonor
        {
            @NonNull
            abstract JWTCache getJWTCache();
        }

        /**
         * Connected but not yet authenticated; the JWT cache held here is the one Authenticated
         * delegates to and returns via toConnected.
         */
        public static final class Connected extends IConnected
        {
            @NonNull
            public static String getStaticName()
            {
                return Connected.class.getSimpleName();
            }

            @NonNull
            private final JWTCache jwtCache;

            /**
             * Package-private and not a singleton: a new Connected is created for each JWT cache.
             */
            Connected(@NonNull JWTCache jwtCache)
            {
                super();
                this.jwtCache = jwtCache;
            }

            @Override
            @NonNull
            JWTCache getJWTCache()
            {
                return jwtCache;
            }

            @Override
            @NonNull
            public Optional<Connecting> asConnecting()
            {
                return Optional.empty();
            }

            @Override
            @NonNull
            public String toString()
            {
                return getStaticName();
            }
        }

        /**
         * Contract for authenticated states: the auth and purchases futures, the managers, and
         * copy operations that return a new state with one future replaced.
         */
        public static abstract class IAuthenticated extends IConnected
        {
            /**
             * Joins the names of all authenticated state classes, separated by ", ", inside square
             * brackets; with the single entry in Internal this is Authenticated in brackets.
             */
            @NonNull
            public static String getStaticName()
            {
                return Internal.ALL_JOINED_NAMES;
            }

            /**
             * Lazy holder: ALL_NAMES and ALL_JOINED_NAMES are built on the first getStaticName
             * call, and the joined string is computed once from the list.
             */
            private static final class Internal
            {
                public static final List<String> ALL_NAMES = ListHelper.singletonOf(
                        Authenticated.getStaticName()
                );

                public static final String ALL_JOINED_NAMES = String.format(
                        "[%s]",
                        ListUtils.reduceToString(ALL_NAMES, ", ")
                );

                private Internal() {}
            }

            @NonNull
            abstract CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture();

            @NonNull
            abstract Optional<PrivonorEventManager> getEventManager();

            @NonNull
            abstract PrivonorPurchaseManager getPurchaseManager();

            @NonNull
            public abstract Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture();

            @NonNull
            abstract PrivonorStoreManager getStoreManager();

            /**
             * Drops the authenticated parts and returns the underlying Connected state.
             */
            @NonNull
            abstract Connected toConnected();

            @NonNull
            abstract IAuthenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> newAuthFuture);

            @NonNull
            public abstract IAuthenticated withPurchasesQueryFutureI(@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> newPurchasesQueryFuture);
        }

        /**
         * Only concrete authenticated state; immutable, so every change goes through
         * withAuthFuture or withPurchasesQueryFuture, which copy all other fields.
         */
        public static final class Authenticated extends IAuthenticated
        {
            @NonNull
            public static String getStaticName()
            {
                return Authenticated.class.getSimpleName();
            }

            @NonNull
            public final Connected connected;

            @NonNull
            final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture;

            @Nullable
            private final PrivonorEventManager eventManager;

            @NonNull
            private final PrivonorPurchaseManager purchaseManager;

            @NonNull
            private final PrivonorStoreManager storeManager;

            /**
             * Null until a purchases query is attached; getPurchasesQueryFuture exposes it as an
             * Optional.
             */
            @Nullable
            public final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture;

            /**
             * Package-visible entry point; a new Authenticated always starts without a purchases
             * query future.
             */
            Authenticated(@NonNull Connected connected,
                          @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                          @Nullable PrivonorEventManager eventManager,
                          @NonNull PrivonorPurchaseManager purchaseManager, @NonNull PrivonorStoreManager storeManager)
            {
                this(connected, authFuture, eventManager, purchaseManager, storeManager, null);
            }

            private Authenticated(@NonNull Connected connected,
                                  @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> authFuture,
                                  @Nullable PrivonorEventManager eventManager,
                                  @NonNull PrivonorPurchaseManager purchaseManager,
                                  @NonNull PrivonorStoreManager storeManager,
                                  @Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> purchasesQueryFuture)
            {
                super();
                this.connected = connected;
                this.authFuture = authFuture;
                this.eventManager = eventManager;
                this.purchaseManager = purchaseManager;
                this.storeManager = storeManager;
                this.purchasesQueryFuture = purchasesQueryFuture;
            }

            @Override
            @NonNull
            public Optional<Connecting> asConnecting()
            {
                return Optional.empty();
            }

            @Override
            @NonNull
            CompletableFuture<Either<BillingResult, AuthPayload>> getAuthFuture()
            {
                return authFuture;
            }

            @Override
            @NonNull
            public Optional<CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>>> getPurchasesQueryFuture()
            {
                return Optional.ofNullable(purchasesQueryFuture);
            }

            @Override
            @NonNull
            Optional<PrivonorEventManager> getEventManager()
            {
                // A null event manager is reported as Optional.empty().
                return Optional.ofNullable(eventManager);
            }

            @Override
            @NonNull
            JWTCache getJWTCache()
            {
                // Delegates to the wrapped Connected, so an Authenticated and the state returned
                // by toConnected share one cache.
                return connected.getJWTCache();
            }

            @Override
            @NonNull
            PrivonorPurchaseManager getPurchaseManager()
            {
                return purchaseManager;
            }

            @Override
            @NonNull
            PrivonorStoreManager getStoreManager()
            {
                return storeManager;
            }

            @Override
            @NonNull
            Connected toConnected()
            {
                return connected;
            }

            @Override
            @NonNull
            public String toString()
            {
                return getStaticName();
            }

            /**
             * Interface-typed variant that delegates to withAuthFuture, which returns the concrete
             * type for callers that need it.
             */
            @Override
            @NonNull
            IAuthenticated withAuthFutureI(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> newAuthFuture)
            {
                return withAuthFuture(newAuthFuture);
            }

            @NonNull
            Authenticated withAuthFuture(@NonNull CompletableFuture<Either<BillingResult, AuthPayload>> newAuthFuture)
            {
                // Only the auth future is replaced; the Connected, the managers and any pending
                // purchases query future carry over unchanged.
                return new Authenticated(
                        connected,
                        newAuthFuture,
                        eventManager,
                        purchaseManager,
                        storeManager,
                        purchasesQueryFuture
                );
            }

            @Override
            @NonNull
            public IAuthenticated withPurchasesQueryFutureI(@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> newPurchasesQueryFuture)
            {
                return withPurchasesQueryFuture(newPurchasesQueryFuture);
            }

            /**
             * Passing null clears the purchases query future; the auth future and all other fields
             * carry over unchanged.
             */
            @NonNull
            public Authenticated withPurchasesQueryFuture(@Nullable CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> newPurchasesQueryFuture)
            {
                return new Authenticated(
                        connected,
                        authFuture,
                        eventManager,
                        purchaseManager,
                        storeManager,
                        newPurchasesQueryFuture
                );
            }
        }
    }
