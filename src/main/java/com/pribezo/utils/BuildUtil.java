/*
 * Fixed build flags: isDevBuild always false, isLiberty always true.
 */
package com.pribezo.utils;

public class BuildUtil {

    public static Boolean isDevBuild() {
        return false;
    }
    public static Boolean isLiberty() {
        return true;
    }
}
