package com.evrelio.nswcaravan.enterprise;

/**
 * Name of the current option list. It stays null when the list has no answers.
 */
public class SlidingGridCategory {

	public String name;
}
