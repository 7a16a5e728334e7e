// Stand-in for the host platform: background tasks (the progress ball); records what is asked.
package kd.hr.hbp.business.bgtask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private final AtomicLong sequence = new AtomicLong();

    private final Map<String, Map<String, Object>> tasks = Collections.synchronizedMap(new LinkedHashMap<>());

    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Registers a background task and gives its id. */
    public String createBaskgroundTask(String entityNumber, String name, boolean closeWhenFinished,
                                       String mainViewId, String parentViewId, Map<String, Object> params) {
        String taskId = "bgtask-" + sequence.incrementAndGet();
        Map<String, Object> task = new HashMap<>();
        task.put("entityNumber", entityNumber);
        task.put("name", name);
        task.put("closeWhenFinished", closeWhenFinished);
        task.put("mainViewId", mainViewId);
        task.put("parentViewId", parentViewId);
        task.put("params", params == null ? new HashMap<>() : new HashMap<>(params));
        tasks.put(taskId, task);
        return taskId;
    }

    /** Shows the task to the user: recorded. */
    public void showBaskgroundTask(String taskId) {
        shown.add(taskId);
    }

    /** The tasks created, by id: entityNumber, name, closeWhenFinished, mainViewId, parentViewId, params. */
    public Map<String, Map<String, Object>> getTasks() {
        synchronized (tasks) {
            return new LinkedHashMap<>(tasks);
        }
    }

    /** The ids of the tasks shown, in order. */
    public List<String> getShownTaskIds() {
        synchronized (shown) {
            return new ArrayList<>(shown);
        }
    }

    /** Forgets what was recorded (for tests). */
    public void clear() {
        tasks.clear();
        shown.clear();
    }
}
