package com.dalmeria.studio;

/**
 * Told by DalmeriaActivity.setSoftKeyboardStateListener whether the soft keyboard
 * is open, on every layout pass.
 */
public interface SoftKeyboardStateListener {

	/* The keyboard takes more than a third of the screen */
	public void onShow();

	/* The keyboard is closed */
	public void onHide();
}
