package com.zennolix.models;

/**
 * One entry of a syllabus list.
 */
public class SyllabusItem {

    public String name;

    public String getName() {
        return name;
    }

}
