package edu.vt.findsecuritybugsrunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

// Runs each task on the calling thread, so SpotBugs analyses in the caller's thread
public class CurrentThreadExecutorService extends AbstractExecutorService {

    private volatile boolean shutdown;

    @Override
    public void execute(Runnable command) {
        // Task exceptions propagate out of execute.
        command.run();
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        // Nothing is ever queued: each task has run by the time execute returns
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        // Terminated once shut down: no task outlives its execute call.
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Returns at once; no task is ever left running.
        return shutdown;
    }
}
