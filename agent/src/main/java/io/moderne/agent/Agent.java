/*
 * Holds an agent's identity and its per-service connection settings, and resolves a resource
 * identifier to the configured tool that serves it. The list getters turn a null field into an
 * empty list, so allHttpTools and findTool can gather every configured tool without null checks.
 * findTool hands the grouped tools to HttpToolConfiguration.findOrigin and counts each lookup with
 * a tag saying whether anything matched. getRepositoryScmType and hasTool are built on findTool,
 * and both tool walks read the organization tool through its getter, so a source configuration's
 * service takes its place.
 */
package io.moderne.agent;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.llm.LlmConfiguration;
import io.moderne.agent.packagemanagement.nuget.NugetConfiguration;
import io.moderne.agent.packagemanagement.pip.PypiConfiguration;
import io.moderne.agent.packagemanagement.pip.VisualizationConfiguration;
import io.moderne.agent.recipe.RecipeConfiguration;
import io.moderne.agent.recipevalidate.JenkinsConfiguration;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.config.AzureDevOpsConfiguration;
import io.moderne.agent.scm.config.BitbucketCloudConfiguration;
import io.moderne.agent.scm.config.BitbucketConfiguration;
import io.moderne.agent.scm.config.GitLabConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;

/**
 * FieldDefaults makes the unannotated fields package-private. The hand-written getters below take
 * the place of the ones Data would generate for those names.
 */
@Data
@Builder
@With
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PACKAGE)
public class Agent {
    UUID id;

    @Nullable
    String bearerToken;

    String version;

    @Nullable
    String nickname;

    @Nullable
    String tenantDomain;

    @Nullable
    Integer artifactIndexIntervalSeconds;

    /**
     * Kept private and read only through getOrganizationConfiguration, which may return another
     * object than this field.
     */
    private @Nullable OrganizationConfiguration organizationConfiguration;

    /**
     * When set, its service is what getOrganizationConfiguration returns, and this field also
     * hides organizationConfiguration from allHttpTools and findTool.
     */
    @Nullable
    OrganizationSourceConfiguration organizationSourceConfiguration;

    /**
     * The LLM configuration the agent should use.
     */
    @Nullable
    LlmConfiguration llm;

    @Nullable
    List<CommitOption> defaultCommitOptions;

    @Nullable
    List<ArtifactoryConfiguration> artifactoryConfigurations;

    @Nullable
    List<MavenConfiguration> mavenConfigurations;

    @Nullable
    List<NugetConfiguration> nugetConfigurations;

    @Nullable
    List<GithubConfiguration> githubConfigurations;

    @Nullable
    List<BitbucketConfiguration> bitbucketConfigurations;

    @Nullable
    List<GitLabConfiguration> gitLabConfigurations;

    @Nullable
    List<PypiConfiguration> pypiConfigurations;

    @Nullable
    List<GenericHttpToolConfiguration> genericHttpToolConfigurations;

    @Nullable
    BitbucketCloudConfiguration bitbucketCloudConfiguration;

    @Nullable
    List<AzureDevOpsConfiguration> azureDevOpsConfigurations;

    @Nullable
    List<JenkinsConfiguration> jenkinsConfigurations;

    /**
     * The builder leaves this false without the initializer too, since false is the boolean
     * default.
     */
    boolean directLocalConnection = false;

    @Nullable
    String repositoryGroupFilePath;

    @Nullable
    RecipeConfiguration recipeConfiguration;

    @Nullable
    VisualizationConfiguration visualizationConfiguration;

    @Nullable
    AdminConfiguration adminConfiguration;

    /**
     * Prefers the service of the organization source configuration when one is set.
     */
    public @Nullable OrganizationConfiguration getOrganizationConfiguration() {
        // With no source configuration, the directly set value is returned, which may itself be
        // null.
        if (organizationSourceConfiguration == null) {
            return organizationConfiguration;
        }

        // A source configuration whose service is null makes the getter return null, even if
        // organizationConfiguration is set.
        return organizationSourceConfiguration.getService();
    }

    /**
     * Returns the stored list itself when one is set, so changes a caller makes to it change this
     * agent. The getters below follow the same pattern.
     */
    public List<ArtifactoryConfiguration> getArtifactoryConfigurations() {
        return artifactoryConfigurations == null ? Collections.emptyList() : artifactoryConfigurations;
    }

    public List<MavenConfiguration> getMavenConfigurations() {
        return mavenConfigurations == null ? Collections.emptyList() : mavenConfigurations;
    }

    public List<NugetConfiguration> getNugetConfigurations() {
        return nugetConfigurations == null ? Collections.emptyList() : nugetConfigurations;
    }

    public List<GithubConfiguration> getGithubConfigurations() {
        return githubConfigurations == null ? Collections.emptyList() : githubConfigurations;
    }

    public List<BitbucketConfiguration> getBitbucketConfigurations() {
        return bitbucketConfigurations == null ? Collections.emptyList() : bitbucketConfigurations;
    }

    public List<GitLabConfiguration> getGitLabConfigurations() {
        return gitLabConfigurations == null ? Collections.emptyList() : gitLabConfigurations;
    }

