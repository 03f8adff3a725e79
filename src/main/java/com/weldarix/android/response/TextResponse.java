package com.weldarix.android.response;

/**
 * A response contains a plain text as its result.
 * 
 */
public class TextResponse extends BaseResponse {
	/**
	 * default constructor
	 */
	public TextResponse() {
		super();
	}

	/**
	 * @param ref
	 */
	public TextResponse(long ref) {
		super(ref);
	}

	public String content;

	/**
	 * @param ref
	 * @param content
	 */
	public TextResponse(long ref, String content) {
		super(ref);
		this.content = content;
	}

	@Override
	public String toString() {
		return "TextResponse [content=" + content + "]";
	}

}
