/*
 * Reads a "manuals" JSON object keyed by model. Each model holds an "id", a "list" of revision and
 * language entries, and hex "programids". resourceLoaded stores that object and builds sortedKeys.
 * Every list and lookup method walks sortedKeys, so resourceLoaded must have run first. getList
 * flattens the entries into Manual objects, which the filters narrow by model or program id. Other
 * methods derive a download URL and a local file path. getManualByManual looks up a matching
 * stored record through Sugar.
 */
package it.valsavik.ambrogiocore.application.model.manuals;

import android.content.Context;
import android.util.Log;

import com.orm.query.Condition;
import com.orm.query.Select;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.Config;
import it.valsavik.ambrogiocore.application.model.RemoteResourcesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the remote list of manuals, grouped by model and ordered by model id.
 */
public class ManualsResourceManager extends RemoteResourcesManager {

    private static final String TAG = "MANUALS_RES";
    private static ManualsResourceManager instance = null;
    private JSONObject manuals;
    /**
     * Model keys ordered by ascending "id". The field is null until resourceLoaded runs.
     */
    private ArrayList<String> sortedKeys;

    public static ManualsResourceManager instance(Context _context){
        if (instance == null){
            instance = new ManualsResourceManager(_context);
        }
        return instance;
    }

    protected ManualsResourceManager(Context _context) {
        super(_context);
    }


    @Override
    protected int resourceVersion() {
        return 1;
    }

    @Override
    protected String resourceFile() {
        return "manuals.json";
    }


    @Override
    protected void resourceLoaded() {
        manuals = data.optJSONObject("manuals");

        sortManuals();
    }

    @Override
    protected boolean debug() {
        return false;
    }



    /**
     * Emits one Manual per "list" entry, grouped by model in sortedKeys order, with the key as the
     * model.
     */
    public List<Manual> getList() {
        List<Manual> list = new ArrayList<>();

        if (!sortedKeys.isEmpty()){
            for (String manualType : sortedKeys){

                JSONArray manualsListJS = manuals.optJSONObject(manualType).optJSONArray("list");

                for (int i = 0; i < manualsListJS.length(); i++){

                    JSONObject manualJS = manualsListJS.optJSONObject(i);


                    list.add(new Manual(manualType, manualJS.optInt("revision"), manualJS.optString("lang")));
                }

            }
        }

        return list;
    }



    public String getManualUrl(Context _context, Manual _manual){

        // The revision is zero-padded to four digits. Model "X", language "en" and revision 7 give
        // "<base>/manuals/X/en_0007.pdf".
        return String.format("%s/manuals/%s/%s_%04d.pdf", Config.databaseUrl(_context), _manual.model, _manual.lang, _manual.revision);
    }

    /**
     * Creates only the directories, not the file. The result is <files>/Documents/<database
     * string>/<model>/<lang>_<rev>.pdf, with the cache dir replacing Documents only when mkdir
     * fails.
     */
    public File getManualPath(Context _context, Manual _manual) {
        if (_manual == null) return null;

        File documentsDir = new File(_context.getFilesDir() + "/Documents");


        boolean result = true;
        if (!documentsDir.exists()) {
            result = documentsDir.mkdir();
        }


        File outputDir = result ? documentsDir : _context.getCacheDir();

        // buid root dir path
        String outputPath = String.format(
            "%s/%s/%s/", outputDir, _context.getResources().getString(R.string.database), _manual.model
        );


        outputDir = new File(outputPath);
        // Now parent folder exists, create sub folders
        outputDir.mkdirs();

        // add the file name
        outputPath += String.format("%s_%04d.pdf", _manual.lang, _manual.revision);

        return new File(outputPath);
    }

    /**
     * Walks backwards so that removing an entry does not shift the next unvisited one. Models
     * compare ignoring case.
     */
    public List<Manual> getListByModel(final String _model) {
        List<Manual> list = getList();


        // get filtered data
        for(int i = list.size() - 1; i >= 0; i--){
            Manual item = list.get(i);
            if (!item.model.equalsIgnoreCase(_model)) {
                list.remove(item);
            }
        }

        return list;

    }


