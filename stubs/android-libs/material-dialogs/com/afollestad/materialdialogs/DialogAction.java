/*
 * Stand-in for com.afollestad.materialdialogs.DialogAction (material-dialogs core 0.9.x), written for
 * this app: the 0.9.x release on Maven Central is built on the pre-AndroidX support library
 * (appcompat-v7, recyclerview-v7), which cannot sit beside AndroidX here. Only what the app uses.
 */
package com.afollestad.materialdialogs;

/**
 * The button a dialog callback was fired for.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
