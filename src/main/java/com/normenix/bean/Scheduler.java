/*
 * Declares a single no-argument start method for implementers to supply.
 */
package com.normenix.bean;

public interface Scheduler {

	public void start();

}
