package com.garrobex.hub.perspective;

import app.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The perspectives of the process, in the order they were added. Shared by every
 * PerspectiveManager; dirty once it holds a load, so a new manager does not load again.
 */
public class PerspectiveCache {
    private final List<AbstractPerspective> perspectives = new ArrayList<>();
    private boolean dirty;

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public synchronized void add(AbstractPerspective perspective) {
        perspectives.add(perspective);
    }

    public synchronized boolean remove(AbstractPerspective perspective) {
        return perspectives.remove(perspective);
    }

    /**
     * Puts the perspective in the place of the one with the same id.
     */
    public synchronized void replace(AbstractPerspective perspective) {
        for (int i = 0; i < perspectives.size(); i++) {
            if (perspectives.get(i).getId() == perspective.getId()) {
                perspectives.set(i, perspective);
                return;
            }
        }
        perspectives.add(perspective);
    }

    public synchronized AbstractPerspective findPerspective(long perspectiveId) {
        for (AbstractPerspective perspective : perspectives) {
            if (perspective.getId() == perspectiveId) {
                return perspective;
            }
        }
        return null;
    }

    /**
     * The perspectives the predicate accepts, in order.
     */
    public synchronized Collection<Perspective> filter(Predicate<AbstractPerspective> predicate) {
        List<Perspective> result = new ArrayList<>();
        for (AbstractPerspective perspective : perspectives) {
            if (predicate.test(perspective)) {
                result.add(perspective);
            }
        }
        return result;
    }

    public synchronized List<AbstractPerspective> getAll() {
        return new ArrayList<>(perspectives);
    }
}
