package com.weldarix.android.tracker;

import static org.junit.Assert.*;

import com.weldarix.android.client.Client;
import com.weldarix.android.client.SdkServerCase;
import com.weldarix.android.settings.GeneralSettings;
import com.weldarix.android.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/**
 * Events go to the TrackerDelegate first; the rest reach the stand-in server in batches.
 */
public class TrackerTest extends SdkServerCase {

	@Test
	public void delegateFirstThenBatchedUploads() throws Exception {
		// the downloaded settings, so that changing them leaves the shared defaults alone
		await(() -> Client.sharedInstance().signedUp() && Settings.sharedInstance().version == 3);
		GeneralSettings settings = Settings.sharedInstance().generalSettings;
		settings.eventUploadBatchSize = 2;
		List<String> seen = new ArrayList<>();
		Tracker.sharedInstance().delegate = (event, tracker) -> seen.add(event.action) && event.action.equals("OWN");

		Tracker.trackEvent("APP", "OWN", null, 0);
		settle();
		// only the settings download's event waits
		assertNull(kept("UserEvent"));
		Tracker.trackEvent("APP", "OPEN", "home", 1);
		await(() -> kept("UserEvent") != null);
		JsonNode batch = kept("UserEvent");
		assertEquals(2, batch.size());
		assertEquals("SETTINGS", batch.get(0).get("action").asText());
		assertEquals("OPEN", batch.get(1).get("action").asText());
		assertEquals(3, batch.get(1).get("seq").asInt());

		settings.tracking = false;
		Tracker.trackEvent("APP", "OFF", null, 0);
		settings.tracking = true;
		// a batch not full waits for the periodic upload
		Tracker.trackScreenShow("MAP", null, 0);
		settle();
		assertEquals(2, kept("UserEvent").size());
		idle(new GeneralSettings().eventUploadFrequency);
		await(() -> kept("UserEvent").size() == 3);
		assertEquals("MAP", kept("UserEvent").get(2).get("screen").asText());
		assertEquals(Arrays.asList("OWN", "OPEN", "SHOW"), seen);
	}
}
