/*
 * Models a retry schedule as one of two immutable variants: a fixed-interval Uniform and an
 * ExponentialBackout. Both are built only through the static factories, because their constructors
 * are private. The shorter exponentialBackout overloads forward to the four-argument one, passing
 * null for the limits they omit. Package code branches on the variant with fold, which hands the
 * concrete instance to the matching function. The shared default lives in a nested holder class,
 * so it is built lazily on the first getDefault call.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Function;

/** Describes the retry interval backoff schedule. */
public abstract class RetryProfile {

    /** Returns the default profile of 12 attempts with a 750ms uniform interval (~9s in total). */
    @NonNull
    public static RetryProfile getDefault() {
        // Returns the same instance on every call. The nested holder class is initialized, and the
        // profile built, only when this line first runs, and the JVM performs that class
        // initialization once even under concurrent first calls.
        return DefaultInstanceHolder.INSTANCE;
    }

    /**
     * Creates a profile that waits exponentially longer between each attempt.
     *
     * @param maxNumAttempts       The maximum number of attempts before giving up.
     * @param baseIntervalMillis   The base interval after the first attempt, in milliseconds. Grows
     *                             exponentially with each new attempt.
     * @param maxIntervalMillis    An optional upper bound per attempt, in milliseconds. Leaving it as
     *                             {@code null} imposes no upper limit.
     * @param maxRandomExtraDelayMillis An optional limit for a random delay added to each interval,
     *                             in milliseconds. Leaving it as {@code null} imposes no delay.
     */
    @NonNull
    public static ExponentialBackout exponentialBackout(
        @NonNull PositiveInteger maxNumAttempts,
        @NonNull PositiveInteger baseIntervalMillis,
        @Nullable PositiveInteger maxIntervalMillis,
        @Nullable PositiveInteger maxRandomExtraDelayMillis
    ) {
        // Values are stored exactly as given and are never compared with each other, so a
        // maxIntervalMillis smaller than baseIntervalMillis, for example, is accepted unchanged.
        return new ExponentialBackout(
            maxNumAttempts,
            baseIntervalMillis,
            maxIntervalMillis,
            maxRandomExtraDelayMillis
        );
    }

    /**
     * Equivalent to calling {@link #exponentialBackout(PositiveInteger, PositiveInteger, PositiveInteger, PositiveInteger)}
     * with {@code maxRandomExtraDelayMillis} set to {@code null}.
     */
    @NonNull
    public static ExponentialBackout exponentialBackout(
        @NonNull PositiveInteger maxNumAttempts,
        @NonNull PositiveInteger baseIntervalMillis,
        @Nullable PositiveInteger maxIntervalMillis
    ) {
        // Fills in null for the random extra delay, which the factory documents as adding no
        // delay.
        return exponentialBackout(maxNumAttempts, baseIntervalMillis, maxIntervalMillis, null);
    }

    /**
     * Equivalent to calling {@link #exponentialBackout(PositiveInteger, PositiveInteger, PositiveInteger, PositiveInteger)}
     * with {@code maxIntervalMillis} and {@code maxRandomExtraDelayMillis} set to {@code null}.
     */
    @NonNull
    public static ExponentialBackout exponentialBackout(
        @NonNull PositiveInteger maxNumAttempts,
        @NonNull PositiveInteger baseIntervalMillis
    ) {
        return exponentialBackout(maxNumAttempts, baseIntervalMillis, null, null);
    }

    /**
     * Creates a profile that waits the same amount of time between each attempt.
     *
     * @param maxNumAttempts The maximum number of attempts before giving up.
     * @param intervalMillis The interval after each attempt, in milliseconds.
     */
    @NonNull
    public static Uniform uniform(
        @NonNull PositiveInteger maxNumAttempts,
        @NonNull PositiveInteger intervalMillis
    ) {
        return new Uniform(maxNumAttempts, intervalMillis);
    }

    /**
     * Dispatches on the runtime class: a Uniform goes to onUniform and an ExponentialBackout to
     * onExponentialBackout. Whatever the chosen function returns is passed through, including
     * null. Any other subclass of this public abstract class ends in IllegalStateException rather
     * than a default value.
     */
    @Nullable
    <T> T fold(@NonNull final Function<Uniform, T> onUniform, @NonNull final Function<ExponentialBackout, T> onExponentialBackout)
        throws IllegalStateException
    {
        if (this instanceof Uniform) {
            return onUniform.apply((Uniform) this);
        } else if (this instanceof ExponentialBackout) {
            return onExponentialBackout.apply((ExponentialBackout) this);
        } else {
            throw new IllegalStateException("Unexpected retry profile");
        }
    }

    /**
     * Fixed-interval variant: every attempt, up to maxNumAttempts, is separated by the same
     * intervalMillis. For the default of 12 attempts at 750 ms, 12 × 750 = 9000 ms, which is where
     * the roughly 9 s figure comes from.
     */
    public final static class Uniform extends RetryProfile {

