/*
 * Empty class declaring no fields or methods.
 */
package com.taltalor;

public class FollowingStickyAdapter {
}
