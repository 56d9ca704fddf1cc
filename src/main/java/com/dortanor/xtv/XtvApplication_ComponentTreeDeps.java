/*
 * Declares an empty public final class with no fields, methods or nested types.
 */
package com.dortanor.xtv;

public final class XtvApplication_ComponentTreeDeps {
}
