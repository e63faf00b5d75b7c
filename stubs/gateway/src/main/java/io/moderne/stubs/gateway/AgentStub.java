/*
 * Stand-in for the agents behind the gateway: it does an agent's work for the routes the library
 * calls, from the agent's entry in the agents file. It is not the real agent.
 */
package io.moderne.stubs.gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.HttpStatus;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

class AgentStub {
    private static final int FRAME_SIZE = 64 * 1024;

    /**
     * Headers that the JDK's HTTP client sets itself and refuses to be given.
     */
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    private final ObjectMapper cbor;
    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final Map<UUID, Path> downloads = new ConcurrentHashMap<>();

    AgentStub(ObjectMapper cbor) {
        this.cbor = cbor;
    }

    /**
     * The answer of an agent to a route, given the data frames that came with the request.
     */
    Flux<byte[]> handle(JsonNode agent, String route, Flux<byte[]> data) {
        return switch (route) {
            case "/proxy", "/maven" -> data.collectList().flatMapMany(this::proxy);
            case "/nuget/install" -> data.next().map(command -> install(agent, command)).flux();
            case "/nuget/download" -> data.next().flatMapMany(this::download);
            default -> Flux.error(new IllegalArgumentException("Unknown route " + route));
        };
    }

    /**
     * The first frame is the request meta, the rest its body. Answers a response-meta frame, then
     * the body frames.
     */
    private Flux<byte[]> proxy(List<byte[]> frames) {
        try {
            JsonNode meta = cbor.readTree(frames.get(0));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] frame : frames.subList(1, frames.size())) {
                body.write(frame);
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(meta.path("uri").asText()))
                    .method(meta.path("method").asText(), body.size() == 0 ?
                            HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
            meta.path("headers").fields().forEachRemaining(header -> {
                if (!RESTRICTED_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) {
                    header.getValue().forEach(value -> request.header(header.getKey(), value.asText()));
                }
            });
            return Mono.fromFuture(() -> httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()))
                    .flatMapMany(response -> Flux.concat(Mono.fromCallable(() -> responseMeta(response)), frames(response.body())));
        } catch (IOException e) {
            return Flux.error(e);
        }
    }

    private byte[] responseMeta(HttpResponse<?> response) throws IOException {
        ObjectNode meta = cbor.createObjectNode();
        HttpStatus status = HttpStatus.resolve(response.statusCode());
        meta.put("status", status == null ? String.valueOf(response.statusCode()) : status.name());
        ObjectNode headers = meta.putObject("headers");
        response.headers().map().forEach((name, values) -> values.forEach(headers.withArray(name)::add));
        return cbor.writeValueAsBytes(meta);
    }

    private static Flux<byte[]> frames(byte[] body) {
        return Flux.range(0, (body.length + FRAME_SIZE - 1) / FRAME_SIZE)
                .map(i -> Arrays.copyOfRange(body, i * FRAME_SIZE, Math.min(body.length, (i + 1) * FRAME_SIZE)));
    }

    /**
     * Zips the package's folder, <id>/<version>, from the local repository of one of the agent's
     * NuGet configurations, and answers the result that names the zip for download.
     */
    private byte[] install(JsonNode agent, byte[] command) {
        try {
            JsonNode installCommand = cbor.readTree(command);
            String packageName = installCommand.path("packageName").asText();
            String version = installCommand.path("version").asText();
            for (JsonNode nuget : agent.path("nugetConfigurations")) {
                Path repository = nuget.hasNonNull("localRepository") ? Path.of(nuget.get("localRepository").asText()) :
                        Path.of(System.getProperty("user.home")).resolve(".moderne-nuget");
                Path packageFolder = repository.resolve(packageName.toLowerCase(Locale.ROOT)).resolve(version.toLowerCase(Locale.ROOT));
                if (Files.isDirectory(packageFolder)) {
                    UUID downloadId = UUID.randomUUID();
                    downloads.put(downloadId, zip(repository, packageFolder));
                    ObjectNode result = cbor.createObjectNode();
                    result.put("packageName", packageName);
                    result.put("version", version);
                    result.put("indexUrl", nuget.path("url").asText());
                    result.put("downloadId", downloadId.toString());
                    return cbor.writeValueAsBytes(result);
                }
            }
            throw new IllegalStateException("Package " + packageName + " " + version + " is not on agent " + agent.path("id").asText());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path zip(Path repository, Path packageFolder) throws IOException {
        Path zip = Files.createTempFile("nuget-package", ".zip");
        try (OutputStream out = Files.newOutputStream(zip);
             ZipOutputStream zipOut = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(packageFolder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zipOut.putNextEntry(new ZipEntry(repository.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Streams the zip that an install named by its download id.
     */
    private Flux<byte[]> download(byte[] command) {
        try {
            JsonNode downloadId = cbor.readTree(command).path("downloadId");
            UUID id;
            if (downloadId.isBinary()) {
                ByteBuffer bytes = ByteBuffer.wrap(downloadId.binaryValue());
                id = new UUID(bytes.getLong(), bytes.getLong());
            } else {
                id = UUID.fromString(downloadId.asText());
            }
            Path zip = downloads.get(id);
            if (zip == null) {
                return Flux.error(new IllegalArgumentException("Unknown download " + id));
            }
            return Flux.using(() -> Files.newInputStream(zip), AgentStub::read).subscribeOn(Schedulers.boundedElastic());
        } catch (IOException e) {
            return Flux.error(e);
        }
    }

    private static Flux<byte[]> read(InputStream in) {
        return Flux.generate(sink -> {
            try {
                byte[] frame = in.readNBytes(FRAME_SIZE);
                if (frame.length == 0) {
                    sink.complete();
                } else {
                    sink.next(frame);
                }
            } catch (IOException e) {
                sink.error(e);
            }
        });
    }
}
