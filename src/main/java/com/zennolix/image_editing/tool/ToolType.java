package com.zennolix.image_editing.tool;

/**
 * The editing tools of EditPhotoActivity's tool bar.
 */
public enum ToolType {
    BRUSH,
    TEXT,
    ERASER,
    FILTER,
    EMOJI
}
