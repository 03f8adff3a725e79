package com.weldarix.android.navigation;

/**
 * The answer to a one-time position read.
 */
public class NavigationPositionOnetimeResult {

	public enum Status {
		/**
		 * A position on a floor of a store.
		 */
		IN_STORE,
		/**
		 * The server knows the store but there is no local data to place the user in it.
		 */
		IN_STORE_NO_DATA,
		NOT_IN_STORE,
		/**
		 * The server could not be asked.
		 */
		NO_CONNECTION
	}

	public final NavigationPosition position;
	public final Status status;

	public NavigationPositionOnetimeResult(NavigationPosition position, Status status) {
		this.position = position;
		this.status = status;
	}

	@Override
	public String toString() {
		return "NavigationPositionOnetimeResult [" + status + ", " + position + "]";
	}
}
