/*
 * Points the embedded Tomcat's document root at the managed files directory, so stored files are
 * served as static content. It also registers a servlet filter that adds Cache-Control headers to
 * image requests and passes every other request through unchanged.
 */
package de.braretix.storageserver;

import de.braretix.storageserver.service.FileManagementService;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;

/**
 * Configures Tomcat to use the managed data directory as document root.
 */
@Configuration
@ParametersAreNonnullByDefault
public class TomcatConfigurer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

  private final FileManagementService _fileManagementService;
  private static final int ONE_WEEK_IN_DAYS = 7;

  @Autowired
  public TomcatConfigurer(final FileManagementService fileManagementService) {
    _fileManagementService = fileManagementService;
  }

  @Override
  public void customize(final TomcatServletWebServerFactory factory) {
    // The service has already resolved this directory to an absolute, normalized path, and tries
    // to create it at construction.
    factory.setDocumentRoot(_fileManagementService.getFilesPath());
  }

  @Bean
  @Nonnull
  public Filter cacheControlFilter() {
    return (request, response, chain) -> {
      final HttpServletResponse httpResponse = (HttpServletResponse) response;
      final HttpServletRequest httpRequest = (HttpServletRequest) request;

      // Plain substring test: any URI containing "/images" anywhere qualifies, not only ones that
      // start with it.
      if (!httpRequest.getRequestURI().contains("/images")) {
        chain.doFilter(httpRequest, httpResponse);
        return;
      }

      // "default" may appear anywhere in the URI. For example, "/images/default/a.png" gets 3600
      // seconds, while "/images/a.png" gets 604800 seconds.
      final boolean isAppLogoOrDefaultImage =
          httpRequest.getRequestURI().contains("/customAppSwitcherLogo/")
              || httpRequest.getRequestURI().contains("default");
      final Duration cacheDuration = isAppLogoOrDefaultImage
          ? Duration.ofHours(1)
          : Duration.ofDays(ONE_WEEK_IN_DAYS);

      final String cacheControlValue = CacheControl.maxAge(cacheDuration)
          .cachePrivate()
          .noTransform()
          .mustRevalidate()
          .getHeaderValue();

      // Set before the chain runs, because headers added after the body is committed would not
      // reach the client.
      httpResponse.addHeader("Cache-Control", cacheControlValue);

      chain.doFilter(httpRequest, httpResponse);
    };
  }
}
