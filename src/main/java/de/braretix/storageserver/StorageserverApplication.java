/*
 * Starts the Spring Boot application. It scans the config package for configuration-properties
 * classes and leaves out the composite meter registry auto-configuration.
 */
package de.braretix.storageserver;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

@SpringBootApplication(exclude = CompositeMeterRegistryAutoConfiguration.class)
@ConfigurationPropertiesScan("de.braretix.storageserver.config")
@ParametersAreNonnullByDefault
public class StorageserverApplication {
  public static void main(final String[] args) {
    // Hands the command-line arguments to Spring, which builds the context and starts the embedded
    // web server.
    SpringApplication.run(StorageserverApplication.class, args);
  }
}
