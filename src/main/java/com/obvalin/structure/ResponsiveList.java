package com.obvalin.structure;

import java.util.ArrayList;

/**
 * A list that tells its listener after every change. The listener is not part of the list's
 * content, so it is neither serialised nor copied.
 */
public class ResponsiveList<T> extends ArrayList<T> {

    private transient Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private <R> R changed(R result) {
        if (listener != null) {
            listener.onUpdate(true);
        }
        return result;
    }

    @Override
    public boolean add(T t) {
        return changed(super.add(t));
    }

    @Override
    public T set(int index, T element) {
        return changed(super.set(index, element));
    }

    @Override
    public T remove(int index) {
        return changed(super.remove(index));
    }

    @Override
    public boolean remove(Object o) {
        return changed(super.remove(o));
    }

    public interface Listener {
        void onUpdate(boolean isUpdated);
    }
}
