/*
 * Checks when the open-code property tester reports true. That happens only for its own property
 * name, and only when the receiver is one BrowserElementTO or a list holding exactly one. Of the
 * kinds tried, packages, test cases, parameter groups and parameter tables qualify, while
 * requirements do not. Empty lists, two-element lists and lists of non-elements give false.
 */
package de.vw.exam.client.execution.codesync.ui;

import static org.junit.Assert.assertEquals;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IsOpenCodeAvailableTesterTest {

    private final IsOpenCodeAvailableTester tester = new IsOpenCodeAvailableTester();

    private boolean test(Object receiver, String property) {
        // Passes empty arguments and a null expected value, so only the receiver and the property
        // vary.
        return tester.test(receiver, property, new Object[0], null);
    }

    private static BrowserElementTO element(ElementKind kind, String id) {
        return new BrowserElementTO("u1", id, kind);
    }

    @Test
    public void enablesOneElementOfAKindWithCode() {
        String property = IsOpenCodeAvailableTester.PROPERTY_IS_OPEN_CODE_AVAILABLE;
        assertEquals(true, test(List.of(element(ElementKind.PACKAGE, "p")), property));
        assertEquals(true, test(element(ElementKind.TEST_CASE, "t"), property));
        assertEquals(true, test(element(ElementKind.PARAMETER_GROUP, "g"), property));
        assertEquals(true, test(element(ElementKind.PARAMETER_TABLE, "table"), property));
        // Same kind as the line before, so only the id "table_pt" makes the difference.
        assertEquals(false, test(element(ElementKind.PARAMETER_TABLE, "table_pt"), property));
        assertEquals(false, test(element(ElementKind.REQUIREMENT, "r"), property));
        assertEquals(false, test(Collections.emptyList(), property));
        assertEquals(false, test(List.of(element(ElementKind.PACKAGE, "a"), element(ElementKind.PACKAGE, "b")), property));
        assertEquals(false, test(List.of("not an element"), property));
        assertEquals(false, test(element(ElementKind.PACKAGE, "p"), "otherProperty"));
    }
}
