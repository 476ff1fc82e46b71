/*
 * Reads a string resource by id through the given context.
 */
package com.mirorix.util;

import android.content.Context;

public final class SysFunc {

    public static String getResString(Context context, int id) {
        return context.getString(id);
    }
}
