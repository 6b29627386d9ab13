/*
 * Checks that getCreatedAsTimestamp reads the created string as UTC ISO-8601 and gives 0 for
 * another format.
 */
package draletro.recarga.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RechargeTest {

	@Test
	public void createdIsReadAsUtcAndBadTimeGivesZero() {
		Recharge recharge = new Recharge();
		recharge.setCreated("2021-03-31T12:00:00.000Z");
		assertEquals(1617192000000L, recharge.getCreatedAsTimestamp());
		recharge.setCreated("31/03/2021");
		assertEquals(0, recharge.getCreatedAsTimestamp());
	}
}
