/*
 * Opens a URL in an external app by first opening a ProxyActivity as a trampoline and then
 * starting an ACTION_VIEW intent from it. launch reserves the single currentAttempt slot under
 * currentAttemptLock, then moves to the main thread. The listener calls back into launchOnProxy,
 * failAttempt or handleProxyClosed through the static entry points. Each Attempt holds a result
 * future for the caller plus opened and closed futures that form the LaunchSession. The slot is
 * released only when the attempt fails or the trampoline reports that it closed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@AnyThread
final class SystemBrowserLauncher extends BrowserLauncher {

    @NonNull private final SystemBrowserLauncherConfig config;
    /**
     * Forwarded as is, possibly null, to FutureUtils.scheduleTimeout for the close timer.
     */
    @Nullable private final ExecutorService executorService;

    /** Only one launch may be in flight at a time. */
    @NonNull private final Object currentAttemptLock = new Object();
    /**
     * Null means no launch is in flight. It is set in launch, and cleared by failAttempt or
     * handleProxyClosed only while it still refers to the same attempt.
     */
    @GuardedBy("currentAttemptLock")
    @Nullable private Attempt currentAttempt;

    private SystemBrowserLauncher(
        @NonNull final SystemBrowserLauncherConfig config,
        @Nullable final ExecutorService executorService
    ) {
        this.config = config;
        this.executorService = executorService;
    }

    @NonNull
    public static SystemBrowserLauncher create(
        @NonNull final SystemBrowserLauncherConfig config,
        @Nullable final ExecutorService executorService
    ) {
        return new SystemBrowserLauncher(config, executorService);
    }

    // Entry points for the trampoline listener.
    static void failAttemptFor(SystemBrowserLauncher launcher, Attempt attempt, Error error) {
        launcher.failAttempt(attempt, error);
    }

    static void handleProxyClosedFor(SystemBrowserLauncher launcher, Attempt attempt) {
        launcher.handleProxyClosed(attempt);
    }

    static void launchOnProxyFor(SystemBrowserLauncher launcher, Activity proxyActivity, Uri url, Attempt attempt) {
        launcher.launchOnProxy(proxyActivity, url, attempt);
    }

    @Override
    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(
        @NonNull final Activity activity,
        @NonNull final Uri url
    ) {
        // The futures are created before the lock is taken, so the synchronized block only checks
        // and sets the slot. A rejected call simply drops them.
        final Attempt attempt = new Attempt(
            FutureUtils.deferred(),
            FutureUtils.deferred(),
            FutureUtils.deferred()
        );

        synchronized (currentAttemptLock) {
            // Any reserved attempt blocks a new launch, including one whose browser already opened
            // but whose trampoline has not yet reported closing. The new call gets an
            // already-failed future instead of being queued.
            if (currentAttempt != null) {
                Logger.warnD("[SystemBrowserLauncher] launch() rejected (cause=another launch in flight)");
                return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
            }
            currentAttempt = attempt;
        }

        Logger.debug("[SystemBrowserLauncher] launch() reserved (url_scheme=%s)", url.getScheme());

        // launch returns right away. The trampoline opens later on the main thread, so the
        // returned future completes from the listener callbacks.
        MainThreadScheduler.schedule(() -> openProxyAndLaunch(activity, url, attempt));

        return attempt.resultFuture;
    }

    @Override
    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, LaunchSession>> launch(
        @NonNull final Fragment fragment,
        @NonNull final Uri url
    ) {
        final FragmentActivity activity;
        try {
            // requireActivity throws IllegalStateException for a detached fragment. That becomes a
            // Left result before any slot is reserved.
            activity = fragment.requireActivity();
        }
        catch (final IllegalStateException e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Fragment is not attached to an Activity"));
        }

        return launch(activity, url);
    }

    @MainThread
    private void openProxyAndLaunch(
        @NonNull final Activity activity,
        @NonNull final Uri url,
        @NonNull final Attempt attempt
    ) {
        // The listener keeps this launcher, the attempt and the URL, so each callback routes its
        // outcome back to this exact attempt.
        ProxyActivity.open(activity, new TrampolineListener(this, attempt, url));
    }

    @MainThread
    private void launchOnProxy(
        @NonNull final Activity proxyActivity,
        @NonNull final Uri url,
        @NonNull final Attempt attempt
    ) {
        // CATEGORY_BROWSABLE limits the target to activities that accept being opened from a
        // browsable link.
        final Intent intent = new Intent(Intent.ACTION_VIEW, url)
            .addCategory(Intent.CATEGORY_BROWSABLE);

        try {
            // The intent is started from the trampoline activity, not from the caller's activity.
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(proxyActivity, intent);
        }
        catch (final ActivityNotFoundException | SecurityException e) {
            // When no app handles the intent, or starting it is denied, the result fails, the slot
            // is released and the trampoline is finished.
            Logger.warnD(e, "[SystemBrowserLauncher] Failed to launch the browser");
            failAttempt(attempt, Error.of(e, "Failed to launch the browser"));
            proxyActivity.finish();
            return;
        }

        // The session's close action is closeAttempt, which returns early once closedFuture is
        // done, so repeated calls finish the trampoline at most once.
        final LaunchSession session = LaunchSession.of(
            attempt.openedFuture,
            attempt.closedFuture,
            () -> closeAttempt(attempt, proxyActivity) // idempotent
        );

        // The result is completed before openedFuture, so the caller already holds the session by
        // the time it is reported as opened.
        FutureUtils.completeAsRight(attempt.resultFuture, session);

        // Report the session as opened once the browser has been started.
        if (!attempt.closedFuture.isDone() && !attempt.openedFuture.isDone()) {
            attempt.openedFuture.complete(Unit.getInstance());
        }
    }

    /**
     * Releases the slot only if this attempt still owns it, so a late failure from an old attempt
     * cannot clear a newer launch.
     */
    private void failAttempt(@NonNull final Attempt attempt, @NonNull final Error error) {
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) {
                currentAttempt = null;
            }
        }
        FutureUtils.completeAsLeft(attempt.resultFuture, error);
    }

    private void handleProxyClosed(@NonNull final Attempt attempt) {
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) {
                currentAttempt = null;
            }
        }

        // An unfinished result means the trampoline closed before the browser was started, so both
        // the result and closedFuture end at once.
        if (!attempt.resultFuture.isDone()) {
            // The trampoline closed without starting the browser.
            Logger.warnD("[SystemBrowserLauncher] Trampoline closed before the browser launched");
            FutureUtils.completeAsLeft(attempt.resultFuture, Error.of("Trampoline activity closed before the browser launched"));
            attempt.closedFuture.complete(Unit.getInstance());
            return;
        }

        // The browser launched and the trampoline resumed; complete the close future after the timeout.
        Logger.debug(
            "[SystemBrowserLauncher] Trampoline resumed; arming close timer (timeout_ms=%d)",
            config.getReturnTimeoutMillis()
        );

        // The callback given here completes closedFuture when the timeout fires, unless
        // closeAttempt has already done so. With a return timeout of 5000 ms, for example, the
        // session reports closed about five seconds after this point.
        FutureUtils.scheduleTimeout(
            attempt.closedFuture,
            config.getReturnTimeoutMillis(),
            TimeUnit.MILLISECONDS,
            () -> attempt.closedFuture.complete(Unit.getInstance()),
            executorService
        );
    }

    /** Completes the close future and finishes the trampoline, unless already closed. */
    private void closeAttempt(@NonNull final Attempt attempt, @NonNull final Activity proxyActivity) {
        // Checking first keeps a repeat call from posting another finish of the trampoline.
        if (attempt.closedFuture.isDone()) {
            return;
        }

        Logger.debug("[SystemBrowserLauncher] Close requested; finishing trampoline");
        attempt.closedFuture.complete(Unit.getInstance());
        // finish is posted to the main thread because the session's close action can be invoked
        // from any thread.
        MainThreadScheduler.schedule(proxyActivity::finish);
    }

    /**
     * Holds the futures of a single launch attempt.
     * The current one is guarded by {@link #currentAttemptLock}.
     */
    static final class Attempt {

        /**
         * Completed once with the LaunchSession or an Error. openedFuture and closedFuture are the
         * same objects the session exposes.
         */
        @NonNull final CompletableFuture<Either<Error, LaunchSession>> resultFuture;
        @NonNull final CompletableFuture<Unit> openedFuture;
        @NonNull final CompletableFuture<Unit> closedFuture;

        Attempt(
            @NonNull final CompletableFuture<Either<Error, LaunchSession>> resultFuture,
            @NonNull final CompletableFuture<Unit> openedFuture,
            @NonNull final CompletableFuture<Unit> closedFuture
        ) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }

    }

    /**
     * Routes ProxyActivity callbacks back to one launcher attempt. A successful opening leads to the
     * browser launch; a failed opening, or any exception thrown while handling it, fails the attempt.
     * Closure is forwarded to handleProxyClosed.
     */
    static final class TrampolineListener implements ProxyActivity.IListener {
        final SystemBrowserLauncher launcher;
        final SystemBrowserLauncher.Attempt attempt;
        final Uri url;

        TrampolineListener(SystemBrowserLauncher launcher, SystemBrowserLauncher.Attempt attempt, Uri url) {
            this.launcher = launcher;
            this.attempt = attempt;
            this.url = url;
        }

        @Override
        public void onProxyActivityClosed(@Nullable final ProxyActivity.Result result) {
            // The result argument is ignored; the launcher reacts only to the fact that the trampoline
            // closed.
            SystemBrowserLauncher.handleProxyClosedFor(launcher, attempt);
        }

        @Override
        public void onProxyActivityOpened(@NonNull final Either<Error, Activity> maybeActivity) {
            try {
                maybeActivity.voidFold(
                    error -> {
                        Logger.warnD(
                            "[SystemBrowserLauncher] Failed to open the trampoline activity (cause=%s)",
                            error
                        );
                        SystemBrowserLauncher.failAttemptFor(launcher, attempt, error);
                    },
                    proxyActivity -> {
                        // Catches exceptions that launchOnProxy does not handle itself, fails the
                        // attempt, and finishes the trampoline so that it does not linger.
                        try {
                            SystemBrowserLauncher.launchOnProxyFor(launcher, proxyActivity, url, attempt);
                        }
                        catch (final Exception e) {
                            Logger.warnD(e, "[SystemBrowserLauncher] Failed to launch on the trampoline");
                            SystemBrowserLauncher.failAttemptFor(launcher, attempt, Error.of(e, "Failed to launch the browser on the trampoline"));
                            proxyActivity.finish();
                        }
                    }
                );
            }
            catch (final Exception e) {
                // Covers exceptions from voidFold itself or from the error branch. No activity is
                // available here, so nothing is finished.
                Logger.warnD(e, "[SystemBrowserLauncher] Failed to handle the trampoline opening");
                SystemBrowserLauncher.failAttemptFor(launcher, attempt, Error.of(e, "Failed to handle the trampoline opening"));
            }
        }

    }

    /**
     * Writes a debug log line through a separate logger and returns without action for a null
     * intent. Otherwise it starts the activity, and exceptions from startActivity reach the
     * caller's catch.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {

        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
