package com.zennolix.image_editing.filter;

/**
 * Answer to a yes/no question about an editor action, such as saving the image.
 */
public interface ConfirmationListener {
    void onConfirmationResult(boolean isConfirmed, String action);
}
