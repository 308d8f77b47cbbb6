/*
 * Stores a single switch-off value in the SWITCHOFF table; extending SugarRecord lets instances
 * save themselves, and the empty constructor lets the ORM build instances when loading.
 */
package com.lorrirex.i3dhidup.orm;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name = "SWITCHOFF")
public class SwitchOff  extends SugarRecord{
    public Long id;
    public String off;

    public SwitchOff() {

    }

    public SwitchOff(String off) {
        this.off = off;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getOff() {
        return off;
    }
}
