package com.eltevio.nightlynews;

/**
 * Interface for image additions.
 */
public interface ImageAddInterface
{
	/**
	 * Implementors add their own image to their own view.
	 */
	public void addImageToView();
}
