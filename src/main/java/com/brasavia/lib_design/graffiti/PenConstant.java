/*
 * Shared pen values: colour hex strings, pen mode names and stroke sizes used as switch keys.
 */
package com.brasavia.lib_design.graffiti;

public interface PenConstant {

    String RED = "#FF5c5c";
    String BLUE = "#4683ff";
    String YELLOW = "#ffb128";

    String PEN = "pen";
    String ERASER = "eraser";
    String NONE = "none";

    int SMALL = 6;
    int MIDDLE = 8;
    int LARGE = 10;

}
