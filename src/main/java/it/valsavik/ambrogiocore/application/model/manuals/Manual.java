/*
 * Holds one manual's model, revision and language as a Sugar ORM record, so it can be stored and
 * queried.
 */
package it.valsavik.ambrogiocore.application.model.manuals;

import com.orm.SugarRecord;

public class Manual extends SugarRecord<Manual> {

    public int revision;
    public String model;
    public String lang;

    public Manual() {
    }

    public Manual(String _model, int _revision, String _lang) {
        lang = _lang;
        revision = _revision;
        model = _model;

    }


}
