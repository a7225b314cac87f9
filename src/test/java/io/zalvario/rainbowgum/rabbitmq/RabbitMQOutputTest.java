/*
 * Publishes through built RabbitMQOutputs to a live broker and reads each message back from a
 * fresh queue bound to the test exchange, checking routing key, body and app id.
 */
package io.zalvario.rainbowgum.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zalvario.rainbowgum.LogEvent;

import java.io.IOException;
import java.lang.System.Logger.Level;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/**
 * Needs a RabbitMQ broker on localhost:5672 with guest/guest, as .ci/run starts.
 */
class RabbitMQOutputTest {
	private static final String EXCHANGE="rabbitmq-output-test";

	private Connection connection;

	private Channel channel;

	private String queue;

	@BeforeEach
	void bindQueue() throws Exception {
		this.connection=new ConnectionFactory().newConnection();
		this.channel=this.connection.createChannel();
		// A topic exchange bound with "#" below passes every routing key to the queue.
		this.channel.exchangeDeclare(EXCHANGE, "topic");
		// The no-argument declare makes a server-named queue that ends with this connection.
		this.queue=this.channel.queueDeclare().getQueue();
		this.channel.queueBind(this.queue, EXCHANGE, "#");
	}

	@AfterEach
	void close() throws IOException {
		// Closing also drops the queue declared on this connection.
		this.connection.close();
	}

	/**
	 * Polls up to 50 times, 100 ms apart, about 5 seconds in all; autoAck removes each message
	 * taken.
	 */
	private GetResponse next() throws Exception {
		for (int i=0; i<50; i++) {
			GetResponse response=this.channel.basicGet(this.queue, true);
			if (response!=null) {
				return response;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message on "+this.queue);
	}

	@Test
	void builtInCodePublishesEachEventWithItsRoutingKeyLineAndAppId() throws Exception {
		LogEvent first=new LogEvent(Instant.parse("2026-01-02T03:04:05Z"), "app.first", Level.INFO, "hello");
		LogEvent second=new LogEvent(Instant.parse("2026-01-02T03:04:06Z"), "app.second", Level.ERROR, "world");
		try (RabbitMQOutput output=new RabbitMQOutputBuilder("amqp").exchange(EXCHANGE).routingKey(e -> "key."+e.loggerName()).appId("test-app").build()) {
			output.write(first);
			output.write(second);
		}
		// One channel's messages reach the queue in publish order, so this is the first event.
		GetResponse response=next();
		assertEquals("key.app.first", response.getEnvelope().getRoutingKey());
		// The body joins timestamp, level, logger and message with spaces; the Instant prints as
		// "2026-01-02T03:04:05Z".
		assertEquals("2026-01-02T03:04:05Z INFO app.first hello", new String(response.getBody(), StandardCharsets.UTF_8));
		assertEquals("test-app", response.getProps().getAppId());
		response=next();
		assertEquals("key.app.second", response.getEnvelope().getRoutingKey());
		assertEquals("2026-01-02T03:04:06Z ERROR app.second world", new String(response.getBody(), StandardCharsets.UTF_8));
	}

	@Test
	void builtFromPropertiesRoutesByTheKeyElseByLoggerName() throws Exception {
		LogEvent event=new LogEvent(Instant.now(), "app.logger", Level.INFO, "message");
		// The routingKey property gives a fixed key, so "app.example" wins over the logger name.
		try (RabbitMQOutput output=new RabbitMQOutputBuilder("amqp").fromProperties(Map.of("logging.output.amqp.exchange", EXCHANGE, "logging.output.amqp.routingKey", "app.example")::get).build()) {
			output.write(event);
		}
		assertEquals("app.example", next().getEnvelope().getRoutingKey());
		// With no routingKey property, write routes by logger name, "app.logger".
		try (RabbitMQOutput output=new RabbitMQOutputBuilder("amqp").fromProperties(Map.of("logging.output.amqp.exchange", EXCHANGE)::get).build()) {
			output.write(event);
		}
		assertEquals("app.logger", next().getEnvelope().getRoutingKey());
	}

	@Test
	void writeThrowsWhenNoBrokerListens() throws IOException {
		// Only write should fail: the output first connects there, to port 1 where no broker
		// listens, and close then finds no connection to close.
		try (RabbitMQOutput output=new RabbitMQOutputBuilder("amqp").port(1).build()) {
			assertThrows(IOException.class, () -> output.write(new LogEvent(Instant.now(), "app", Level.INFO, "lost")));
		}
	}
}
