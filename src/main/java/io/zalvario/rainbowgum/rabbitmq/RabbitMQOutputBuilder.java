/*
 * Collects the settings for one named RabbitMQ log output, either through fluent setters or from
 * logging properties, and passes them to RabbitMQOutput.of when built. Each setting has a Property
 * whose key is a template with {name} filled in from the output name given to the constructor.
 * fromProperties reads every key, falls back to the value the builder already holds, checks all
 * results together and only then overwrites the fields. toProperties writes the non-null fields
 * back out under the same keys. Setters and fromProperties write the same fields, so whichever
 * runs last decides the value.
 */
package io.zalvario.rainbowgum.rabbitmq;

import static io.zalvario.rainbowgum.LogProperties.interpolateKey;
import static io.zalvario.rainbowgum.rabbitmq.RabbitMQOutput.toRoutingKeyFunction;

import io.zalvario.rainbowgum.LogBuilder;
import io.zalvario.rainbowgum.LogEvent;
import io.zalvario.rainbowgum.LogProperties;
import io.zalvario.rainbowgum.LogProperty.Property;
import io.zalvario.rainbowgum.LogProperty.Result;
import io.zalvario.rainbowgum.LogProperty.Validator;

import java.net.URI;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public final class RabbitMQOutputBuilder implements LogBuilder<RabbitMQOutputBuilder, RabbitMQOutput> {
	/**
	 * Keys are templates, and the {name} placeholder is filled from the single-entry map built in
	 * the constructor, so every output name gets its own key space.
	 */
	static final String PROPERTY_PREFIX="logging.output.{name}.";

	static final String PROPERTY_uri="logging.output.{name}.uri";

	static final String PROPERTY_exchange="logging.output.{name}.exchange";

	static final String PROPERTY_routingKey="logging.output.{name}.routingKey";

	static final String PROPERTY_declareExchange="logging.output.{name}.declareExchange";

	static final String PROPERTY_host="logging.output.{name}.host";

	static final String PROPERTY_username="logging.output.{name}.username";

	static final String PROPERTY_password="logging.output.{name}.password";

	static final String PROPERTY_port="logging.output.{name}.port";

	static final String PROPERTY_appId="logging.output.{name}.appId";

	static final String PROPERTY_connectionName="logging.output.{name}.connectionName";

	static final String PROPERTY_exchangeType="logging.output.{name}.exchangeType";

	static final String PROPERTY_virtualHost="logging.output.{name}.virtualHost";

	private final String propertyPrefix;

	/**
	 * Each Property is bound to its concrete key once, in the constructor, and is used both to
	 * read a value in fromProperties and to write key and string in toProperties.
	 */
	final Property<URI> property_uri;

	final Property<String> property_exchange;

	final Property<Function<LogEvent, String>> property_routingKey;

	final Property<Boolean> property_declareExchange;

	final Property<String> property_host;

	final Property<String> property_username;

	final Property<String> property_password;

	final Property<Integer> property_port;

	final Property<String> property_appId;

	final Property<String> property_connectionName;

	final Property<String> property_exchangeType;

	final Property<String> property_virtualHost;

	private final String name;

	private @Nullable URI uri=null;

	/**
	 * The exchange starts at "logging" and is the one setting that build passes through require,
	 * so it must end up non-null.
	 */
	private String exchange="logging";

	private @Nullable Function<LogEvent, String> routingKey=null;

	private @Nullable Boolean declareExchange=null;

	private @Nullable String host=null;

	private @Nullable String username=null;

	private @Nullable String password=null;

	private @Nullable Integer port=null;

	private @Nullable String appId=null;

	private @Nullable String connectionName=null;

	/**
	 * Starts at "topic" rather than null, so toProperties emits it unless a caller clears it with
	 * exchangeType(null) or a properties fallback yields null.
	 */
	private @Nullable String exchangeType="topic";

	private @Nullable String virtualHost=null;

	/**
	 * Builds the prefix and all twelve property keys from one parameter map, so they all share the
	 * same output name.
	 */
	public RabbitMQOutputBuilder(String name) {
		Map<String, String> prefixParameters=Map.of("name",name);
		this.propertyPrefix=interpolateKey(PROPERTY_PREFIX,prefixParameters);
		this.name=name;
		this.property_uri=Property.builder().<URI>ofURI().build(interpolateKey(PROPERTY_uri, prefixParameters));
		this.property_exchange=Property.builder().<String>build(interpolateKey(PROPERTY_exchange, prefixParameters));
		// The configured text is not kept as a string; it is converted by toRoutingKeyFunction
		// into a function of the log event, which is the type held by the routingKey field.
		this.property_routingKey=Property.builder().<Function<LogEvent, String>>map(s -> toRoutingKeyFunction(s)).build(interpolateKey(PROPERTY_routingKey, prefixParameters));
		this.property_declareExchange=Property.builder().<Boolean>ofBoolean().build(interpolateKey(PROPERTY_declareExchange, prefixParameters));
		this.property_host=Property.builder().<String>build(interpolateKey(PROPERTY_host, prefixParameters));
		this.property_username=Property.builder().<String>build(interpolateKey(PROPERTY_username, prefixParameters));
		this.property_password=Property.builder().<String>build(interpolateKey(PROPERTY_password, prefixParameters));
		this.property_port=Property.builder().<Integer>ofInt().build(interpolateKey(PROPERTY_port, prefixParameters));
		this.property_appId=Property.builder().<String>build(interpolateKey(PROPERTY_appId, prefixParameters));
		this.property_connectionName=Property.builder().<String>build(interpolateKey(PROPERTY_connectionName, prefixParameters));
		this.property_exchangeType=Property.builder().<String>build(interpolateKey(PROPERTY_exchangeType, prefixParameters));
		this.property_virtualHost=Property.builder().<String>build(interpolateKey(PROPERTY_virtualHost, prefixParameters));
	}

	public RabbitMQOutputBuilder uri(@Nullable URI uri) {
		this.uri=uri;
		return this;
	}

	public RabbitMQOutputBuilder exchange(String exchange) {
		this.exchange=exchange;
		return this;
	}

	public RabbitMQOutputBuilder routingKey(@Nullable Function<LogEvent, String> routingKey) {
		this.routingKey=routingKey;
		return this;
	}

	public RabbitMQOutputBuilder declareExchange(@Nullable Boolean declareExchange) {
		this.declareExchange=declareExchange;
		return this;
	}

	public RabbitMQOutputBuilder host(@Nullable String host) {
		this.host=host;
		return this;
	}

	public RabbitMQOutputBuilder username(@Nullable String username) {
		this.username=username;
		return this;
	}

	public RabbitMQOutputBuilder password(@Nullable String password) {
		this.password=password;
		return this;
	}

	public RabbitMQOutputBuilder port(@Nullable Integer port) {
		this.port=port;
		return this;
	}

	public RabbitMQOutputBuilder appId(@Nullable String appId) {
		this.appId=appId;
		return this;
	}

	public RabbitMQOutputBuilder connectionName(@Nullable String connectionName) {
		this.connectionName=connectionName;
		return this;
	}

	public RabbitMQOutputBuilder exchangeType(@Nullable String exchangeType) {
		this.exchangeType=exchangeType;
		return this;
	}

	public RabbitMQOutputBuilder virtualHost(@Nullable String virtualHost) {
		this.virtualHost=virtualHost;
		return this;
	}

	/**
	 * Only the exchange goes through require; every other field is handed over as is, null
	 * included.
	 */
	public RabbitMQOutput build() {
		return RabbitMQOutput.of(this.name,
			this.uri,
			this.property_exchange.require(this.exchange),
			this.routingKey,
			this.declareExchange,
			this.host,
			this.username,
			this.password,
			this.port,
			this.appId,
			this.connectionName,
			this.exchangeType,
			this.virtualHost);
	}

	@Override
	public RabbitMQOutputBuilder fromProperties(LogProperties properties) {
		// One validator gathers the outcome of every property, so a single validate call covers
		// all of them rather than stopping at the first bad value.
		Validator validator=Validator.of(getClass());
		// A value found in the properties takes precedence, and the field is only the fallback, so
		// a setter called before fromProperties acts as a default.
		Result<URI> uriResult=this.property_uri.get(properties)
				.or(this.uri);
		validator.addIfError(uriResult);
		Result<String> exchangeResult=this.property_exchange.get(properties)
				.or(this.exchange);
		// The exchange result is added with add while the others use addIfError, and it is later
		// read with value() instead of valueOrNull(), matching its role as the required setting.
		validator.add(exchangeResult);
		Result<Function<LogEvent, String>> routingKeyResult=this.property_routingKey.get(properties)
				.or(this.routingKey);
		validator.addIfError(routingKeyResult);
		Result<Boolean> declareExchangeResult=this.property_declareExchange.get(properties)
				.or(this.declareExchange);
		validator.addIfError(declareExchangeResult);
		Result<String> hostResult=this.property_host.get(properties)
				.or(this.host);
		validator.addIfError(hostResult);
		Result<String> usernameResult=this.property_username.get(properties)
				.or(this.username);
		validator.addIfError(usernameResult);
		Result<String> passwordResult=this.property_password.get(properties)
				.or(this.password);
		validator.addIfError(passwordResult);
		Result<Integer> portResult=this.property_port.get(properties)
				.or(this.port);
		validator.addIfError(portResult);
		Result<String> appIdResult=this.property_appId.get(properties)
				.or(this.appId);
		validator.addIfError(appIdResult);
		Result<String> connectionNameResult=this.property_connectionName.get(properties)
				.or(this.connectionName);
		validator.addIfError(connectionNameResult);
		Result<String> exchangeTypeResult=this.property_exchangeType.get(properties)
				.or(this.exchangeType);
		validator.addIfError(exchangeTypeResult);
		Result<String> virtualHostResult=this.property_virtualHost.get(properties)
				.or(this.virtualHost);
		validator.addIfError(virtualHostResult);
		// Fields are assigned only after validate, so if validate throws, none of them has been
		// changed by this call.
		validator.validate();
		// Optional settings take valueOrNull, so a key absent from the properties with a null
		// fallback leaves the field null.
		this.uri=uriResult.valueOrNull();
		this.exchange=exchangeResult.value();
		this.routingKey=routingKeyResult.valueOrNull();
		this.declareExchange=declareExchangeResult.valueOrNull();
		this.host=hostResult.valueOrNull();
		this.username=usernameResult.valueOrNull();
		this.password=passwordResult.valueOrNull();
		this.port=portResult.valueOrNull();
		this.appId=appIdResult.valueOrNull();
		this.connectionName=connectionNameResult.valueOrNull();
		this.exchangeType=exchangeTypeResult.valueOrNull();
		this.virtualHost=virtualHostResult.valueOrNull();
		return this;
	}

	/**
	 * Emits one key and value pair per non-null field, in a fixed order, using the same keys
	 * fromProperties reads; null fields are skipped rather than written as empty.
	 */
	public void toProperties(BiConsumer<String,String> consumer) {
		{
			URI v=this.uri;
			if (v!=null) {
				consumer.accept(this.property_uri.key(), this.property_uri.propertyString(v));
			}
		}
		{
			String v=this.exchange;
			if (v!=null) {
				consumer.accept(this.property_exchange.key(), this.property_exchange.propertyString(v));
			}
		}
		{
			Function<LogEvent, String> v=this.routingKey;
			if (v!=null) {
				// The routing key is held as a function, so the string written here comes from the
				// property's own propertyString conversion, not from the text it was read from.
				consumer.accept(this.property_routingKey.key(), this.property_routingKey.propertyString(v));
			}
		}
		{
			Boolean v=this.declareExchange;
			if (v!=null) {
				consumer.accept(this.property_declareExchange.key(), this.property_declareExchange.propertyString(v));
			}
		}
		{
			String v=this.host;
			if (v!=null) {
				consumer.accept(this.property_host.key(), this.property_host.propertyString(v));
			}
		}
		{
			String v=this.username;
			if (v!=null) {
				consumer.accept(this.property_username.key(), this.property_username.propertyString(v));
			}
		}
		{
			String v=this.password;
			if (v!=null) {
				consumer.accept(this.property_password.key(), this.property_password.propertyString(v));
			}
		}
		{
			Integer v=this.port;
			if (v!=null) {
				consumer.accept(this.property_port.key(), this.property_port.propertyString(v));
			}
		}
		{
			String v=this.appId;
			if (v!=null) {
				consumer.accept(this.property_appId.key(), this.property_appId.propertyString(v));
			}
		}
		{
			String v=this.connectionName;
			if (v!=null) {
				consumer.accept(this.property_connectionName.key(), this.property_connectionName.propertyString(v));
			}
		}
		{
			String v=this.exchangeType;
			if (v!=null) {
				consumer.accept(this.property_exchangeType.key(), this.property_exchangeType.propertyString(v));
			}
		}
		{
			String v=this.virtualHost;
			if (v!=null) {
				consumer.accept(this.property_virtualHost.key(), this.property_virtualHost.propertyString(v));
			}
		}
	}

	/**
	 * Returns the prefix interpolated once in the constructor, with the output name already in
	 * place of {name}.
	 */
	public String propertyPrefix() {
		return this.propertyPrefix;
	}
}
