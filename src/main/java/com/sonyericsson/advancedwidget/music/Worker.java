package com.sonyericsson.advancedwidget.music;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A worker thread in which you can run loads of tasks.
 */
public final class Worker {

    /**
     * Idle workers shared across the process and guarded by their own lock. A worker is either in
     * this pool or owned by whoever obtained it.
     */
    private static final ArrayList<Worker> sPool = new ArrayList<Worker>();

    /**
     * A handler for posting tasks inside the thread.
     */
    protected final Handler mBackgroundThreadHandler;

    /**
     * The worker background thread.
     */
    protected final HandlerThread mBackgroundThread;

    /**
     * A handler for posting things on application main thread.
     */
    protected final Handler mMainThreadHandler;

    /**
     * The name.
     */
    protected final String mWorkerName;

    /**
     * The priority.
     */
    protected final int mPriority;

    /**
     * The task queue.
     */
    protected final PriorityQueue<Task> mTaskQueue;

    /**
     * Incremental running sequence index.
     */
    protected int mSequenceIndex;

    /***
     * Reference to the currently executing task.
     */
    protected Task mExecutingTask;

    protected static final boolean LOG = false;

    protected static final String THREAD_PREFIX = "Worker [";
    protected static final String THREAD_POSTFIX = "]";

    /**
     * Contains the task logic and main thread callbacks.
     */
    public abstract static class Task {
        /**
         * The name.
         */
        final String mName;
        boolean mOnMainThread;
        boolean mInterruptOnCancel;
        boolean mCanceled;
        Object mId;
        int mPriority;
        int mSequence;

        /**
         * Creates an unnamed task.
         */
        public Task() {
            this(null);
        }

        /**
         * Creates a new task.
         * @param name The task name.
         */
        public Task(final String name) {
            mName = name;
        }

        /**
         * Called when the task execution is about to start.
         * This method is executed on main thread.
         */
        public void onSetup() {
        }

        /**
         * Called when the task needs to be executed.
         * This method is executed on background thread.
         */
        public abstract void onExecute();

        /**
         * Called when the task execution is finished.
         * This method is executed on main thread.
         */
        public void onFinish() {
        }

        /**
         * Gets the id of the Task.
         * @return The id.
         *
         */
        public Object getId() {
            return mId;
        }

        /**
         * Sets an id for the Task.
         * @param id The id.
         */
        public void setId(final Object id) {
            mId = id;
        }

        /**
         * Returns whether the Task has been canceled.
         * @return true if the task has been canceled; false otherwise.
         */
        public boolean isCanceled() {
            return mCanceled;
        }
    }

    /**
     * The queue item comparator.
     */
    private final Comparator<Task> mComparator = new Comparator<Worker.Task>() {

        @Override
        public int compare(final Task t1, final Task t2) {
            // Higher mPriority runs first, so 5 comes before 0. Equal priorities run in posting
            // order by sequence.
            if (t1.mPriority != t2.mPriority) {
                return t2.mPriority - t1.mPriority;
            }
            return t1.mSequence - t2.mSequence;
        }
    };

