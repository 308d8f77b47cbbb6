/*
 * Holds one timer entry as a plain value object: an id, a numeric timer id, an action type and a
 * timer string, all set once in the constructor and read through getters.
 */
package com.lorrirex.i3dhidup.model;

public class TimerModel {

    Long id ;
    int timer_id;
    String timer ,action_type;

    public TimerModel(Long id, int timer_id, String action_type, String timer) {
        this.id = id;
        this.timer_id = timer_id;
        this.action_type = action_type;
        this.timer = timer;
    }

    public Long getId() {
        return id;
    }

    public String getTimer() {
        return timer;
    }

    public int getTimer_id() {
        return timer_id;
    }

    public String getAction_type() {
        return action_type;
    }
}
