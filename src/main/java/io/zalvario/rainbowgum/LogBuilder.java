package io.zalvario.rainbowgum;

/**
 * A builder that can be set up in code or from properties.
 */
public interface LogBuilder<B, T> {
	T build();

	B fromProperties(LogProperties properties);
}
