/*
 * Auto-configures a shared Jackson CBORMapper bean for binary encoding. The mapper ignores unknown
 * properties and unknown enum values. It binds constructors by parameter name. A small module
 * writes HttpMethod as its name string and reads it back from either a plain string or an object
 * that holds a name field.
 */
package io.moderne.agent.cbor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;

@AutoConfiguration
public class CBORMapperConfiguration {
    @Bean
    public static CBORMapper cborMapper() {
        CBORMapper mapper = new CBORMapper();
        // Unknown fields are skipped and unrecognized enum constants become null instead of
        // failing, so payloads with extra or newer values still deserialize.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
                .registerModule(new ParameterNamesModule())
                .registerModule(new HttpMethodModule());
        return mapper;
    }

    static class HttpMethodModule extends SimpleModule {
        public HttpMethodModule() {
            addSerializer(HttpMethod.class, new HttpMethodSerializer());
            addDeserializer(HttpMethod.class, new HttpMethodDeserializer());
        }
    }

    private static class HttpMethodSerializer extends JsonSerializer<HttpMethod> {
        @Override
        public void serialize(HttpMethod httpMethod, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            // Writes only the method name, so GET is encoded as the text string "GET".
            jsonGenerator.writeString(httpMethod.name());
        }
    }

    private static class HttpMethodDeserializer extends JsonDeserializer<HttpMethod> {

        @Override
        public HttpMethod deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            // we need the 'stringified' name of the HTTP method if 'name' is present on a HttpMethod object
            JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            // Accepts both shapes: a bare string such as "POST", as written by the serializer
            // above, or an object such as {"name":"POST"}.
            if (node.isTextual()) {
                return HttpMethod.valueOf(node.asText());
            } else {
                // An object with no name field makes get return null, so the call on it throws a
                // NullPointerException.
                return HttpMethod.valueOf(node.get("name").asText());
            }
        }
    }
}
