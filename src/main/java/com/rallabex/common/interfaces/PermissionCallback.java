/*
 * PermissionUtil calls this once every requested permission is held; a denial calls nothing.
 */
package com.rallabex.common.interfaces;

public interface PermissionCallback {
    void onAllGranted();
}
