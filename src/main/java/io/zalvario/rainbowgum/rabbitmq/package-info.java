@NonNullByDefault
package io.zalvario.rainbowgum.rabbitmq;

import org.eclipse.jdt.annotation.NonNullByDefault;
