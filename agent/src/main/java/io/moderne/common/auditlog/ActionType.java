/*
 * Kinds of action an audit entry records, logged by name.
 */
package io.moderne.common.auditlog;

public enum ActionType {
    Create, Read
}
