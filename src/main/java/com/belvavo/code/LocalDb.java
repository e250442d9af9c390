/*
 * Holds a public static LocalDb instance and an Android Context.
 */
package com.belvavo.code;

import android.content.Context;

public class LocalDb {
    public static LocalDb instance;
    public Context context;
}
