package app.work.bridge;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.a_2;
import androidx.work.impl.e0_2;

import java.util.Collections;
import java.util.List;

/**
 * Suppresses the lint check on abstract methods in this public class; obtain instances through
 * getInstance, not by subclassing.
 */
@SuppressLint("AddedAbstractMethod")
public abstract class WorkScheduler {
    protected WorkScheduler() {}

    /**
     * Gets an instance of the {@link WorkScheduler}.
     *
     * @param context A {@link android.content.Context} used to obtain the instance
     */
    public static WorkScheduler getInstance(Context context) {
        // The instance comes from e0_2.k; this class adds nothing around that call.
        return e0_2.k(context);
    }

    /**
     * Initializes the global {@link WorkScheduler} with a custom configuration.
     *
     * @param context       The application {@link Context}
     * @param configuration The custom configuration to use
     */
    public static void initialize(Context context,
                                  a_2 configuration) {
        // Passes the configuration straight to e0_2.e.
        e0_2.e(context, configuration);
    }

    /**
     * Enqueues a {@link WorkItem}.
     *
     * @param work The {@link WorkItem} to enqueue
     * @return The result of {@link #enqueueAll(List)} for a list holding only {@code work}.
     */
    public final WorkOperation enqueue(WorkItem work) {
        // A one-element immutable list, so subclasses need to implement only enqueueAll.
        return enqueueAll(Collections.singletonList(work));
    }

    /**
     * Enqueues a {@link List} of {@link WorkItem}s.
     *
     * @param work A {@link List} of {@link WorkItem}s to enqueue
     */
    public abstract WorkOperation enqueueAll(List<? extends WorkItem> work);

    /**
     * @param tag The tag for WorkItems that should be cancelled
     */
    public abstract WorkOperation cancelAllWorkByTag(String tag);
}
