package io.moderne.agent.scm.config;

/**
 * The OAuth setting of a Bitbucket Cloud configuration. Nothing here reads its members yet.
 */
public class BitbucketOauthConfiguration {
}
