package io.zalvario.rainbowgum.rabbitmq;

import io.zalvario.rainbowgum.LogEvent;

import java.time.Instant;

/**
 * Writes one INFO event per argument to the output named "amqp", set up from system properties
 * {@code logging.output.amqp.*}.
 */
public final class RabbitMQOutputExample {
	public static void main(String[] args) throws Exception {
		try (RabbitMQOutput output=new RabbitMQOutputBuilder("amqp").fromProperties(System::getProperty).build()) {
			for (String message : args) {
				output.write(new LogEvent(Instant.now(), RabbitMQOutputExample.class.getName(), System.Logger.Level.INFO, message));
			}
		}
	}
}