    public List<PypiConfiguration> getPypiConfigurations() {
        return pypiConfigurations == null ? Collections.emptyList() : pypiConfigurations;
    }

    public List<GenericHttpToolConfiguration> getGenericHttpToolConfigurations() {
        return genericHttpToolConfigurations == null ? Collections.emptyList() : genericHttpToolConfigurations;
    }

    public List<AzureDevOpsConfiguration> getAzureDevOpsConfigurations() {
        return azureDevOpsConfigurations == null ? Collections.emptyList() : azureDevOpsConfigurations;
    }

    public List<JenkinsConfiguration> getJenkinsConfigurations() {
        return jenkinsConfigurations == null ? Collections.emptyList() : jenkinsConfigurations;
    }

    /**
     * Optional single tools are added only when non-null, so the result never holds null entries.
     * Entries appear in the order of the calls here, and findToolsOfType keeps that order.
     */
    public List<HttpToolConfiguration> allHttpTools() {
        List<HttpToolConfiguration> tools = new ArrayList<>();
        tools.addAll(getArtifactoryConfigurations());
        tools.addAll(getMavenConfigurations());
        tools.addAll(getNugetConfigurations());
        tools.addAll(getGithubConfigurations());
        tools.addAll(getGitLabConfigurations());
        tools.addAll(getJenkinsConfigurations());
        tools.addAll(getPypiConfigurations());
        tools.addAll(getGenericHttpToolConfigurations());
        tools.addAll(getBitbucketConfigurations());
        if (getBitbucketCloudConfiguration() != null) {
            tools.add(getBitbucketCloudConfiguration());
        }
        if (getOrganizationConfiguration() != null) {
            tools.add(getOrganizationConfiguration());
        }
        tools.addAll(getAzureDevOpsConfigurations());
        if (getLlm() != null) {
            tools.add(getLlm());
        }
        return tools;
    }

    /**
     * isAssignableFrom also matches subclasses. Passing HttpToolConfiguration.class returns every
     * tool, and a concrete type with none configured gives an empty list.
     */
    public List<HttpToolConfiguration> findToolsOfType(Class<? extends HttpToolConfiguration> type) {
        return allHttpTools().stream()
                .filter(tool -> type.isAssignableFrom(tool.getClass()))
                .toList();
    }

    /**
     * Only source-control tools map to a type. An origin that matches a Maven or LLM tool, or
     * matches nothing at all, reaches the throw, since instanceof is false for null.
     */
    public RepositoryScmType getRepositoryScmType(String origin) {
        HttpToolConfiguration tool = findTool(origin);
        if (tool instanceof GithubConfiguration) {
            return RepositoryScmType.GITHUB;
        } else if (tool instanceof BitbucketConfiguration) {
            return RepositoryScmType.BITBUCKET;
        } else if (tool instanceof BitbucketCloudConfiguration) {
            return RepositoryScmType.BITBUCKET_CLOUD;
        } else if (tool instanceof GitLabConfiguration) {
            return RepositoryScmType.GITLAB;
        } else if (tool instanceof AzureDevOpsConfiguration) {
            return RepositoryScmType.AZURE_DEVOPS;
        }

        throw new IllegalArgumentException("Unknown repository SCM type for " + origin);
    }

    /**
     * Uses the same matching as findTool, so it also counts one lookup in the find.tool metric.
     */
    public boolean hasTool(String origin) {
        return findTool(origin) != null;
    }

    @Nullable
    public HttpToolConfiguration findTool(URI resourceId) {
        // Matching is done on the URI's string form, so both overloads behave the same for equal
        // text.
        return findTool(resourceId.toString());
    }

    @Nullable
    public HttpToolConfiguration findTool(String resourceId) {
        // A fresh builder per call is fine: registering the same name and tags returns the
        // existing counter in the global registry. There are only two counters, one for success
        // and one for failed.
        Counter.Builder counter = Counter.builder("moderne.agent.find.tool");

        // List.of rejects null elements, so each optional single tool is wrapped only when present
        // and otherwise passed as an empty list. The organization tool comes from the getter, so a
        // source configuration's service is searched instead of the stored field.
        HttpToolConfiguration bestMatch = HttpToolConfiguration.findOrigin(
                resourceId,
                getGithubConfigurations(),
                getBitbucketConfigurations(),
                bitbucketCloudConfiguration == null ? Collections.emptyList() : List.of(bitbucketCloudConfiguration),
                getGitLabConfigurations(),
                getArtifactoryConfigurations(),
                getMavenConfigurations(),
                getNugetConfigurations(),
                getPypiConfigurations(),
                getGenericHttpToolConfigurations(),
                getOrganizationConfiguration() == null ? Collections.emptyList() : List.of(getOrganizationConfiguration()),
                getAzureDevOpsConfigurations(),
                getJenkinsConfigurations(),
                llm == null ? Collections.emptyList() : List.of(llm));

        // Tagged "failed" when findOrigin returns null and "success" otherwise, so the metric
        // shows the lookup hit rate.
        counter
                .tag("outcome", bestMatch == null ? "failed" : "success")
                .register(Metrics.globalRegistry)
                .increment();

        // May be null. getRepositoryScmType turns that into an IllegalArgumentException, and
        // hasTool turns it into false.
        return bestMatch;
    }
}
