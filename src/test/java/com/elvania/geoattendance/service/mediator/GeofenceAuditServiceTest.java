package com.elvania.geoattendance.service.mediator;

import static org.junit.Assert.assertEquals;

import com.elvania.geoattendance.AppTestBase;

import org.junit.Test;

public class GeofenceAuditServiceTest extends AppTestBase {

	/** Point 11: 18.5204, 73.8567, radius 100 m; 0.0009 degrees of latitude is about 100 m. */
	@Test
	public void inInsideRadiusOutOnlyBetweenOneAndAHalfRadiusAnd1000m() throws Exception {
		login("CA1001");
		new GeofencePointService(context).getGeofencePointListFromServer(null, null, null);
		GeofenceAuditService service = new GeofenceAuditService(context);

		String[] expected = {"s1108", "s1108", "s1108", "s1108 s1107", "s1108 s1107 s1108"};
		double[] metres = {0, 120, 1200, 160, 50};
		for (int i = 0; i < metres.length; i++) {
			service.processGeofenceUsingLocation(18.5204 + metres[i] * 0.0009 / 100, 73.8567, 10);
			StringBuilder audits = new StringBuilder();
			for (com.elvania.geoattendance.pojo.GeofenceAuditData a : service.getGeofenceAuditFrom()) {
				audits.append(audits.length() > 0 ? " " : "").append(a.getGeofenceDesc());
			}
			assertEquals(metres[i] + " m", expected[i], audits.toString());
		}
	}
}
