/*
 * A name with no string resource gives id 0, and getString then throws
 * Resources.NotFoundException.
 */
package com.lormebex.sdk.util;

import android.content.Context;

public class ResourceUtil {

    /**
     * 按名字取字符串资源
     */
    public static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string",
                context.getPackageName()));
    }
}
