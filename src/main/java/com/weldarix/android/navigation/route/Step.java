/*
 * Describes one segment of a route: an ordered run of edge ids on one path between a start and an
 * end vertex, with its total distance and turn angle. Fields are set directly or by the
 * constructor, and push grows a step backwards one edge at a time.
 */
package com.weldarix.android.navigation.route;

import java.util.Arrays;

public class Step {
	public int sequence;
	public int pathId;
	public int[] edgeIds;
	public boolean forward;
	public long distance;
	public int startVertexId;
	public int endVertexId;
	public int turnAngle;

	public Step() {
	}

	public Step(int sequence, int pathId, int[] edgeIds, boolean forward, long distance, int startVertexId, int endVertexId,
			int turnAngle) {
		this.sequence = sequence;
		this.pathId = pathId;
		this.edgeIds = edgeIds;
		this.forward = forward;
		this.distance = distance;
		this.startVertexId = startVertexId;
		this.endVertexId = endVertexId;
		this.turnAngle = turnAngle;
	}

	/**
	 * Prepends the edge and moves the start vertex back to startVertexId. For example, edgeIds
	 * [5, 6] with push(v, 4, 10) gives [4, 5, 6], distance grows by 10. edgeIds must be non-null.
	 */
	public void push(int startVertexId, int edgeId, long distance) {
		// A new array one longer is built with the old ids shifted right by one, so edge order
		// still runs from start to end.
		int[] ids = new int[edgeIds.length + 1];
		System.arraycopy(edgeIds, 0, ids, 1, edgeIds.length);
		ids[0] = edgeId;
		edgeIds = ids;

		// Only the start vertex moves; endVertexId stays where the step finishes.
		this.startVertexId = startVertexId;
		this.distance += distance;
	}

	@Override
	public String toString() {
		return "Step [sequence=" + sequence + ", pathId=" + pathId + ", edgeIds=" + Arrays.toString(edgeIds) + ", forward="
				+ forward + ", distance=" + distance + ", startVertexId=" + startVertexId + ", endVertexId=" + endVertexId
				+ ", turnAngle=" + turnAngle + "]";
	}
}
