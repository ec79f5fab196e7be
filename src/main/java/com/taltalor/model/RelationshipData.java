/*
 * A user record with an extra integer weight read from JSON. It inherits init unchanged.
 */
package com.taltalor.model;

import com.google.gson.annotations.Expose;

public class RelationshipData extends UserData {

    @Expose
    public int weight;
}
