package com.weldarix.android.response;

/**
 * The response sent for ping result, e.g., token status information.
 * 
 */
public class PingResponse extends BaseResponse {
	public enum TokenStatus {
		GoodToken, OldToken, InvalidToken, NoToken
	}

	public TokenStatus tokenStatus;
	public String debugInfo;
	public String newToken;

	/**
	 * default constructor
	 */
	public PingResponse() {
		super();
	}

	/**
	 * @param ref
	 */
	public PingResponse(long ref) {
		super(ref);
	}

	@Override
	public String toShortString() {
		return super.toShortString() + "(" + this.tokenStatus + ")";
	}
}
