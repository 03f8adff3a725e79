package com.weldarix.android.entity;

/**
 * What the user tells about themselves; the type that ProfileListener hands on.
 */
public class Profile extends UserEntity {
}
