/*
 * Jackson-mapped push part, with "content-available" bound to contentAvailable.
 */
package com.weldarix.android.notification;

import org.codehaus.jackson.annotate.JsonProperty;

public class Aps {
	public String alert;
	public String sound;
	@JsonProperty("content-available")
	public int contentAvailable;
}
