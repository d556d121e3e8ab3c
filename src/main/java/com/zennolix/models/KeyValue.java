package com.zennolix.models;

/**
 * A generic option: key is what is sent, value what is shown, imageUrl an optional picture.
 */
public class KeyValue {

    public String key;
    public String value;
    public String imageUrl;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key, String value, String imageUrl) {
        this.key = key;
        this.value = value;
        this.imageUrl = imageUrl;
    }

    /**
     * The shown value, as list adapters display it.
     */
    @Override
    public String toString() {
        return value;
    }

}
