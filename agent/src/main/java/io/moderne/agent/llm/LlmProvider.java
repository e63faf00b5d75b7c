/*
 * LLM providers that LlmConfiguration maps to base URLs and connectivity checks.
 */
package io.moderne.agent.llm;

public enum LlmProvider {
    OPEN_AI, GEMINI, MISTRAL, ANTHROPIC
}
