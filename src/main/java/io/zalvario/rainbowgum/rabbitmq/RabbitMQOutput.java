package io.zalvario.rainbowgum.rabbitmq;

import io.zalvario.rainbowgum.LogEvent;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * Publishes each log event as one line to a RabbitMQ exchange. The connection is opened by the
 * first write and kept until close.
 */
public final class RabbitMQOutput implements AutoCloseable {
	private final ConnectionFactory connectionFactory;

	private final String connectionName;

	private final String exchange;

	private final @Nullable Function<LogEvent, String> routingKey;

	private final boolean declareExchange;

	private final @Nullable String exchangeType;

	private final AMQP.BasicProperties messageProperties;

	private @Nullable Connection connection=null;

	private @Nullable Channel channel=null;

	private RabbitMQOutput(ConnectionFactory connectionFactory, String connectionName, String exchange, @Nullable Function<LogEvent, String> routingKey, boolean declareExchange, @Nullable String exchangeType, @Nullable String appId) {
		this.connectionFactory=connectionFactory;
		this.connectionName=connectionName;
		this.exchange=exchange;
		this.routingKey=routingKey;
		this.declareExchange=declareExchange;
		this.exchangeType=exchangeType;
		this.messageProperties=new AMQP.BasicProperties.Builder().appId(appId).build();
	}

	/**
	 * Settings left null keep the connection factory's defaults. Nothing connects here.
	 */
	public static RabbitMQOutput of(String name, @Nullable URI uri, String exchange, @Nullable Function<LogEvent, String> routingKey, @Nullable Boolean declareExchange, @Nullable String host, @Nullable String username, @Nullable String password, @Nullable Integer port, @Nullable String appId, @Nullable String connectionName, @Nullable String exchangeType, @Nullable String virtualHost) {
		ConnectionFactory factory=new ConnectionFactory();
		if (uri!=null) {
			try {
				factory.setUri(uri);
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Invalid RabbitMQ uri: "+uri, e);
			}
		}
		if (host!=null) {
			factory.setHost(host);
		}
		if (port!=null) {
			factory.setPort(port);
		}
		if (username!=null) {
			factory.setUsername(username);
		}
		if (password!=null) {
			factory.setPassword(password);
		}
		if (virtualHost!=null) {
			factory.setVirtualHost(virtualHost);
		}
		return new RabbitMQOutput(factory, connectionName==null ? name : connectionName, exchange, routingKey, !Boolean.FALSE.equals(declareExchange), exchangeType, appId);
	}

	/**
	 * A routing key function that gives the same key for every event; its toString() is the key.
	 */
	public static Function<LogEvent, String> toRoutingKeyFunction(String routingKey) {
		return new Function<>() {
			@Override
			public String apply(LogEvent event) {
				return routingKey;
			}

			@Override
			public String toString() {
				return routingKey;
			}
		};
	}

	/**
	 * Publishes the event with the routing key from the function, or the logger name when there
	 * is none. Failures are thrown, not retried.
	 */
	public synchronized void write(LogEvent event) throws IOException, TimeoutException {
		Channel channel=this.channel;
		if (channel==null) {
			// A connection whose channel failed, as on a refused exchange declaration, is used again.
			Connection connection=this.connection;
			if (connection==null) {
				connection=this.connectionFactory.newConnection(this.connectionName);
				this.connection=connection;
			}
			channel=connection.createChannel();
			if (this.declareExchange) {
				channel.exchangeDeclare(this.exchange, this.exchangeType);
			}
			this.channel=channel;
		}
		Function<LogEvent, String> routingKey=this.routingKey;
		String key=routingKey==null ? event.loggerName() : routingKey.apply(event);
		String line=event.timestamp()+" "+event.level()+" "+event.loggerName()+" "+event.message();
		channel.basicPublish(this.exchange, key, this.messageProperties, line.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public synchronized void close() throws IOException {
		Connection connection=this.connection;
		if (connection!=null) {
			this.connection=null;
			this.channel=null;
			connection.close();
		}
	}
}
