/*
 * Polls a server for pending events on a private single-thread scheduler, caches the full result
 * of the last successful query, and passes events not seen in the previous result to registered
 * listeners on the main thread. Listeners can ask for an event to be consumed, which marks it on
 * the server with retries. The polling period is the shortest period among the active query
 * profiles, and each profile expires after its tick count or timeout runs out. The job is one-shot
 * and reschedules itself after every run, so adding or removing profiles changes the cadence
 * between runs. start must be called before anything is queried or consumed, shutdown undoes it,
 * and all shared mutable state is guarded by stateLock.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods marked AnyThread may be called from any thread and do their state changes under
 * stateLock; listener callbacks are always posted to the main thread.
 */
final class PrivonorEventManager {
    /**
     * Seam for the server request so that eventsQueryCall can be replaced; it yields the raw JSON
     * array, which the job parses on the thread pool.
     */
    @FunctionalInterface
    interface EventsQueryCall {
        @AnyThread
        @NonNull
        CompletableFuture<Either<Error, JSONArray>> queryEventsAsync(@NonNull ProjectId projectId, @NonNull AuthToken authToken, @Nullable ExecutorService executorService);
    }

    /**
     * Called on the main thread once for each newly seen event; returning an empty Optional just
     * passes the event on to the next listener.
     */
    @FunctionalInterface
    public interface IListener {
        Optional<ListenerResult> onEvent(@NonNull PrivonorEvent event);
    }

    /**
     * HANDLED stops delivery of the event to the remaining listeners; CONSUME queues the event for
     * consumption but still delivers it to later listeners.
     */
    public enum ListenerResult {
        CONSUME,
        HANDLED;
    }

    /**
     * Snapshot of the last successful query: the list holds every event the server returned, not
     * only new ones, and the timestamp is what getEvents compares against its maximum cache age.
     */
    private static final class EventCache {
        private final List<PrivonorEvent> events;
        private final long timestampMillis;

        public EventCache(@NonNull List<PrivonorEvent> events, long timestampMillis) {
            this.events = events;
            this.timestampMillis = timestampMillis;
        }

        public List<PrivonorEvent> getEvents() {
            return events;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }
    }

    /**
     * Applied by getEvents when a caller needs fresh data; because the id is fixed, repeated
     * forced requeries replace one map entry instead of adding more, and the nested holder class
     * creates the instance only on first use.
     */
    private static final class ForcedRequeryProfileHolder {
        @NonNull
        public static final QueryProfileArgs instance = new QueryProfileArgs("__internal_forced_requery_profile__", EventQueryProfile.once());
    }

    /**
     * Per-profile countdown owned by queryProfileHolders and ticked once per job run; a max tick
     * count or timeout of zero or less disables that limit.
     */
    private static final class QueryProfileHolder {
        @NonNull
        private final String id;
        @NonNull
        private final EventQueryProfile profile;
        private long numTicksLeft;
        private long timeLeftMillis;

        public QueryProfileHolder(@NonNull String id, @NonNull EventQueryProfile profile) {
            this.id = id;
            this.profile = profile;
            numTicksLeft = profile.getMaxTickCount();
            timeLeftMillis = profile.getTimeoutMillis();
        }

        @NonNull
        public String getId() {
            return id;
        }

        public long getNumTicksLeft() {
            return numTicksLeft;
        }

        @NonNull
        public EventQueryProfile getProfile() {
            return profile;
        }

        public long getTimeLeftMillis() {
            return timeLeftMillis;
        }

        /**
         * Example: max tick count 3 and timeout 0 gives expiry after the third tick with the
         * timeout ignored; if both limits are disabled the profile never expires and stays until
         * purged.
         */
        public boolean isExpired() {
            return (profile.getMaxTickCount() > 0 && numTicksLeft <= 0) ||
                    (profile.getTimeoutMillis() > 0 && timeLeftMillis <= 0);
        }

