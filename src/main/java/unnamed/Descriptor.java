/*
 * Holds a required name, an optional alias, a kind limited to 1 through 8 and an extra int. The
 * constructors check kind before name, so a kind of 0 throws IllegalArgumentException even when
 * name is also null.
 */
package unnamed;

public class Descriptor {
    String name;
    String alias;
    int kind;
    int extra;

    public Descriptor(String name, int kind, int extra) {
        this(name, null, kind, extra);
    }

    public Descriptor(String name, String alias, int kind, int extra) {
        this.setKind(kind, extra);
        this.setNames(name, alias);
    }

    private final void setKind(int kind, int extra) {
        if (kind >= 1 && kind <= 8) {
            this.kind = kind;
            this.extra = extra;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void setNames(String name, String alias) {
        if (name == null) {
            throw new NullPointerException();
        } else {
            this.name = name;
            this.alias = alias;
        }
    }
}
