/*
 * Provides the system-default-zone clock as a bean, so code that needs the current time gets it by
 * injection.
 */
package de.braretix.storageserver.config;

import java.time.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class ClockConfiguration {
  @Bean
  @Nonnull
  public Clock createClock() {
    return Clock.systemDefaultZone();
  }
}
