/*
 * Holds three shared integer constants as implicitly public static final fields.
 */
package com.sx.sxtrainer;

public interface Constants {
    Integer SMOOTHING_WINDOW = 9;
    Integer VALUE_FOURTEEN = 14;
    Integer VALUE_EIGHT = 8;
}
