/*
 * Immutable holder for tooltip text, an optional action string and a flag for whether the tooltip
 * should be shown; nothing can change its fields after construction.
 */
package com.elletor.android.merchant.ui.event;

public class TooltipEvent {
    private String text;
    private String action;
    private boolean show;

    /**
     * With this constructor the action stays null, so getAction returns null.
     */
    public TooltipEvent(String text, boolean show) {
        this.text = text;
        this.show = show;
    }

    public TooltipEvent(String text, String action, boolean show) {
        this.text = text;
        this.action = action;
        this.show = show;
    }

    public String getText() {
        return text;
    }

    public boolean isShow() {
        return show;
    }

    public String getAction() {
        return action;
    }
}