    /**
     * The runnable for task execute method.
     */
    protected final Runnable mBackgroundThreadRunnable = new Runnable() {

        @Override
        public void run() {
            // A task canceled after dispatch skips onExecute but still gets onFinish. That
            // onFinish call is what starts the next task.
            if (!mExecutingTask.isCanceled()) {
                mExecutingTask.onExecute();
            }

            synchronized (mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    /**
     * The runnable for task finish method.
     */
    protected final Runnable mMainThreadRunnable = new Runnable() {

        @Override
        public void run() {
            // Execute method.
            mExecutingTask.onFinish();

            // Reset task
            mExecutingTask = null;

            // The next task starts only after the previous onFinish, so each worker runs at most
            // one task at a time.
            executeNextTask();
        }
    };

    /**
     * Creates a new worker with given priority.
     * @param priority The priority.
     */
    public Worker(final int priority) {
        mPriority = priority;
        // new Handler() binds to the constructing thread's Looper. Construct workers on the main
        // thread so finish callbacks land there.
        mMainThreadHandler = new Handler();

        // For example, priority 10 gives the thread name "Worker [10]".
        mWorkerName = THREAD_PREFIX + mPriority + THREAD_POSTFIX;

        mTaskQueue = new PriorityQueue<Worker.Task>(11, mComparator);

        // The worker priority also becomes the background thread's scheduling priority.
        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();

        // getLooper() waits until the started thread has its Looper. It returns null only if that
        // thread is no longer alive.
        final Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException(
                    "Thread looper is null.");
        }
        mBackgroundThreadHandler = new Handler(looper);

        executeNextTask();
    }

    /**
     * Clears the worker pool.
     */
    public static void clearPool() {
        synchronized (sPool) {
            for (int i = sPool.size() - 1; i >= 0; i--) {
                // Closes only pooled workers. Workers currently obtained by callers are not
                // affected.
                sPool.remove(i).close();
            }
        }
    }

    /**
     * Gets a worker with specified priority from the pool.
     * @param priority The priority.
     * @return The worker instance.
     */
    public static Worker obtain(final int priority) {
        synchronized (sPool) {
            // Searches from the end, so the most recently released matching worker is reused.
            // Removing it hands ownership to the caller.
            for (int i = sPool.size() - 1; i >= 0; i--) {
                final Worker worker = sPool.get(i);
                if (worker.getPriority() == priority) {
                    return sPool.remove(i);
                }
            }

            return new Worker(priority);
        }
    }

    /**
     * Releases the worker instance to be reused.
     * @param worker The worker to release.
     */
    public static void release(final Worker worker) {
        synchronized (sPool) {
            if (worker == null) {
                return;
            }
            if (sPool.size() < MAX_POOL_SIZE) {
                // Closing workers and ones already in the pool are not added.
                if (!worker.mClosing && !sPool.contains(worker)) {
                    sPool.add(worker);
                }
            } else {
                Log.w(TAG, "Worker thread pool is full.");
                // Above MAX_POOL_SIZE the worker is not kept; it shuts down once its queue drains.
                worker.closeWhenEmpty();
            }
        }
    }

    /**
     * Marks the task to be canceled.
     * Call only from main thread.
     * @param task Task to be canceled.
     */
    public void cancel(final Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        synchronized (mTaskQueue) {
            task.mCanceled = true;
            // The cancel flag still stops a queued task. Interrupting happens only for the task
            // now executing, and only if it was posted with interruptOnCancel.
            if (mExecutingTask == task && task.mInterruptOnCancel) {
                mBackgroundThread.interrupt();
            }
        }
    }

    /**
     * Cancels all tasks with the given id.
     * If the task is currently running, it will finish before its cancel status is
     * checked again.
     * @param id The id of the task to cancel.
     */
    public void cancel(final Object id) {
        if (id == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        synchronized (mTaskQueue) {
            // Only marks tasks still queued. A running task with this id finishes normally.
            for (Task task : mTaskQueue) {
                if (id.equals(task.mId)) {
                    task.mCanceled = true;
                }
            }
        }
    }

    /**
     * Cancels all pending tasks of the worker.
     * Does not cancel the task being currently executed.
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            for (Task task : mTaskQueue) {
                task.mCanceled = true;
            }
        }
    }

    /**
     * Marks the worker to be closed when task queue runs empty.
     * Call only from main thread.
     */
    public void closeWhenEmpty() {
        // Locks are always taken sPool first, then mTaskQueue, here and in close(). Keep that
        // order to avoid deadlock.
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                mClosing = true;
                // If tasks remain or one is running, executeNextTask completes the close once the
                // last has finished.
                if (mTaskQueue.isEmpty() && mExecutingTask == null) {
                    mClosed = true;
                    quit();
                }
            }
        }
    }

    /**
     * Marks the worker to be closed immediately after current running task completes.
     * Call only from main thread.
     */
    public void close() {
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                mClosing = true;
                // With mClosed set, no further queued task is started, and those tasks get neither
                // onSetup nor onFinish.
                mClosed = true;

                // A task already handed on still gets onExecute and onFinish; executeNextTask
                // quits after its finish.
                if (mExecutingTask == null) {
                    quit();
                }
            }
        }
    }

    /**
     * Executes the next task in the queue.
     * If the queue is empty or the worker has already been closed execution stops.
     */
    protected void executeNextTask() {
        synchronized (mTaskQueue) {
            if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                Task task;
                // Skips canceled tasks. The loop can stop on a canceled last task, which is why it
                // is checked again below.
                do {
                    task = mTaskQueue.remove();
                } while (task.isCanceled() && !mTaskQueue.isEmpty());

                if (!task.isCanceled()) {
                    // onSetup runs on the thread that called executeNextTask: the poster's thread,
                    // or the main thread after a finish.
                    task.onSetup();
                    mExecutingTask = task;
                    // Main-thread tasks reuse the same runnable on the main handler, so onExecute
                    // and onFinish both run there in order.
                    if (task.mOnMainThread) {
                        synchronized (mMainThreadHandler) {
                            mMainThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    } else {
                        mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                    }
                }
            }
            if (mClosing && mExecutingTask == null) {
                // The worker was set to close so we need to check if it can be closed already.
                // After close() the queued tasks are left behind.
                if (mTaskQueue.isEmpty() || mClosed) {
                    mClosed = true;
                    quit();
                }
            }
        }
    }

    protected void quit() {
        // If the background thread is no longer alive there is no Looper to quit.
        final Looper looper = mBackgroundThread.getLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    /**
     * Runs the given task with default priority.
     * @param task The task to run.
     */
    public void post(final Task task) {
        post(task, 0, false);
    }

    /**
     * Runs the given task with given priority.
     * If the task is already in execution queue no action is taken.
     * @param task The task to run.
     * @param priority The priority.
     */
    public void post(final Task task, final int priority) {
        post(task, priority, false);
    }

    /**
     * Runs the given task with given priority.
     * If the task is already in execution queue no action is taken.
     * However if interruptOnCancel is true, it can be interrupted while executing.
     * @param task The task to run.
     * @param priority The priority.
     * @param interruptOnCancel true if the task can be interrupted; false otherwise.
     */
    public void post(final Task task, final int priority, final boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }
        synchronized (mTaskQueue) {
            // Task does not override equals, so this takes out the same instance only. A queued
            // task is put back below, so the queue sorts it by its new priority and sequence.
            mTaskQueue.remove(task);
            task.mOnMainThread = false;
            // Re-posting clears an earlier cancel and takes a new sequence number. A re-posted
            // task therefore runs after others of equal priority already queued.
            task.mCanceled = false;
            task.mInterruptOnCancel = interruptOnCancel;
            task.mPriority = priority;
            task.mSequence = mSequenceIndex++;
            mTaskQueue.add(task);
        }
        // Starts the task at once if nothing is executing.
        executeNextTask();
    }

    /**
     * Runs the given task with default priority.
     * If the task is already in execution queue no action is taken.
     * However if interruptOnCancel is true, it can be interrupted while executing.
     * @param task The task to run.
     * @param interruptOnCancel true if the task can be interrupted; false otherwise.
     */
    public void post(final Task task, final boolean interruptOnCancel) {
        post(task, 0, interruptOnCancel);
    }

    /**
     * Runs the given task with default priority.
     * The task is executed on application's main thread.
     * If the task is already in execution queue no action is taken.
     * @param task The task to run.
     */
    public void postOnMainThread(final Task task) {
        postOnMainThread(task, 0, false);
    }

    /**
     * Runs the given task with given priority.
     * The task is executed on application's main thread.
     * If the task is already in execution queue no action is taken.
     * @param task The task to run.
     * @param priority The priority.
     */
    public void postOnMainThread(final Task task, final int priority) {
        postOnMainThread(task, priority, false);
    }

    /**
     * Runs the given task with given priority.
     * The task is executed on application's main thread.
     * If the task is already in execution queue no action is taken.
     * However if interruptOnCancel is true, it can be interrupted while executing.
     * @param task The task to run.
     * @param priority The priority.
     * @param interruptOnCancel true if the task can be interrupted; false otherwise.
     */
    public void postOnMainThread(final Task task, final int priority,
            final boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }
        synchronized (mTaskQueue) {
            // Same as post(), except the task is flagged to run on the main thread.
            mTaskQueue.remove(task);
            task.mOnMainThread = true;
            task.mCanceled = false;
            task.mInterruptOnCancel = interruptOnCancel;
            task.mPriority = priority;
            task.mSequence = mSequenceIndex++;
            mTaskQueue.add(task);
        }

        executeNextTask();
    }

    /**
     * Runs the given task with default priority.
     * The task is executed on application's main thread.
     * If the task is already in execution queue no action is taken.
     * However if interruptOnCancel is true, it can be interrupted while executing.
     * @param task The task to run.
     * @param interruptOnCancel true if the task can be interrupted; false otherwise.
     */
    public void postOnMainThread(final Task task, final boolean interruptOnCancel) {
        postOnMainThread(task, 0, interruptOnCancel);
    }

    /**
     * Gets the worker name.
     * @return The name.
     */
    public String getName() {
        return mWorkerName;
    }

    /**
     * Gets the current worker priority queue size.
     * @return The queue size.
     */
    public int getQueueSize() {
        synchronized (mTaskQueue) {
            return mTaskQueue.size();
        }
    }

    /**
     * Gets whether the worker queue is empty.
     * When executing task has completed this method can be used to check if the worker is done.
     * However there is no guarantee that new tasks are not to be added.
     * @return True if the worker priority queue is empty; false otherwise.
     */
    public boolean isQueueEmpty() {
        synchronized (mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }

    /**
     * Gets the priority.
     * @return The priority.
     */
    public int getPriority() {
        return mPriority;
    }

    private static final int MAX_POOL_SIZE = 64;

    private boolean mClosing;

    private boolean mClosed;

    private static final String TAG = Worker.class.getSimpleName();

    private static final boolean ERROR_LOG = true;
}
