/* Stand-in for the app maker's com.jack library (not served by any registry): a request callback receiving the response body as UTF-8 text. */
package com.jack.lib.net.callback;

import java.nio.charset.StandardCharsets;

public abstract class StringCallback extends AbstractCallback<String> {

	@Override
	protected String convert(byte[] body) {
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}
}
