/*
 * Empty placeholder class in the fragment package, with no members at all.
 */
package com.taltalor.fragment;

public class FollowRenrenFragment {
}
