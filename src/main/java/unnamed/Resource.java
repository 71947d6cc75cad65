/*
 * Base for a named, loadable resource keyed by the hash code of its name. Naming it through the
 * constructor, setName or reload queues it with ResourceManager, and setName first calls reset and
 * sets state to 0. A state of 2 means ready, and the observers BitSet tells whether anything is
 * attached.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Resource  {
	public byte state;
	
	public String name;
	public int nameHash;
	protected BitSet observers;

	public Resource() {
		this.observers = new BitSet();
	}
	
	public Resource(String name) {
		this.observers = new BitSet();
		this.name = name;
		nameHash = name.hashCode();
		ResourceManager.getInstance().enqueue(this);
	}
	
	public void setName(String name) {
		reset();
		this.name = name;
		this.nameHash=name.hashCode();
		this.state=0;
		ResourceManager.getInstance().enqueue(this);
	}

	public abstract void reset();
	
	public abstract boolean isValid();
	
	public void reload() {
		setName(name);
	}

	public abstract void readFrom(DataInputStream dis) throws IOException;
	public boolean hasObservers() {
		return !observers.isEmpty();
	}
	
	public CacheHandle createHandle() {
		return new CacheHandle(this);
	}
	public boolean isReady() {
		return state==2;
	}
}
