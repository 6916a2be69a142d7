/*
 * Integration tests that start the whole application on a random port and post multipart uploads
 * to /parquet/upload. One test writes a two-record Avro Parquet file and expects one JSON map per
 * record. The other posts empty, oversized and non-Parquet bytes and expects status 400 with an
 * exact message body.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ParquetFileControllerTest {
    @Autowired
    private TestRestTemplate rest;

    /**
     * Sends the file as a single multipart part named file and decodes the response body into the
     * given type.
     */
    private <T> ResponseEntity<T> upload(java.nio.file.Path file, Class<T> type) {
        return rest.postForEntity("/parquet/upload", MultiValueMap.fromSingleValue(Map.of("file", new FileSystemResource(file))), type);
    }

    @Test
    void answersOneMapPerRecord() throws Exception {
        // Balance is a string field tagged with a java-class property and defaulting to 12.50;
        // neither record sets it, so both records receive the default.
        Schema schema = SchemaBuilder.record("User").fields().requiredString("name").requiredInt("age").name("balance").type()
                .stringBuilder().prop("java-class", "java.math.BigDecimal").endString().stringDefault("12.50").endRecord();
        java.nio.file.Path file = Files.createTempDirectory("test").resolve("users.parquet");
        try (ParquetWriter<Object> writer = AvroParquetWriter.builder(new Path(file.toString())).withSchema(schema).build()) {
            writer.write(new GenericRecordBuilder(schema).set("name", "Ann").set("age", 30).build());
            writer.write(new GenericRecordBuilder(schema).set("name", "Bob").set("age", 41).build());
        }
        ResponseEntity<List> response = upload(file, List.class);
        assertEquals(200, response.getStatusCode().value());
        // Map equality ignores key order, but the list must keep the order the records were
        // written in.
        assertEquals(List.of(Map.of("name", "Ann", "age", 30, "balance", "12.50"), Map.of("name", "Bob", "age", 41, "balance", "12.50")), response.getBody());
    }

    @Test
    void rejectsEmptyTooLargeAndNonParquetFiles() throws Exception {
        Map<String, byte[]> cases = Map.of("File is empty", new byte[0],
                "File is too large", new byte[10 * 1024 * 1024 + 1],
                "解析Parquet文件失败", "not parquet".getBytes());
        for (Map.Entry<String, byte[]> entry : cases.entrySet()) {
            // Each case gets a fresh temp file, and its plain-text error body must equal the map
            // key exactly.
            ResponseEntity<String> response = upload(Files.write(Files.createTempFile("upload", ".bin"), entry.getValue()), String.class);
            assertEquals(400, response.getStatusCode().value());
            assertEquals(entry.getKey(), response.getBody());
        }
    }
}
