/*
 * Empty abstract subclass adding nothing beyond its parent's refresh on every resume.
 */
package com.taltalor.fragment;

public abstract class AbsFollowSuggestionFragment extends AbsFollowFragment {
}
