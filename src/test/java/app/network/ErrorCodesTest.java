/*
 * Checks that ErrorCodes.findMessage finds type 1, code 9999, and returns null once either
 * differs.
 */
package app.network;

import static org.junit.Assert.*;

import org.junit.Test;

public class ErrorCodesTest
{
	@Test
	public void lookupMatchesTypeAndCode()
	{
		assertEquals("未知错误", ErrorCodes.findMessage(1, 9999));
		assertNull(ErrorCodes.findMessage(0, 9999));
		assertNull(ErrorCodes.findMessage(1, 12345));
	}
}
