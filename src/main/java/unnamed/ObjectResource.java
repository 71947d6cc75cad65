/*
 * Resource that wraps an object already in memory: the constructor sets name, its hash and state 2
 * directly, readFrom reads nothing from the stream, and reset drops the held object.
 */
package unnamed;

import java.io.DataInputStream;

public class ObjectResource extends Resource {

    private Object value;

    public ObjectResource(String name, Object value) {
        this.name = name;
        nameHash = name.hashCode();
        this.value = value;
        state = 2;
    }

    @Override
    public void reset() {
        value = null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void readFrom(DataInputStream stream) {
    }
}
