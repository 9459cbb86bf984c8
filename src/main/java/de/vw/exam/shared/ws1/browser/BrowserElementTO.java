/*
 * Adds an id and an element kind to the model element's uuid, all fixed at construction. The
 * open-code tester looks at both.
 */
package de.vw.exam.shared.ws1.browser;

import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * A model element as a browser view shows it.
 */
public class BrowserElementTO extends ModelElementTO {

	private final String id;
	private final ElementKind type;

	public BrowserElementTO(String uuid, String id, ElementKind type) {
		super(uuid);
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public ElementKind getType() {
		return type;
	}
}
