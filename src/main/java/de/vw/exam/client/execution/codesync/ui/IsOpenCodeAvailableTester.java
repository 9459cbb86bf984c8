/*
 * Decides for the expressions framework whether the current selection has code that can be opened,
 * and answers only the isOpenCodeAvailable property. test reduces the receiver to a single
 * BrowserElementTO and accepts test-flow and parameter-container kinds directly. Every other kind
 * goes to handleSwitch.
 */
package de.vw.exam.client.execution.codesync.ui;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class IsOpenCodeAvailableTester extends PropertyTester {

    public static final String PROPERTY_IS_OPEN_CODE_AVAILABLE = "isOpenCodeAvailable";

    @Override
    @SuppressWarnings("PMD.PrematureDeclaration")
    public boolean test(@NonNull Object receiver,
                        @NonNull String property,
                        @NonNull Object @NonNull [] args,
                        @Nullable Object expectedValue) {

        // Any other property name yields false; args and expectedValue never affect the result.
        if (!PROPERTY_IS_OPEN_CODE_AVAILABLE.equals(property)) {
            return false;
        }

        Object selectedObject = receiver;
        if (receiver instanceof List<?>) {
            // only one referenced object at a time!
            List<?> selectedObjects = (List<?>) receiver;
            // A selection list counts only with exactly one element; empty and multi-element lists
            // yield false.
            if (selectedObjects.size() > 1 || selectedObjects.isEmpty()) {
                return false;
            }
            selectedObject = selectedObjects.get(0);
        }

        if (!(selectedObject instanceof BrowserElementTO)) {
            return false;
        }
        BrowserElementTO browserElement = (BrowserElementTO) selectedObject;

        ElementKind type = browserElement.getType();
        // These two kind groups are checked before the switch, so a kind in either group is
        // available whatever the switch would say about it.
        if (ElementKindUtil.TEST_FLOW_KINDS.contains(type) || ElementKindUtil.PARAMETER_CONTAINER.contains(type)) {
            return true;
        }
        return handleSwitch(browserElement);
    }

    @SuppressWarnings("PMD.SwitchStmtsShouldHaveDefault")
    private static boolean handleSwitch(final BrowserElementTO browserElement) {
        switch (browserElement.getType()) {
            case PACKAGE:
            case LIBRARY:
            case TEST_LOGIC:
            case SYSTEM_CONFIGURATION:
            case TEST_COMPOSITION:
            case INTERFACE:
            case IMPLEMENTATION_CLASS:
            case MAPPING_CLASS:
            case VARIABLE_MAPPING:
            case EVENT:
            case EVENT_MAPPING:
            case PARAMETER_SET:
                return true;
            // Parameter tables depend on their id: "table_pt" yields false, while "table" yields
            // true.
            case PARAMETER_TABLE:
                String id = browserElement.getId();
                if (id.endsWith("_pt")) {
                    // parameter tables with an id ending in "_pt" have no code to open
                    return false;
                }
                return true;
            // Any kind not listed above is treated as having no code to open.
            default:
                return false;
        }
    }
}
