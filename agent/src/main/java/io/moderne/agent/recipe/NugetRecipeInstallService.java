/*
 * Resolves a NuGet recipe package by having agents install it and return it as a zip, then loading
 * it from a local folder. resolve runs installAndDownload, which tries agents with NuGet
 * configurations in turn via requestInstallToZip, streams the first success through download and
 * saveZip into nugetOutputPath, and unzips it there. That folder is the only package source handed
 * to RemoteRecipeResolver. When that stage completes empty, resolution falls back to default
 * remote repositories if some agent allows it. Install and download calls are audit-logged and
 * timed.
 */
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
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.csharp.remote.DotNetRemotingServerEngine;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.PackageSource;
import org.openrewrite.remote.TcpUtils;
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
     * Static, so every instance shares these two threads; download publishes and subscribes on it,
     * bounding how many downloads are driven at once.
     */
    private static final Scheduler DOWNLOAD_SCHEDULER = Schedulers.newParallel("dotnet-download", 2);
    /**
     * Passed as the first two arguments of every auditLog.log call in this class.
     */
    private static final String MODERNE_USER = "Moderne";
    private static final String DOTNET = "nuget.recipe.install";

    /**
     * Records the summed readable bytes of each download stream that completes; failed or
     * timed-out streams record nothing.
     */
    private final DistributionSummary packageDownloadSize = DistributionSummary.builder("moderne.agent.nuget.install.download.size")
        .baseUnit("bytes")
        .register(Metrics.globalRegistry);

    /**
     * Agents are responsible for installing packages from local or remote repositories.
     */
    private final AgentRouter agentRouter;
    private final AuditLog auditLog;

    /**
     * This is where the zips downloaded from agents to this server are stored.
     */
    @Getter
    private final Path nugetOutputPath;
    /**
     * This is where the dotnet server installation is stored.
     */
    private final Path dotnetInstallPath;

    /**
     * Creates both folders under the user's home .moderne/dotnet directory up front; an
     * IOException here aborts construction.
     */
    public NugetRecipeInstallService(AgentRouter agentRouter, AuditLog auditLog) throws IOException {
        this.agentRouter = agentRouter;
        this.auditLog = auditLog;
        this.nugetOutputPath = Path.of(System.getProperty("user.home")).resolve(".moderne").resolve("dotnet").resolve("nuget");
        this.dotnetInstallPath = Path.of(System.getProperty("user.home")).resolve(".moderne").resolve("dotnet").resolve("server");
        if (Files.notExists(nugetOutputPath)) {
            Files.createDirectories(nugetOutputPath);
        }
        if (Files.notExists(dotnetInstallPath)) {
            Files.createDirectories(dotnetInstallPath);
        }
    }

    @SneakyThrows
    public Mono<InstallableRemotingRecipe> resolve(String packageId, String packageVersion) {
        // Make sure the download path is available before resolving the dependency
        if (!Files.exists(nugetOutputPath)) {
            // The folder may have been removed since construction; mkdir creates only the last
            // path element, so if .moderne/dotnet is gone too the assertion fails with
            // IllegalArgumentException.
            Assert.isTrue(nugetOutputPath.toFile().mkdir(), "Could not create directory: " + nugetOutputPath);
        }
        // Each get() builds a fresh engine on a newly found free TCP port, reading packages from
        // nugetOutputPath; RemoteRecipeResolver calls it once to start a server and hands the
        // supplier on to RemotingRecipeManager.
        Supplier<DotNetRemotingServerEngine> remotingServerEngineSupplier = () -> DotNetRemotingServerEngine.create(
            DotNetRemotingServerEngine.Config.builder()
                .extractedDotnetBinaryDir(dotnetInstallPath)
                .port(TcpUtils.findAvailableTcpPortInternal())
                .nugetPackagesFolder(nugetOutputPath.toAbsolutePath().toString())
                .build()
        );

        // Only the local nuget output folder is used as a package source
        List<PackageSource> packageSources = List.of(new PackageSource(nugetOutputPath.toAbsolutePath().toUri().toURL(), null, null, false));
        // A successful install leaves the package in the local folder, so resolution uses only
        // that source with default repositories off. If the install stage is empty, the first
        // agent with no recipe configuration or with useOnlyConfigured not TRUE triggers one
        // fallback resolve with defaults on; a NoAgentsException there becomes
        // IllegalStateException, and if the agent stream just completes empty the result is empty.
        return this.installAndDownload(packageId, packageVersion)
            .flatMap(ignored -> Mono.fromCallable(() -> RemoteRecipeResolver.resolve(packageId, packageVersion, packageSources, false, remotingServerEngineSupplier)))
            .switchIfEmpty(
                agentRouter.agents(a -> a.getRecipeConfiguration() == null || a.getRecipeConfiguration().getUseOnlyConfigured() != Boolean.TRUE)
                    .next()
                    .<InstallableRemotingRecipe>handle((ignored, sink) -> {

                    log.debug("Dit not find any nuget configurations. Falling back to install from local and default repositories");
                    try {
                        // true lets the resolver use default remote repositories when the local
                        // folder lacks the package.
                        sink.next(RemoteRecipeResolver.resolve(packageId, packageVersion, packageSources, true, remotingServerEngineSupplier));
                    } catch (Exception e) {
                        // handle cannot throw checked exceptions, so the resolver's failure is
                        // sent as an error signal.
                        sink.error(e);
                    }
                })
                    .onErrorMap(NoAgentsException.class, err -> new IllegalStateException("Unable to install package %s. No nuget configured and fallback not allowed.".formatted(packageId)))
            );
    }

    /**
     * Emits true only after a zip was installed on some agent, downloaded and unzipped into
     * nugetOutputPath; completes empty on a NoAgentsException or when no agent succeeds, and
     * errors when the download or unzip fails.
     */
    private Mono<Boolean> installAndDownload(String packageId, String packageVersion) {

        // One sample for all attempts: each failing agent stops it into a failure timer and the
        // success stops it again, so every recorded time runs from the start of the whole install,
        // not of that agent's attempt.
        Timer.Sample sample = Timer.start();
        PackageInstallCommand packageInstallCommand = new PackageInstallCommand(packageId, packageVersion);
        // concatMap asks agents one at a time; onErrorContinue drops an agent whose request failed
        // and moves on, and next() keeps the first result and cancels the rest. Keep-alive losses
        // are rewrapped as timeout ConnectionErrorExceptions separately for install and download.
        return Mono.just(packageInstallCommand)
            .doOnNext(cmd -> log.debug("Start installing package {}", cmd.packageName()))
            .flatMap(command -> agentRouter.agents(a -> !CollectionUtils.isEmpty(a.getNugetConfigurations()))
                .publishOn(Schedulers.boundedElastic())
                .doOnNext(agent -> log.debug("Trying to install package {} on agent {}.", command.packageName(), agent.getId()))
                .concatMap(agent -> requestInstallToZip(agent, command)
                    .doOnError(err -> recordInstallResult(sample, false, agent)))
                .onErrorContinue((throwable, o) ->
                    log.debug("Could not install package {} on agent. Cause: {}.", command.packageName(), throwable.getMessage(), throwable))
                .next()
                .doOnNext(result -> recordInstallResult(sample, true, result.agent)))
            .onErrorMap(isNoKeepAliveAcksException(), t -> new ConnectionErrorException("Timeout during install of nuget package.", t))
            .flatMap(resultForAgent -> download(resultForAgent)
                .publishOn(Schedulers.boundedElastic())
                .doOnNext(zipFile -> unzip(zipFile, nugetOutputPath))
                .doOnError(err -> log.error("Unable to download and install nuget package {} from zip.", packageInstallCommand.packageName(), err)))
            .onErrorMap(isNoKeepAliveAcksException(), t -> new ConnectionErrorException("Timeout during download of nuget package.", t))
            .onErrorResume(NoAgentsException.class, err -> Mono.empty())
            .map(result -> true)
            .doOnNext(result -> log.debug("Successfully installed package {}:{}.", packageId, packageVersion))
            .subscribeOn(Schedulers.boundedElastic());
    }


    /**
     * Asks one agent, through its /nuget/install route, to install the package and pack it as a
     * zip, failing after 10 minutes; the result is paired with that agent so the download goes
     * back to the same one.
     */
    private Mono<ResultForAgent> requestInstallToZip(Agent agent, PackageInstallCommand packageInstallCommand) {
        return Mono.just(packageInstallCommand)
            .flatMap(installCommand -> auditLog.log(MODERNE_USER, DOTNET, "nuget.package.install.and.zip", ActionType.Create,
                "Nuget install and zip package ${package} on agent ${agentId}.",
                logSupport -> Mono.just(agent)
                    .doOnSubscribe(s -> {
                        // Arguments are filled in when the inner Mono is subscribed, just before
                        // the request to the agent is sent.
                        logSupport.addArgument("package", installCommand.packageName());
                        logSupport.addArgument("agentId", agent.getId().toString());
                        log.debug("Installing {}", installCommand.packageName());
                    })
                    .flatMap(a -> agentRouter.retrieveMono(agent, "/nuget/install", installCommand, PackageInstallToZipResult.class)
                        .timeout(Duration.ofMinutes(10))
                        .doOnError(TimeoutException.class, t ->
                            log.error("Timed out installing nuget to zip for package {}", installCommand.packageName())
                        ))
                    .publishOn(Schedulers.boundedElastic())
                    .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.agent.nuget.install.to.zip")))
            ))
            .doOnSuccess(path -> log.debug("Completed installing {} remotely. It's ready to download.", packageInstallCommand.packageName()))
            .doOnError(err -> log.error("Unable to install {}", packageInstallCommand.packageName(), err))
            .map(result -> new ResultForAgent(agent, result));
    }

    /**
     * Sends the install result back on /nuget/download to the agent that produced it, streams the
     * bytes into a temp zip via saveZip and emits its path; the audit entry uses Unknown when no
     * index URL was returned.
     */
    private Mono<Path> download(ResultForAgent resultForAgent) {
        return Mono.just(resultForAgent.result())
            .publishOn(DOWNLOAD_SCHEDULER)
            .flatMap(installResult -> auditLog.log(MODERNE_USER, DOTNET, "nuget.package.download.zip", ActionType.Read,
                "Download zip for package ${package} from agent ${agentId} and index ${indexUrl}. ",
                logSupport -> Mono.just(resultForAgent.agent())
                    .doOnSubscribe(s -> {
                        logSupport.addArgument("package", installResult.packageName());
                        logSupport.addArgument("indexUrl", Objects.requireNonNullElse(installResult.indexUrl(), "Unknown"));
                        logSupport.addArgument("agentId", resultForAgent.agent().getId().toString());
                        log.debug("Downloading {} [{}]", installResult.packageName(), installResult.downloadId());
                    })
                    .map(a -> {
                        // A fresh counter per download, mutable from the lambda; each buffer's
                        // readable bytes are added, e.g. buffers of 8192 and 1000 bytes record
                        // 9192 on completion.
                        AtomicInteger downloadSize = new AtomicInteger();
                        // map returns the Flux unsubscribed; saveZip subscribes to it. Buffers
                        // discarded before being written are released.
                        return agentRouter.retrieveFlux(a, "/nuget/download", installResult, DataBuffer.class)
                            .doOnNext(dataBuffer -> downloadSize.addAndGet(dataBuffer.readableByteCount()))
                            .timeout(Duration.ofMinutes(10))
                            .doOnError(TimeoutException.class, t ->
                                log.error("Timed out downloading nuget installed package {}", installResult.packageName())
                            )
                            .doOnComplete(() -> packageDownloadSize.record(downloadSize.get()))
                            .doOnDiscard(DataBuffer.class, DataBufferUtils::release);
                    })
                    .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.recipe.install.nuget.install.download")))
                    .publishOn(Schedulers.boundedElastic())
                    .flatMap(download -> saveZip(installResult, download))
                    .subscribeOn(DOWNLOAD_SCHEDULER)
                    .transform(ReactorMetrics.recordMonoMetrics(Timer.start(), Timer.builder("moderne.recipe.install.nuget.install.download.and.store")))
            ))
            .doOnSuccess(path -> log.debug("Completed downloading {} [{}]", resultForAgent.result().packageName(), resultForAgent.result().downloadId()))
            .doOnError(err -> log.error("Unable to download {} [{}]", resultForAgent.result().packageName(), resultForAgent.result().downloadId(), err));
    }

    /**
     * Creates a temp file in nugetOutputPath whose name starts with the package name and ends in
     * .zip, writes every buffer to it, releasing each once written, and emits the path. Flux.using
     * closes the stream on completion, error or cancel.
     */
    private Mono<Path> saveZip(PackageInstallToZipResult installToZipResult, Flux<DataBuffer> data) {
        return Mono.fromCallable(
            () -> {
                try {
                    return Files.createTempFile(nugetOutputPath, installToZipResult.packageName(), ".zip");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        ).flatMap(zipPath -> Flux.using(
            () -> {
                Path parentPath = zipPath.getParent();
                if (Files.notExists(parentPath)) {
                    Files.createDirectories(parentPath);
                }
                return Files.newOutputStream(zipPath);
            },
            os -> DataBufferUtils.write(data, os).map(DataBufferUtils::release),
            os -> {
                try {
                    os.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        ).doOnTerminate(() -> {
            try {
                // Runs after completion or error: a zero-byte file means nothing was written, so
                // it is deleted and the exception turns the result into an error rather than the
                // path of an empty zip.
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
     * Registers, or reuses, a timer tagged with the agent id, or none for null, and the outcome,
     * then records the sample's time since start into it.
     */
    private static void recordInstallResult(Timer.Sample sample, boolean success, @Nullable Agent agent) {
        Timer timer = Timer.builder("moderne.recipe.install.nuget.install")
            .tag("agent", agent == null ? "none" : agent.getId().toString())
            .tag("outcome", success ? "success" : "failure")
            .register(Metrics.globalRegistry);
        sample.stop(timer);
    }

    /**
     * Used to relabel connection errors from lost keep-alives as ConnectionErrorExceptions whose
     * message names the stage that timed out.
     */
    private static Predicate<Throwable> isNoKeepAliveAcksException() {
        // A ConnectionErrorException, or one wrapped once, matches only if the outer message
        // contains "No keep-alive acks".
        return t -> (t instanceof ConnectionErrorException || t.getCause() instanceof ConnectionErrorException) && String.valueOf(t.getMessage()).contains("No keep-alive acks");
    }

    /**
     * Keeps the agent alongside its install result so download and the success metric refer to the
     * agent that built the zip.
     */
    private record ResultForAgent(Agent agent, PackageInstallToZipResult result) {
    }

    /**
     * Extracts every entry of the zip under destination, overwriting existing files;
     * installAndDownload calls it with nugetOutputPath as destination.
     */
    public static void unzip(Path zipFile, Path destination) {
        try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Example: an entry named ../x.nupkg resolves to destination/../x.nupkg, which
                // normalizes outside destination and is rejected; entries extracted before it stay
                // on disk.
                Path targetPath = destination.resolve(zipEntry.getName());
                // Check for zip slip vulnerability (directory traversal)
                if (!targetPath.normalize().startsWith(destination.normalize())) {
                    throw new IOException("Bad zip entry");
                }

                // Directory entries only create folders; file entries also create their parent,
                // since a zip need not list directories before files.
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(targetPath);
                    continue;
                }
                // Create directories if they don't exist
                Files.createDirectories(targetPath.getParent());
                // Extract the file
                Files.copy(zipInputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            // Unchecked so unzip can run inside doOnNext, where it becomes an error signal of the
            // download chain.
            throw new UncheckedIOException(ex);
        }

    }
}
