/*
 * Collects named report fields and writes them out as one JSON object with Gson.
 */
package com.startapp.android.publish.streamrail.manifest;

import android.net.Uri;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of a failure report: the fields set, as a JSON object.
 */
public class ReportBuilder {

    /**
     * The LinkedHashMap keeps fields in the order they were first set, which is also their order
     * in the JSON, and setting a field again replaces its value.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void setFormat(String format) {
        fields.put("format", format);
    }

    public void setSourceUri(Uri sourceUri) {
        // String.valueOf writes a null Uri as the text "null" rather than failing.
        fields.put("source", String.valueOf(sourceUri));
    }

    public void setManifestHash(String manifestHash) {
        fields.put("manifestHash", manifestHash);
    }

    public void setTask(String task) {
        fields.put("task", task);
    }

    @Override
    public String toString() {
        return new Gson().toJson(fields);
    }
}
