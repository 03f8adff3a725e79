package com.weldarix.android.entity;

/**
 * What the user tells about themselves.
 */
public class Profile extends UserEntity {

	public String email;
	public String gender;
	public String language;

	@Override
	public String toString() {
		return "Profile [email=" + email + ", gender=" + gender + ", language=" + language + "]";
	}
}
