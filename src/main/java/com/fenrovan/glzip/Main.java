/*
 * Starts the program by opening the main window.
 */
package com.fenrovan.glzip;

public class Main {
    public static void main(String[] args) {
    	new WinMain();
    }
}
