/*
 * Dagger module that builds the Gson instance from the injected set of TypeAdapterFactory bindings
 * and an exclusion strategy. Instant values go through InstantTypeAdapter as ISO-8601 text. The
 * other factories shown return null from create, so Gson uses its own adapters for those types.
 * The exclusion strategy shown skips no field and no class.
 */
package com.google.caliper.json;

import com.google.gson.*;
import com.google.gson.reflect.*;
import com.google.gson.stream.*;
import dagger.*;
import dagger.Module;
import java.io.*;
import java.time.*;
import java.util.*;
import javax.inject.*;

@Module
abstract class GsonModule {
  @Provides static TypeAdapterFactory provideTypeAdapterFactoryForInstant(InstantTypeAdapter adapter) {
    return new TypeAdapterFactory() {
      @Override @SuppressWarnings("unchecked")
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // nullSafe writes and reads JSON null for a null Instant, so the wrapped adapter never
        // sees null; any other type gets null, meaning this factory declines it.
        return type.getRawType() == Instant.class ? (TypeAdapter<T>) adapter.nullSafe() : null;
      }
    };
  }

  @Provides static Gson provideGson(Set<TypeAdapterFactory> factories, AnnotationExclusionStrategy exclusions) {
    var builder = new GsonBuilder().setExclusionStrategies(exclusions);
    factories.forEach(builder::registerTypeAdapterFactory);
    return builder.create();
  }
}

class ImmutableMapTypeAdapterFactory implements TypeAdapterFactory {
  @Inject ImmutableMapTypeAdapterFactory() {}
  @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) { return null; }
}

class ImmutableListTypeAdatperFactory extends ImmutableMapTypeAdapterFactory {
  @Inject ImmutableListTypeAdatperFactory() {}
}

class NaturallySortedMapTypeAdapterFactory extends ImmutableMapTypeAdapterFactory {
  @Inject NaturallySortedMapTypeAdapterFactory() {}
}

class ImmutableMultimapTypeAdapterFactory extends ImmutableMapTypeAdapterFactory {
  @Inject ImmutableMultimapTypeAdapterFactory() {}
}

class InstantTypeAdapter extends TypeAdapter<Instant> {
  @Inject InstantTypeAdapter() {}
  /**
   * Instant.toString produces ISO-8601 text, which Instant.parse reads back in read.
   */
  @Override public void write(JsonWriter out, Instant value) throws IOException { out.value(value.toString()); }
  @Override public Instant read(JsonReader in) throws IOException { return Instant.parse(in.nextString()); }
}

class AnnotationExclusionStrategy implements ExclusionStrategy {
  @Inject AnnotationExclusionStrategy() {}
  @Override public boolean shouldSkipField(FieldAttributes f) { return false; }
  @Override public boolean shouldSkipClass(Class<?> type) { return false; }
}
