/*
 * Plain holder for a scheduled event: a type, an action string and a trigger time, plus a debug
 * logger and a numeric id derived from the action.
 */
package com.brivaro.libpositive.events;

import android.util.Log;

public class PositiveScheduledEvent {
    public enum EventType {
        CREATE,
        UPDATE,
        CANCEL,
        TRIGGER
    }

    public final static String TAG = "PositiveScheduledEvent";

    public EventType type;
    public long triggerTime;
    public String action;

    public PositiveScheduledEvent(EventType type, String action, long triggerTime) {
        this.type = type;
        this.action = action;
        this.triggerTime = triggerTime;
    }

    public void debugEvent() {
        Log.i( TAG, new StringBuilder("TYPE: ").append(this.type.toString()).toString());
        Log.i( TAG, "Action: " + this.action);
        Log.i( TAG, "Trigger Time: " + this.triggerTime);
    }

    public String getAction() {
        return action;
    }

    /**
     * Sums the action's bytes in the platform charset, so action must be non-null and an empty
     * action gives 0. Different actions can share an id: "ab" and "ba" both give 97 + 98 = 195.
     */
    public int getActionId() {
        int actionId = 0;
        byte[] bytes = action.getBytes();
        for(byte b : bytes) {
            actionId += b;
        }
        return actionId;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public EventType getType() {
        return type;
    }
}
