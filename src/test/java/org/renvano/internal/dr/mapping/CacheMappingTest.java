/*
 * Checks that cache mappings parse from HOCON. Each case writes a cacheMapping list inside
 * dr-service-config, loads it with DrService.loadConfiguration as the service does, and builds
 * mappings keyed by cache name. A valid mapping maps fields to columns; one without fields, or
 * with two fields on one column, is refused.
 */
package org.renvano.internal.dr.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.internal.dr.DrService;

/** Tests {@link CacheMapping#fromConfig} on configuration loaded from HOCON. */
class CacheMappingTest {
    @TempDir
    Path dir;

    @Test
    void mapsCacheToTableAndFieldsToColumns() throws IOException {
        // Two field mappings for one cache give a single entry keyed person.
        Map<String, CacheMapping> mappings = fromConfig("{ cache = person, table = PERSON_TBL, fields = ["
                + "{ field = id, column = PERSON_ID }, { field = name, column = FULL_NAME } ] }");

        CacheMapping person = mappings.get("person");
        assertEquals(1, mappings.size());
        assertEquals("PERSON_TBL", person.tableName());
        assertEquals("PERSON_ID", person.columnName("id"));
        assertEquals("FULL_NAME", person.columnName("name"));
        // A field without a mapping yields null rather than an exception.
        assertNull(person.columnName("age"));
    }

    @Test
    void rejectsInvalidMappings() {
        // A mapping with no fields list is refused.
        assertThrows(CacheMappingException.class, () -> fromConfig("{ cache = person, table = PERSON_TBL }"));
        // Two fields mapped to the same column ID are refused.
        assertThrows(CacheMappingException.class, () -> fromConfig("{ cache = person, table = T, fields = ["
                + "{ field = id, column = ID }, { field = key, column = ID } ] }"));
    }

    private Map<String, CacheMapping> fromConfig(String cacheMapping) throws IOException {
        // Every call overwrites the same file in the test's directory.
        Path file = Files.writeString(dir.resolve("dr.conf"), "dr-service-config { cacheMapping = [" + cacheMapping + "] }");

        return CacheMapping.fromConfig(DrService.loadConfiguration(file).cacheMapping());
    }
}
