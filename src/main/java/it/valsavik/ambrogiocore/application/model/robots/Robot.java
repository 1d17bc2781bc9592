/*
 * Stores a robot's name, address, program id and revision as a Sugar ORM record. The empty
 * constructor is the one the ORM needs to build records.
 */
package it.valsavik.ambrogiocore.application.model.robots;

import android.os.Bundle;

import com.orm.SugarRecord;

public class Robot extends SugarRecord<Robot> {
    public String name;
    public String address;
    public int programid;
    public int revision;

    public Robot() {

    }

    public Robot(String name, String address, int programid, int revision) {
        this.name = name;
        this.address = address;
        this.programid = programid;
        this.revision = revision;
    }

    public void setProgramidAndRevision(Bundle bundle) {
        // The program id is read as a signed byte, so 0x80 and above become negative ints here.
        this.programid = bundle.getByte("programid");
        this.revision = bundle.getInt("revision");
    }
}
