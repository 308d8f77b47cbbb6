/*
 * Stores a single switch-on time string in the SWITCHON table; extending SugarRecord lets
 * instances save themselves, and the empty constructor lets the ORM build instances when loading.
 */
package com.lorrirex.i3dhidup.orm;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name = "SWITCHON")
public class SwitchOn extends SugarRecord{
    public Long id;
    public String time_on;


    public SwitchOn() {

    }

    public SwitchOn(String time_on) {
        this.time_on = time_on;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getTime_on() {
        return time_on;
    }
}
