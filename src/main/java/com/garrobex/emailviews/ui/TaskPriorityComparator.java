/*
 * Orders runnables by their task's priority when both are PriorityAsyncTask.TaskFuture instances,
 * so lower priorities sort first; any other pair compares equal.
 */
package com.garrobex.emailviews.ui;

import java.util.Comparator;

/**
 * A simple class for comparing task priorities.
 */
class TaskPriorityComparator implements Comparator<Runnable> {

    @Override
    public int compare(Runnable lhs, Runnable rhs) {
        // Both stay zero unless both sides are TaskFuture, so mixed or plain runnables compare as
        // equal.
        int lhsPriority = 0;
        int rhsPriority = 0;
        if (lhs instanceof PriorityAsyncTask.TaskFuture && rhs instanceof PriorityAsyncTask.TaskFuture) {
            lhsPriority = ((PriorityAsyncTask.TaskFuture) lhs).getTask().getPriority();
            rhsPriority = ((PriorityAsyncTask.TaskFuture) rhs).getTask().getPriority();
        }
        // Priorities 3 and 1 give 2, so rhs sorts ahead of lhs.
        return (lhsPriority - rhsPriority);
    }

}
