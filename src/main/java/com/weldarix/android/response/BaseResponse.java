package com.weldarix.android.response;

/**
 * The base type of all responses, save the ref attribute.
 */
public class BaseResponse {
	public long ref;

	/**
	 * default constructor
	 */
	public BaseResponse() {
		super();
	}

	/**
	 * @param ref
	 */
	public BaseResponse(long ref) {
		super();
		this.ref = ref;
	}

	public String toShortString() {
		return this.getClass().getSimpleName() + "(" + this.ref + ")";
	}

	@Override
	public String toString() {
		return toShortString();
	}
}
