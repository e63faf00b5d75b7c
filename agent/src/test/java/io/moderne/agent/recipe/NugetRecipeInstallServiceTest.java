/*
 * Tests NugetRecipeInstallService against local agents started in a temporary folder. It covers
 * installing through agents in turn until one succeeds, falling back to an already installed
 * package when no agent has NuGet, and refusing that fallback when every agent uses only its
 * configuration. It also covers how the unzip helper handles entries. Before each test, user.home
 * is pointed at the temporary folder so the service's output path lands there, and an appender on
 * the AuditLog logger collects the audit messages that the tests check. Tests that start agents
 * store them in local so they are closed after each test.
 */
package io.moderne.agent.recipe;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.moderne.agent.Agent;
import io.moderne.agent.AgentRouter;
import io.moderne.agent.LocalAgents;
import io.moderne.agent.cbor.CBORMapperConfiguration;
import io.moderne.common.auditlog.AuditLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class NugetRecipeInstallServiceTest {
    @TempDir
    Path dir;
    /**
     * Holds the real user.home so restore can put it back; otherwise later tests in the same JVM
     * would see the temporary folder.
     */
    String userHome;
    LocalAgents local;
    /**
     * Collects, in order, each message logged to the AuditLog class's logger; it records nothing
     * until it is started.
     */
    ListAppender<ILoggingEvent> audit = new ListAppender<>();

    @BeforeEach
    void pointUserHomeAtATemporaryFolder() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        audit.start();
        ((Logger) LoggerFactory.getLogger(AuditLog.class)).addAppender(audit);
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", userHome);
        ((Logger) LoggerFactory.getLogger(AuditLog.class)).detachAppender(audit);
        // Only some tests start agents, so local can still be null here.
        if (local != null) {
            local.close();
        }
    }

    /**
     * The agents in a fixed order, as MockAgentRouter keeps them: B, which lacks the package, then
     * A and C.
     */
    AgentRouter bFirst() {
        // Wraps the local router to sort its agents. The sort key is false for B and true for the
        // others, and false sorts first, so B leads and the rest follow by nickname.
        return new AgentRouter(local.requester, CBORMapperConfiguration.cborMapper()) {
            @Override
            public Mono<List<Agent>> allAgents() {
                return local.router.allAgents().map(agents -> agents.stream()
                        .sorted(Comparator.comparing((Agent agent) -> !agent.getId().equals(LocalAgents.B)).thenComparing(Agent::getNickname))
                        .toList());
            }
        };
    }

    @Test
    void installsThroughTheNextAgentWhenOneFails() throws IOException {
        local = LocalAgents.start(dir);
        NugetRecipeInstallService service = new NugetRecipeInstallService(bFirst(), new AuditLog());

        // Resolution tries B first, which fails, then A, which succeeds, and then downloads from
        // A; the file lands under the NuGet output path with lower-case folder and file names.
        InstallableRemotingRecipe recipe = service.resolve("Recipes", "1.0.0").block();

        Path output = dir.resolve("home/.moderne/dotnet/nuget");
        assertThat(service.getNugetOutputPath()).isEqualTo(output);
        assertThat(recipe.packageFile()).isEqualTo(output.resolve("recipes/1.0.0/recipes.1.0.0.nupkg"));
        assertThat(recipe.packageFile()).hasContent("package");
        // The audit log must hold exactly these three messages in this order: B's failed install,
        // A's successful install, then the download from A naming the index at local.httpUrl.
        assertThat(audit.list).extracting(ILoggingEvent::getFormattedMessage).satisfiesExactly(
                b -> assertThat(b).contains("action=nuget.package.install.and.zip", "outcome=failure",
                        "Nuget install and zip package Recipes on agent " + LocalAgents.B),
                a -> assertThat(a).contains("action=nuget.package.install.and.zip", "outcome=success",
                        "Nuget install and zip package Recipes on agent " + LocalAgents.A),
                download -> assertThat(download).contains("action=nuget.package.download.zip", "outcome=success",
                        "Download zip for package Recipes from agent " + LocalAgents.A + " and index " + local.httpUrl + "/nuget/index.json"));
    }

    @Test
    void fallsBackToDefaultRepositoriesWhenNoAgentHasNuget() throws IOException {
        // A single agent with no NuGet configurations, so no agent can install the package.
        local = LocalAgents.start(dir, """
                {"agents": [{"id": "%s", "nickname": "a"}]}""".formatted(LocalAgents.A));
        NugetRecipeInstallService service = new NugetRecipeInstallService(local.router, new AuditLog());
        // The package file is written by hand where the fallback finds it; the folder is lower
        // case, while the file name keeps the package's case.
        Path installed = service.getNugetOutputPath().resolve("other/2.0.0/Other.2.0.0.nupkg");
        Files.createDirectories(installed.getParent());
        Files.writeString(installed, "package");

        assertThat(service.resolve("Other", "2.0.0").block().packageFile()).isEqualTo(installed);
        // No agent was asked, so nothing was audited.
        assertThat(audit.list).isEmpty();
    }

    @Test
    void refusesTheFallbackWhenEveryAgentUsesOnlyItsConfiguration() throws IOException {
        local = LocalAgents.start(dir, """
                {"agents": [{"id": "%s", "nickname": "a", "recipeConfiguration": {"useOnlyConfigured": true}}]}"""
                .formatted(LocalAgents.A));
        NugetRecipeInstallService service = new NugetRecipeInstallService(local.router, new AuditLog());

        // With useOnlyConfigured set on every agent and no agent having NuGet, resolve fails
        // instead of using the local fallback.
        assertThatThrownBy(() -> service.resolve("Other", "2.0.0").block())
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("Unable to install package Other. No nuget configured and fallback not allowed.");
    }

    @Test
    void unzipRefusesAnEntryOutsideItsDestination() throws IOException {
        Path zip = dir.resolve("evil.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
            // The entry name climbs out of the destination with "..".
            entries.putNextEntry(new ZipEntry("../evil.txt"));
            entries.write(1);
            entries.closeEntry();
        }

        assertThatThrownBy(() -> NugetRecipeInstallService.unzip(zip, dir.resolve("out")))
                .isInstanceOf(UncheckedIOException.class)
                .hasMessageContaining("Bad zip entry");
        // Nothing may have been written one level above the out folder.
        assertThat(dir.resolve("evil.txt")).doesNotExist();
    }

    @Test
    void unzipMakesAFolderOfADirectoryEntry() throws IOException {
        Path zip = dir.resolve("package.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
            // An explicit directory entry, ending in "/", comes before the file inside it; unzip
            // must create it as a folder and not fail on it.
            entries.putNextEntry(new ZipEntry("lib/"));
            entries.closeEntry();
            entries.putNextEntry(new ZipEntry("lib/Recipes.dll"));
            entries.write(1);
            entries.closeEntry();
        }

        NugetRecipeInstallService.unzip(zip, dir.resolve("out"));
        assertThat(dir.resolve("out/lib/Recipes.dll")).hasBinaryContent(new byte[]{1});
    }
}
