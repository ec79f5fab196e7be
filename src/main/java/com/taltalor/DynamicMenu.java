/*
 * Single-method contract; implementers rebuild their menu when updateMenu is called.
 */
package com.taltalor;

public interface DynamicMenu {
    void updateMenu();
}
