/*
 * Accepts a multipart Parquet upload, copies it to a temporary file so the Avro Parquet reader can
 * open it by path, and turns every row into a map from field name to value. The rows come back as
 * a list in the response body, and the temp file is deleted whether reading succeeds or fails.
 */
package org.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/parquet")
public class ParquetFileController {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; a file of exactly this size still passes the strict
     * greater-than check.
     */
    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

    @PostMapping(value = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> uploadAndParse(@RequestPart("file") MultipartFile file) throws IOException {
        // Both checks run before any temp file exists, so a rejection here needs no cleanup.
        if (file.isEmpty()) return ResponseEntity.badRequest().body("File is empty");
        if (file.getSize() > MAX_FILE_SIZE) return ResponseEntity.badRequest().body("File is too large");

        File tmp = File.createTempFile("upload-", ".parquet");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(file.getBytes());
        }catch (IOException e){
            // Remove the partly written file before failing the request.
            tmp.delete();
            throw new RuntimeException(e);
        }

        List<Map<String, Object>> result = new ArrayList<>();
        Path path = new Path(tmp.getAbsolutePath());
        try (ParquetReader<GenericData.Record> reader = AvroParquetReader.<GenericData.Record>builder(path)
                .withDataModel(GenericData.get())
                .disableCompatibility()
                .build()) {
            GenericData.Record record;
            // read() returns null after the last row; all rows are held in memory until the
            // response is built.
            while ((record = reader.read()) != null) {
                // HashMap does not keep the schema's field order, and values stay as the record's
                // own Avro objects.
                Map<String, Object> recordMap = new HashMap<>();
                for (Schema.Field field : record.getSchema().getFields()) {
                    String fieldName = field.name();
                    recordMap.put(fieldName, record.get(fieldName));
                }
                result.add(recordMap);
            }
        }catch (Exception e){
            // Any read failure, including a non-Parquet upload, becomes a 400 response after the
            // file is removed.
            tmp.delete();
            return ResponseEntity.badRequest().body("解析Parquet文件失败");
        }

        tmp.delete();
        return ResponseEntity.ok(result);

    }
}
