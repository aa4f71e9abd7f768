package com.garrobex.hub.perspective;

public class SelectionStateWrapper extends SelectionState {
    /**
     * Set by the constructor and replaceable through setWrapped. Every override dereferences it,
     * so it must be non-null before any other method is called.
     */
    private SelectionState wrapped = null;

    public SelectionStateWrapper(SelectionState wrapped) {
        this.wrapped = wrapped;
    }

    public void setWrapped(SelectionState wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void select(long itemId) {
        wrapped.select(itemId);
    }

    @Override
    public long getSelectedId() {
        return wrapped.getSelectedId();
    }

    @Override
    public boolean hasSelection() {
        return wrapped.hasSelection();
    }

    @Override
    public void deselect(long itemId) {
        wrapped.deselect(itemId);
    }

    @Override
    public long getLastSelectedId() {
        return wrapped.getLastSelectedId();
    }

    @Override
    public boolean isAllSelected() {
        return wrapped.isAllSelected();
    }

    @Override
    public void toggle(long itemId) {
        wrapped.toggle(itemId);
    }

    @Override
    public void clear() {
        wrapped.clear();
    }

}
