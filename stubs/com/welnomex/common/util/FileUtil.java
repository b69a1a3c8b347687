/*
 * Stand-in for the maker's file utilities (com.welnomex.common.util.FileUtil), which can't be had.
 * getResourceBundle() loads the product's message bundle (messages.properties) from the class path.
 */
package com.welnomex.common.util;

import java.util.ResourceBundle;

public class FileUtil {
    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("messages");
    }
}
