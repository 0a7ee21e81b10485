package com.ixtalor.core.permissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that starts the action needing the permissions requested under the given code.
 * PermissionHelper does not call it: after a full grant the action resumes once, in
 * PermissionCallbacks.onPermissionsGranted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionGranted {
    int value();
}
