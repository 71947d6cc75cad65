/*
 * Base for loaded script nodes that hold a property table. opcodes and values are parallel arrays
 * searched by findOpcode, while ops 1 to 4 and 18 to 21 live in args slots 0 to 3 and 4 to 7.
 * getValue returns the raw stored word, and getCell resolves it through getValue2, whose top byte
 * selects another node's cell, an expression list, a string or Evaluator. Variables, parameters
 * and strings are forwarded to one interpreter that all nodes share through setListener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.GameMain;

public abstract class ScriptNode implements ExprContext {
    public byte[] opcodes;
    public int[] values;
    public int[] args;
    public int[][] argLists;
    public String[] strings;
    public ScriptNode parent;
    private int count;
    private static Interpreter interpreter;

    /** Resolves a tagged value; the top byte selects how the low bits are read. */
    private int getValue2(int v) {
        int res = 0;
        switch (~0xffffff & v) {
            case -1879048192:
                // Bits 15 to 23 name a screen, bits 8 to 14 a child and bits 0 to 7 the op to
                // read. An all-ones screen field means the parent's owner, and an all-ones child
                // field means the parent itself. Example: screen 3, child 2, op 5 reads
                // loadScreen(3).children[2].getCell(5).
                if ((v & 0xff8000) != 16744448) {
                    Screen2 s = ScriptManager.scripts.loadScreen((v & 0xff8000) >> 15);
                    res = s.children[(v & 0x7f00) >> 8].getCell(v & 0xff);
                } else if ((v & 0x7f00) != 32512) {
                    res = ((Widget) this.parent).owner.children[(v & 0x7f00) >> 8].getCell(v & 0xff);
                } else {
                    res = this.parent.getCell(v & 0xff);
                }
                break;
            case 1073741824:
            case -1610612736:
                break;
            case 1342177280:
                res = Evaluator.evaluateCode(this.argLists[v & 0xffffff], this.parent);
                break;
            case 1610612736:
                // Keeps the low 24 bits under the tag -1342177280. The next case gives a
                // one-character string that same tag around its char code, and a string of any
                // other length yields 0.
                res = -1342177280 | (v & 0xffffff);
                break;
            case 1879048192: {
                String s = this.strings[v & 0xffffff];
                if (s.length() == 1) {
                    res = s.charAt(0) | -1342177280;
                }
                break;
            }
            default:
                res = Evaluator.resolveValue(v, this);
                break;
        }

        return res;
    }

    public abstract void init();

    public void setParent(ScriptNode p) {
        this.parent = p;
    }

    public static void setListener(Interpreter i) {
        interpreter = i;
    }

    public void setArgs(int a0, int a1, int a2, int a3) {
        this.args[0] = a0;
        this.args[1] = a1;
        if (a2 != -1) {
            this.args[2] = a2;
        }

        if (a3 != -1) {
            this.args[3] = a3;
        }

    }

    /**
     * Writes only through a value already marked as a slot ref; absent ops, ops kept in args and
     * other values change nothing.
     */
    public void setString(int id, String val) {
        int i = this.findOpcode(id);
        if (i >= 0) {
            if (Evaluator.isSlotRef(this.values[i])) {
                this.strings[this.values[i] & 16777215] = val;
            }

        }
    }

    public void load(DataInputStream in) throws IOException {
        this.args = DataUtil.readInts(in, this.args);
        this.opcodes = DataUtil.readBytes(in, this.opcodes);
        this.values = DataUtil.readInts(in, this.values);
        this.argLists = DataUtil.readIntArrays(in, this.argLists);
        this.strings = DataUtil.readStrings(in, this.strings);
        // The fields must appear in the stream in this order. count follows the opcode array so
        // that pairs appended in setCell stay searchable.
        this.count = this.opcodes.length;
    }

    public abstract byte getType();

    /**
     * Returns -2 or -3 for ops kept in args, otherwise the index of the first match or -1; callers
     * tell the three cases apart by value.
     */
    public int findOpcode(int op) {
        int i = -1;
        switch (op) {
            case 1:
            case 2:
            case 3:
            case 4:
                i = -2;
                return i;
            case 18:
            case 19:
            case 20:
            case 21:
                i = -3;
                return i;
            default:
                i = 0;

                int code;
                for (int n = this.count; i < n; ++i) {
                    code = this.opcodes[i];
                    if (code == op) {
                        return i;
                    }
                }

                return -1;
        }
    }

    @Override
    public void setCell(int op, int v) {
        int i = this.findOpcode(op);
        switch (i) {
            case -3:
                // Extended args are made on the first write: slots from max(n, 4) to 7 are filled
                // from the parent's ops 18 to 21, so the ones not written keep the parent's
                // values. Example: op 20 writes args[6].
                if (this.args.length < 8) {
                    int n = this.args.length;
                    this.args = ArrayUtils.grow(this.args, 8 - n);
                    for (int k = Math.max(n, 4); k < 8; ++k) {
                        this.args[k] = this.parent.getValue(k + 14);
                    }
                }
                this.args[op - 18 + 4] = v;
                break;
            case -2:
                this.args[op - 1] = v;
                break;
            case -1:
                // An absent op is appended as a new opcode and value pair.
                this.opcodes = ArrayUtils.grow(this.opcodes, 1);
                this.values = ArrayUtils.grow(this.values, 1);
                this.opcodes[this.opcodes.length - 1] = (byte) op;
                this.values[this.opcodes.length - 1] = v;
                ++this.count;
                break;
            default:
                this.values[i] = v;
        }

    }

    public int firstArg() {
        return this.getValue2(this.args[0]);
    }

    /**
     * Slot refs read this node's strings, and indirect refs ask the parent for the op in the low
     * 24 bits. Absent ops, ops kept in args and other values give an empty string.
     */
    public String getString2(int op) {
        int i = this.findOpcode(op);
        if (i < 0) {
            return "";
        } else if (Evaluator.isSlotRef(this.values[i])) {
            return this.strings[this.values[i] & 16777215];
        } else if (Evaluator.isIndirectRef(this.values[i])) {
            return this.parent.getString2(this.values[i] & 16777215);
        } else {
            return "";
        }
    }

    public int secondArg() {
        return this.getValue2(this.args[1]);
    }

    /**
     * Only the first two args are shifted by the current script's offset; the third and fourth go
     * to the hit tests unchanged.
     */
    public int scaledFirst() {
        return ScriptManager.toScreenX(this.firstArg());
    }

    public int scaledSecond() {
        return ScriptManager.toScreenY(this.secondArg());
    }

    @Override
    public int getCell(int op) {
        // Ops -1, 26, 27 and 76 are answered without the table; 76 counts the frames since the
        // current script started, or gives 0 when no script is current.
        int v;
        switch (op) {
            case -1:
                v = 0;
                break;
            case 26:
                v = ScreenSize.screenWidth;
                break;
            case 27:
                v = ScreenSize.screenHeight;
                break;
            case 76:
                v = ScriptManager.getCurrent() != null ? GameMain.frameCount - ScriptManager.getCurrent().frames : 0;
                break;
            default:
                v = this.getValue2(this.getValue(op));
        }

        return v;
    }

    public int getValue(int op) {
        int v = 0;
        int i = this.findOpcode(op);
        switch (i) {
            // Ops 18 to 21 read from the parent until this node has extended args.
            case -3:
                if (this.args != null && this.args.length >= 8) {
                    v = this.args[op - 18 + 4];
                } else {
                    v = this.parent.getValue(op);
                }
                break;
            case -2:
                if (this.args != null) {
                    v = this.args[op - 1];
                }
                break;
            case -1:
                // An absent op reads as a raw 0.
                break;
            default:
                v = this.values[i];
        }

        return v;
    }

    public int thirdArg() {
        return this.getValue2(this.args[2]);
    }

    public int fourthArg() {
        return this.getValue2(this.args[3]);
    }

    /**
     * Each of the four touch tests passes the same resolved args to a different GameMain check.
     */
    public boolean isTap() {
        return GameMain.isPressHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
    }

    public boolean isHold() {
        return GameMain.consumeReleaseHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
    }

    public boolean isDrag() {
        return GameMain.isReleaseHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
    }

    public boolean isRelease() {
        return GameMain.consumeAnchorHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
    }

    public abstract void readBody(DataInputStream in) throws IOException;

    /**
     * Without a listener, the setters do nothing and the getters return 0 or an empty string.
     */
    @Override
    public void setParameter(int idx, int val) {
        if (interpreter != null) {
            interpreter.setParameter(idx, val);
        }

    }

    @Override
    public int getParameter(int idx) {
        return interpreter != null ? interpreter.getParameter(idx) : 0;
    }

    @Override
    public void setVariable(int vi, int val) {
        if (interpreter != null) {
            interpreter.setVariable(vi, val);
        }

    }

    @Override
    public int getVariable(int vi) {
        return interpreter != null ? interpreter.getVariable(vi) : 0;
    }

    @Override
    public String getString(int idx) {
        return interpreter != null ? interpreter.getString(idx) : "";
    }

    @Override
    public ExprContext getParent() {
        return parent;
    }
}
