/*
 * A step that always counts as done, so it never locks later pages.
 */
package com.elletor.android.ui.wizard;

public abstract class OptionalStep extends Step {
    public OptionalStep(String id) {
        super(id);
    }

    @Override
    public boolean isDone() {
        return true;
    }
}
