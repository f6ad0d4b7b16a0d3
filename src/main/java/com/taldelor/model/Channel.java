package com.taldelor.model;

/** A voice server channel. */
public class Channel {
	public int id;
	public String name;
}
