package com.garrobex.emailviews.ui;

import java.util.Comparator;

/**
 * A simple class for comparing task priorities.
 */
class TaskPriorityComparator implements Comparator<Runnable> {

    @Override
    public int compare(Runnable lhs, Runnable rhs) {
        int lhsPriority = 0;
        int rhsPriority = 0;
        // Unless both are TaskFutures, the priorities stay 0 and the pair compares equal.
        if (lhs instanceof TaskExecutor.TaskFuture && rhs instanceof TaskExecutor.TaskFuture) {
            lhsPriority = ((TaskExecutor.TaskFuture) lhs).getTask().getPriority();
            rhsPriority = ((TaskExecutor.TaskFuture) rhs).getTask().getPriority();
        }
        // Lower priority values order first.
        return (lhsPriority - rhsPriority);
    }

}
