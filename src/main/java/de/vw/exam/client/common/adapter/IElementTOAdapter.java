package de.vw.exam.client.common.adapter;

import de.vw.exam.shared.ws1.base.ModelElementTO;

/**
 * Maps a selected object to the transfer object of its model element.
 */
public interface IElementTOAdapter {

	ModelElementTO adapt(Object object);
}
