/*
 * Checks that the CBOR mapper from CBORMapperConfiguration round-trips the proxy request and
 * response metas. It also checks that the mapper reads a method given as an object, ignores
 * unknown fields, turns an unknown status into null, and reads the bytes of a package install
 * result as a download command. Each test writes values to CBOR bytes and reads them back with the
 * same mapper, so both sides use one encoding.
 */
package io.moderne.agent.cbor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.moderne.agent.httptools.ProxyRequestMeta;
import io.moderne.agent.httptools.ProxyResponseMeta;
import io.moderne.agent.packagemanagement.PackageDownloadCommand;
import io.moderne.agent.packagemanagement.PackageInstallToZipResult;

import java.net.URI;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

class CBORMapperConfigurationTest {
    ObjectMapper mapper = CBORMapperConfiguration.cborMapper();

    @Test
    void carriesTheTunnelMetas() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.ACCEPT, "text/plain");
        ProxyRequestMeta request = new ProxyRequestMeta(HttpMethod.POST, URI.create("http://localhost:8080/x?q=1"), headers);
        byte[] requestBytes = mapper.writeValueAsBytes(request);
        // Reading the raw tree shows that the method is written as the plain text POST, not as an
        // object, while the typed read must equal the original record.
        assertThat(mapper.readTree(requestBytes).get("method").asText()).isEqualTo("POST");
        assertThat(mapper.readValue(requestBytes, ProxyRequestMeta.class)).isEqualTo(request);

        ProxyResponseMeta response = new ProxyResponseMeta(HttpStatus.CREATED, headers);
        assertThat(mapper.readValue(mapper.writeValueAsBytes(response), ProxyResponseMeta.class)).isEqualTo(response);
    }

    @Test
    void readsAMethodObjectAndToleratesWhatItDoesNotKnow() throws Exception {
        ObjectNode request = mapper.createObjectNode();
        // Here the method comes as an object with a name field, and the extra unknown field must
        // not make the read fail.
        request.putObject("method").put("name", "PATCH");
        request.put("uri", "http://localhost/x");
        request.put("unknown", true);
        assertThat(mapper.readValue(mapper.writeValueAsBytes(request), ProxyRequestMeta.class).method())
                .isEqualTo(HttpMethod.PATCH);

        ObjectNode response = mapper.createObjectNode();
        // A status name that matches no HttpStatus must read as null rather than fail.
        response.put("status", "NO_SUCH_STATUS");
        response.putObject("headers").putArray("X-Test").add("a");
        ProxyResponseMeta meta = mapper.readValue(mapper.writeValueAsBytes(response), ProxyResponseMeta.class);
        assertThat(meta.status()).isNull();
        // Header lookup ignores case: the header written as X-Test is found as x-test.
        assertThat(meta.headers().getFirst("x-test")).isEqualTo("a");
    }

    @Test
    void readsADownloadCommandAsAnInstallResult() throws Exception {
        PackageInstallToZipResult result = new PackageInstallToZipResult("Recipes", "1.0.0",
                "https://nuget.example.com/v3/index.json", UUID.randomUUID());
        // The bytes written for an install result are read as a download command, and the test
        // requires the two to be equal.
        assertThat(mapper.readValue(mapper.writeValueAsBytes(result), PackageDownloadCommand.class)).isEqualTo(result);
    }
}
