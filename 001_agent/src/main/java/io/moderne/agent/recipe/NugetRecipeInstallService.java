package io.moderne.agent.recipe;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.Agent;
import io.moderne.agent.AgentRouter;
import io.moderne.agent.exception.NoAgentsException;
import io.moderne.agent.packagemanagement.PackageInstallCommand;
import io.moderne.agent.packagemanagement.PackageInstallToZipResult;
import io.moderne.common.auditlog.ActionType;
import io.moderne.common.auditlog.AuditLog;
import io.moderne.metrics.ReactorMetrics;
import io.rsocket.exceptions.ConnectionErrorException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.TcpUtils;
import org.openrewrite.remote.csharp.DotNetRemotingServerEngine;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Slf4j

public class NugetRecipeInstallService {
    /**
     * Static, so every instance shares these two threads for download work.
     */
    private static final Scheduler DOWNLOAD_SCHEDULER = Schedulers.newParallel("dotnet-download", 2);
    private static final String MODERNE_USER = "Moderne";
    private static final String DOTNET = "nuget.recipe.install";

    private final DistributionSummary packageDownloadSize = DistributionSummary.builder("moderne.agent.nuget.install.download.size")
            .baseUnit("bytes")
            .register(Metrics.globalRegistry);

    private final AgentRouter agentRouter;
    private final AuditLog auditLog;

    @Getter
    private final Path nugetOutputPath;

    private final Path dotnetInstallPath;

    /**
     * Both working directories under ~/.moderne/dotnet are created up front. A failure surfaces as
     * an IOException from the constructor.
     */
    public NugetRecipeInstallService(AgentRouter agentRouter, AuditLog auditLog) throws IOException {
        this.agentRouter = agentRouter;
        this.auditLog = auditLog;

        this.nugetOutputPath = Paths.get(System.getProperty("user.home")).resolve(".moderne").resolve("dotnet").resolve("nuget");
        this.dotnetInstallPath = Paths.get(System.getProperty("user.home")).resolve(".moderne").resolve("dotnet").resolve("server");

        if (Files.notExists(this.nugetOutputPath)) {
            Files.createDirectories(this.nugetOutputPath);
        }
        if (Files.notExists(this.dotnetInstallPath)) {
            Files.createDirectories(this.dotnetInstallPath);
        }
    }

    public Mono<InstallableRemotingRecipe> resolve(String packageId, String packageVersion) {
        // The folder is recreated if it was removed after construction. mkdir creates only the
        // last segment, so the assert fails when a parent is missing too.
        if (!Files.exists(nugetOutputPath)) {
            Assert.isTrue(nugetOutputPath.toFile().mkdir(), "Could not create directory: " + nugetOutputPath);
        }

        // Each call builds a new engine on a freshly chosen free port.
        Supplier<DotNetRemotingServerEngine> remotingServerEngineSupplier = () -> DotNetRemotingServerEngine.create(DotNetRemotingServerEngine.Config.builder()
                .extractedDotnetBinaryDir(dotnetInstallPath)
                .port(TcpUtils.findAvailableTcpPortInternal())
                .nugetPackagesFolder(nugetOutputPath.toAbsolutePath().toString())
                .build());

        // installAndDownload completes empty when no agent has nuget configurations or every agent
        // failed. Only then does the fallback run, passing true instead of false as the fourth
        // resolve argument.
        return installAndDownload(packageId, packageVersion)
                .flatMap(ignored -> Mono.fromCallable(() -> RemoteRecipeResolver.resolve(packageId, packageVersion, List.of(), false, remotingServerEngineSupplier)))
                .switchIfEmpty(agentRouter.agents(a ->
                                a.getRecipeConfiguration() == null ||
                                        a.getRecipeConfiguration().getUseOnlyConfigured() != Boolean.TRUE)
                        .next()
                        .handle((ignored, sink) -> {
                                    log.debug("Dit not find any nuget configurations. Falling back to install from local and default repositories");
                                    try {
                                        sink.next(RemoteRecipeResolver.resolve(packageId, packageVersion, List.of(), true, remotingServerEngineSupplier));
                                    } catch (Exception e) {
                                        sink.error(e);
                                    }
                                }
                        )
                        .onErrorMap(NoAgentsException.class, err -> new IllegalStateException("Unable to install package %s. No nuget configured and fallback not allowed.".formatted(packageId)))
                );
    }

