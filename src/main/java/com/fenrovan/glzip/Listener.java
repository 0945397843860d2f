/*
 * Fans progress events out to registered MainListener objects by packing each event into one int
 * code for firePbEvent. A positive value is a new maximum, 0 is completion, -1 is one step, and
 * any other negative value is an error carrying a message. Listeners run on whatever thread raised
 * the event.
 */
package com.fenrovan.glzip;

import javax.swing.event.EventListenerList;

public class Listener {

    private final EventListenerList listeners = new 
        EventListenerList();

    public void setMaxValue(int value) {
        firePbEvent(value, null);
    }
    
    public void up() {
    	firePbEvent(-1, null);
    }
    
    public void full() {
    	firePbEvent(0, null);
    }
    
    public void error(String message) {
    	firePbEvent(-2, message);
    }
    
    public void addProgressBarListener(MainListener listener) {
        this.listeners.add(MainListener.class, listener);
    }
    
    public void removeMainListener(MainListener listener) {
        listeners.remove(MainListener.class, listener);
    }

    public MainListener[] getMainListeners() 
    {
        return listeners.getListeners(MainListener.class);
    }

    /**
     * Because 0 and negative values are codes, setMaxValue(0) would be delivered as full. run
     * calls it only with a non-empty list.
     */
    protected void firePbEvent(int value, String message) {
    	if (value > 0) {
    		for (MainListener listener : getMainListeners()) {
    			listener.setMaxValue(value);
    		}
    	}
    	else if (value == 0) {
    		for (MainListener listener : getMainListeners()) {
    			listener.full();
    		}
    	}
    	else if (value ==-1) {
    		for (MainListener listener : getMainListeners()) {
    			listener.up();
    		}
    	}
    	else {
    		for (MainListener listener : getMainListeners()) {
    			listener.error(message);
    		}
    	}
    }
}
