/*
 * Declares an empty public class with no fields or methods.
 */
package de.vw.exam.client.execution.codesync;

public class CodeSyncJobFamily {
}
