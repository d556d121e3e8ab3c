package com.zennolix.fragments.edoc;

/**
 * The e-documents screen under the name the menu and PostingService use.
 */
public class FragmentEDoc extends EdocFragment {
}
