package com.weldarix.android.space;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class SpaceValueTest {

	@Test
	public void spacePointParseFormatAndRejects() {
		SpacePoint[] points = SpacePoint.parseArray(SpacePoint.formatArray(new SpacePoint[] {new SpacePoint(1.5f, 2f), new SpacePoint(3f, 4f)}));
		assertEquals(2, points.length);
		assertEquals(1.5f, points[0].x, 0f);
		assertEquals(4f, points[1].y, 0f);

		assertNull(SpacePoint.parse(",2"));
		assertNull(SpacePoint.parse("1,"));
		assertNull(SpacePoint.parse("a,2"));
		assertNull(SpacePoint.parseArray("1,2;x"));
		assertNull(SpacePoint.formatArray(new SpacePoint[0]));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		assertEquals(2.5f, SpacePoint.parse(new SpacePoint(1f, 2.5f).format()).y, 0f);
		Locale.setDefault(locale);
		assertTrue(new SpacePoint().isUnknown());
		assertFalse(new SpacePoint(0f, 0f).isUnknown());
	}

	@Test
	public void spaceTypeFallsBackToOther() {
		assertEquals(SpaceType.STAIRS, SpaceType.getSpaceTypeEnum("STAIRS"));
		assertEquals(SpaceType.OTHER, SpaceType.getSpaceTypeEnum("stairs"));
		assertEquals(SpaceType.OTHER, SpaceType.getSpaceTypeEnum(null));
	}

	@Test
	public void styleWithScalePicksFirstCoveringThenLast() {
		SpaceMapStyle small = new SpaceMapStyle(1f);
		SpaceMapStyle large = new SpaceMapStyle(4f);
		SpaceMapStyle[] styles = {small, large};
		assertSame(small, SpaceMapStyles.getStyleWithScale(0.5f, styles));
		assertSame(small, SpaceMapStyles.getStyleWithScale(1f, styles));
		assertSame(large, SpaceMapStyles.getStyleWithScale(3f, styles));
		assertSame(large, SpaceMapStyles.getStyleWithScale(6f, styles));
		assertNull(SpaceMapStyles.getStyleWithScale(1f, new SpaceMapStyle[0]));
	}
}
