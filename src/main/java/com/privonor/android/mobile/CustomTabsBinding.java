/*
 * Binds the app to a Custom Tabs service provider and returns the resulting session through a
 * future. bind() records a Querying state and looks up the Custom Tabs capable browsers
 * asynchronously. bindNextProvider then tries them one after another. The service connection
 * callbacks create a session, warm up the configured URLs and complete the future with a
 * BoundProvider, or move on to the next candidate. Every transition reads and replaces the single
 * state field under stateLock, and every caller of bind() receives the future stored in the active
 * state. Timeouts, disconnects, unbind() and running out of candidates all lead to unbindImpl,
 * which resets the state and fails the future if it is still pending.
 */
package com.privonor.android.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class CustomTabsBinding {
    /**
     * Used when BindParams carries a negative timeout, including the builder's default of -1;
     * bind() turns it into 15000 ms.
     */
    private static final long DEFAULT_BIND_TIMEOUT_SECONDS = 15;

    /**
     * Completes the future when the candidate list is empty from the start, or when every
     * candidate has failed to bind or to create a session.
     */
    @NonNull
    public static final Error NO_PROVIDERS_AVAILABLE = Error.of("No Custom Tabs providers available");

    @NonNull
    private final AppContext appContext;

    /**
     * Guards state. Each handler re-reads state under this lock because callbacks arrive on other
     * threads and may be stale by the time they run.
     */
    @NonNull
    private final Object stateLock = new Object();

    /**
     * Holds one of Unbound, Querying, Connecting or Connected. The last three carry the future and
     * the BindParams of the bind() call that started them.
     */
    @GuardedBy("stateLock")
    @NonNull
    private CustomTabsBinding.State state = CustomTabsBinding.State.unbound();

    /**
     * Copied once at construction. Each URL is passed to mayLaunchUrl on every newly created
     * session.
     */
    @NonNull
    private final List<Uri> warmupUrls;

    /**
     * Passed to every FutureUtils call, so asynchronous steps, timeouts and completion hooks all
     * share this one executor.
     */
    @Nullable
    private final ExecutorService executorService;

    /**
     * Wraps the given Context in AppContext and copies the config's warm-up URLs. The binding
     * stays Unbound until bind() is called.
     */
    @AnyThread
    @NonNull
    public static CustomTabsBinding create(@NonNull Context appContext,
                                           @NonNull CustomTabsBindingConfig config,
                                           @Nullable ExecutorService executorService) {
        return new CustomTabsBinding(AppContext.of(appContext), config, executorService);
    }

    /**
     * Returns the existing future when a bind is in progress or has already succeeded (any IActive
     * state). Repeated calls therefore share one result, and their BindParams are ignored until an
     * unbind resets the state.
     */
    @AnyThread
    @NonNull
    CompletableFuture<Either<Error, BoundProvider>> bind(@NonNull final BindParams params) {
        CompletableFuture<Either<Error, BoundProvider>> future;
        synchronized (stateLock) {
            if (state instanceof State.IActive) {
                return ((State.IActive) state).getFuture();
            }
            future = FutureUtils.deferred();

            // A timeout of 0 disables the timeout, a negative value falls back to the default, and
            // a positive value is used as given. For example, the builder default of -1 becomes
            // 1000 * 15 = 15000 ms.
            long timeout = params.getTimeoutMillis();
            if (timeout != 0) {
                if (timeout <= 0) {
                    timeout = 1000 * DEFAULT_BIND_TIMEOUT_SECONDS;
                }
                // Effectively final copy for the lambda, because timeout may be reassigned above.
                final long timeoutMillis = timeout;
                // When the timeout fires, handleBindTimeout unbinds with TIMED_OUT as the cause.
                FutureUtils.scheduleTimeout(future, timeoutMillis, TimeUnit.MILLISECONDS,
                        () -> handleBindTimeout(timeoutMillis),
                        executorService);
            }
            // Logs the outcome once the future completes, whether it holds a provider or an error.
            FutureUtils.ifCompleted(future, e ->
                            e.voidFold(
                                    err -> Logger.errorD("[CustomTabsBinding] Provider Binding failed (%s)", err),
                                    prov -> Logger.debug("[CustomTabsBinding] Bound to a provider (provider=%s)", prov.getProvider())),
                    executorService);

            // The state is set before the lock is released, so a concurrent bind() sees IActive
            // and returns this same future.
            state = new State.Querying(future, params);
            Logger.debug("[CustomTabsBinding] Searching for compatible providers..");
        }

        // The browser query runs outside the lock. Package names are converted with
        // NonEmptyString::of2 and flattened into a NonEmptyList. When nothing is left,
        // orElse(null) passes null, and bindNextProvider fails the bind with
        // NO_PROVIDERS_AVAILABLE.
        FutureUtils.ifCompleted(
                FutureUtils.map(
                        BrowserUtils.getCustomTabsCapableBrowsersAsync(appContext.get(), executorService),
                        providers -> NonEmptyList.of(
                                ListUtils.flatten(providers, NonEmptyString::of2)),
                        executorService),
                providers -> bindNextProvider(providers.orElse(null)),
                executorService);

        return future;
    }

    /**
     * Fails a pending bind with Errors.CANCELLED, or just resets an already completed one to
     * Unbound. Does nothing when the state is already Unbound.
     */
    @AnyThread
    void unbind() {
        unbindImpl(null);
    }

    private CustomTabsBinding(@NonNull AppContext appContext,
                              @NonNull CustomTabsBindingConfig config,
                              @Nullable ExecutorService executorService) {
        this.appContext = appContext;
        this.executorService = executorService;
        this.warmupUrls = ImmutableLists.copyOf(config.getWarmupUrls());
    }

    /**
     * Runs when the scheduled timeout fires; the timeout value is used only for logging.
     */
    @WorkerThread
    private void handleBindTimeout(long timeout) {
        Logger.debug("[CustomTabsBinding] The binding took too long and has been cancelled (timeout=%dms)", timeout);
        unbindImpl(Errors.TIMED_OUT);
    }

    /**
     * Tries the head of the candidate list and keeps the tail in the Connecting state. Example:
     * for [A, B], A is tried with [B] remaining. If A fails to bind, the call repeats with [B],
     * then with null, which unbinds with NO_PROVIDERS_AVAILABLE. A successful bind here only means
     * the request was accepted; the session is created later in handleServiceConnected.
     */
    @AnyThread
    private void bindNextProvider(@Nullable NonEmptyList<NonEmptyString> providers) {
        FutureUtils.voidAsync(() -> {
            Maybe.ofNullable(providers).voidFold(
                    p -> {
                        NonEmptyString provider = p.getFirst();
                        NonEmptyList<NonEmptyString> remainingProviders = p.getRemaining().orElse(null);

                        Logger.debug("[CustomTabsBinding] Trying to bind to a provider (provider=%s remaining=%s)",
                                provider,
                                remainingProviders != null ? ListUtils.reduceToString(remainingProviders) : "n/a");
                        synchronized (stateLock) {
                            // Proceeds only from Querying or Connecting. Unbound means the bind
                            // was cancelled or timed out in the meantime, so the attempt is
                            // dropped quietly; any other state is logged as unexpected.
                            if (!(state instanceof State.Querying) && !(state instanceof State.Connecting)) {
                                if (!(state instanceof State.Unbound)) {
                                    Logger.warn("[CustomTabsBinding] Encountered a wrong state while trying to initiate a provider binding (expected=%s current=%s provider=%s)",
                                            ListUtils.reduceToString(Lists.of(
                                                    State.Querying.class.getSimpleName(),
                                                    State.Connecting.class.getSimpleName())),
                                            state.getClass().getSimpleName(),
                                            provider);
                                }
                                return;
                            }
                            State.IActive stateIActive = (State.IActive) state;
                            CompletableFuture<Either<Error, BoundProvider>> future = stateIActive.getFuture();
                            // Carries over the same future and BindParams, so the caller's future
                            // survives retries across providers.
                            state = new State.Connecting(provider, remainingProviders, future, stateIActive.getBindParams());
                        }

                        boolean isBound;
                        // The bind call runs outside the lock. Any exception counts as a failed
                        // bind, so the next candidate is tried instead of leaving the future
                        // pending.
                        try {
                            isBound = CustomTabsClient.bindCustomTabsServicePreservePriority(appContext.get(), provider.toString(), connection);
                        } catch (Exception e) {
                            isBound = false;
                            Logger.errorD(e, "[CustomTabBinding] Binding a provider has resulted in an exception (provider=%s)", provider);
                        }

                        if (!isBound) {
                            Logger.warn("[CustomTabsBinding] Failed to bind a provider (provider=%s)", provider);
                            bindNextProvider(remainingProviders);
                        } else {
                            Logger.debug("[CustomTabsBinding] Connecting to a provider (provider=%s)..", provider);
                        }
                    },
                    () -> {
                        Logger.debug("[CustomTabsBinding] No providers to bind");
                        unbindImpl(NO_PROVIDERS_AVAILABLE);
                    });
        }, executorService);
    }

    /**
     * Ignores the callback unless the state is Connecting to the same package. This keeps a late
     * connection from an earlier candidate, or one arriving after an unbind, from completing the
     * future.
     */
    @WorkerThread
    private void handleServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
        Logger.debug("[CustomTabsBinding] Service connected: %s", name.getPackageName());

        Runnable r = null;
        NonEmptyString provider;
        synchronized (stateLock) {
            if (!(state instanceof State.Connecting)) {
                return;
            }
            State.Connecting state = (State.Connecting) this.state;
            if (!state.getProvider().toString().equals(name.getPackageName())) {
                return;
            }
            provider = state.getProvider();
        }

        // Create a new session outside of the state lock
        CustomTabsSession session;
        try {
            // If session creation returns null or throws, the code below moves on to the next
            // candidate.
            session = client.newSession(callback);
        } catch (Exception e) {
            session = null;
            Logger.errorD(e, "[CustomTabBinding] Creating a new session has resulted in an exception (provider=%s)", provider);
        }
        if (session != null) {
            Logger.debug("[CustomTabsBinding] Created a new session (provider=%s)", provider);

            for (Uri warmupUrl : warmupUrls) {
                // Each warm-up URL is hinted with no extras and no list of other likely URLs.
                session.mayLaunchUrl(warmupUrl, null, null);
                Logger.debug("[CustomTabsBinding] Configured a warm-up URL: %s", warmupUrl.toString());
            }
        }

        // The state is checked again because an unbind, a timeout or a disconnect may have changed
        // it while the session was being created. In that case the new session is not used.
        synchronized (stateLock) {
            if (!(state instanceof State.Connecting)) {
                return;
            }
            State.Connecting state = (State.Connecting) this.state;
            if (!state.getProvider().toString().equals(name.getPackageName())) {
                return;
            }
            if (session != null) {
                // Marks Connected inside the lock but completes the future only after leaving it,
                // so code attached to the future never runs while stateLock is held.
                this.state = new State.Connected(state.getProvider(), state.getFuture(), state.getBindParams());
                CustomTabsSession s = session; // HACK: effectively-final local variable pattern
                r = () -> FutureUtils.completeAsRight(state.getFuture(),
                        new BoundProvider(state.getProvider(), s));
            } else {
                Logger.warn("[CustomTabsBinding] Failed to create a session (provider=%s)", state.getProvider());
                // Releases this provider's binding, then moves on to the remaining candidates;
                // with none left, this ends in NO_PROVIDERS_AVAILABLE.
                unbindService();
                bindNextProvider(state.getRemainingProviders().orElse(null));
            }
        }

        if (r != null) {
            r.run();
        }
    }

    /**
     * CANCELLED is the cause used when unbind() is called without one; TIMED_OUT is the cause used
     * by the bind timeout.
     */
    private static final class Errors {
        @NonNull
        public static final Error CANCELLED = Error.of("Binding was cancelled");

        @NonNull
        public static final Error TIMED_OUT = Error.of("Binding has timed out");
    }

    /**
     * Reacts only when the disconnected package is the current provider of a Connecting or
     * Connected state; a disconnect from an abandoned candidate is ignored. A disconnect after
     * success still resets the state, so the next bind() starts a fresh search.
     */
    @WorkerThread
    private void handleServiceDisconnected(ComponentName name) {
        Logger.debug("[CustomTabsBinding] Service disconnected: %s", name.getPackageName());

        synchronized (stateLock) {
            if (!(state instanceof State.IWithProvider)) {
                return;
            }
            State.IWithProvider state = (State.IWithProvider) this.state;
            if (!state.getProvider().toString().equals(name.getPackageName())) {
                return;
            }

            Logger.debug("[CustomTabsBinding] Current provider has disconnected (provider=%s)", state.getProvider());
            unbindImpl(Error.of("Provider disconnected"));
        }
    }

    /**
     * Resets to Unbound from any active state. A still-pending future is completed with the given
     * cause, or with CANCELLED when cause is null. An already completed future is left as it is,
     * so a successful result is never overwritten. A provider's binding is released.
     */
    @AnyThread
    private void unbindImpl(@Nullable Error cause) {
        FutureUtils.voidAsync(() -> {
            Runnable r = null;

            synchronized (stateLock) {
                if (!(state instanceof State.IActive)) {
                    return;
                }
                // Read before the state is replaced, because the Unbound state no longer holds the
                // future.
                final CompletableFuture<Either<Error, BoundProvider>> future = ((State.IActive) state).getFuture();
                // Connecting and Connected may hold a provider's binding, which is released here.
                if (state instanceof State.IWithProvider) {
                    unbindService();
                }
                state = State.unbound();
                if (!future.isDone()) {
                    // Completion runs after leaving the lock, so callbacks on the future do not
                    // run while stateLock is held.
                    r = () -> {
                        Error error = (cause != null) ? cause : Errors.CANCELLED;
                        Logger.debug("[CustomTabsBinding] Unbound (reason='%s')", error);
                        FutureUtils.completeAsLeft(future, error);
                    };
                } else {
                    Logger.debug("[CustomTabsBinding] Unbound");
                }
            }

            if (r != null) {
                r.run();
            }
        }, executorService);
    }

    /**
     * Releases the connection's binding; a connection that holds none is left as it is.
     */
    private void unbindService() {
        try {
            appContext.get().unbindService(connection);
        } catch (IllegalArgumentException e) {
            // Not bound, for example when the provider refused the bind.
        }
    }

    /**
     * Both callbacks hand off to the executor, so the handlers, which take stateLock, do not run
     * on the thread that delivered the service callback.
     */
    @NonNull
    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
            FutureUtils.voidAsync(() -> handleServiceConnected(name, client), executorService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FutureUtils.voidAsync(() -> handleServiceDisconnected(name), executorService);
        }
    };

    @NonNull
    private final CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, @Nullable Bundle extras) {
            Logger.debug("[CustomTabsBinding] Received a custom tabs callback's navigation event: %s/%d (extras=%s)",
                    navigationEventName(navigationEvent), navigationEvent,
                    extras);

            FutureUtils.voidAsync(() -> {
                        final List<INavigationEventListener> listeners;
                        synchronized (stateLock) {
                            // Listeners are read under the lock from whichever active state holds
                            // the BindParams; when no bind is active, events are dropped.
                            if (state instanceof State.IActive) {
                                State.IActive stateIActive = (State.IActive) state;
                                listeners = stateIActive.getBindParams().getNavigationEventListeners();
                            } else {
                                listeners = Collections.emptyList();
                            }
                        }

                        // Events are converted only when someone is listening. A code for which
                        // fromCustomTabsCallbackEvent yields nothing is not broadcast.
                        if (!listeners.isEmpty()) {
                            CustomTabsNavigationEvent.fromCustomTabsCallbackEvent(navigationEvent, extras)
                                    .ifSome(event -> {
                                        Logger.debug("[CustomTabsBinding] Broadcasting custom tabs event (event=%s navigation_event=%d)",
                                                event, navigationEvent);

                                        listeners.forEach(l -> l.onNavigationEvent(event));
                                    });
                        }
                    },
                    executorService);
        }
    };

    /**
     * Result of a successful bind: the provider's package name paired with the session created for
     * it. Instances are created only inside CustomTabsBinding.
     */
    static final class BoundProvider {
        @NonNull
        private final NonEmptyString provider;

        @NonNull
        private final CustomTabsSession session;

        private BoundProvider(@NonNull NonEmptyString provider, @NonNull CustomTabsSession session) {
            this.provider = provider;
            this.session = session;
        }

        @NonNull
        public NonEmptyString getProvider() {
            return provider;
        }

        @NonNull
        public CustomTabsSession getSession() {
            return session;
        }
    }

    abstract static class State {
        /**
         * The private constructor limits State subclasses to the nested classes below.
         */
        private State() {

        }

        @NonNull
        public static State unbound() {
            // Unbound has no fields, so one shared instance from a lazily loaded holder serves
            // every reset.
            return Unbound.Holder.INSTANCE;
        }

        /**
         * Implemented by every state that belongs to a bind in progress or completed; it exposes
         * the future handed to callers.
         */
        public interface IActive {
            @NonNull
            BindParams getBindParams();

            @NonNull
            CompletableFuture<Either<Error, BoundProvider>> getFuture();
        }

        static final class Unbound extends State {
            private Unbound() {

            }

            private static final class Holder {
                @NonNull
                static final Unbound INSTANCE = new Unbound();
            }
        }

        /**
         * Implemented by states tied to one provider package. Service callbacks are matched
         * against it by package name.
         */
        public interface IWithProvider {
            @NonNull
            NonEmptyString getProvider();
        }

        /**
         * Set while the capable browsers are being looked up; no provider has been chosen yet.
         */
        static final class Querying
                extends State
                implements IActive {
            @NonNull
            private final CompletableFuture<Either<Error, BoundProvider>> future;

            @NonNull
            private final BindParams bindParams;

            public Querying(@NonNull CompletableFuture<Either<Error, BoundProvider>> future,
                            @NonNull BindParams bindParams) {
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            @NonNull
            public BindParams getBindParams() {
                return bindParams;
            }

            @Override
            @NonNull
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }
        }

        /**
         * A bind request to provider is outstanding. remainingProviders is null when this is the
         * last candidate.
         */
        static final class Connecting
                extends State
                implements IActive, IWithProvider {
            @NonNull
            private final NonEmptyString provider;

            @Nullable
            private final NonEmptyList<NonEmptyString> remainingProviders;

            @NonNull
            private final CompletableFuture<Either<Error, BoundProvider>> future;

            @NonNull
            private final BindParams bindParams;

            public Connecting(@NonNull NonEmptyString provider,
                              @Nullable NonEmptyList<NonEmptyString> remainingProviders,
                              @NonNull CompletableFuture<Either<Error, BoundProvider>> future,
                              @NonNull BindParams bindParams) {
                this.provider = provider;
                this.remainingProviders = remainingProviders;
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            @NonNull
            public NonEmptyString getProvider() {
                return provider;
            }

            @NonNull
            public Maybe<NonEmptyList<NonEmptyString>> getRemainingProviders() {
                return Maybe.ofNullable(remainingProviders);
            }

            @Override
            @NonNull
            public BindParams getBindParams() {
                return bindParams;
            }

            @Override
            @NonNull
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }
        }

        /**
         * The session has been created and the future completed with it. Kept until an unbind or a
         * disconnect of this provider.
         */
        static final class Connected
            extends State
                implements IActive, IWithProvider {

            @NonNull
            private final NonEmptyString provider;

            @NonNull
            private final CompletableFuture<Either<Error, BoundProvider>> future;

            @NonNull
            private final BindParams bindParams;

            public Connected(@NonNull NonEmptyString provider,
                             @NonNull CompletableFuture<Either<Error, BoundProvider>> future,
                             @NonNull BindParams bindParams) {
                this.provider = provider;
                this.future = future;
                this.bindParams = bindParams;
            }

            @NonNull
            public BindParams getBindParams() {
                return bindParams;
            }

            @NonNull
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return future;
            }

            @Override
            @NonNull
            public NonEmptyString getProvider() {
                return provider;
            }

        }
    }

    public interface INavigationEventListener {
        void onNavigationEvent(@NonNull CustomTabsNavigationEvent event);
    }

    /**
     * Per-call settings for bind(). While a bind is active, only the first call's params are used.
     */
    public static final class BindParams {
        @Nullable
        private final List<INavigationEventListener> navigationEventListeners;

        private final long timeoutMillis;

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        @NonNull
        public List<INavigationEventListener> getNavigationEventListeners() {
            // A stored null stands for no listeners, so callers always receive a list.
            return navigationEventListeners != null ? navigationEventListeners : Collections.emptyList();
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }

        private BindParams(@Nullable List<INavigationEventListener> navigationEventListeners, long timeoutMillis) {
            this.navigationEventListeners = navigationEventListeners;
            this.timeoutMillis = timeoutMillis;
        }

        public static final class Builder {
            @NonNull
            private final List<INavigationEventListener> navigationEventListeners = new ArrayList<>();

            /**
             * -1 selects the default timeout in bind(); 0 turns the timeout off.
             */
            private long timeoutMillis = -1;

            private Builder() {

            }

            @NonNull
            public Builder addNavigationEventListener(@NonNull INavigationEventListener navigationEventListener) {
                this.navigationEventListeners.add(navigationEventListener);
                return this;
            }

            @NonNull
            public BindParams build() {
                // Copies the listeners so later builder changes do not affect built params; an
                // empty list is stored as null.
                return new BindParams(!navigationEventListeners.isEmpty() ? ImmutableLists.copyOf(navigationEventListeners) : null,
                        timeoutMillis);
            }

            @NonNull
            public Builder setTimeoutMillis(long timeoutMillis) {
                this.timeoutMillis = timeoutMillis;
                return this;
            }

            @NonNull
            public Builder setNavigationEventListener(@Nullable INavigationEventListener navigationEventListener) {
                // Replaces all listeners; passing null leaves none.
                this.navigationEventListeners.clear();
                if (navigationEventListener != null) {
                    this.navigationEventListeners.add(navigationEventListener);
                }
                return this;
            }

            @NonNull
            public Builder setNavigationEventListeners(@NonNull List<INavigationEventListener> navigationEventListeners) {
                // Replaces all listeners with the entries of the given list, copied into the
                // builder.
                this.navigationEventListeners.clear();
                this.navigationEventListeners.addAll(navigationEventListeners);
                return this;
            }
        }
    }

    @NonNull
    private static String navigationEventName(int navigationEvent) {
        switch (navigationEvent) {
            case CustomTabsCallback.NAVIGATION_STARTED: {
                return "NAVIGATION_STARTED";
            }

            case CustomTabsCallback.NAVIGATION_FINISHED: {
                return "NAVIGATION_FINISHED";
            }

            case CustomTabsCallback.NAVIGATION_FAILED: {
                return "NAVIGATION_FAILED";
            }

            case CustomTabsCallback.NAVIGATION_ABORTED: {
                return "NAVIGATION_ABORTED";
            }

            case CustomTabsCallback.TAB_SHOWN: {
                return "TAB_SHOWN";
            }

            case CustomTabsCallback.TAB_HIDDEN: {
                return "TAB_HIDDEN";
            }

            default: {
                return "UNKNOWN";
            }
        }
    }
}
