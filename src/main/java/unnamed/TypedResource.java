/*
 * Resource whose payload is one of three interpreter kinds, chosen by a type code given at
 * construction. The constructor registers the resource with ResourceManager's queue. readFrom
 * builds the interpreter for the type, has it load from the stream and closes the stream. The
 * typed getters cast the stored interpreter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TypedResource extends Resource {

    private byte type;

    private Interpreter resource;

    public TypedResource(String name, int type) {
        this.name = name;
        nameHash = name.hashCode();
        // Codes 0, 1 and 2 select ScriptRunner, ScriptInterpreter and ScriptRunner2 in readFrom.
        this.type = (byte) type;
        // Enqueued last, so name, hash and type are already set when ResourceManager sees the
        // resource.
        ResourceManager.getInstance().enqueue(this);
    }

    /**
     * Each getter casts without checking: before readFrom it returns null, and afterwards a getter
     * that does not match the type throws ClassCastException.
     */
    public ScriptRunner getScriptRunner() {
        return (ScriptRunner) resource;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public ScriptInterpreter getScriptInterpreter() {
        return (ScriptInterpreter) resource;
    }

    public ScriptRunner2 getScriptRunner2() {
        return (ScriptRunner2) resource;
    }

    @Override
    public void readFrom(DataInputStream stream) throws IOException {
        switch (type) {
            case 0:
                resource = new ScriptRunner(null);
                break;
            case 1:
                resource = new ScriptInterpreter();
                break;
            case 2:
                resource = new ScriptRunner2();
                break;
        }
        resource.load(stream);
        stream.close();
    }
}
