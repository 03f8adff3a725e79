package com.weldarix.android.store;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class StoreValueTest {

	@Test
	public void downloadTokenNamesRefThenNameThenId() {
		assertEquals("id:7", new StoreRepoDownloadToken(7).toString());
		assertEquals("ref:r1", new StoreRepoDownloadToken("r1", true).toString());
		assertEquals("name:Main", new StoreRepoDownloadToken("Main", false).toString());

		assertEquals(new StoreRepoDownloadToken("r1", true), new StoreRepoDownloadToken("r1", true));
		assertEquals(new StoreRepoDownloadToken("r1", true).hashCode(), new StoreRepoDownloadToken("r1", true).hashCode());
		assertNotEquals(new StoreRepoDownloadToken("r1", true), new StoreRepoDownloadToken("r1", false));
		assertNotEquals(new StoreRepoDownloadToken(1), new StoreRepoDownloadToken(2));
	}

	@Test
	public void storeUpdateChangesOnlyWithEnteringOrLeaving() {
		StoreUpdate inOnly = new StoreUpdate(Collections.<Long>emptyList(), null, Arrays.asList(1L), null, new Date());
		assertNull(inOnly.enteringStoreIds);
		assertFalse(inOnly.changed());
		assertTrue(new StoreUpdate(Arrays.asList(1L), null, null, null, null).changed());
		assertTrue(new StoreUpdate(null, Arrays.asList(2L), null, null, null).changed());

		StoreUpdate direct = new StoreUpdate();
		direct.enteringStoreIds = Collections.emptyList();
		assertFalse(direct.changed());
	}
}
