/*
 * Builds and reads the runner's merged string settings. The module loads the bundled defaults,
 * then the user's config.properties from the caliper directory, then the -C command-line
 * properties, each layer overriding the one before. It sets up logging before reading any of them.
 * CaliperConfig then answers lookups: single keys, the option subset under a prefix, and creation
 * of an implementation chosen by a prefix's class property.
 */
package com.google.caliper.runner.config;

import com.google.caliper.model.*;
import com.google.caliper.runner.options.*;
import com.google.caliper.util.*;
import com.google.common.collect.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.util.*;
import java.util.logging.*;
import javax.inject.*;

public record CaliperConfig(ImmutableMap<String, String> properties) {
  public String get(String key) { return properties.get(key); }

  /**
   * Strips the prefix and the nine-character ".options." segment, so prefix "instrument.runtime"
   * turns key "instrument.runtime.options.warmup" into "warmup"; keys outside the prefix are
   * dropped.
   */
  public ImmutableMap<String, String> options(String prefix) {
    var options = ImmutableMap.<String, String>builder();
    properties.forEach((key, value) -> {
      if (key.startsWith(prefix + ".options.")) { options.put(key.substring(prefix.length() + 9), value); }
    });
    return options.build();
  }

  /**
   * Matches the fully qualified class name stored under prefix + ".class" against the keys of the
   * provider map and builds that one; a missing or unmatched name ends in a UserException.
   */
  public <T> T create(String prefix, Map<Class<? extends T>, Provider<T>> providers) {
    var type = properties.get(prefix + ".class");
    for (var entry : providers.entrySet()) {
      if (entry.getKey().getName().equals(type)) { return entry.getValue().get(); }
    }
    throw new UserException("Unknown " + prefix + ": " + prefix + ".class is " + type);
  }
}

@Module
abstract class CaliperConfigModule {
  /**
   * Later loads replace earlier keys, so a user file value beats a bundled default and a -C value
   * beats both.
   */
  @Provides static CaliperConfig caliperConfig(CaliperOptions options, LoggingConfigLoader loader) {
    var properties = new Properties();
    var file = new File(options.caliperDirectory(), "config.properties");
    try (InputStream defaults = CaliperConfig.class.getResourceAsStream("default-config.properties");
        var user = file.exists() ? new FileInputStream(file) : InputStream.nullInputStream()) {
      // Logging is configured before the properties are read, from inside the same try, so its
      // IOException is also wrapped as unchecked.
      loader.loadLoggingConfig();
      properties.load(defaults);
      properties.load(user);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    properties.putAll(options.configProperties());
    return new CaliperConfig(Maps.fromProperties(properties));
  }
  @Provides static LogManager provideLogManager() { return LogManager.getLogManager(); }
}

/**
 * Either applies the user's logging.properties, or replaces all root handlers with one file
 * handler writing to log/<run id>.log under the caliper directory.
 */
class LoggingConfigLoader {
  private final File directory;
  private final LogManager logManager;
  private final Run run;
  @Inject LoggingConfigLoader(File directory, LogManager logManager, Run run) {
    this.directory = directory; this.logManager = logManager; this.run = run;
  }

  void loadLoggingConfig() throws IOException {
    var file = new File(directory, "logging.properties");
    if (file.exists()) {
      try (var in = new FileInputStream(file)) { logManager.readConfiguration(in); }
      return;
    }
    new File(directory, "log").mkdirs();
    var handler = new FileHandler(new File(directory, "log/" + run.id() + ".log").getPath());
    handler.setFormatter(new SimpleFormatter());
    // The reset drops any handlers already installed before the file handler is attached, so
    // runner log records go only to the run's log file.
    logManager.reset();
    logManager.getLogger("").addHandler(handler);
  }
}
