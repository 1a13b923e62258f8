/*
 * Defines ROW_DOWN as the sole cursor-movement constant.
 */
package com.pelladex.intview.enums;

public enum MoveCursorType {
    ROW_DOWN(0);

    private MoveCursorType(int value) {
    }
}
