package app.storage;

/**
 * Where a resource is kept: on the device or on the server.
 */
public enum StorageLocation {
    LOCAL,
    SERVER
}
