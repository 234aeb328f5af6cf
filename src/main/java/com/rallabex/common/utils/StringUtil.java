/*
 * Maps codes to display text through string-array resources.
 */
package com.rallabex.common.utils;

import android.content.Context;

import com.rallabex.common.R;

public class StringUtil {

    /**
     * 语言代码转为语言名称；不认识的代码原样返回
     */
    public static String formatLanguage(Context context, String language) {
        // language_codes and language_names are parallel arrays: a match at index i returns
        // names[i].
        String[] codes = context.getResources().getStringArray(R.array.language_codes);
        String[] names = context.getResources().getStringArray(R.array.language_names);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(language)) {
                return names[i];
            }
        }
        return language;
    }

    /**
     * 课题状态 0 到 5 转为状态文字；其他状态为空
     */
    public static String formatTaskStatus(Context context, int status) {
        String[] labels = context.getResources().getStringArray(R.array.task_status);
        // The status indexes the array directly, and a negative or too-large status, e.g. -1,
        // gives an empty string.
        return status >= 0 && status < labels.length ? labels[status] : "";
    }
}
