package com.weldarix.android.navigation.route;

/**
 * Where a point is along a route: the step and edge it is on, and the distance left to the end of
 * that step.
 */
public class Enroute {
	public Step currentStep;
	public int currentEdgeId;
	public long distanceToNextStep;

	public Enroute(Step currentStep, int currentEdgeId, long distanceToNextStep) {
		this.currentStep = currentStep;
		this.currentEdgeId = currentEdgeId;
		this.distanceToNextStep = distanceToNextStep;
	}

	@Override
	public String toString() {
		return "Enroute [currentStep=" + currentStep + ", currentEdgeId=" + currentEdgeId + ", distanceToNextStep=" + distanceToNextStep + "]";
	}
}