    /**
     * Agents are tried one at a time in order. A failure is logged and skipped, and next() takes
     * the first success and cancels the rest. Emits true once the zip is extracted. The single
     * timer sample spans every attempt, so a success recorded on the third agent includes the time
     * spent on the first two.
     */
    private Mono<Boolean> installAndDownload(String packageId, String packageVersion) {
        Timer.Sample sample = Timer.start();
        PackageInstallCommand packageInstallCommand = new PackageInstallCommand(packageId, packageVersion);
        return Mono.just(packageInstallCommand)
                .doOnNext(cmd -> log.debug("Start installing package {}", cmd.packageName()))
                .flatMap(command -> agentRouter.agents(a -> !CollectionUtils.isEmpty(a.getNugetConfigurations()))
                        .publishOn(Schedulers.boundedElastic())
                        .doOnNext(agent -> log.debug("Trying to install package {} on agent {}.", command.packageName(), agent.getId()))
                        .concatMap(agent -> requestInstallToZip(agent, command)
                                .doOnError(err -> recordInstallResult(sample, false, agent))
                        )
                        .onErrorContinue((throwable, o) -> log.debug("Could not install package {} on agent. Cause: {}.", command.packageName(), throwable.getMessage()))
                        .next()
                        .doOnNext(result -> recordInstallResult(sample, true, result.agent()))
                )
                .onErrorMap(isNoKeepAliveAcksException(), t -> new ConnectionErrorException("Timeout during install of nuget package.", t))
                .flatMap(resultForAgent -> download(resultForAgent)
                        .publishOn(Schedulers.boundedElastic())
                        .doOnNext(zipFile -> unzip(zipFile, nugetOutputPath))
                        .doOnError(err -> log.error("Unable to download and install nuget package {} from zip.", packageInstallCommand.packageName(), err))
                )
                .onErrorMap(isNoKeepAliveAcksException(),
                        t -> new ConnectionErrorException("Timeout during download of nuget package.", t))

                .onErrorResume(NoAgentsException.class, err -> Mono.empty())
                .map(result -> true)
                .doOnNext(result -> log.debug("Successfully installed package {}:{}.", packageId, packageVersion))
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Each install request is audited and given ten minutes to return before failing with a
     * TimeoutException.
     */
    private Mono<ResultForAgent> requestInstallToZip(Agent agent, PackageInstallCommand packageInstallCommand) {
        return Mono.just(packageInstallCommand)
                .flatMap(installCommand -> auditLog.log(MODERNE_USER, DOTNET, "nuget.package.install.and.zip", ActionType.Create,
                        "Nuget install and zip package ${package} on agent ${agentId}.",
                        logSupport -> Mono.just(agent)
                                .doOnSubscribe(s -> {
                                    logSupport.addArgument("package", installCommand.packageName());
                                    logSupport.addArgument("agentId", agent.getId().toString());
                                    log.debug("Installing {}", installCommand.packageName());
                                })
                                .flatMap(a -> agentRouter.<PackageInstallCommand, PackageInstallToZipResult>retrieveMono(
                                                agent, "/nuget/install", installCommand, PackageInstallToZipResult.class)
                                        .timeout(Duration.ofMinutes(10))
                                        .doOnError(TimeoutException.class, t -> log.error("Timed out installing nuget to zip for package {}", installCommand.packageName()))
                                )
                                .publishOn(Schedulers.boundedElastic())
                                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.agent.nuget.install.to.zip")))
                )
                )
                .doOnSuccess(path -> log.debug("Completed installing {} remotely. It's ready to download.", packageInstallCommand.packageName()))
                .doOnError(err -> log.error("Unable to install {}", packageInstallCommand.packageName(), err))
                .map(result -> new ResultForAgent(agent, result));
    }

    /**
     * The download must hit the agent that built the zip, which is why the result travels with its
     * agent. The Flux is only assembled here; saveZip subscribes to it.
     */
    private Mono<Path> download(ResultForAgent resultForAgent) {
        return Mono.just(resultForAgent.result())
                .publishOn(DOWNLOAD_SCHEDULER)
                .flatMap(installResult -> auditLog.log(MODERNE_USER, DOTNET, "nuget.package.download.zip", ActionType.Read,
                        "Download zip for package ${package} from agent ${agentId} and index ${indexUrl}. ",
                        logSupport -> Mono.just(resultForAgent.agent())
                                .doOnSubscribe(s -> {
                                    logSupport.addArgument("package", installResult.packageName());
                                    // The audit entry reads "Unknown" when the result has no index
                                    // URL.
                                    logSupport.addArgument("indexUrl", Objects.requireNonNullElse(installResult.indexUrl(), "Unknown"));
                                    logSupport.addArgument("agentId", resultForAgent.agent().getId().toString());
                                    log.debug("Downloading {} [{}]", installResult.packageName(), installResult.downloadId());
                                })
                                .map(a -> {
                                    // The counter is atomic because buffers may arrive on
                                    // different threads. The size is recorded only on normal
                                    // completion, not on error or cancel.
                                    AtomicInteger downloadSize = new AtomicInteger();
                                    Flux<DataBuffer> download = agentRouter.<PackageInstallToZipResult, DataBuffer>retrieveFlux(
                                            a, "/nuget/download", installResult, DataBuffer.class)
                                            .doOnNext(dataBuffer -> downloadSize.addAndGet(dataBuffer.readableByteCount()))
                                            .timeout(Duration.ofMinutes(10))
                                            .doOnError(TimeoutException.class, t -> log.error("Timed out downloading nuget installed package {}", installResult.packageName()))
                                            .doOnComplete(() -> packageDownloadSize.record(downloadSize.get()))
                                            .doOnDiscard(DataBuffer.class, DataBufferUtils::release); // or it may leak if not consumed fully
                                    return download;
                                })
                                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.recipe.install.nuget.install.download")))
                                .publishOn(Schedulers.boundedElastic())
                                .flatMap(download -> saveZip(installResult, download))
                                .subscribeOn(DOWNLOAD_SCHEDULER)
                                .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.recipe.install.nuget.install.download.and.store")))
                        )
                )
                .doOnSuccess(path -> log.debug("Completed downloading {} [{}]", resultForAgent.result().packageName(), resultForAgent.result().downloadId()))
                .doOnError(err -> log.error("Unable to download {} [{}]", resultForAgent.result().packageName(), resultForAgent.result().downloadId(), err));
    }

    /**
     * Writes to a temp file in nugetOutputPath, named with the package name as prefix. Each buffer
     * is released once written, and Flux.using closes the stream on completion, error or cancel.
     */
    private Mono<Path> saveZip(PackageInstallToZipResult installToZipResult, Flux<DataBuffer> data) {
        return Mono.fromCallable(() -> {
                    try {
                        return Files.createTempFile(nugetOutputPath, installToZipResult.packageName(), ".zip");
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                })
                .flatMap(zipPath -> Flux.using(
                                () -> {
                                    Path parentPath = zipPath.getParent();
                                    if (Files.notExists(parentPath)) {
                                        Files.createDirectories(parentPath);
                                    }
                                    return Files.newOutputStream(zipPath);
                                },
                                os -> DataBufferUtils
                                        .write(data, os)
                                        .map(DataBufferUtils::release),
                                os -> {
                                    try {
                                        os.close();
                                    } catch (IOException e) {
                                        throw new UncheckedIOException(e);
                                    }
                                })
                        .doOnTerminate(() -> {
                            try {
                                // This runs on error as well as success, so a transfer that wrote
                                // nothing leaves no file behind and ends with "Zip is empty.".
                                if (Files.size(zipPath) == 0) {
                                    Files.delete(zipPath);
                                    throw new IllegalStateException("Zip is empty.");
                                }
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        })
                        .subscribeOn(Schedulers.boundedElastic())
                        .then()
                        .thenReturn(zipPath));
    }

    /**
     * One timer per agent and outcome. A null agent is tagged "none".
     */
    private static void recordInstallResult(Timer.Sample sample, boolean success, @Nullable Agent agent) {
        Timer timer = Timer.builder("moderne.recipe.install.nuget.install")
                .tag("agent", agent == null ? "none" : agent.getId().toString())
                .tag("outcome", success ? "success" : "failure")
                .register(Metrics.globalRegistry);

        sample.stop(timer);
    }

    /**
     * A direct ConnectionErrorException always matches. A wrapped one matches only when the outer
     * message contains "No keep-alive acks".
     */
    private static Predicate<Throwable> isNoKeepAliveAcksException() {
        return t -> t instanceof ConnectionErrorException ||
                (t.getCause() instanceof ConnectionErrorException && t.getMessage().contains("No keep-alive acks"));
    }

    /**
     * Existing files are overwritten. An entry that would land outside destination stops
     * extraction with "Bad zip entry", wrapped in UncheckedIOException, and entries already
     * written stay on disk.
     */
    public static void unzip(Path zipFile, Path destination) {
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Resolve the target path and ensure it stays within the destination directory
                Path targetPath = destination.resolve(zipEntry.getName());
                // Normalizing removes ".." segments before the check. startsWith compares whole
                // path components, so "nuget2" does not pass as inside "nuget".
                if (!targetPath.normalize().startsWith(destination.normalize())) {
                    throw new IOException("Bad zip entry");
                }

                // Create directories if necessary
                Path parentDir = targetPath.getParent();
                Files.createDirectories(parentDir);

                // Copy the contents of the zip entry to the target file
                Files.copy(zipInputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private record ResultForAgent(Agent agent, PackageInstallToZipResult result) {
    }
}
