/*
 * Declares no members, so it behaves exactly as BaseSwipeBackActivity.
 */
package com.taltalor;

public class FollowActivity extends BaseSwipeBackActivity {
}
