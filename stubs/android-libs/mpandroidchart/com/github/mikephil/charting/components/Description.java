/*
 * Part of a renderer stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart 3.1), which no
 * registry reachable here serves. Written for this app: only the members it calls.
 */
package com.github.mikephil.charting.components;

/**
 * The text a chart draws in its corner.
 */
public class Description {
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
