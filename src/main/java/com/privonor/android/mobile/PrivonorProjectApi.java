/*
 * Base for project-scoped Privonor Store calls. Subclasses build URLs under
 * api/v2/project/<id>/<endpoint> on the store host, with analytics query parameters appended. They
 * send requests through sendForProjectJson, which turns the parsed JSON body into either an Error
 * or a typed result.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

@AnyThread
abstract class PrivonorProjectApi {
	@NonNull
	protected static final String HOST = "store.privonor.com";
	@Nullable
	protected static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

	@NonNull
	protected final PrivonorApiAnalytics analytics;

	PrivonorProjectApi(@NonNull final PrivonorApiAnalytics analytics) {
		this.analytics = analytics;
	}

	@NonNull
	protected static <T> CompletableFuture<Either<Error, T>> sendForProjectJson(
		@NonNull final Request request,
		@NonNull final String endpointName,
		// nonnull -> (nonnull | error)
		@NonNull final Function<JSONObject, Either<Error, T>> parseData,
		// describes the command when parsing an error response
		@NonNull final String errorInfo,
		@Nullable final ExecutorService executor
	) {
		return Server.sendForJson(
			request,
			endpointName,
			(final Response resp, final JSONObject root) -> {
				// Only 2xx responses reach parseData; any other status, such as 404, becomes Left
				// from parseErrorResponse with errorInfo and the status code.
				if (resp.isSuccessful()) {
					return parseData.apply(root);
				} else {
					return Either.left(Server.parseErrorResponse(root, errorInfo, resp.code()));
				}
			},
			executor
		);
	}

	@NonNull
	protected HttpUrl.Builder newProjectUrlBuilder(
		@NonNull final ProjectId projectId,
		@NonNull final String endpointName
	) {
		var builder = new HttpUrl.Builder()
			.scheme("https")
			.host(HOST)
			.addPathSegments("api/v2/project/" + projectId.value + "/" + endpointName);
		// Mutates the builder in place before it is returned, so every project URL carries the
		// analytics query.
		analytics.appendAnalyticsQuery(builder);
		return builder;
	}
}
