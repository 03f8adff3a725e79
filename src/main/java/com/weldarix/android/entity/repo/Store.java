package com.weldarix.android.entity.repo;

/**
 * A store of the retailer. ref is the retailer's own code for it.
 */
public class Store {
	public long id;
	public String ref;
	public String name;
	public long defaultFloorId;

	public Store() {
	}

	@Override
	public String toString() {
		return "Store [id=" + id + ", ref=" + ref + ", name=" + name + "]";
	}
}
