/*
 * Callbacks a view implements to follow an unpack run.
 */
package com.fenrovan.glzip;

import java.util.EventListener;

public interface MainListener extends EventListener {
	public void setMaxValue(int value);
	public void up();
	public void full();
	public void error(String message);
}
