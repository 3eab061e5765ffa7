/*
 * Opens a URL in a Custom Tab, allowing one launch in flight at a time per launcher. A launch
 * reserves the shared currentAttempt under currentAttemptLock and binds a provider through
 * CustomTabsBinding. It then opens a proxy activity on the main thread and fires the Custom Tab
 * intent from it. The caller gets a LaunchSession whose opened future completes when the tab
 * reports Shown and whose closed future completes on close or teardown. The reservation is
 * released only by clearAttempt, which runs on failure or when the proxy activity reports it
 * closed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

@AnyThread
final class CustomTabsLauncher extends BrowserLauncher {
    @NonNull
    private final CustomTabsBinding binding;
    @NonNull
    private final CustomTabsBinding.BindParams effectiveBindParams;
    @NonNull
    private final CustomTabsLauncherConfig config;
    @Nullable
    private final ExecutorService executorService;

    @NonNull
    private final Object currentAttemptLock = new Object();

    /**
     * Holds the only in-flight launch; while it is non-null every other launch() call is rejected
     * at once.
     */
    @GuardedBy("currentAttemptLock")
    @Nullable
    private Attempt currentAttempt;

    private CustomTabsLauncher(
            @NonNull CustomTabsBinding binding,
            @NonNull CustomTabsLauncherConfig config,
            @Nullable ExecutorService executorService
    ) {
        this.binding = binding;
        this.config = config;
        this.executorService = executorService;
        // The launcher's own listener is registered once here and shared by every launch, so each
        // navigation event is routed to whichever attempt is current at that moment.
        this.effectiveBindParams = buildEffectiveBindParams(
                config.getBindParams(),
                this::onNavigationEvent
        );
    }

    @NonNull
    @AnyThread
    public static CustomTabsLauncher create(
            @NonNull CustomTabsBinding binding,
            @NonNull CustomTabsLauncherConfig config,
            @Nullable ExecutorService executorService
    ) {
        return new CustomTabsLauncher(binding, config, executorService);
    }

    @Override
    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(
            @NonNull Activity activity,
            @NonNull Uri url
    ) {
        // The futures are built before taking the lock; if the launch is rejected they are simply
        // discarded.
        final Attempt attempt = new Attempt(FutureUtils.deferred(), FutureUtils.deferred(), FutureUtils.deferred());
        synchronized (currentAttemptLock) {
            if (currentAttempt != null) {
                Logger.warnD("[CustomTabsLauncher] launch() rejected (cause=another launch in flight)");
                return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
            }
            currentAttempt = attempt;
        }
        Logger.debug("[CustomTabsLauncher] launch() reserved (url_scheme=%s)", url.getScheme());

        // Bind failures that surface as an exception are turned into an Error value, so the fold
        // below sees every outcome as either an Error or a bound provider.
        final CompletableFuture<Either<Error, CustomTabsBinding.BoundProvider>> bindFuture =
                FutureUtils.recoverAsLeft(
                        binding.bind(effectiveBindParams),
                        cause -> Error.of(cause, "Custom Tabs binding failed unexpectedly"),
                        executorService
                );

        // Success hops to the main thread because the proxy activity and the intent launch must
        // run there; failure releases the reservation and fails the result.
        FutureUtils.voidFold(
                bindFuture,
                error -> handleBindFailed(attempt, error),
                provider -> MainThreadScheduler.schedule(
                        () -> openProxyAndLaunch(activity, url, provider, attempt)
                ),
                executorService
        );

        return attempt.resultFuture;
    }

    @Override
    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(
            @NonNull Fragment fragment,
            @NonNull Uri url
    ) {
        final FragmentActivity activity;
        try {
            // requireActivity throws IllegalStateException when the fragment is detached; that
            // case returns an error without reserving an attempt.
            activity = fragment.requireActivity();
        } catch (IllegalStateException cause) {
            return FutureUtils.completedAsLeft(
                    Error.of(cause, "Fragment is not attached to an Activity")
            );
        }
        return launch(activity, url);
    }

    /**
     * Only the first Shown event for a live attempt matters; later Shown events and every other
     * event type are ignored, and an event arriving after close cannot mark the tab as opened.
     */
    private void onNavigationEvent(@NonNull CustomTabsNavigationEvent event) {
        if (!(event instanceof CustomTabsNavigationEvent.Shown)) {
            return;
        }
        synchronized (currentAttemptLock) {
            final Attempt attempt = currentAttempt;
            if (attempt == null || attempt.closedFuture.isDone() || attempt.openedFuture.isDone()) {
                return;
            }
            attempt.openedFuture.complete(Unit.getInstance());
        }
    }

    @NonNull
    private static CustomTabsBinding.BindParams buildEffectiveBindParams(
            @NonNull CustomTabsBinding.BindParams params,
            @NonNull CustomTabsBinding.INavigationEventListener listener
    ) {
        // Copies the caller's listeners in order and appends this launcher's listener last,
        // keeping the caller's timeout.
        final CustomTabsBinding.BindParams.Builder builder = CustomTabsBinding.BindParams.newBuilder();
        for (CustomTabsBinding.INavigationEventListener existing : params.getNavigationEventListeners()) {
            builder.addNavigationEventListener(existing);
        }
        builder.addNavigationEventListener(listener);
        builder.setTimeoutMillis(params.getTimeoutMillis());
        return builder.build();
    }

    @NonNull
    private CustomTabsIntent buildCustomTabsIntent(@NonNull CustomTabsSession session) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        // A color scheme is attached only when at least one color is configured, so with neither
        // color set the browser keeps its own defaults.
        if (config.getToolbarColor().isPresent() || config.getNavigationBarColor().isPresent()) {
            final CustomTabColorSchemeParams.Builder schemeParams =
                    new CustomTabColorSchemeParams.Builder();
            config.getToolbarColor().ifPresent(schemeParams::setToolbarColor);
            config.getNavigationBarColor().ifPresent(schemeParams::setNavigationBarColor);
            builder.setDefaultColorSchemeParams(schemeParams.build());
        }
        builder.setShareState(
                config.isShareEnabled()
                        ? CustomTabsIntent.SHARE_STATE_ON
                        : CustomTabsIntent.SHARE_STATE_OFF
        );
        return builder.build();
    }

    // The Custom Tab is launched from a proxy (trampoline) activity.
    @MainThread
    private void openProxyAndLaunch(
            @NonNull Activity activity,
            @NonNull Uri url,
            @NonNull CustomTabsBinding.BoundProvider provider,
            @NonNull Attempt attempt
    ) {
        ProxyActivity.open(activity, new ProxyActivity.IListener() {
            @Override
            public void onProxyActivityOpened(@NonNull Either<Error, Activity> either) {
                // The outer catch covers failures while handling the result itself; the inner
                // catch covers launch failures that launchOnProxy does not handle, and also
                // finishes the proxy activity so it is not left open.
                try {
                    either.voidFold(
                            error -> {
                                Logger.warnD(
                                        "[CustomTabsLauncher] Failed to open the trampoline activity (cause=%s)",
                                        error
                                );
                                failAttempt(attempt, error);
                            },
                            trampolineActivity -> {
                                try {
                                    launchOnProxy(trampolineActivity, url, provider, attempt);
                                } catch (Exception cause) {
                                    Logger.warnD(cause, "[CustomTabsLauncher] Failed to launch on the trampoline");
                                    failAttempt(
                                            attempt,
                                            Error.of(cause, "Failed to launch the Custom Tab on the trampoline")
                                    );
                                    trampolineActivity.finish();
                                }
                            }
                    );
                } catch (Exception cause) {
                    Logger.warnD(cause, "[CustomTabsLauncher] Failed to handle the trampoline opening");
                    failAttempt(attempt, Error.of(cause, "Failed to handle the trampoline opening"));
                }
            }

            @Override
            public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                // Closing the proxy activity always releases the reservation. If no result was
                // produced yet, the proxy closed before the tab launched, so the caller gets an
                // error instead of a future that never completes.
                clearAttempt(attempt);
                if (!attempt.resultFuture.isDone()) {
                    Logger.warnD("[CustomTabsLauncher] Trampoline closed before the Custom Tab launched");
                    FutureUtils.completeAsLeft(
                            attempt.resultFuture,
                            Error.of("Trampoline activity closed before the Custom Tab launched")
                    );
                }
            }
        });
    }

    @MainThread
    private void launchOnProxy(
            @NonNull Activity trampoline,
            @NonNull Uri url,
            @NonNull CustomTabsBinding.BoundProvider provider,
            @NonNull Attempt attempt
    ) {
        final CustomTabsIntent intent = buildCustomTabsIntent(provider.getSession());
        // Pins the intent to the bound provider's package, so the tab opens in the same browser
        // whose session was used to build it.
        intent.intent.setPackage(provider.getProvider().toString());
        try {
            safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(intent, trampoline, url);
        } catch (ActivityNotFoundException | SecurityException cause) {
            Logger.warnD(cause, "[CustomTabsLauncher] Failed to launch the Custom Tab (provider=%s)", provider.getProvider());
            // On a launch failure the attempt fails and the proxy activity is finished, since no
            // tab will come up over it.
            failAttempt(attempt, Error.of(cause, "Failed to launch the Custom Tab"));
            trampoline.finish();
            return;
        }
        // The session's close action is the only success-path route that completes the closed
        // future before teardown.
        final LaunchSession session = LaunchSession.of(
                attempt.openedFuture,
                attempt.closedFuture,
                () -> closeAttempt(attempt, trampoline)
        );
        // The result is completed only after launchUrl returns without throwing; any failure
        // before this point completes it as an error instead.
        FutureUtils.completeAsRight(attempt.resultFuture, session);
    }

    private void closeAttempt(@NonNull Attempt attempt, @NonNull Activity trampoline) {
        // The isDone check makes repeated close requests a no-op. finish is posted to the main
        // thread because close may be requested from any thread.
        if (!attempt.closedFuture.isDone()) {
            Logger.debug("[CustomTabsLauncher] Close requested; finishing trampoline");
            attempt.closedFuture.complete(Unit.getInstance());
            MainThreadScheduler.schedule(trampoline::finish);
        }
    }

    private void handleBindFailed(@NonNull Attempt attempt, @NonNull Error error) {
        Logger.warnD("[CustomTabsLauncher] Bind failed (cause=%s)", error);
        // The NO_PROVIDERS_AVAILABLE instance is passed on unchanged so callers can still compare
        // it by identity; any other bind error is wrapped.
        final Error finalError = error == CustomTabsBinding.NO_PROVIDERS_AVAILABLE
                ? error
                : Error.of("Failed to bind a Custom Tabs provider (cause=%s)", error);
        failAttempt(attempt, finalError);
    }

    private void failAttempt(@NonNull Attempt attempt, @NonNull Error error) {
        // The reservation is cleared before the result completes, so code that reacts to the
        // failure can start a new launch right away.
        clearAttempt(attempt);
        FutureUtils.completeAsLeft(attempt.resultFuture, error);
    }

    private void clearAttempt(@NonNull Attempt attempt) {
        synchronized (currentAttemptLock) {
            // Clears only if this attempt still owns the slot, so a late call for an old attempt
            // cannot release a newer one.
            if (currentAttempt == attempt) {
                currentAttempt = null;
            }
            // Teardown also marks the session closed, so anyone waiting on the closed future is
            // released even without an explicit close.
            if (!attempt.closedFuture.isDone()) {
                attempt.closedFuture.complete(Unit.getInstance());
            }
        }
    }

    // SafeDK-instrumented wrapper around CustomTabsIntent.launchUrl; a null URL is ignored.
    public static void safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(CustomTabsIntent intent,
            Context context, Uri uri) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        intent.launchUrl(context, uri);
    }

    /**
     * Per-launch state: the launch outcome, a future completed on the first Shown event, and a
     * future completed when the session is closed or torn down.
     */
    static final class Attempt {
        @NonNull
        final CompletableFuture<Either<Error, LaunchSession>> resultFuture;
        @NonNull
        final CompletableFuture<Unit> openedFuture;
        @NonNull
        final CompletableFuture<Unit> closedFuture;

        Attempt(
                @NonNull CompletableFuture<Either<Error, LaunchSession>> resultFuture,
                @NonNull CompletableFuture<Unit> openedFuture,
                @NonNull CompletableFuture<Unit> closedFuture
        ) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }
    }
}
