/*
 * Holds one map entry: its path relative to Maps, a size text for display, and a flag the list
 * checkbox sets to mark the file as wanted on disk.
 */
package org.syviro.maposm;

public class MapsFichier {
	private String name = "";
	private String size = "";
	private boolean onDisk = false;
	
	
	public MapsFichier(String name, String size, boolean onDisk) {
		super();
		this.name = name;
		this.size = size;
		this.onDisk = onDisk;
	}
	
	
	public boolean isOnDisk() {
		return onDisk;
	}


	public void setOnDisk(boolean onDisk) {
		this.onDisk = onDisk;
	}


	public String getName() {
		return name;
	}
	public String getSize() {
		return size;
	}
	
	
}
