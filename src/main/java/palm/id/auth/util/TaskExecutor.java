package palm.id.auth.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's network and binding work off the caller's thread.
 */
public class TaskExecutor {
    private static final TaskExecutor sInstance = new TaskExecutor();

    /**
     * A cached pool starts a thread per concurrent task and reuses idle ones. The tests cast it to
     * ThreadPoolExecutor to count active tasks.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return sInstance;
    }
}
