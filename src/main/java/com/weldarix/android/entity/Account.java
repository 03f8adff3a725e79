/*
 * Holds the activation flag and points; clone builds a new Account copying just these two fields,
 * nothing inherited from UserEntity.
 */
package com.weldarix.android.entity;

/**
 * The user's account on the server.
 */
public class Account extends UserEntity implements Cloneable {

	public boolean activated;
	public long points;

	@Override
	public Account clone() {
		Account account = new Account();
		account.activated = activated;
		account.points = points;
		return account;
	}

	@Override
	public String toString() {
		return "Account [activated=" + activated + ", points=" + points + "]";
	}
}
