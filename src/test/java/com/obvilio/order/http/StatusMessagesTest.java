package com.obvilio.order.http;

import static org.junit.Assert.*;

import org.junit.Test;

public class StatusMessagesTest
{
	@Test
	public void knownStatusGivesItsMessageAndUnknownTheFallback()
	{
		assertEquals("WAP\u7f51\u5173\u9519\u8bef(\u72b6\u6001\u7801\uff1a9902)", StatusMessages.getMessage(1, 9902));
		// The same status under the other hRet is not a match.
		String fallback = StatusMessages.getMessage(0, 9902);
		assertTrue(fallback.startsWith("\u73b0\u5728\u65e0\u6cd5\u4f7f\u7528"));
		assertTrue(fallback.contains("9902"));
	}
}