        /**
         * deltaTimeMillis is the wall-clock time since the previous run, zero on the first run
         * after a reset. Example with a 5000ms timeout and deltas 0, 3000, 2500: time left goes
         * 5000, 2000, then -500, which is stored as -1, and the call returns true.
         */
        public boolean tick(long deltaTimeMillis) {
            // Reduce the remaining tick count
            if (profile.getMaxTickCount() > 0 && numTicksLeft > 0) {
                --numTicksLeft;
            }

            // Reduce the remaining time
            if (profile.getTimeoutMillis() > 0 && timeLeftMillis > 0) {
                timeLeftMillis -= deltaTimeMillis;
                if (timeLeftMillis <= 0) {
                    // Any overshoot collapses to -1; the value is only ever compared against zero,
                    // and the guard above stops further subtraction.
                    timeLeftMillis = -1;
                }
            }

            return isExpired();
        }
    }

    /**
     * Id and profile pair for callers; applying a profile with an id already present replaces it,
     * and the same id removes it in purgeQueryProfile.
     */
    public static final class QueryProfileArgs {
        @NonNull
        private final String id;
        @NonNull
        private final EventQueryProfile profile;

        public QueryProfileArgs(@NonNull String id, @NonNull EventQueryProfile profile) {
            this.id = id;
            this.profile = profile;
        }

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public EventQueryProfile getProfile() {
            return profile;
        }
    }

    /**
     * Remembers the period a job was scheduled with so reschedule can tell whether it still
     * matches the current shortest period.
     */
    private static final class ScheduledJob {
        @NonNull
        private final ScheduledFuture<?> future;
        @NonNull
        private final EventQueryPeriod period;

        public ScheduledJob(@NonNull ScheduledFuture<?> future, @NonNull EventQueryPeriod period) {
            this.future = future;
            this.period = period;
        }

        @NonNull
        public ScheduledFuture<?> getFuture() {
            return future;
        }

        @NonNull
        public EventQueryPeriod getPeriod() {
            return period;
        }
    }

    @NonNull
    private final FocusMonitor focusMonitor;

    @NonNull
    private final ThreadPool threadPool;

    /**
     * Volatile so that a replacement set from another thread is seen by the job when it builds its
     * next request.
     */
    @NonNull
    volatile EventsQueryCall eventsQueryCall = Server::queryEventsAsync;

    @NonNull
    private final ConfigWithoutIntegration.Common commonConfig;

    @Nullable
    private ProjectId projectId;
    @Nullable
    private AuthToken authToken;

    @NonNull
    private final List<IListener> listeners = new ArrayList<>();
    /**
     * Non-null exactly while the manager is running: created by start and cleared by shutdown.
     * reschedule, consumeEvent and the cache update all treat it as the running flag.
     */
    @Nullable
    private ScheduledExecutorService executorService = null;
    /**
     * Future of the query currently in flight; set by the job, cleared by its cleanup under the
     * lock, and joined by getEvents callers meanwhile.
     */
    @Nullable
    private CompletableFuture<Either<Error, List<PrivonorEvent>>> pendingEventsFuture = null;
    /**
     * Future for callers that need a query which has not started yet (no cache, or a stale one);
     * the next query completion hands its result to it and clears it.
     */
    @Nullable
    private CompletableFuture<Either<Error, List<PrivonorEvent>>> eventsRequestFuture = null;
    @Nullable
    private EventCache eventCache = null;

    /**
     * Ids with a consume request under way, used to reject duplicates; cleared only when the cache
     * is refreshed or on shutdown, not when a consume call finishes.
     */
    @NonNull
    private final HashSet<Integer> pendingConsumedEventIds = new HashSet<>(16);

    @Nullable
    private ScheduledJob scheduledJob = null;

    /**
     * Active profiles by id; queryPeriod caches the shortest of their periods, and null means it
     * must be recomputed by reschedule.
     */
    @NonNull
    private final Map<String, QueryProfileHolder> queryProfileHolders = new HashMap<>();
    @Nullable
    private EventQueryPeriod queryPeriod = null;
    /**
     * Wall-clock time of the last job run that ticked; -1 makes the next run measure a delta of
     * zero.
     */
    private long lastTickTimeMillis = -1;

