/*
 * Growable array list of objects. Reads and writes outside 0..size-1 are ignored, and get returns
 * null for them. Removals shift later elements down and clear the freed cell. Growth is delegated
 * to ArrayUtils.grow.
 */
package unnamed;

public class ObjectList {

	private int size;

	private Object[] elements;

	public ObjectList() {
		this(4);
	}

	public ObjectList(int cap) {
		this.elements = new Object[cap];
	}

	public Object get(int index) {
		if (index < 0 || index >= this.size) {
			return null;
		}
		return this.elements[index];
	}

	public void set(int index, Object element) {
		if (index >= 0 && index < this.size) {
			this.elements[index] = element;
		}
	}

	/**
	 * Replaces the contents rather than appending; passing this same list empties it, because
	 * clear runs before the copy.
	 */
	public void addAll(ObjectList list) {
		this.clear();
		int l = list.size();
		for (int i = 0; i < l; i++) {
			add(list.get(i));
		}
	}

	public void clear() {
		for (int i = 0; i < this.size; ++i) {
			this.elements[i] = null;
		}
		this.size = 0;
	}

	/**
	 * Grows only when the array is full.
	 */
	public void add(Object element) {
		if (this.size >= this.elements.length) {
			this.elements = ArrayUtils.<Object>grow(this.elements, 5);
		}
		this.elements[this.size] = element;
		++this.size;
	}

	public boolean isEmpty() {
		return this.size == 0;
	}

	public int size() {
		return this.size;
	}

	public void removeAt(int index) {
		if (index < 0 || index >= this.size) {
			return;
		}
		System.arraycopy(this.elements, index + 1, this.elements, index, this.size - index - 1);
		this.elements[this.size - 1] = null;
		--this.size;
	}

	/**
	 * No bounds check: index must be in 0..size, or arraycopy throws.
	 */
	public void insert(int index, Object element) {
		if (this.size >= this.elements.length) {
			this.elements = ArrayUtils.<Object>grow(this.elements, this.size + 5);
		}
		System.arraycopy(this.elements, index, this.elements, index + 1, this.size - index);
		this.elements[index] = element;
		++this.size;
	}

	/**
	 * Matches with equals and skips null cells, so contains(null) is always false.
	 */
	public boolean contains(Object element) {
		boolean result = false;
		for (int i = 0; i < this.size; ++i) {
			if (this.elements[i] != null && this.elements[i].equals(element)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Shifts every element left, so it costs time proportional to size.
	 */
	public Object removeFirst() {
		Object el = null;
		if (this.size > 0) {
			el = this.elements[0];
			this.elements[0] = null;
			System.arraycopy(this.elements, 1, this.elements, 0, this.size - 1);
			--this.size;
		}
		return el;
	}

	public Object removeLast() {
		Object el = null;
		if (this.size > 0) {
			el = this.elements[this.size - 1];
			this.elements[this.size - 1] = null;
			--this.size;
		}
		return el;
	}
}
