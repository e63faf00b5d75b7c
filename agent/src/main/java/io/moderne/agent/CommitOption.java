package io.moderne.agent;

/**
 * Fork and ForkAndPullRequest mirror Branch and PullRequest, differing only in that the branch
 * lives on a fork.
 */
public enum CommitOption {
    /**
     * Push the changes directly to the default branch of the repository.
     */
    Direct,

    /**
     * Create a new feature branch on the main repository and push changes to that branch.
     */
    Branch,

    /**
     * Fork the repository and create a commit on a branch of the fork.
     */
    Fork,

    /**
     * Create and push a pull request from a feature branch in the same repository.
     */
    PullRequest,

    /**
     * Fork the repository and create a pull request from a branch in the fork.
     */
    ForkAndPullRequest,

    /**
     * Produce no commit at all.
     */
    None
}
