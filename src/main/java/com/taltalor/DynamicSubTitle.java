/*
 * Single-method contract; implementers return a subtitle string when asked.
 */
package com.taltalor;

public interface DynamicSubTitle {
    String getSubTitle();
}
