/*
 * Holds one process-wide list of Specification objects, built once from a JSON string either as
 * plain id/name specifications or as class sections with nested papers. The first getInstance call
 * decides both the content and the parse mode. Later calls return that same instance and ignore
 * their arguments until clear() drops it. Parse errors are caught and logged, so the list keeps
 * whatever elements were read before the failure. A static helper parses the id/name form into a
 * caller's list without touching the singleton.
 */
package com.zennolix.common;

import com.zennolix.models.Paper;
import com.zennolix.models.Specification;

import app.core.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassSectionRepository {

    private ArrayList<Specification> specifications = new ArrayList<>();
    /**
     * Never changed in this class, so the current specification is always the first one.
     */
    private int currentIndex = 0;

    private static ClassSectionRepository instance;

    private ClassSectionRepository(String json, boolean isSpec) {
        if (isSpec) {
            parseSpecifications(json);
        } else {
            parseClassSections(json);
        }
    }

    /**
     * Behaves like getInstance(json, false), so the class-section form is parsed on first use.
     */
    public static ClassSectionRepository getInstance(String json) {
        if (instance == null) {
            instance = new ClassSectionRepository(json, false);
        }
        return instance;
    }

    public static ClassSectionRepository getInstance(String json, boolean isSpec) {
        if (instance == null) {
            instance = new ClassSectionRepository(json, isSpec);
        }
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    private void parseSpecifications(String json) {
        try {
            Logger.log("@@@@@" + json);
            JSONArray jSpecs = new JSONArray(json);
            for (int i = 0; i < jSpecs.length(); i++) {
                JSONObject obj = jSpecs.getJSONObject(i);
                Specification specification = new Specification();
                specification.id = obj.getInt("id");
                specification.name = obj.getString("name");
                // The id doubles as the class section id, so lookups by class section id work for
                // both forms.
                specification.setClassSectionId(specification.id);
                specifications.add(specification);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the given list instead of the singleton's list; that list is not cleared first,
     * so calling twice duplicates entries.
     */
    public static void parseSpecificationsInto(String json, ArrayList<Specification> specifications) {
        try {
            Logger.log("@@@@@" + json);
            JSONArray jSpecs = new JSONArray(json);
            for (int i = 0; i < jSpecs.length(); i++) {
                JSONObject obj = jSpecs.getJSONObject(i);
                Specification specification = new Specification();
                specification.id = obj.getInt("id");
                specification.name = obj.getString("name");
                specification.setClassSectionId(specification.id);
                specifications.add(specification);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseClassSections(String json) {

        try {
            Logger.log("@@@@@" + json);
            int j;
            JSONArray jSpecs = new JSONArray(json);
            for (int i = 0; i < jSpecs.length(); i++) {
                JSONObject obj = jSpecs.getJSONObject(i);
                Specification specification = new Specification();
                specification.setClassSectionId(obj.getInt("class_section_id"));
                specification.setClassId(obj.getInt("class_id"));
                specification.setClassName(obj.getString("class_name"));
                specification.setSectionId(obj.getInt("section_id"));
                specification.setSectionName(obj.optString("section_name"));
                specification.setClassTeacher(obj.optInt("is_class_teacher"));

                // Each element of Papers wraps its data in a nested Paper object; a missing id or
                // name becomes 0 or "".
                JSONArray jPapers = obj.getJSONArray("Papers");
                for (j = 0; j < jPapers.length(); j++) {

                    Paper paper = new Paper();
                    JSONObject jPaperObj = jPapers.getJSONObject(j);
                    JSONObject jPaper = jPaperObj.getJSONObject("Paper");

                    paper.setId(jPaper.optInt("id"));
                    paper.setName(jPaper.optString("name", ""));

                    specification.getPapers().add(paper);
                }

                specifications.add(specification);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Specification getCurrentSpecification() {

        // Returns a new empty Specification when nothing was parsed, so callers never receive
        // null.
        return specifications.size() > 0 ? specifications.get(currentIndex) : new Specification();
    }

    public ArrayList<Specification> getSpecifications() {
        // Returns the live list, so changes a caller makes are seen by every user of the
        // singleton.
        return this.specifications;
    }
}
