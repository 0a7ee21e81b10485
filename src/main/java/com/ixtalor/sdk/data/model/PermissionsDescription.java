package com.ixtalor.sdk.data.model;

/**
 * One row of the permission prompt: a check drawable resource id, a title and what the
 * permission is used for.
 */
public class PermissionsDescription {

    /**
     * The drawable resource id passed in as checkRes. All three values are fixed at creation.
     */
    private final int check;
    private final String title;
    private final String description;

    private PermissionsDescription(int check, String title, String description) {
        this.check = check;
        this.title = title;
        this.description = description;
    }

    public static PermissionsDescription create(int checkRes, String title, String description) {
        return new PermissionsDescription(checkRes, title, description);
    }

    public int getCheck() {
        return check;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
