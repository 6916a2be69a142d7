/*
 * Boots the Spring application and adjusts how Jackson writes Avro text values.
 */
package org.example;

import com.fasterxml.jackson.annotation.JsonValue;
import org.apache.avro.util.Utf8;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.jackson.JsonMixin;

@SpringBootApplication
public class Application {
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * Jackson serializes each Utf8 as its toString value, which is a plain JSON string.
     */
    @JsonMixin(Utf8.class)
    interface Utf8AsText {
        @JsonValue
        String toString();
    }
}
