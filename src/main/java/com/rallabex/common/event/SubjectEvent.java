package com.rallabex.common.event;

/**
 * 课题有更新：收到它的页面重新加载课题
 */
public class SubjectEvent {
}