    @NonNull
    private final Object stateLock = new Object();

    public PrivonorEventManager(@NonNull ConfigWithoutIntegration.Common commonConfig, @NonNull FocusMonitor focusMonitor, @NonNull ThreadPool threadPool) {
        this.commonConfig = commonConfig;
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    /**
     * delayStart false runs the first query at once, as after start or a profile change; the job
     * itself passes true so the next run waits a full period.
     */
    @AnyThread
    private void reschedule(boolean delayStart) {
        Logger.debug("[PrivonorEventManager] Trying to re-schedule the query job (start_immediately=%b)", !delayStart);
        synchronized (stateLock) {
            if (executorService == null) {
                return;
            }

            // Recomputes only when invalidated. Example: profiles with periods of 10000ms and
            // 2000ms give 2000ms; with no profiles it stays null and polling stops.
            if (queryPeriod == null && !queryProfileHolders.isEmpty()) {
                queryPeriod = queryProfileHolders
                        .values()
                        .stream()
                        .map(holder -> holder.getProfile().getPeriod())
                        .min(Comparator.comparingLong(EventQueryPeriod::getPeriodMillis))
                        .orElse(null);
                Logger.debug("[PrivonorEventManager] Re-evaluated current query period: %s.", queryPeriod != null ? queryPeriod.getPeriodMillis() + "ms" : "n/a");
            }

            if (scheduledJob != null) {
                if (queryPeriod == null || !queryPeriod.equals(scheduledJob.getPeriod())) {
                    Logger.debug("[PrivonorEventManager] The query period has changed, trying to stop current query job..");
                    // cancel(false) never interrupts a running job. If the job is already running
                    // the cancel fails and scheduledJob is kept; that run clears it and calls
                    // reschedule at its end, which then picks up the new period.
                    if (scheduledJob.getFuture().cancel(false)) {
                        scheduledJob = null;
                        Logger.debug("[PrivonorEventManager] Gracefully cancelled current pending job.");
                    }
                }
            }

            if (scheduledJob == null && queryPeriod != null && projectId != null && authToken != null) {
                Logger.debug("[PrivonorEventManager] Starting a new query job (period=%dms project_id=%s auth_token=%s)", queryPeriod.getPeriodMillis(), projectId.value, "***");
                // On failure the error is logged and scheduledJob stays null, so the next
                // reschedule call tries again.
                scheduledJob = createJob(projectId, authToken, queryPeriod, executorService, delayStart)
                        .getRightOr(e -> {
                            Logger.error(e.withPrefix("Failed to schedule a new query job: "));
                            return null;
                        });
            } else if (queryPeriod == null) {
                Logger.debug("[PrivonorEventManager] No query profiles available to schedule a new query job.");
            } else if (projectId == null || authToken == null) {
                Logger.error("[PrivonorEventManager] Scheduling a new query job requires a project ID and/or an authentication token.");
            }
        }
    }

    /**
     * Schedules a single run rather than a fixed-rate task; each run ends by clearing scheduledJob
     * and calling reschedule, so any period change takes effect between runs. The run happens on
     * the manager's scheduler, while parsing and completion callbacks happen on the thread pool.
     */
    @AnyThread
    private @NonNull Either<Error, ScheduledJob> createJob(@NonNull ProjectId projectId, @NonNull AuthToken authToken, @NonNull EventQueryPeriod period, @NonNull ScheduledExecutorService executorService, boolean delayStart) {
        try {
            ScheduledFuture<?> future = executorService.schedule(() -> {
                try {
                    Long deltaTimeMillis = null;
                    // While the focus monitor reports paused, no request is sent and no delta is
                    // measured, so profiles do not tick; the reset in the else branch makes the
                    // first delta after resuming zero, so paused time never counts against
                    // timeouts.
                    if (!focusMonitor.isPaused()) {
                        CompletableFuture<Either<Error, List<PrivonorEvent>>> future1 = null;
                        long nowMillis = System.currentTimeMillis();
                        synchronized (stateLock) {
                            // When an earlier query is still in flight, future1 stays null, so
                            // this run sends no request but still ticks the profiles.
                            if (pendingEventsFuture == null) {
                                Logger.debug("[PrivonorEventManager] No pending events query future found, creating a new one..");
                                future1 = pendingEventsFuture = new CompletableFuture<>();
                            } else {
                                Logger.debug("[PrivonorEventManager] Already have a pending events query future, re-using it..");
                            }

                            if (lastTickTimeMillis <= 0) {
                                lastTickTimeMillis = nowMillis;
                            }
                            deltaTimeMillis = nowMillis - lastTickTimeMillis;
                            lastTickTimeMillis = nowMillis;
                        }
                        if (future1 != null) {
                            CompletableFuture<Either<Error, List<PrivonorEvent>>> localPendingEventsFuture = future1;
                            // Runs under stateLock in both completion paths and releases
                            // pendingEventsFuture so that the next run starts a fresh query.
                            Runnable cleanup = () -> {
                                if (pendingEventsFuture != localPendingEventsFuture) {
                                    Logger.errorD("[PrivonorEventManager] Expected an event query future, but it's either missing or invalid");
                                }
                                pendingEventsFuture = null;
                            };

                            FutureUtils.ifCompleted(
                                    FutureUtils.flatMapRight(
                                            eventsQueryCall.queryEventsAsync(projectId, authToken, threadPool.getExecutorService()),
                                            array -> {
                                                try {
                                                    List<PrivonorEvent> events = new ArrayList<>(64);
                                                    Logger.debug(String.format(Locale.getDefault(), "[PrivonorEventManager] Received %s event(s)", array.length()));
                                                    for (int i = 0, l = array.length(); i < l; ++i) {
                                                        JSONObject object = array.getJSONObject(i);
                                                        int id = object.getInt("id");
                                                        JSONObject data = object.getJSONObject("data");
                                                        // A missing or unparsable created_at gives a
                                                        // timestamp of 0. An event that fails to parse is
                                                        // logged and skipped, while a missing id or data
                                                        // field throws and fails the whole batch through the
                                                        // catch below.
                                                        Either<Error, PrivonorEvent> result = PrivonorEvent.parse(id, MiscUtils.parseIso8601Millis(object.optString("created_at", null)).orElse(0L), data);
                                                        result.voidFold(e3 -> {
                                                            Logger.errorD(Error.of("[PrivonorEventManager] Failed to parse event (id=%d): %s\n%s", id, e3, object));
                                                        }, events::add);
                                                    }
                                                    return FutureUtils.completedAsRight(events);
                                                } catch (Exception e) {
                                                    return FutureUtils.completedAsLeft(Error.of(e, "Failed to parse events"));
                                                }
                                            },
                                            threadPool.getExecutorService()
                                    ),
                                    either -> {
                                        either.voidFold(e2 -> {
                                            Logger.error(e2);
                                            FutureUtils.completeAsLeft(localPendingEventsFuture, e2);
                                        }, list -> {
                                            List<PrivonorEvent> newEvents = null;
                                            List<IListener> listenersCopy = null;
                                            synchronized (stateLock) {
                                                // Filter out previously received events
                                                List<PrivonorEvent> cachedEvents = eventCache != null ? eventCache.getEvents() : new ArrayList<>(32);
                                                // New events are those whose id is absent from the
                                                // previous cache. Example: cache holds 1, 2, 3 and
                                                // the response holds 2, 3, 4, so only 4 goes to
                                                // listeners and the cache becomes 2, 3, 4.
                                                newEvents = list.stream().filter(item ->
                                                        cachedEvents.stream().noneMatch(cachedItem -> cachedItem.getId() == item.getId())
                                                ).collect(Collectors.toList());

                                                // Set as latest events
                                                if (this.executorService != null) {
                                                    // Only done while running, so a response that
                                                    // arrives after shutdown does not rebuild the cache.
                                                    // The previous list is refilled in place and wrapped
                                                    // with the new timestamp; pending consume ids are
                                                    // dropped because the list now reflects the server's
                                                    // current state.
                                                    cachedEvents.clear();
                                                    cachedEvents.addAll(ListCopies.copyOf(list));
                                                    eventCache = new EventCache(cachedEvents, nowMillis);
                                                    pendingConsumedEventIds.clear();
                                                }

                                                if (!newEvents.isEmpty() && !listeners.isEmpty()) {
                                                    // Listeners are copied so that they can be added or
                                                    // removed while callbacks run outside the lock.
                                                    listenersCopy = ListCopies.copyOf(listeners);
                                                }
                                            }

                                            if (listenersCopy != null) {
                                                List<IListener> listenerSnapshot = listenersCopy;
                                                List<PrivonorEvent> newEventsSnapshot = newEvents;
                                                MainThreadScheduler.schedule(() -> {
                                                    // Notify listeners and consume the events they ask for
                                                    List[] consumedEvents = new List[]{null};
                                                    for (PrivonorEvent event : newEventsSnapshot) {
                                                        pending:
                                                        for (IListener listener : listenerSnapshot) {
                                                            Optional<ListenerResult> optionalResult = listener.onEvent(event);
                                                            if (optionalResult.isPresent()) {
                                                                switch (optionalResult.get()) {
                                                                    case HANDLED: {
                                                                        // The labelled break leaves the listener loop, so
                                                                        // the remaining listeners never see this event.
                                                                        break pending;
                                                                    }
                                                                    case CONSUME: {
                                                                        if (consumedEvents[0] == null) {
                                                                            consumedEvents[0] = new ArrayList(newEventsSnapshot.size());
                                                                        }
                                                                        consumedEvents[0].add(event);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // Consumption starts only after every event has gone
                                                    // through every listener; each request runs
                                                    // asynchronously and a failure is only logged.
                                                    if (consumedEvents[0] != null) {
                                                        consumedEvents[0].forEach((Consumer<PrivonorEvent>) item -> {
                                                            FutureUtils.voidFold(
                                                                    consumeEvent(item),
                                                                    e2 -> {
                                                                        Logger.error(Error.of("[PrivonorEventManager] Deferred event consumption on query failed (id=%d): %s", item.getId(), e2.toString()));
                                                                    },
                                                                    unit -> {
                                                                        Logger.debug(String.format(Locale.getDefault(), "[PrivonorEventManager] Successfully consumed an event on query (id=%d)", item.getId()));
                                                                    },
                                                                    threadPool.getExecutorService()
                                                            );
                                                        });
                                                    }
                                                });
                                            }

                                            // The query's own future completes with the full list,
                                            // not just the new events, before any early request is
                                            // completed.
                                            FutureUtils.completeAsRight(localPendingEventsFuture, list);
                                        });

                                        // Callers waiting in getEvents receive exactly this
                                        // result, error or list, and the field is cleared before
                                        // completing so that a new request cannot join an already
                                        // finished future.
                                        synchronized (stateLock) {
                                            if (eventsRequestFuture != null) {
                                                Logger.debug("[PrivonorEventManager] Have an early events request, completing it..");
                                                CompletableFuture<Either<Error, List<PrivonorEvent>>> trueFuture = eventsRequestFuture;
                                                eventsRequestFuture = null;
                                                trueFuture.complete(either);
                                            }
                                            cleanup.run();
                                        }
                                    },
                                    e -> {
                                        // Reached when the query future completes exceptionally
                                        // rather than with a Left value; the pending future is
                                        // failed with a wrapped error.
                                        Logger.error(e, "[PrivonorEventManager] Events query failed unexpectedly");
                                        FutureUtils.completeAsLeft(localPendingEventsFuture, Error.of(e, "Events query failed unexpectedly"));
                                        synchronized (stateLock) {
                                            if (eventsRequestFuture != null) {
                                                // An early request is tied to the failed pending
                                                // future, so its callers also receive the error.
                                                FutureUtils.bridge(localPendingEventsFuture, eventsRequestFuture, threadPool.getExecutorService());
                                                eventsRequestFuture = null;
                                            }
                                            cleanup.run();
                                        }
                                    },
                                    threadPool.getExecutorService()
                            );
                        }
                    } else {
                        // Reset so that the time spent paused is not counted as a tick delta after
                        // resuming.
                        lastTickTimeMillis = -1;
                    }

                    Logger.debug("[PrivonorEventManager] The query job has been completed.");

                    synchronized (stateLock) {
                        // A null delta means this run was paused, and then profiles neither tick
                        // nor expire.
                        if (deltaTimeMillis != null) {
                            Logger.debug("[PrivonorEventManager] Updating stored query profiles (count=%d)..", queryProfileHolders.size());
                            Long tickDeltaMillis = deltaTimeMillis;
                            queryProfileHolders
                                    .values()
                                    .removeIf(queryProfileHolder -> {
                                        // Every profile ticks by the same delta, and expired ones
                                        // are removed from the map while iterating.
                                        boolean isExpired = queryProfileHolder.tick(tickDeltaMillis);
                                        if (isExpired) {
                                            Logger.debug("[PrivonorEventManager] Profile '%s' has expired, removing..", queryProfileHolder.getId());
                                        }

                                        // If a removed profile had the current shortest period,
                                        // the period is invalidated so reschedule recomputes it,
                                        // which may give a longer period or none at all.
                                        if (queryPeriod != null && isExpired && queryPeriod.equals(queryProfileHolder.getProfile().getPeriod())) {
                                            queryPeriod = null;
                                        }
                                        return isExpired;
                                    });
                        }

                        // Cleared before rescheduling so reschedule creates a new job instead of
                        // comparing against this finished one.
                        scheduledJob = null;
                    }

                    // Uses a delayed start so the next query waits a full period; with no profiles
                    // left, nothing is scheduled.
                    this.reschedule(true);
                } catch (Exception e) {
                    Logger.error(Error.of(e, "[PrivonorEventManager] Event querying has failed"));
                }
            }, delayStart ? period.getPeriodMillis() : 0, TimeUnit.MILLISECONDS);

            // The returned job is owned by scheduledJob, which reschedule, the job itself and
            // shutdown replace or clear.
            return Either.right(new ScheduledJob(future, period));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to create a new query job"));
        }
    }

    @AnyThread
    public void addListener(@NonNull IListener listener) {
        synchronized (stateLock) {
            // Duplicate listeners, as judged by equals, are ignored, so each is notified once per
            // event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @AnyThread
    public void applyQueryProfile(@NonNull QueryProfileArgs args) {
        applyQueryProfile(args.getId(), args.getProfile());
    }

    /**
     * Adds or replaces a profile and reschedules at once, so a newly applied faster profile
     * triggers an immediate query.
     */
    @AnyThread
    public void applyQueryProfile(@NonNull String id, @NonNull EventQueryProfile profile) {
        synchronized (stateLock) {
            // First profile after a quiet spell: resetting the tick time keeps the idle gap from
            // counting against the new profile's timeout.
            if (queryProfileHolders.isEmpty()) {
                // Re-set last tick time
                lastTickTimeMillis = -1;
            }

            QueryProfileHolder replaced = queryProfileHolders.put(id, new QueryProfileHolder(id, profile));

            // A new period shorter than the current one, or a replaced profile that held the
            // current one, invalidates the cached minimum; otherwise a longer one leaves the
            // current minimum in force.
            if (queryPeriod != null && (queryPeriod.greater(profile.getPeriod())
                    || replaced != null && queryPeriod.equals(replaced.getProfile().getPeriod()))) {
                queryPeriod = null;
            }
        }
        Logger.debug(
                "[PrivonorEventManager] Applying a query profile:\n\tPeriod: %dms\n\tMaxTickCount: %s\n\tTimeout: %s",
                profile.getPeriod().getPeriodMillis(),
                profile.getMaxTickCount() > 0 ? profile.getMaxTickCount() : "n/a",
                profile.getTimeoutMillis() > 0 ? profile.getTimeoutMillis() + "ms" : "n/a"
        );
        reschedule(false);
    }

    @AnyThread
    public @NonNull CompletableFuture<Either<Error, Unit>> consumeEvent(@NonNull PrivonorEvent event) {
        return consumeEvent(event.getId());
    }

    /**
     * Fails at once unless running with a token, or if the id is already being consumed. Otherwise
     * it reads events through getEvents, which may wait for a query, checks that the id is
     * present, then marks it on the server with the configured consume retry policy.
     */
    @AnyThread
    public @NonNull CompletableFuture<Either<Error, Unit>> consumeEvent(int eventId) {
        AuthToken authToken;
        Logger.debug("[PrivonorEventManager] Consuming an event (id=%d)", eventId);

        synchronized (stateLock) {
            if (executorService == null || (authToken = this.authToken) == null) {
                return FutureUtils.completedAsLeft(Error.of("The manager needs to be running to be able to consume events (id=%d)", eventId));
            } else if (pendingConsumedEventIds.contains(eventId)) {
                return FutureUtils.completedAsLeft(Error.of("Event is already being consumed (id=%d)", eventId));
            }

            // The id stays reserved until the next cache refresh or shutdown, so a second request
            // for the same id before then is rejected even if this one fails.
            pendingConsumedEventIds.add(eventId);
        }

        return FutureUtils.flatMapRight(
                getEvents(), list -> {
                    if (list.stream().anyMatch(item -> item.getId() == eventId)) {
                        return FutureUtils.dropRight(FutureUtils.mapLeft(
                                FutureUtils.runWithRetry(() -> {
                                    // Errors are turned into billing results so the retry logic
                                    // can judge them, then turned back into an Error carrying the
                                    // debug message.
                                    return FutureUtils.mapLeft(Server.markEventAsync(authToken, eventId, threadPool.getExecutorService()), Error::toBillingResult, threadPool.getExecutorService());
                                }, AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(commonConfig.getRetryPolicies(), RetryPolicies::getConsumePurchasesRetryProfileOverride, RetryProfile::getDefault), threadPool.getExecutorService()),
                                result -> Error.of(result.getDebugMessage()),
                                threadPool.getExecutorService()
                        ), threadPool.getExecutorService());
                    } else {
                        return FutureUtils.completedAsLeft(Error.of("Failed to consume a non-existent event (id=%d)", eventId));
                    }
                }, threadPool.getExecutorService()
        );
    }

    /**
     * Null before start and after shutdown; read without taking stateLock.
     */
    @Nullable
    public AuthToken getAuthToken() {
        return authToken;
    }

    @AnyThread
    public @NonNull CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents() {
        // A negative maximum age means the cache is never treated as stale.
        return getEvents(-1);
    }

    /**
     * Checks in order: join an early request, join an in-flight query, wait for the first query
     * when there is no cache, or use the cache. Example: maxCacheAgeMillis 30000 with a cache
     * 45000ms old counts as stale, so the caller waits for a forced requery.
     */
    @AnyThread
    public @NonNull CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents(long maxCacheAgeMillis) {
        CompletableFuture<Either<Error, List<PrivonorEvent>>> future;
        boolean isCacheStale = false;
        boolean forceRequery = false;

        synchronized (stateLock) {
            // If we already have an early request waiting for events, share it
            if (eventsRequestFuture != null) {
                // Sharing this future means one query completion answers every caller that arrived
                // before it.
                future = eventsRequestFuture;
                // Otherwise, if we have a query pending, wait for it to complete
            } else if (pendingEventsFuture != null) {
                future = pendingEventsFuture;
                // Otherwise if we haven't allocated cache yet,
            } else if (eventCache == null) {
                Logger.debug("[PrivonorEventManager] Received a request, but the events cache hasn't been allocated yet; deferring the result until after the first query completion.");
                // We're going to wait for the first query result
                future = eventsRequestFuture = new CompletableFuture<>();
                // We are forcibly re-querying, unless we already have pending profiles
                forceRequery = queryProfileHolders.isEmpty();
                // Otherwise if we have cached data available
            } else {
                // Check if the cache is considered to be stale
                isCacheStale = maxCacheAgeMillis >= 0 && (System.currentTimeMillis() - eventCache.getTimestampMillis()) > maxCacheAgeMillis;
                // If it is okay
                if (!isCacheStale) {
                    // Just resolve with it
                    future = FutureUtils.completedAsRight(ListCopies.copyOf(eventCache.getEvents()));
                    // Otherwise if the cache is stale
                } else {
                    // The stale cache is left in place, so later callers with a looser age limit
                    // can still be served from it right away.
                    Logger.debug("[PrivonorEventManager] Received a request, but the events cache is too old and needs to be forcefully re-queried; delaying the result until after the cache refresh.");
                    // Remember the future until the re-query completes
                    future = eventsRequestFuture = new CompletableFuture<>();
                    // We're going to force a re-query
                    forceRequery = true;
                }
            }
        }

        // Initiate a requery if needed when all is done
        if (forceRequery) {
            // Done outside the lock because applyQueryProfile takes stateLock itself and then
            // reschedules, which starts an immediate query.
            applyQueryProfile(ForcedRequeryProfileHolder.instance);
        }

        // Cache hits complete at once with a copy of the list, so callers cannot change the cached
        // events.
        return future;
    }

    @Nullable
    public ProjectId getProjectId() {
        return projectId;
    }

    @AnyThread
    public void purgeQueryProfile(@NonNull QueryProfileArgs args) {
        purgeQueryProfile(args.getId());
    }

    /**
     * An unknown id changes nothing but still triggers reschedule.
     */
    @AnyThread
    public void purgeQueryProfile(@NonNull String id) {
        synchronized (stateLock) {
            QueryProfileHolder holder = queryProfileHolders.remove(id);
            // Removing the profile that set the current period invalidates it, so the remaining
            // profiles decide the next cadence.
            if (queryPeriod != null && holder != null && queryPeriod.equals(holder.getProfile().getPeriod())) {
                queryPeriod = null;
            }
        }
        reschedule(false);
    }

    @AnyThread
    public void removeListener(@NonNull IListener listener) {
        synchronized (stateLock) {
            listeners.remove(listener);
        }
    }

    /**
     * Clears the cache, consume reservations, profiles and token under the lock, cancels the job
     * with interruption, and stops the scheduler outside the lock; listeners and the project id
     * are kept.
     */
    @AnyThread
    public void shutdown() {
        ExecutorService localExecutorService;
        synchronized (stateLock) {
            authToken = null;

            eventCache = null;

            pendingConsumedEventIds.clear();

            localExecutorService = executorService;
            executorService = null;

            if (scheduledJob != null) {
                scheduledJob.getFuture().cancel(true);
                scheduledJob = null;
            }

            queryPeriod = null;
            queryProfileHolders.clear();
            lastTickTimeMillis = -1;
        }
        if (localExecutorService != null) {
            localExecutorService.shutdownNow();
        }
    }

    /**
     * Can be called again to update the project and token; an existing scheduler is reused, and a
     * new one is created only when stopped.
     */
    @AnyThread
    public @NonNull Either<Error, Unit> start(@NonNull ProjectId projectId, @NonNull AuthToken authToken) {
        Logger.debug("[PrivonorEventManager] Starting (project_id=%s auth_token=%s)", projectId.value, "***");
        synchronized (stateLock) {
            this.projectId = projectId;
            this.authToken = authToken;

            if (executorService == null) {
                // One thread keeps job runs strictly sequential, and remove-on-cancel drops
                // cancelled jobs from the queue instead of keeping them until their delay ends.
                executorService = new ScheduledThreadPoolExecutor(1);
                ((ScheduledThreadPoolExecutor) executorService).setRemoveOnCancelPolicy(true);

                scheduledJob = null;
                queryPeriod = null;
                lastTickTimeMillis = -1;
            }
        }
        reschedule(false);

        return Either.rightUnit();
    }
}
