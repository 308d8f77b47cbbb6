/*
 * Persists timer entries in the TIMER table through SugarRecord, holding the same fields as
 * TimerModel: a numeric timer id, an action type and a timer string.
 */
package com.lorrirex.i3dhidup.orm;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name = "TIMER")
public class Timer extends SugarRecord{
    public Long id;
    public int timer_id;
    public String timer;
    public String action_type;

    public Timer() {
    }

    public Timer(int timer_id, String action_type ,String timer ) {
        this.id = getId();
        this.timer_id = timer_id;
        this.action_type = action_type;
        this.timer = timer;
    }

}
