package io.moderne.agent;

import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.packagemanagement.PackageInstallCommand;
import io.moderne.agent.packagemanagement.PackageInstallToZipResult;
import io.moderne.agent.packagemanagement.pip.PypiConfiguration;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static io.moderne.agent.AgentTest.url;
import static org.assertj.core.api.Assertions.assertThat;

class ConfigurationHelpersTest {
    @Test
    void artifactoryQueryJoinsTheFiltersBetweenTheDates() {
        ArtifactoryConfiguration artifactory = new ArtifactoryConfiguration();
        artifactory.setAstQueryFilters(List.of("\"name\":{\"$match\":\"*-ast.jar\"}", "\"repo\":\"libs\""));

        String query = artifactory.getAqlQuery(
                ZonedDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC),
                ZonedDateTime.of(2024, 2, 1, 0, 0, 0, 0, ZoneOffset.ofHours(2)));

        assertThat(query)
                .contains("items.find({")
                .contains("\"name\":{\"$match\":\"*-ast.jar\"},\"repo\":\"libs\",")
                .contains("\"$gt\": \"2024-01-02T03:04:05Z\"")
                .contains("\"$lt\": \"2024-02-01T00:00:00+02:00\"")
                .contains(".include(\"name\",\"repo\",\"path\",\"modified\")");
    }

    @Test
    void pipRequirementAndIndexUrl() {
        assertThat(new PackageInstallCommand("requests", "2.31.0").determinePipPackage()).isEqualTo("requests==2.31.0");
        assertThat(new PackageInstallCommand("requests", null).determinePipPackage()).isEqualTo("requests");

        PypiConfiguration withCredentials = new PypiConfiguration(url("https://pypi.example.com/simple?x=1"),
                "user", "secret", null, false, false, false, null);
        assertThat(withCredentials.determineIndexUrlWithAuth()).isEqualTo("https://user:secret@pypi.example.com/simple?x=1");
        PypiConfiguration reservedCharacters = new PypiConfiguration(url("https://pypi.example.com/simple"),
                "me@corp", "p:ss/w#rd", null, false, false, false, null);
        assertThat(reservedCharacters.determineIndexUrlWithAuth()).isEqualTo("https://me%40corp:p%3Ass%2Fw%23rd@pypi.example.com/simple");
        PypiConfiguration withoutPassword = new PypiConfiguration(url("https://pypi.example.com/simple"),
                "user", null, null, false, false, false, null);
        assertThat(withoutPassword.determineIndexUrlWithAuth()).isEqualTo("https://pypi.example.com/simple");
    }

    @Test
    void downloadFileNameIsTheDownloadId() {
        UUID downloadId = UUID.randomUUID();
        assertThat(new PackageInstallToZipResult("Recipes", "1.0.0", null, downloadId).determineDownloadFilename())
                .isEqualTo(downloadId + ".zip");
    }

    @Test
    void organizationSourceUpdateIntervalPrefersTheTopLevel() {
        OrganizationConfiguration service = new OrganizationConfiguration();
        service.setUpdateIntervalSeconds(60);
        OrganizationSourceConfiguration source = new OrganizationSourceConfiguration();
        assertThat(source.getUpdateIntervalSeconds()).isNull();
        source.setService(service);
        assertThat(source.getUpdateIntervalSeconds()).isEqualTo(60);
        source.setUpdateIntervalSeconds(30);
        assertThat(source.getUpdateIntervalSeconds()).isEqualTo(30);
    }
}
