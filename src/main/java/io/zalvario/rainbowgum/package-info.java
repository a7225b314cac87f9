@NonNullByDefault
package io.zalvario.rainbowgum;

import org.eclipse.jdt.annotation.NonNullByDefault;
