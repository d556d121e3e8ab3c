package com.zennolix.fragments.visitor;

/**
 * Told when the visitor rows it shows have changed, so it can redraw them.
 */
public interface VisitorActionListener {
    void notifyDataSetChanged();
}
