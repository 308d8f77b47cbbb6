/*
 * Maps rows of the COMMAND table through Sugar ORM. String columns start as empty strings rather
 * than null, and getById loads one row by its primary key through SugarRecord.findById.
 */
package com.lorrirex.i3dhidup.orm;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

@Table(name = "COMMAND")
public class Command {

    public Long id;

    public String command = "";
    public String parameters = "";
    public String status = "";
    public String execution_time = "";
    public Integer live_device_id;
    public String username = "";
    public String date_created = "";
    public String date_modified = "";
    public String remark = "";

    public String last_running = "";

    public static Command getById(long id){
        return SugarRecord.findById(Command.class,id);
    }
}
