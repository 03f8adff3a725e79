package com.weldarix.android.request;

/**
 * A request that Client sends to the engage service, answered by an EngageEventResponse.
 */
public class EngageEventRequest extends BaseRequest {

	public EngageEventRequest() {
	}

	public EngageEventRequest(long ref) {
		super(ref);
	}
}
