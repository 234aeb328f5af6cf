/*
 * Topic server calls; getSubjectInfo() sends learnId as the only query parameter, e.g.
 * subject/getSubjectInfo?learnId=L3.
 */
package com.rallabex.main.http;

import com.rallabex.common.http.HttpCallback;
import com.rallabex.common.http.HttpClient;

public class SubjectHttpUtil {

    /**
     * 获取课题详情
     */
    public static void getSubjectInfo(String learnId, HttpCallback callback) {
        HttpClient.get("subject/getSubjectInfo", callback, "learnId", learnId);
    }
}
