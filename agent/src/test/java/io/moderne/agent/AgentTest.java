package io.moderne.agent;

import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.config.BitbucketConfiguration;
import io.moderne.agent.scm.config.GitLabConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AgentTest {
    static URL url(String url) {
        try {
            return URI.create(url).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Test
    void findsTheToolForAnOrigin() {
        GithubConfiguration github = new GithubConfiguration();
        github.setUrl(url("https://github.com"));
        GitLabConfiguration gitLab = new GitLabConfiguration();
        gitLab.setUrl(url("https://gitlab.example.com/group"));
        gitLab.setAlternateUrls(List.of(url("http://gitlab.internal:8080")));
        GenericHttpToolConfiguration subgroup = new GenericHttpToolConfiguration();
        subgroup.setUrl(url("https://gitlab.example.com/group/sub"));
        ArtifactoryConfiguration artifactory = new ArtifactoryConfiguration();
        artifactory.setUrl(url("https://example.com/artifactory"));
        BitbucketConfiguration bitbucket = new BitbucketConfiguration();
        bitbucket.setUrl(url("https://bitbucket.example.com"));

        Agent agent = Agent.builder()
                .githubConfigurations(List.of(github))
                .gitLabConfigurations(List.of(gitLab))
                .genericHttpToolConfigurations(List.of(subgroup))
                .artifactoryConfigurations(List.of(artifactory))
                .bitbucketConfigurations(List.of(bitbucket))
                .build();

        assertThat(agent.findTool("github.com/org/repo")).isSameAs(github);
        assertThat(agent.findTool("https://github.com:443/org/repo")).isSameAs(github);
        assertThat(agent.findTool("http://github.com:8080/org/repo")).isNull();
        // the longest matching path wins
        assertThat(agent.findTool("https://gitlab.example.com/group/repo")).isSameAs(gitLab);
        assertThat(agent.findTool("https://gitlab.example.com/group/sub/repo")).isSameAs(subgroup);
        assertThat(agent.findTool("https://gitlab.example.com/other")).isNull();
        assertThat(agent.findTool("http://gitlab.internal:8080/group/repo")).isSameAs(gitLab);
        // a subdomain of the tool's host matches
        assertThat(agent.findTool("https://repo.example.com/artifactory/libs/a.jar")).isSameAs(artifactory);
        assertThat(agent.findTool("https://other.com/artifactory")).isNull();
        // Bitbucket's SSH URL is an alternate URL
        assertThat(agent.findTool("ssh://git@bitbucket.example.com:7999/project/repo.git")).isSameAs(bitbucket);
        assertThat(agent.hasTool("https://bitbucket.example.com/scm/project/repo.git")).isTrue();

        assertThat(agent.getRepositoryScmType("ssh://git@bitbucket.example.com:7999/project/repo.git"))
                .isEqualTo(RepositoryScmType.BITBUCKET);
        assertThat(agent.getRepositoryScmType("https://gitlab.example.com/group/repo")).isEqualTo(RepositoryScmType.GITLAB);
        assertThatThrownBy(() -> agent.getRepositoryScmType("https://example.com/artifactory"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("https://example.com/artifactory");
    }

    @Test
    void isResourceMatchesTheOriginExactly() {
        GithubConfiguration github = new GithubConfiguration();
        github.setUrl(url("https://github.com/"));
        github.setAlternateUrls(List.of(url("http://[::1]:8080/x")));

        assertThat(github.isResource("https://github.com")).isTrue();
        assertThat(github.isResource("github.com:443")).isTrue();
        assertThat(github.isResource("https://api.github.com")).isFalse();
        assertThat(github.isResource("http://[::1]:8080/x?page=1#top")).isTrue();
        assertThat(github.isResource("http://[::1]:8080/y")).isFalse();
    }
}
