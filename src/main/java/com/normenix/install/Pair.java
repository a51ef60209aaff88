package com.normenix.install;

/**
 * One name=value line of an installer list; a list box shows its value.
 */
public class Pair {
	public final String name;
	public final String value;

	public Pair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * The list box shows the value; the name is not displayed.
	 */
	public String toString() {
		return value;
	}
}
