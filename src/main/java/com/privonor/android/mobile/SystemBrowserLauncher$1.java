/*
 * Routes ProxyActivity callbacks back to one launcher attempt. A successful opening leads to the
 * browser launch; a failed opening, or any exception thrown while handling it, fails the attempt.
 * Closure is forwarded to handleProxyClosed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class SystemBrowserLauncher$1 implements ProxyActivity.IListener {
    final SystemBrowserLauncher launcher;
    final SystemBrowserLauncher.Attempt attempt;
    final Uri url;

    SystemBrowserLauncher$1(SystemBrowserLauncher launcher_param, SystemBrowserLauncher.Attempt attempt_param, Uri url_param) {
        launcher = launcher_param;
        attempt = attempt_param;
        url = url_param;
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
