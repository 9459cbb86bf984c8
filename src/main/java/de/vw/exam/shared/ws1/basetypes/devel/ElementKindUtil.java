/*
 * Fixed read-only sets of element kinds: test cases and test sequences as test flow, and parameter
 * groups as parameter containers. Adding to either set throws UnsupportedOperationException.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class ElementKindUtil {

	public static final Set<ElementKind> TEST_FLOW_KINDS = Collections.unmodifiableSet(EnumSet.of(ElementKind.TEST_CASE, ElementKind.TEST_SEQUENCE));

	public static final Set<ElementKind> PARAMETER_CONTAINER = Collections.unmodifiableSet(EnumSet.of(ElementKind.PARAMETER_GROUP));

	private ElementKindUtil() {
	}
}
