package io.moderne.agent;

import com.sun.net.httpserver.HttpServer;

import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.llm.LlmConfiguration;
import io.moderne.agent.llm.LlmProvider;
import io.moderne.agent.packagemanagement.nuget.NugetConfiguration;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.mock.http.client.reactive.MockClientHttpRequest;
import org.springframework.mock.http.client.reactive.MockClientHttpResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

import static io.moderne.agent.AgentTest.url;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

class ToolConfigurationChecksTest {
    record Received(String method, String path, String authorization, String body) {
    }

    static final List<Received> received = new CopyOnWriteArrayList<>();
    static HttpServer server;
    static String serverUrl;

    /**
     * /secret and below answer 401, /missing 404, /broken 500, anything else 200.
     */
    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.add(new Received(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            int status = path.startsWith("/secret") ? 401 : Map.of("/missing", 404, "/broken", 500).getOrDefault(path, 200);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        serverUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void forget() {
        received.clear();
    }

    static GenericHttpToolConfiguration generic(String path, String username, String password, String bearerToken) {
        GenericHttpToolConfiguration tool = new GenericHttpToolConfiguration();
        tool.setUrl(url(serverUrl + path));
        tool.setUsername(username);
        tool.setPassword(password);
        tool.setBearerToken(bearerToken);
        return tool;
    }

    @Test
    void validateChecksThatTheHostResolves() {
        GenericHttpToolConfiguration resolvable = generic("/", null, null, null);
        resolvable.validate();
        assertThat(resolvable.isValid()).isTrue();

        GenericHttpToolConfiguration unresolvable = generic("/", null, null, null);
        unresolvable.setUrl(url("https://no-such-host.invalid/"));
        unresolvable.setValid(true);
        unresolvable.validate();
        assertThat(unresolvable.isValid()).isFalse();
    }

    @Test
    void anyAnswerButA401IsReachable() {
        WebClient.Builder webClient = WebClient.builder();
        assertThat(generic("/ok", null, null, null).checkConnectivity(null, webClient).block()).isTrue();
        assertThat(generic("/missing", null, null, null).checkConnectivity(null, webClient).block()).isTrue();
        assertThat(generic("/broken", null, null, null).checkConnectivity(null, webClient).block()).isTrue();
        assertThat(received).extracting(Received::method).containsOnly("HEAD");

        ConstraintValidatorContext context = mock(ConstraintValidatorContext.class, Answers.RETURNS_DEEP_STUBS);
        assertThat(generic("/secret", null, null, null).checkConnectivity(context, webClient).block()).isFalse();
        verify(context).disableDefaultConstraintViolation();
        verify(context).buildConstraintViolationWithTemplate(contains("Connection verification failed to call " + serverUrl + "/secret with Unauthorized"));

        assertThatThrownBy(() -> generic("/secret", null, null, null).checkConnectivity(null, webClient).block())
                .isInstanceOf(WebClientResponseException.Unauthorized.class);
    }

    @Test
    void authenticatedToolsSendTheirHeader() {
        WebClient.Builder webClient = WebClient.builder();
        NugetConfiguration nuget = new NugetConfiguration();
        nuget.setUrl(url(serverUrl + "/nuget"));
        nuget.setUsername("user");
        nuget.setPassword("secret");
        nuget.checkConnectivity(null, webClient).block();
        generic("/bearer", null, null, "token").checkConnectivity(null, webClient).block();
        generic("/both", "user", "secret", "token").checkConnectivity(null, webClient).block();
        generic("/basic", "user", "secret", null).checkConnectivity(null, webClient).block();
        generic("/none", "user", null, null).checkConnectivity(null, webClient).block();
        generic("/blank", "user", "secret", " ").checkConnectivity(null, webClient).block();

        assertThat(received).extracting(Received::authorization).containsExactly(
                "Basic dXNlcjpzZWNyZXQ=", "Bearer token", "Bearer token", "Basic dXNlcjpzZWNyZXQ=", null, "Basic dXNlcjpzZWNyZXQ=");
    }

    @Test
    void artifactoryPostsItsQuery() {
        ArtifactoryConfiguration artifactory = new ArtifactoryConfiguration();
        artifactory.setUrl(url(serverUrl + "/artifactory"));
        artifactory.setAstQueryFilters(List.of("\"name\":{\"$match\":\"*-ast.jar\"}"));
        artifactory.setUsername(" user ");
        artifactory.setPassword("secret ");
        assertThat(artifactory.checkConnectivity(null, WebClient.builder()).block()).isTrue();

        Received query = received.get(0);
        assertThat(query.method()).isEqualTo("POST");
        assertThat(query.path()).isEqualTo("/artifactory/api/search/aql");
        assertThat(query.authorization()).isEqualTo("Basic dXNlcjpzZWNyZXQ=");
        assertThat(query.body()).contains("\"name\":{\"$match\":\"*-ast.jar\"}").endsWith(".offset(0).limit(1)");

        artifactory.setUrl(url(serverUrl + "/secret"));
        ConstraintValidatorContext context = mock(ConstraintValidatorContext.class, Answers.RETURNS_DEEP_STUBS);
        assertThat(artifactory.checkConnectivity(context, WebClient.builder()).block()).isFalse();
        verify(context).buildConstraintViolationWithTemplate(contains("Artifactory connection verification errored with 401"));
    }

    @Test
    void llmProvidersSendTheirHeader() {
        List<MockClientHttpRequest> requests = new CopyOnWriteArrayList<>();
        ClientHttpConnector answersLocally = (method, uri, callback) -> {
            MockClientHttpRequest request = new MockClientHttpRequest(method, uri);
            requests.add(request);
            return callback.apply(request).thenReturn(new MockClientHttpResponse(
                    uri.getHost().contains("mistral") ? HttpStatus.UNAUTHORIZED : HttpStatus.OK));
        };
        WebClient.Builder webClient = WebClient.builder().clientConnector(answersLocally);

        for (LlmProvider provider : List.of(LlmProvider.OPEN_AI, LlmProvider.ANTHROPIC, LlmProvider.GEMINI)) {
            assertThat(new LlmConfiguration(provider, "key", false, null).checkConnectivity(null, webClient).block()).isTrue();
        }
        ConstraintValidatorContext context = mock(ConstraintValidatorContext.class, Answers.RETURNS_DEEP_STUBS);
        assertThat(new LlmConfiguration(LlmProvider.MISTRAL, "key", false, null).checkConnectivity(context, webClient).block()).isFalse();
        verify(context).buildConstraintViolationWithTemplate("Could not connect to LLM provider MISTRAL at URL https://api.mistral.ai/v1");

        assertThat(requests).extracting(request -> request.getURI().toString(),
                        request -> request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION), request -> request.getHeaders().getFirst("x-api-key"))
                .containsExactly(
                        org.assertj.core.groups.Tuple.tuple("https://api.openai.com/v1/chat/completions", "Bearer key", null),
                        org.assertj.core.groups.Tuple.tuple("https://api.anthropic.com/v1", null, "key"),
                        org.assertj.core.groups.Tuple.tuple("https://generativelanguage.googleapis.com/v1beta?key=key", null, "key"),
                        org.assertj.core.groups.Tuple.tuple("https://api.mistral.ai/v1/chat/completions", "Bearer key", null));
    }

    @Test
    void beanValidationGivesEachMessage() throws Exception {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

        assertThat(validator.validate(new GenericHttpToolConfiguration())).extracting(ConstraintViolation::getMessage)
                .containsExactly("URL must be provided");
        GenericHttpToolConfiguration noHost = generic("/", null, null, null);
        noHost.setUrl(URI.create("file:/tmp/tool").toURL());
        assertThat(validator.validate(noHost)).extracting(ConstraintViolation::getMessage)
                .containsExactly("Must be a valid URL with a host");
        assertThat(validator.validate(generic("/", "user", "secret", "token"))).extracting(ConstraintViolation::getMessage)
                .containsExactly("Only 1 authentication scheme is allowed. Configure either basic or bearer authentication.");
        assertThat(validator.validate(generic("/", "user", "secret", " "))).isEmpty();
        URL valid = url(serverUrl);
        assertThat(validator.validate(generic(valid.getPath(), null, null, "token"))).isEmpty();
    }
}