        @NonNull private final PositiveInteger maxNumAttempts;
        @NonNull private final PositiveInteger intervalMillis;

        /** Milliseconds to wait between retries. */
        public int getIntervalMillis() {
            // Unwraps to a primitive int, so callers never receive the wrapper object itself.
            return intervalMillis.getValue();
        }

        /** The maximum number of attempts before giving up. */
        public int getMaxNumAttempts() {
            return maxNumAttempts.getValue();
        }

        @Override
        @NonNull
        public String toString() {
            // Goes through StringUtils.format, which uses the device's default locale, so the
            // digits can vary by locale. A typical result is Uniform(maxNumAttempts=12
            // intervalMillis=750).
            return StringUtils.format(
                "%s(maxNumAttempts=%d intervalMillis=%d)",
                Uniform.class.getSimpleName(),
                maxNumAttempts.getValue(),
                intervalMillis.getValue()
            );
        }

        /**
         * Private, so instances come only from uniform() and from the default holder.
         */
        private Uniform(
            @NonNull final PositiveInteger maxNumAttempts,
            @NonNull final PositiveInteger intervalMillis
        ) {
            this.maxNumAttempts = maxNumAttempts;
            this.intervalMillis = intervalMillis;
        }

    }

    /**
     * Exponential variant: carries the attempt cap, the base interval and two optional limits. No
     * interval growth is computed here; the parameters are only stored for whoever reads them
     * through the getters or fold.
     */
    public final static class ExponentialBackout extends RetryProfile {

        @NonNull private final PositiveInteger maxNumAttempts;
        @NonNull private final PositiveInteger baseIntervalMillis;
        /**
         * Null means no upper bound per attempt; both optional fields stay null rather than
         * holding a sentinel value.
         */
        @Nullable private final PositiveInteger maxIntervalMillis;
        @Nullable private final PositiveInteger maxRandomExtraDelayMillis;

        /**
         * See {@link RetryProfile#exponentialBackout(PositiveInteger, PositiveInteger, PositiveInteger, PositiveInteger)}
         * for more details.
         */
        public int getBaseIntervalMillis() {
            return baseIntervalMillis.getValue();
        }

        /**
         * See {@link RetryProfile#exponentialBackout(PositiveInteger, PositiveInteger, PositiveInteger, PositiveInteger)}
         * for more details.
         */
        @Nullable
        public Integer getMaxIntervalMillis() {
            // Returns a boxed Integer so absence can be reported as null. Assigning the result
            // straight to an int unboxes it and throws NullPointerException when no limit was set.
            return maxIntervalMillis != null ? maxIntervalMillis.getValue() : null;
        }

        /** The maximum number of attempts before giving up. */
        public int getMaxNumAttempts() {
            return maxNumAttempts.getValue();
        }

        /**
         * See {@link RetryProfile#exponentialBackout(PositiveInteger, PositiveInteger, PositiveInteger, PositiveInteger)}
         * for more details.
         */
        @Nullable
        public Integer getMaxRandomExtraDelayMillis() {
            return maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis.getValue() : null;
        }

        @Override
        @NonNull
        public String toString() {
            return StringUtils.format(
                "%s(maxNumAttempts=%d baseIntervalMillis=%d maxIntervalMillis=%s maxRandomExtraDelayMillis=%s)",
                ExponentialBackout.class.getSimpleName(),
                maxNumAttempts.getValue(),
                baseIntervalMillis.getValue(),
                maxIntervalMillis != null ? maxIntervalMillis.getValue() : "<none>",
                maxRandomExtraDelayMillis != null ? maxRandomExtraDelayMillis.getValue() : "<none>"
            );
        }

        /**
         * Private, so instances come only from the exponentialBackout factories.
         */
        private ExponentialBackout(
            @NonNull final PositiveInteger maxNumAttempts,
            @NonNull final PositiveInteger baseIntervalMillis,
            @Nullable final PositiveInteger maxIntervalMillis,
            @Nullable final PositiveInteger maxRandomExtraDelayMillis
        ) {
            this.maxNumAttempts = maxNumAttempts;
            this.baseIntervalMillis = baseIntervalMillis;
            this.maxIntervalMillis = maxIntervalMillis;
            this.maxRandomExtraDelayMillis = maxRandomExtraDelayMillis;
        }

    }

    /**
     * Lazy holder: INSTANCE is created when this class is initialized, which first happens on
     * access from getDefault, not when RetryProfile itself loads.
     */
    private static final class DefaultInstanceHolder {

        /**
         * Built through the public uniform factory. getRightOrThrow unwraps each
         * PositiveInteger.create result for the constants 12 and 750.
         */
        @NonNull
        public static final RetryProfile INSTANCE = uniform(
            PositiveInteger.create(12).getRightOrThrow(),
            PositiveInteger.create(750).getRightOrThrow()
        );

    }

}
