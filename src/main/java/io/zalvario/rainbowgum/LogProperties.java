package io.zalvario.rainbowgum;

import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A source of property values, such as {@code map::get} or {@code System::getProperty}.
 */
@FunctionalInterface
public interface LogProperties {
	@Nullable String valueOrNull(String key);

	/**
	 * Replaces each "{k}" in the key with the parameter k.
	 */
	static String interpolateKey(String key, Map<String, String> parameters) {
		String result=key;
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			result=result.replace("{"+e.getKey()+"}", e.getValue());
		}
		return result;
	}
}
