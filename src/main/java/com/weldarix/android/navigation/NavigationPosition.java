package com.weldarix.android.navigation;

import com.weldarix.android.entity.repo.Floor;
import com.weldarix.android.entity.repo.Store;

/**
 * Where the user is: a store, a floor of it and a point in that floor's coordinates, with the
 * compass heading in degrees. No store means outside every known store.
 */
public class NavigationPosition implements Cloneable {
	public Store store;
	public Floor floor;
	public int x;
	public int y;
	public int compassDegree;

	public NavigationPosition() {
	}

	public NavigationPosition(Store store) {
		this.store = store;
	}

	public boolean isInStore() {
		return store != null && store.id > 0;
	}

	public boolean isOnFloor() {
		return isInStore() && floor != null && floor.id > 0;
	}

	@Override
	public NavigationPosition clone() {
		try {
			return (NavigationPosition) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Stores and floors compare by id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		NavigationPosition other = (NavigationPosition) obj;
		return storeId() == other.storeId() && floorId() == other.floorId()
				&& x == other.x && y == other.y && compassDegree == other.compassDegree;
	}

	@Override
	public int hashCode() {
		long h = ((storeId() * 31 + floorId()) * 31 + x) * 31 + y;
		return (int) (h ^ (h >>> 32)) * 31 + compassDegree;
	}

	private long storeId() {
		return store == null ? 0 : store.id;
	}

	private long floorId() {
		return floor == null ? 0 : floor.id;
	}

	@Override
	public String toString() {
		return "NavigationPosition [store=" + storeId() + ", floor=" + floorId() + ", x=" + x + ", y=" + y
				+ ", compassDegree=" + compassDegree + "]";
	}
}
