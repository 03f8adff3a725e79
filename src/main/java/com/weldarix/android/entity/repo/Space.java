package com.weldarix.android.entity.repo;

import com.weldarix.android.space.SpacePoint;

/**
 * A place on a floor: a department, a washroom, the stairs... type is a SpaceType name. floorX and
 * floorY (floor coordinates) are where routes to the space end. The display fields hold the
 * name, type and description in the app's language, set by StoreRepo.updateLocale.
 */
public class Space {
	public long id;
	public long storeId;
	public long floorId;
	public int floorX;
	public int floorY;
	public String name;
	public String type;
	public String description;
	public String extId;
	public SpacePoint[] polygon;
	public String displayName;
	public String displayType;
	public String displayDescription;

	public Space() {
	}

	@Override
	public String toString() {
		return "Space [id=" + id + ", floorId=" + floorId + ", name=" + name + ", type=" + type + "]";
	}
}
