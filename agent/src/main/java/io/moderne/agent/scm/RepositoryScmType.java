/*
 * Kinds of source control host a repository can live on.
 */
package io.moderne.agent.scm;

public enum RepositoryScmType {
    GITHUB, BITBUCKET, BITBUCKET_CLOUD, GITLAB, AZURE_DEVOPS
}
