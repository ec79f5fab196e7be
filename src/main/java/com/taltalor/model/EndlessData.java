/*
 * Base for all models, with shared _id and cursor fields and an empty init hook for subclasses to
 * override.
 */
package com.taltalor.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class EndlessData implements Serializable {
    @Expose
    public String _id;

    @Expose
    public String cursor;

    public void init() {
    }
}
