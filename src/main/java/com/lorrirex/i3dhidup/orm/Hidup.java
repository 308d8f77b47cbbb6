/*
 * Maps the HIDUP table through Sugar ORM, holding a device's identity, server paths, app version
 * and insert timestamps. getByCode asks SugarRecord.find for rows ordered by id descending with a
 * limit of one, so it yields the row with the highest id.
 */
package com.lorrirex.i3dhidup.orm;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.util.List;

@Table(name = "HIDUP")
public class Hidup {

    public Long id;
    public String device_id;
    public String android_id;
    public String mac_adress;
    public String keycode;
    public String fmt_code;

    public String client_code;
    public String host;
    public String cms_path;
    public String api_path;
    public String api_reseller_path;
    public String phone_model;
    public String brand;
    public String android_version;
    public  String app_version_code = "";
    public  String app_version_name  = "";
    public String date_insert;
    public String time_insert;
    public String date_time_insert;

    // Returns the latest stored record; the code argument is not used
    public static Hidup getByCode(String code){
        Hidup hidup = null;
        try {
            // A null where-clause and null arguments select every row, and "1" is the limit.
            List<Hidup> list = SugarRecord.find(Hidup.class, null, null, null, "id DESC", "1");
            if (list != null && list.size() > 0) {
                hidup = list.get(0);
            }
        } catch (Exception e) {
            // Any query failure is printed and the method returns null, the same result as an
            // empty table.
            e.printStackTrace();
        }
        return hidup;
    }


}
