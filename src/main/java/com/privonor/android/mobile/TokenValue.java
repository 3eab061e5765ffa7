/*
 * Wraps a non-empty token string together with an optional caller-set expiry. Public factories
 * validate raw strings into an Either, while package-level ones take an already checked
 * NonEmptyString. Expiry lookups prefer the custom value; otherwise they decode the token, through
 * a JWTCache when one is given or by parsing it directly. A decode error is turned into an empty
 * result.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * An opaque container for an access token.
 * Its internal state must not be used directly; see {@link TokenValue#toString()} for more details.
 */
@AnyThread
public final class TokenValue {

    @NonNull private final String token;
    @Nullable private final ExpiryTime customExpiryTime;

    /**
     * Wraps a string representation of the token together with an optional custom expiry time.
     * The custom expiry time takes priority over the one decoded from the string, if any.
     */
    @NonNull
    public static Either<Error, TokenValue> of(
        @Nullable final String string,
        @Nullable final ExpiryTime customExpiryTime
    ) {
        // Any string for which NonEmptyString.of yields nothing becomes a Left carrying a fixed
        // message that does not include the string. Only a Right value is mapped into a
        // TokenValue.
        return Either.ofOptional(
            NonEmptyString.of(string),
            () -> Error.of("The provided string is either empty or invalid.")
        ).mapRight(s -> of(s, customExpiryTime));
    }

    /**
     * Equivalent to calling {@link #of(String, ExpiryTime)} with {@code customExpiryTime}
     * set to {@code null}.
     */
    @NonNull
    public static Either<Error, TokenValue> of(@Nullable final String string) {
        return of(string, null);
    }

    /**
     * Internal counterpart of {@link #of(String, ExpiryTime)} that accepts an already validated
     * {@link NonEmptyString}.
     */
    @NonNull
    static TokenValue of(
        @NonNull final NonEmptyString string,
        @Nullable final ExpiryTime customExpiryTime
    ) {
        return new TokenValue(string.toString(), customExpiryTime);
    }

    /**
     * Internal counterpart of {@link #of(String, ExpiryTime)} that accepts an already validated
     * {@link NonEmptyString}, using no custom expiry time.
     */
    @NonNull
    static TokenValue of(@NonNull final NonEmptyString string) {
        return of(string, null);
    }

    /** Custom expiry time, when provided explicitly; otherwise nothing. */
    @NonNull
    public Optional<ExpiryTime> getCustomExpiryTime() {
        return Optional.ofNullable(customExpiryTime);
    }

    @NonNull
    public Optional<ExpiryTime> getExpiryTime() {
        // Passes no cache, so unless a custom expiry is set, the token is parsed directly on every
        // call.
        return getExpiryTime(null).toOptional();
    }

    boolean isExpired(@Nullable final JWTCache cache) {
        // Decides on the expiry chosen by getExpiryTime(cache), so a custom expiry overrides
        // whatever the token itself carries.
        return getExpiryTime(cache).contains(ExpiryTime::isExpired);
    }

    /**
     * Returns the unique string representation of the token.
     * <p>Note: the use of this method along with the internal field is forbidden.
     * Tokens must only be used as input data for the SDK.</p>
     */
    @Override
    @NonNull
    public String toString() {
        return token;
    }

    // Decodes through the cache when one is given, otherwise parses the token directly.
    @NonNull
    Maybe<ExpiryTime> getExpiryTime(@Nullable final JWTCache fallbackCache) {
        // The custom expiry is used first. Only when it is absent is the token decoded, through
        // the cache if one was passed and otherwise with DecodedJWT.parse. A decode error is
        // logged only when DEBUG is allowed and then yields none.
        return Maybe
            .fromOptional(getCustomExpiryTime())
            .or(() -> Maybe.ofNullable(fallbackCache)
                .fold(cache -> cache.decode(token), () -> DecodedJWT.parse(token))
                .fold(
                    error -> {
                        if (Logger.isAllowed(LogLevel.DEBUG)) {
                            Logger.warnD("Failed to decode a JWT: %s", error);
                        }
                        return Maybe.none();
                    },
                    DecodedJWT::getExpiryTime
                ));
    }

    // A new token with the custom expiry time replaced; the string representation is reused as is.
    @NonNull
    public TokenValue withCustomExpiryTime(@Nullable ExpiryTime customExpiryTime) {
        // Keeps the token string and replaces only the expiry. Passing null removes the override,
        // so the decoded expiry applies again.
        return new TokenValue(token, customExpiryTime);
    }

    @NonNull
    Either<Error, DecodedJWT> decode(@NonNull final JWTCache cache) {
        // Always decodes through the given cache and ignores customExpiryTime.
        return cache.decode(token);
    }

    private TokenValue(
        @NonNull final String token,
        @Nullable final ExpiryTime customExpiryTime
    ) {
        this.token = token;
        this.customExpiryTime = customExpiryTime;
    }

}
