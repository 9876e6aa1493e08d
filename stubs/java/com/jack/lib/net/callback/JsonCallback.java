/* Stand-in for the app maker's com.jack library (not served by any registry): a request callback receiving the JSON response body parsed into the return type (null if unparsable). */
package com.jack.lib.net.callback;

import java.nio.charset.StandardCharsets;

import com.jack.utils.JsonParser;
import com.jack.utils.Trace;

public abstract class JsonCallback<T> extends AbstractCallback<T> {

	private Class<T> returnType;

	public JsonCallback<T> setReturnType(Class<T> returnType) {
		this.returnType = returnType;
		return this;
	}

	@Override
	protected T convert(byte[] body) {
		if (returnType == null) {
			Trace.e("JsonCallback: no return type set");
			return null;
		}
		if (body == null) {
			return null;
		}
		return JsonParser.deserializeByJson(new String(body, StandardCharsets.UTF_8), returnType);
	}
}
