package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.events.ActivityEvent;
import com.vmware.activity.events.CancelationRequestedActivityEvent;
import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.persistence.dao.SimpleActivityDao;
import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;
import com.vmware.activity.toolkit.simple.Throttle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/*
 * Allows asynchronous running of activities. Activities are accepted using a call of submit(). These
 * activities are persisted in the database and scheduled for background execution according to their order in the queue
 * and their priority.
 *
 * On application startup, persisted activities are loaded and executed with their stored priority.
 *
 */
public class SimpleActivityExecutor implements ApplicationListener<ContextRefreshedEvent> {

	/**
	 * Thrown when no registered activity matches the given handle and class.
	 */
	public static class ActivityNotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ActivityNotFound(String handle) {
			super(handle);
		}
	}

	/**
	 * Submitted once at startup. It recreates each persisted activity and submits it again with
	 * its stored phase and snapshot.
	 */
	@TransientActivity
	private static class ResumePersistedActivity extends SimpleActivity<List<ListenableFuture<?>>> {

		@Autowired
		private SimpleActivityDao activityDao;
		@Autowired
		private SimpleActivityScheduler activityScheduler;
		@Autowired
		private SimpleActivityPropertyAccess activityPropertyAccess;
		@Autowired
		private SimpleActivityExecutor executor;

		public ResumePersistedActivity() {
		}

		public ResumePersistedActivity(UUID handle) {
			super(handle.toString(), UUID.randomUUID().toString());
		}

		@Override
		public Phase phaseBegin() {
			List<ListenableFuture<?>> futures = new ArrayList<>();

			List<SimpleActivityDao.Entry> interruptedActivities = null;

			long nowMillis = System.currentTimeMillis();

			try {
				interruptedActivities = activityDao.findAllActivities();

				getLogger().info("number of activities to resume={0}", interruptedActivities.size());
				getLogger().info("activities to resume={0}", StringUtils.join(interruptedActivities, "\n"));

				for (SimpleActivityDao.Entry activityNameHandle : interruptedActivities) {

					try {
						// The class is loaded by its stored name. A missing class throws into the
						// catch below, which deletes the entry.
						Class<?> activityClass = getClass().getClassLoader().loadClass(activityNameHandle.getActivityName());

						SimpleActivityModel activityModel = activityDao.getSimpleActivityModel(activityNameHandle.getHandle(), activityNameHandle.getEntityId());
						// An entry without a model is skipped and is not deleted here.
						if (activityModel == null) {
							getLogger().info("The interrupted activity with handle={0}, entityId={1} no longer exists.", activityNameHandle.getHandle(), activityNameHandle.getEntityId());
							continue;
						}

						Map<String, Serializable> state = activityDao.getState(activityNameHandle.getHandle());

						SimpleActivity<?> simpleActivity = activityPropertyAccess.createActivity((Class<? extends SimpleActivity<?>>) activityClass, activityModel.getHandle(), activityModel.getEntityId(), state, true);

						// A null activity means it cannot be recreated, so its row is removed. A
						// failed delete is only logged, so the other activities still resume.
						if (simpleActivity == null) {
							getLogger().warn("Activity {0} no longer exists, delete from database.", activityClass);
							try {
								activityDao.delete(activityNameHandle);
							} catch (Exception e) {
								getLogger().error("failed to delete unknown activity {0} from the database: {1}", activityNameHandle.getActivityName(), e.getMessage());
							}
							continue;
						}

						SimpleActivityDao.ActivitySnapshot snapshot = activityDao.generateSnapshot(state, activityModel.getPhase());

						// If the before-activity hooks already ran, the activity resumes at
						// BEFORE_PHASE so those hooks do not run again. Otherwise it starts over
						// at QUEUED.
						ActivityLifeCycle lifecycleStep = null;
						if (simpleActivity.isBeforeActivityHooksRun()) {
							lifecycleStep = ActivityLifeCycle.BEFORE_PHASE;
						} else {
							lifecycleStep = ActivityLifeCycle.QUEUED;
						}

						// A non-null snapshot makes submit skip activityDao.insert, so no second
						// row is written.
						ListenableFuture<?> future = executor.submit(simpleActivity, simpleActivity.getPriority(), activityModel.getPhase(), lifecycleStep, snapshot, null);
						futures.add(future);
					} catch (Exception e) {
						// Any failure to recreate the activity deletes its entry. If that delete
						// throws, the loop ends, but the finally block still runs.
						getLogger().error(e, "failed instantiate activity {0} from the database: {1}. Deleting the activity", activityNameHandle.getActivityName(), e.getMessage());
						activityDao.delete(activityNameHandle);
					}
				}
			} finally {
				// This always runs, even after a failure, so activities held in submissionQueue
				// are submitted and their futures complete.
				executor.resumeSubmission();
			}

			return this.finish(futures);
		}
	}

	private static final Logger logger = LoggerHelper.getLogger(SimpleActivityExecutor.class);

	/**
	 * Random per executor instance. A second resume submitted while one is registered maps to the
	 * same key and gets the existing future.
	 */
	private final UUID RESUME_ACTIVITY_HANDLE = UUID.randomUUID();

	private int workerCount = 1;
	private String workerName = "activity-";

	private ListeningExecutorService executorService = null;

	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private SimpleActivityPropertyAccess activityPropertyCache;
	@Autowired
	private SimpleActivityDao activityDao;
	@Autowired
	private SimpleActivityHookHandler activityHookHandler;
	@Autowired
	private SimpleActivityScheduler activityScheduler;
	@Autowired
	private SimpleActivityPropertyAccess activityPropertyAccess;
	@Autowired
	private ActivityDiagnostics diagnostics;

	private int activityPhaseRedoCount;

	private boolean isEnabled = true;

	/**
	 * Keyed by (handle, activity class) and guarded by lock. An entry exists from acceptance until
	 * completion or rejection. A repeat submit with the same key receives the existing future.
	 */
	private Map<Pair<String, ?>, SimpleActivityRuntime<?>> handleMap = new HashMap<>();

	/**
	 * Set the thread count that will be used to execute the activities.
	 *
	 * @param workerCount number of threads to be used to execute the activities.
	 */
	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}

	/**
	 * Set the prefix to be added to all executor threads thread names.
	 *
	 * @param workerName prefix to be added.
	 */
	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}

	/**
	 * Set the activity phase redo count.
	 *
	 * @param activityPhaseRedoCount the activity phase redo count.
	 */
	public void setActivityPhaseRedoCount(int activityPhaseRedoCount) {
		this.activityPhaseRedoCount = activityPhaseRedoCount;
	}

	/**
	 * Submit an activity for asynchronous execution.
	 * @param activity activity to be executed.
	 * @return future for the activity execution.
	 */
	public <T> ListenableFuture<T> submit(SimpleActivity<T> activity) {
		// Defaults: NORMAL priority, first phase, QUEUED step, a new database row and a new
		// future.
		return submit(activity, SimpleActivityPriority.NORMAL, SimpleActivity.PHASES.phaseBegin(), ActivityLifeCycle.QUEUED, null, null);
	}

	/**
	 * Submit an activity for asynchronous execution.
	 * @param activity activity to be executed.
	 * @param priority activity's execution priority.
	 * @return future for the activity execution.
	 */
	public <T> ListenableFuture<T> submit(SimpleActivity<T> activity, SimpleActivityPriority priority) {
		return submit(activity, priority, SimpleActivity.PHASES.phaseBegin(), ActivityLifeCycle.QUEUED, null, null);
	}

	// initialize throttle info from annotation
	private void initThrottleInfo(SimpleActivity<?> activity) {
		// A ThrottleInfo already set on the activity wins over the @Throttle annotation. With
		// neither, the activity stays unthrottled.
		SimpleActivity.ThrottleInfo throttleInfo = activity.getThrottleInfo();
		if (throttleInfo == null) {
			// not set. Use annotation
			Throttle annotation = activity.getClass().getAnnotation(Throttle.class);
			if (annotation != null) {
				activity.setThrottleInfo(new SimpleActivity.ThrottleInfo(annotation.key(), annotation.max()));
			}
		}
	}

	/**
	 * snapshot == null means a new activity and inserts a row. A non-null activityFuture is reused
	 * so a caller who got it earlier, while submission was queued, receives the result.
	 */
	@SuppressWarnings("unchecked")
	private <T> ListenableFuture<T> submit(final SimpleActivity<T> activity,
	                                       SimpleActivityPriority priority,
	                                       Phase phase,
	                                       ActivityLifeCycle lifecycleStep,
	                                       SimpleActivityDao.ActivitySnapshot snapshot,
	                                       SettableFuture<T> activityFuture) {

		// A disabled executor fails at once and touches neither the map nor the database.
		if (!isEnabled) {
			return Futures.immediateFailedFuture(new RejectedActivityExecutionException(new IllegalStateException("activity executor is shutdown")));
		}

		SimpleActivityRuntime<T> activityRuntime;

		// if there are multiple threads submitting activities concurrently, we use this lock to ensure
		// that only one is processing and creating the activity and then the other notice it already exists
		// and just piggyback on its future
		synchronized (lock) {

			// check if we are suspended
			if (suspendedSubmission && !(activity instanceof ResumePersistedActivity) && !activity.getIsRestored()) {
				// not resume activity we need to queue it and wait for the resume activity to complete
				activity.setPriority(priority);
				// Activities and futures go into two parallel queues that must stay aligned.
				// resumeSubmission takes one from each in the same order.
				submissionQueue.add(activity);
				if (activityFuture == null) {
					activityFuture = SettableFuture.create();
				}
				submissionFutureQueue.add(activityFuture);
				return activityFuture;
			}

			logger.debug("submitting activity {0} (priority={1}, phase={2}", activity.getClass().getSimpleName(), priority, phase);

			activityRuntime = (SimpleActivityRuntime<T>) handleMap.get(key(activity));

			// First check if there is one currently running or scheduled for execution,
			// and if so then use previous future. If not just add the activity to the database.
			if (activityRuntime != null) {
				if (activity.getClass().equals(activityRuntime.getActivity().getClass())) {
					// On a duplicate, the new activity object is dropped and its priority ignored.
					// The caller shares the existing future.
					return activityRuntime.getFuture();
				} else {
					throw new IllegalArgumentException("different activity types submitted with the same handle");
				}
			}

			initThrottleInfo(activity);

			if (activityFuture == null) {
				activityFuture = SettableFuture.create();
			}
			activityRuntime = new SimpleActivityRuntime<T>(activityFuture, activity);
			// The activity is registered before autowiring, hooks and persistence so concurrent
			// duplicates find it. Every failure path below must remove this entry.
			this.handleMap.put(key(activity), activityRuntime);
		}

		diagnostics.startActivity(activityRuntime);
		diagnostics.startActivityIdle(activityRuntime);
		diagnostics.increaseActivitySubmitCount(activity);

		// take auto-wired fields from the application context
		try {
			applicationContext.getAutowireCapableBeanFactory().autowireBean(activity);
			applicationContext.getAutowireCapableBeanFactory().initializeBean(activity, null);
		} catch (BeansException e) {
			logger.error(e, "Failed to initialize activity");

			// cannot run activity, remove mark
			Throwable cause = e.getCause();
			// The underlying cause is preferred over Spring's wrapping exception for both the
			// activity and the future.
			activity.finish(cause != null ? cause : e);
			synchronized (lock) {
				this.handleMap.remove(key(activity));
			}
			activityRuntime.getFuture().setException(cause != null ? cause : e);
			return activityRuntime.getFuture();
		}

		activity.setPriority(priority);
		SettableFuture<T> result = activityRuntime.getFuture();

		// before scheduling activity invoke hooks and possible reject
		RejectedActivityExecutionException rejectedException = activityHookHandler.beforeSubmission(activity);
		if (rejectedException != null) {
			activity.finish(rejectedException);
			result.setException(rejectedException);
			synchronized (lock) {
				this.handleMap.remove(key(activity));
			}
			return result;
		}

		// the activity was accepted so we can set state and persist in the database
		activityRuntime.setNextPhase(phase);
		activityRuntime.setLifecycleStep(lifecycleStep);
		// The row is inserted before the activity is queued, so a worker can complete it and
		// delete the row only after the row exists.
		if (snapshot == null) {
			snapshot = activityDao.insert(activity);
		}
		activityRuntime.setSnapshot(snapshot);
		this.diagnostics.setStateSize(activityRuntime);

		try {
			activityScheduler.queue(activityRuntime);
		} catch (RejectedActivityExecutionException e) {
			// cannot activate activity, remove mark
			activityDao.delete(activity);
			synchronized (lock) {
				this.handleMap.remove(key(activity));
			}
			result.setException(e);
			return result;
		}

		final SimpleActivityRuntime<T> finalActivityRuntime = activityRuntime;
		Futures.addCallback(result, new FutureCallback<T>() {

			@Override
			public void onSuccess(T result) {
				// ignore
			}

			@Override
			public void onFailure(Throwable t) {
				// Only a cancel of this future, such as cancelActivity or a caller's cancel, is
				// passed to the activity, and only if it is not already canceled. Other failures
				// are ignored here.
				if (t instanceof CancellationException && finalActivityRuntime.getFuture().isCancelled()) {
					if (!finalActivityRuntime.getActivity().isCanceled()) {
						finalActivityRuntime.getActivity().onActivityEvent(this, new CancelationRequestedActivityEvent(this));
					}
				}
			}
		});

		return result;
	}

	// Called by activity workers after the activity has completed execution.
	protected <T> void completeActivity(SimpleActivityRuntime<T> activityRuntime) {
		// The row and the map entry are removed before the future completes. A callback that
		// submits the same handle again starts a fresh run instead of getting this finished
		// future.
		SimpleActivity<T> activity = activityRuntime.getActivity();
		activityDao.delete(activity);

		synchronized (lock) {
			this.handleMap.remove(key(activity));
		}

		// A recorded error takes precedence over any result.
		if (activity.getError() != null) {
			activityRuntime.getFuture().setException(activity.getError());
		} else {
			activityRuntime.getFuture().set(activity.getResult());
		}

		diagnostics.endActivityIdle(activityRuntime, activityRuntime.getPhase(), null);
		diagnostics.endActivity(activityRuntime);
	}

	/**
	 * Sends an event to the activity for processing in {@link SimpleActivity#onActivityEvent(Object, ActivityEvent)}.
	 *
	 * @param handle        the handle of the activity to send the event to.
	 * @param activityClass activity class.
	 * @param event         the event to send.
	 */
	public void sendEvent(String handle, Class<? extends SimpleActivity<?>> activityClass, ActivityEvent event) throws ActivityNotFound {
		SimpleActivityRuntime<?> activityRuntime;
		synchronized (lock) {
			activityRuntime = handleMap.get(key(handle, activityClass));
		}
		if (activityRuntime == null) {
			throw new ActivityNotFound(handle);
		}
		if (!activityRuntime.getActivity().getClass().equals(activityClass)) {
			throw new ActivityNotFound(handle);
		}
		// The event is handled on the caller's thread, outside the lock.
		activityRuntime.getActivity().onActivityEvent(event.getSource(), event);
	}

	/**
	 * Cancel an activity
	 *
	 * @param handle                the handle of the activity to cancel.
	 * @param activityClass         type of the activity to cancel.
	 * @param mayInterruptIfRunning if true, attempts to interrupt activity if running.
	 */
	public void cancelActivity(String handle, Class<? extends SimpleActivity<?>> activityClass, boolean mayInterruptIfRunning) {
		SimpleActivityRuntime<?> activityRuntime;
		synchronized (lock) {
			activityRuntime = handleMap.get(key(handle, activityClass));
			if (activityRuntime == null) {
				throw new ActivityNotFound(handle);
			}
		}
		// The cancel happens outside the lock. The callback registered in submit passes it to the
		// activity.
		activityRuntime.getFuture().cancel(mayInterruptIfRunning);
	}

	/**
	 * @param handle        the handle of the activity.
	 * @param activityClass type of the activity.
	 * @param callback      callback for the activity status.
	 */
	@SuppressWarnings("unchecked")
	public <T> void addCallback(String handle, Class<? extends SimpleActivity<?>> activityClass, FutureCallback<? super T> callback) {
		SimpleActivityRuntime<T> activityRuntime;
		synchronized (lock) {
			activityRuntime = (SimpleActivityRuntime<T>) handleMap.get(key(handle, activityClass));
		}
		if (activityRuntime == null) {
			throw new ActivityNotFound(handle);
		}

		// Without an executor argument, Guava runs the callback on the thread that completes the
		// future, or at once if it is already done.
		Futures.addCallback(activityRuntime.getFuture(), callback);
	}

	@Override
	public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
		// initialize only once; workers run on daemon threads
		if (executorService != null) {
			return;
		}
		// The event's context replaces the autowired one and is used for autowiring activities and
		// workers.
		applicationContext = event.getApplicationContext();
		logger.debug("Set application context {0}", applicationContext);
		CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(workerName);
		threadFactory.setDaemon(true);
		// Each of the workerCount pool threads is occupied by one long-running worker. workerCount
		// must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
		executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(workerCount, threadFactory));
		for (int i = 0; i < workerCount; i++) {
			scheduleWorker(i);
		}
		// Workers are started first so resumed activities can run as soon as they are queued.
		resumePersistedActivities();
	}

	/**
	 * If a worker fails, the fallback starts a replacement with the same index, which appears in
	 * the log message.
	 */
	private ListenableFuture<Void> scheduleWorker(final int i) {
		SimpleActivityWorker activityWorker = new SimpleActivityWorker();
		applicationContext.getAutowireCapableBeanFactory().autowireBean(activityWorker);
		ListenableFuture<Void> listenableFuture = executorService.submit(activityWorker, null);
		Futures.withFallback(listenableFuture, new FutureFallback<Void>() {
			@Override
			public ListenableFuture<Void> create(Throwable t) throws Exception {
				logger.warn(t, "Activity worker {0}-{1} failed. Creating a new worker", workerName, i);
				return scheduleWorker(i);
			}
		}, executorService);
		return listenableFuture;
	}

	private final Object lock = new Object();

	private boolean suspendedSubmission = false;
	private Queue<SimpleActivity<?>> submissionQueue = new LinkedList<>();
	private Queue<SettableFuture<?>> submissionFutureQueue = new LinkedList<>();

	private void suspendSubmission() {
		synchronized (lock) {
			suspendedSubmission = true;
		}
	}

	private void resumeSubmission() {
		synchronized (lock) {
			suspendedSubmission = false;
			logger.debug("Resumed activity submission.");

			// Both queues are filled together under the lock, so their sizes always match.
			assert submissionQueue.size() == submissionFutureQueue.size();

			while (!submissionQueue.isEmpty()) {
				final SimpleActivity activity = submissionQueue.remove();
				final SettableFuture future = submissionFutureQueue.remove();
				logger.debug("Submitting activity {0} which was queued due to resuming interrupted activities.", activity.getClass().getSimpleName());
				// Runs while still holding the (reentrant) lock. suspendedSubmission is already
				// false, so the activity is not queued again. When submit returns a different
				// future, for example a duplicate's or an immediate failure, its outcome is passed
				// on to the queued future.
				ListenableFuture<?> submitFuture = submit(activity, activity.getPriority(), SimpleActivity.PHASES.phaseBegin(), ActivityLifeCycle.QUEUED, null/*snapshot*/, future);
				if (submitFuture != future) {
					Futures.addCallback(submitFuture, new FutureCallback() {
						@Override
						public void onSuccess(Object result) {
							future.set(result);
						}

						@Override
						public void onFailure(final Throwable t) {
							future.setException(t);
						}
					});
				}
			}
		}
	}

	public <T> ListenableFuture<?> resumePersistedActivities() {
		// The fixed handle makes a repeated call while a resume is registered return the existing
		// future.
		ResumePersistedActivity resumeActivity = new ResumePersistedActivity(RESUME_ACTIVITY_HANDLE);
		return submit(resumeActivity);
	}

	public void enable() {
		synchronized (lock) {
			isEnabled = true;
			// Only the scheduler is resumed. suspendedSubmission stays set, so new submissions are
			// queued until a resume activity finishes and calls resumeSubmission.
			this.activityScheduler.resume();
		}
	}

	public void disable() {
		synchronized (lock) {
			this.activityScheduler.suspend();
			this.activityScheduler.clear();
			// Clearing the map drops duplicate detection for everything in flight. Later sendEvent
			// and cancelActivity calls for those handles throw ActivityNotFound.
			this.handleMap.clear();
			isEnabled = false;
			suspendSubmission();
		}
	}

	private Pair<String, ?> key(SimpleActivity<?> activity) {
		return key(activity.getHandle(), (Class<? extends SimpleActivity<?>>) activity.getClass());
	}

	/**
	 * The same handle under two activity classes gives two separate entries.
	 */
	private Pair<String, ?> key(String handle, Class<? extends SimpleActivity<?>> activityClass) {
		return Pair.of(handle, activityClass);
	}

}
