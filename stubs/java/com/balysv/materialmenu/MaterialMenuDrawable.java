/*
 * Stand-in for the MaterialMenu library's MaterialMenuDrawable, which no registry serves. The app
 * only declares fields of this type and never creates or uses one, so the class is empty.
 */
package com.balysv.materialmenu;

public class MaterialMenuDrawable {
}
