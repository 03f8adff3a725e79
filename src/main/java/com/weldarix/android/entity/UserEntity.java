package com.weldarix.android.entity;

/**
 * Base of the entities that Client uploads and downloads; the server keys them by the client's
 * token and the entity's class name.
 */
public class UserEntity {
}
