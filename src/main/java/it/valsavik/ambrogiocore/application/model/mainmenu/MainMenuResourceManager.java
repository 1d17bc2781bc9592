/*
 * Turns a JSON menu description into Android Bundles for a main menu. A lazily created singleton
 * extends the remote resource base, and resourceLoaded keeps the data's "sections" array.
 * getSections gives one header bundle per section, and getActionsInSection gives the row bundles
 * of one chosen section. Titles come from string resources picked by type. The JSON's "title" or
 * "label" overrides them. Row URLs come from "url", or from a per-language "urls" object.
 */
package it.valsavik.ambrogiocore.application.model.mainmenu;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.application.model.RemoteResourcesManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenuResourceManager extends RemoteResourcesManager{

    private static final String TAG = "MENU_RES";
    private static MainMenuResourceManager instance = null;
    /**
     * Default language Object Name
     */
    public static final String DEFAULT_LANG = "en";



    //DATA KEYS
    public static final String ARG_TYPE_STRING = "type";
    public static final String ARG_TITLE_STRING = "title";
    public static final String ARG_IS_SECTION_BOOL = "isSection";
    public static final String ARG_SECTION_TYPE_STRING = "section_type";
    public static final String ARG_URL_STRING = "url";



    //ACTION TYPES
    public static final String ACTION_HOME      = "home";
    public static final String ACTION_MANUALS   = "manuals";
    public static final String ACTION_PRODUCTS  = "products";
    public static final String ACTION_DEALERS   = "dealers";
    public static final String ACTION_FAQ       = "faq";
    public static final String ACTION_CONTACTS  = "contacts";
    public static final String ACTION_INFO      = "info";
    public static final String ACTION_LINK      = "link";




    public static final String SECTION_GENERAL  = "general";
    public static final String SECTION_STORE    = "store";
    public static final String SECTION_HELP     = "help";



    /**
     * Only the first call's context reaches the constructor. Later calls reuse the same instance
     * and use their context just to log the locale's display name.
     */
    public static MainMenuResourceManager instance(Context context){
        if (instance == null){
            instance = new MainMenuResourceManager(context);
        }

        String currentLanguage = context.getResources().getConfiguration().locale.getDisplayName();
        Log.d("LOCALE: ", currentLanguage);

        return instance;
    }




    /**
     * Stays null until resourceLoaded runs, and also when the data has no "sections" array. The
     * null check in both loops then yields an empty list.
     */
    private JSONArray sections;


    protected MainMenuResourceManager(Context _context) {
        super(_context);
    }





    @Override
    protected String resourceFile() {
        return "menu.json";
    }

    @Override
    protected int resourceVersion() {
        // The version comes from an integer resource, not a constant, so it can be changed without
        // editing this class.
        return context.getResources().getInteger(R.integer.menu_resource_version);
    }

    @Override
    protected void resourceLoaded() {
        // optJSONArray returns null for a missing or non-array value, which leaves both public
        // list methods returning empty lists.
        sections = data.optJSONArray("sections");

    }

    @Override
    protected boolean debug() {
        return false;
    }





    public List<Bundle> getSections(){

        List<Bundle> ret = new ArrayList<>();

        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject sectionJS = sections.optJSONObject(i);
            ret.add(createSectionBundle(sectionJS));



        }

        return ret;
    }



    /**
     * Returns the rows of the first section whose "type" matches sectionType, ignoring case. A
     * null sectionType takes the first section. Rows of unknown type are dropped, and each kept
     * row is tagged with its section's type. Returns an empty list when no section matches, or
     * when there is no "sections" array.
     */
    public List<Bundle> getActionsInSection(String sectionType){

        List<Bundle> rows = new ArrayList<>();

        for (int i = 0; sections != null && i < sections.length(); i++) {
            if (sectionType != null && !sectionType.equalsIgnoreCase(sections.optJSONObject(i).optString(ARG_TYPE_STRING))){
                continue;
            }else{



                JSONObject sectionJS = sections.optJSONObject(i);
                JSONArray rowsJS = sectionJS.optJSONArray("rows");

                // Rows go through createRowBundle in JSON order. A null result means an unknown
                // type, and that row is skipped.
                for (int r = 0; r < rowsJS.length(); r++) {


                    Bundle bl = createRowBundle(rowsJS.optJSONObject(r));
                    if (bl != null) {
                        // Uses the section's type as written in the JSON, not the argument's
                        // casing. A call with "HELP" still tags rows with "help" if the JSON says
                        // so.
                        bl.putString(ARG_SECTION_TYPE_STRING, sectionJS.optString(ARG_TYPE_STRING));
                        rows.add(bl);
                    }
                }
                // Stops at the first matching section, so later sections with the same type are
                // never read.
                break;
            }
        }
        return rows;

    }




    /**
     * Builds a header bundle: the type, a title looked up from string resources by section type
     * (none for another type), and isSection set to true.
     */
    private Bundle createSectionBundle(JSONObject _item){
        Bundle bl = new Bundle();


        bl.putString(ARG_TYPE_STRING, _item.optString(ARG_TYPE_STRING));


        int scTitle = 0;

        // The string switch is case-sensitive, unlike the match in getActionsInSection. A section
        // typed "General" gets no title.
        switch (_item.optString(ARG_TYPE_STRING)){

            case SECTION_GENERAL:
                scTitle = R.string.section_general;
                break;

            case SECTION_STORE:
                scTitle = R.string.section_store;
                break;

            case SECTION_HELP:
                scTitle = R.string.section_help;
                break;
        }

        // A value of 0 means the type is none of the three above.
        if (scTitle != 0) {
            bl.putString(ARG_TITLE_STRING, context.getResources().getString(scTitle));
        }

        bl.putBoolean(ARG_IS_SECTION_BOOL, true);

        return bl;
    }



    /**
     * Returns null for any type outside the eight action constants, so callers drop those rows.
     * Later writes win: a resource title is replaced by "title", which is replaced by "label".
     * "urls" likewise replaces "url". For example, {"type":"faq","title":"A","label":"B"} ends
     * with title "B".
     */
    private Bundle createRowBundle(JSONObject _item){
        Bundle bl = new Bundle();

        bl.putString(ARG_TYPE_STRING, _item.optString(ARG_TYPE_STRING));

        int rwTitle = 0;

        switch (_item.optString(ARG_TYPE_STRING)){

            case ACTION_HOME:
                rwTitle = R.string.action_home;
                break;

            case ACTION_MANUALS:
                rwTitle = R.string.action_manuals;
                break;

            case ACTION_PRODUCTS:
                rwTitle = R.string.action_products;
                break;

            case ACTION_DEALERS:
                rwTitle = R.string.action_dealers;
                break;

            case ACTION_FAQ:
                rwTitle = R.string.action_faq;
                break;

            case ACTION_CONTACTS:
                rwTitle = R.string.action_contacts;
                break;

            case ACTION_INFO:
                rwTitle = R.string.action_info;
                break;

            // A link has no resource title, so it keeps rwTitle at 0 and depends on the JSON for
            // its title.
            case ACTION_LINK:
                break;

            default:
                return null;


        }

        bl.putBoolean(ARG_IS_SECTION_BOOL, false);

        if (rwTitle != 0) {
            bl.putString(ARG_TITLE_STRING, context.getResources().getString(rwTitle));
        }

        // Exeptions
        if (_item.has(ARG_TITLE_STRING)){
            bl.putString(ARG_TITLE_STRING, _item.optString(ARG_TITLE_STRING));
        }

        // Checked after "title", so "label" wins when both are present.
        if (_item.has("label")){
            bl.putString(ARG_TITLE_STRING, _item.optString("label"));
        }

        if (_item.has(ARG_URL_STRING)){
            bl.putString(ARG_URL_STRING, _item.optString(ARG_URL_STRING));
        }

        //Exeption
        if (_item.has("urls")){
            // Checked after "url", so the localized URL replaces a plain one.
            bl.putString(ARG_URL_STRING, getLocalizedUrl(_item.optJSONObject("urls")));
        }


        return bl;
    }

    /**
     * Takes the entry for languageCode, or falls back to the DEFAULT_LANG ("en") entry. optString
     * returns "" when neither key is there.
     */
    private String getLocalizedUrl(JSONObject urls){
        return  urls.has(languageCode)?
                urls.optString(languageCode):
                urls.optString(DEFAULT_LANG);

    }


}
