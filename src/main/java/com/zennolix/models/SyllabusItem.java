package com.zennolix.models;

/**
 * One entry of a syllabus list: its name and the address of its document.
 */
public class SyllabusItem {

    public String name;
    public String url;

    public String getName() {
        return name;
    }

}
