package com.taltalor;

/**
 * The quicker press feedback, for headers and bodies of list rows.
 */
public class MyShortTouchListener extends MyTouchListener {

    public MyShortTouchListener() {
        super(100);
    }
}