    public List<Integer> getProgramidsSupportedByModel(final String _model) {
        final List<Integer> programids = new ArrayList<>();


        for (String manualType : sortedKeys) {

            if (manualType.equalsIgnoreCase(_model)) {

                JSONArray ids = manuals.optJSONObject(manualType).optJSONArray("programids");

                for (int j = 0; j < ids.length(); j++) {

                    // transform HEX in DEC
                    programids.add(Integer.parseInt(ids.optString(j), 16));
                }
            }
        }

        return programids;
    }

    public String getModelByProgramId(final byte _programid) {

        for (String manualType : sortedKeys) {

            JSONArray ids = manuals.optJSONObject(manualType).optJSONArray("programids");

            for (int j = 0; j < ids.length(); j++) {


                // transform HEX in DEC
                byte dec = (byte) Integer.parseInt(ids.optString(j), 16);

                Log.d("MANUAL", String.format("Check %02x == %02x", _programid, dec));

                if (_programid == dec) {
                    return manualType;
                }
            }
        }
        Log.d("MANUAL", "non ho trovato niente...");
        return null;
    }

    /**
     *
     * @param _programid
     * @return list of manuals. An empty list if no one is returned
     */
    public List<Manual> getListByProgramID(int _programid) {
        List<Manual> list = getList();

        // get filtered data
        for(int i = list.size() - 1; i >= 0; i--){
            Manual item = list.get(i);
            // Compares against unsigned ints, so 0xFF matches 255 here. The ids are parsed again
            // for each manual.
            if (!getProgramidsSupportedByModel(item.model).contains(_programid)) {
                list.remove(item);
            }
        }
        return list;
    }


    /**
     * Orders by "id" ascending. A missing id counts as NOVALUE (-1), so such models sort first,
     * and equal ids compare as 0.
     */
    private class ManualByIdComparator implements Comparator<JSONObject> {

        @Override
        public int compare(JSONObject _obj1, JSONObject _obj2) {
            int ret = 0;
            if (_obj1.optInt("id", NOVALUE) > _obj2.optInt("id",NOVALUE)){
                ret = 1;
            }
            if (_obj1.optInt("id", NOVALUE) < _obj2.optInt("id", NOVALUE)){
                ret = -1;
            }
            return ret;
        }
    }

    /**
     * Maps each id-sorted object back to its key by matching "id". If any model has no "id" (such
     * a model sorts first), every key is added in JSONObject iteration order and the outer loop
     * stops.
     */
    private void sortManuals(){

        ArrayList<JSONObject> manualObjects = new ArrayList<>();
        Iterator<String> keys = manuals.keys();
        while (keys.hasNext()){
            manualObjects.add(manuals.optJSONObject(keys.next()));
        }

        // ordino

        Collections.sort(manualObjects, new ManualByIdComparator());

        // Ids {A:2, B:1} give the keys [B, A].
        sortedKeys = new ArrayList<>();
        // identifico le chiavi

        boolean noIndex = false;

        for (JSONObject sortedManual : manualObjects) {

            if (noIndex){
                break;
            }

            keys = manuals.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                int manualId = manuals.optJSONObject(key).optInt("id", NOVALUE);
                int sortedId = sortedManual.optInt("id", NOVALUE);

                if (sortedId == NOVALUE){
                    noIndex = true;
                    sortedKeys.add(key);
                } else {
                    if (manualId == sortedId) {
                        sortedKeys.add(key);
                        break;
                    }
                }

            }
        }


    }

    /**
     * A model whose real "id" is -1 can't be told apart from one with no id.
     */
    private final int NOVALUE = -1;



    /**
     * Getter delle revisioni per un particolare manuale
     * @param _manual
     * @return manuale nel database manuali
     */
    public Manual getManualByManual(Manual _manual) {
        // All three fields must match exactly. The first hit is returned, or null when there is
        // none.
        final List<Manual> result = Select.from(Manual.class).where(
                Condition.prop("lang").eq(_manual.lang),
                Condition.prop("model").eq(_manual.model),
                Condition.prop("revision").eq(_manual.revision)).list();

        if (result.size() > 0){
            return result.get(0);
        }

        return null;
    }


}
