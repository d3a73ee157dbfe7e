package com.selderel.y3distribution_sd.utils;

/**
 * Constants only; nothing here holds state.
 */
public class AppConstant {

    /** Operation code of a consumer update sent from the consumer edit screen. */
    public static final int CONSUMER_EDIT_OPCODE = 2;
}
