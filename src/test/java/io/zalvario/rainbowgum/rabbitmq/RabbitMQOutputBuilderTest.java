/*
 * Checks that a RabbitMQOutputBuilder named "amqp" reads properties under its prefix, writes them
 * back through toProperties and rejects bad or missing values. Builders are compared as maps, so
 * the exact set of written keys matters.
 */
package io.zalvario.rainbowgum.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RabbitMQOutputBuilderTest {
	/**
	 * Gathers each key and value that toProperties passes; settings it skips leave no key.
	 */
	private static Map<String, String> properties(RabbitMQOutputBuilder builder) {
		Map<String, String> properties=new HashMap<>();
		builder.toProperties(properties::put);
		return properties;
	}

	@Test
	void propertiesWinOverFieldsAndMissingKeysKeepThem() {
		Map<String, String> all=new HashMap<>();
		// Each string key gets its name plus "-value", e.g. host gets "host-value"; the typed keys
		// follow.
		for (String key : List.of("exchange", "routingKey", "host", "username", "password", "appId", "connectionName", "exchangeType", "virtualHost")) {
			all.put("logging.output.amqp."+key, key+"-value");
		}
		all.put("logging.output.amqp.uri", "amqp://h:1/v");
		all.put("logging.output.amqp.declareExchange", "false");
		all.put("logging.output.amqp.port", "5673");
		// These fields all lose to the properties, so the read-back map equals the input.
		RabbitMQOutputBuilder builder=new RabbitMQOutputBuilder("amqp").host("old").port(1).exchange("old");
		assertEquals(all, properties(builder.fromProperties(all::get)));

		// Only port is read here: host "old" stays, exchange and exchangeType show the defaults
		// "logging" and "topic", and declareExchange stays unwritten.
		RabbitMQOutputBuilder partial=new RabbitMQOutputBuilder("amqp").host("old").fromProperties(Map.of("logging.output.amqp.port", "5673")::get);
		assertEquals(Map.of("logging.output.amqp.host", "old", "logging.output.amqp.port", "5673", "logging.output.amqp.exchange", "logging", "logging.output.amqp.exchangeType", "topic"), properties(partial));
	}

	@Test
	void invalidOrMissingPropertiesThrowAndChangeNothing() {
		RabbitMQOutputBuilder builder=new RabbitMQOutputBuilder("amqp").host("old");
		Map<String, String> before=properties(builder);
		// The bad port fails the whole read, so the valid host "new" beside it is not applied
		// either.
		Exception badPort=assertThrows(IllegalArgumentException.class, () -> builder.fromProperties(Map.of("logging.output.amqp.port", "abc", "logging.output.amqp.host", "new")::get));
		assertTrue(badPort.getMessage().contains("logging.output.amqp.port"), badPort.getMessage());
		assertEquals(before, properties(builder));

		// With no exchange set or supplied, both reading and building fail and name its key.
		builder.exchange(null);
		Exception noExchange=assertThrows(IllegalArgumentException.class, () -> builder.fromProperties(key -> null));
		assertTrue(noExchange.getMessage().contains("logging.output.amqp.exchange"), noExchange.getMessage());
		Exception buildWithoutExchange=assertThrows(RuntimeException.class, builder::build);
		assertTrue(buildWithoutExchange.getMessage().contains("logging.output.amqp.exchange"), buildWithoutExchange.getMessage());
	}

	@Test
	void toPropertiesReadsBackTheSame() {
		// This function's toString, "app.example", is what gets written as routingKey.
		RabbitMQOutputBuilder builder=new RabbitMQOutputBuilder("amqp").uri(URI.create("amqp://localhost/")).routingKey(RabbitMQOutput.toRoutingKeyFunction("app.example")).declareExchange(true).port(5672);
		Map<String, String> written=properties(builder);
		assertEquals(Map.of("logging.output.amqp.uri", "amqp://localhost/", "logging.output.amqp.exchange", "logging", "logging.output.amqp.routingKey", "app.example", "logging.output.amqp.declareExchange", "true", "logging.output.amqp.port", "5672", "logging.output.amqp.exchangeType", "topic"), written);
		// A fresh builder read from the written map must write the same map.
		assertEquals(written, properties(new RabbitMQOutputBuilder("amqp").fromProperties(written::get)));
	}

	@Test
	void propertyPrefixHasTheName() {
		assertEquals("logging.output.amqp.", new RabbitMQOutputBuilder("amqp").propertyPrefix());
	}
}
