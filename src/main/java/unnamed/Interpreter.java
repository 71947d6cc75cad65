/*
 * Runs a compiled script held as rows of bytes, where each row of `code` is one instruction: an
 * opcode byte followed by its operands. `load` fills the label map, rows, string pool and
 * expression table. `runOnce` then drives execution one tick at a time. `step` executes rows while
 * `mode` is 0 and stops when a row starts waiting (mode 1) or halts (mode -1). `runPending` then
 * ticks the saved parallel rows in mode 2, where operand reads come from `code[block]` instead of
 * `code[pc]`. The static `values` list is assembled by opcodes 22 and 23 and handed over by opcode
 * 24.
 */
package unnamed;

import java.io.DataInputStream;
import main.GameMain;

public abstract class Interpreter implements ExprContext
{
	/**
	 * Shared by every instance: opcode 22 clears and starts it, opcode 23 appends to it, and
	 * opcode 24 passes it to the current player.
	 */
	public static ChunkedByteStream values = new ChunkedByteStream();
	/**
	 * Scratch buffer for opcode 14: slot 0 holds the command byte and slots 1 onward hold its
	 * operands.
	 */
	protected static int[] args = new int[20];
	
	/**
	 * Return rows pushed by jsr (19) and popped by rtn (18).
	 */
	private IntStack jumpStack = new IntStack();
	public int[] vars = new int[1];
	/**
	 * The active locals; `runPending` swaps in each saved row's own copy and restores this one
	 * afterwards.
	 */
	public int[] locals = new int[10];
	/**
	 * Keys are the label type in the top 8 bits and a 24-bit id below; values are row indexes.
	 */
	public IntMap labelMap;
	public SmallIntMap strTable;
	/**
	 * One byte array per instruction row; `pc` indexes the row and `bytePos` the byte within it.
	 */
	public byte[][] code;
	public String[] strings;
	/**
	 * Expression code that `readValue` hands to `Evaluator` for operands tagged 0x50 in the top
	 * byte.
	 */
	private int[][] refs;
	/**
	 * Parallel-row slots, kept index-aligned: a copy of locals, the remaining delay (0 marks a
	 * free slot), the row to re-run, and one past the highest busy slot.
	 */
	private int[][] savedPointers;
	private int[] savedCounters;
	private short[] savedJumps;
	private int savedCount = 0;
	public int[] intTable;
	public int pc;
	/**
	 * -1 halted, 0 running, 1 waiting on `delay`, 2 executing a saved row from `runPending`.
	 */
	public byte mode;
	public int block;
	public int delay;
	/**
	 * Read cursor inside the current row; `beginRead` resets it to 0 for each instruction.
	 */
	protected int bytePos = 0;

	@Override
	public void setVariable(int index, int value)
	{
		// Reads and writes both extend the array, so an index past the end never throws.
		if (vars == null || vars.length <= index)
			vars = ArrayUtils.grow(vars, index + 1);

		vars[index] = value;
	}

	@Override
	public int getVariable(int index)
	{
		if (vars == null || vars.length <= index)
			vars = ArrayUtils.grow(vars, index + 1);

		return vars[index];
	}

	/**
	 * Cells are ignored here: writes are dropped and reads give 0.
	 */
	@Override
	public void setCell(int index, int value)
	{
	}

	@Override
	public int getCell(int index)
	{
		return 0;
	}

	@Override
	public ExprContext getParent()
	{
		return this;
	}

	// returns 1234567890 when the label does not exist
	public int findLabel(int type, int id)
	{
		// Example: type 4, id 0x123 gives key 0x04000123; bits of id above bit 23 are discarded.
		id = (type & 0xFF) << 24 | 0xFFFFFF & id;

		if (!labelMap.containsKey(id))
			return 1234567890;

		return labelMap.getInt(id);
	}

	@Override
	public void setParameter(int index, int value)
	{
		if (intTable == null || index >= intTable.length)
			intTable = ArrayUtils.resizeCopy(intTable, index + 1);

		intTable[index] = value;
	}

	@Override
	public int getParameter(int index)
	{
		if (intTable == null || index >= intTable.length)
			intTable = ArrayUtils.resizeCopy(intTable, index + 1);

		return intTable[index];
	}

	public void seek(int newPc)
	{
		// `advancePc` adds one, so the target is reached. In mode 2 it skips the increment,
		// leaving `pc` at newPc - 1 and zeroing `delay` instead.
		pc = newPc - 1;
		advancePc();
	}

	@Override
	public String getString(int value)
	{
		String str;

		// Pair references index the `strings` pool by their low 16 bits; other values look up
		// `storeString` entries by their low 16 bits, and a missing entry yields "".
		if (Evaluator.isPairRef(value))
			str = strings[0xFFFF & value];
		else
		{
			if (strTable == null)
				strTable = new SmallIntMap();

			value = 0xFFFF & value;
			str = (String) strTable.getByKey(value);

			if (str == null)
				str = "";
		}

		return str;
	}

	private void allocSaved()
	{
		// Two slots of ten ints each; `saveState` grows these when both are busy.
		if (locals == null)
			locals = new int[10];

		int[] dims = {2, 10};
		savedPointers = new int[dims[0]][dims[1]];

		savedCounters = new int[2];
		savedJumps = new short[2];
	}

	public int extractBits(int base, int shift, int length)
	{
		// The mask keeps the low `length` bits. Example: base 0xF0, shift 4, length 3 gives 0xF &
		// 0x7 = 7. Java masks the shift count, so length 32 gives a mask of 0 and a result of 0.
		return (base >> shift) & ~(-1 << length);
	}

	public abstract void onUnknownOpcode(byte n);

	public void advancePc()
	{
		// In mode 2 this ends the saved row by zeroing `delay`; otherwise it moves to the next
		// row, halting past the last one and resuming plain running otherwise.
		switch (mode)
		{
		case 2:
			delay = 0;
			break;
		default:
			pc++;

			if (code == null || pc >= code.length)
				halt();
			else
				mode = 0;
		}
	}

	public void saveState(byte n, int value, int[] state)
	{
		if (savedPointers == null)
			allocSaved();

		for (int i = 0; i < savedCounters.length; i++)
		{
			// Only a slot whose counter is 0 is free; a saved `delay` of 0 therefore leaves the
			// slot free again.
			if (savedCounters[i] != 0)
				continue;

			savedJumps[i] = (short) pc;
			savedCounters[i] = delay;

			if (savedPointers[i] == null)
				savedPointers[i] = new int [state.length];

			ArrayUtils.arraycopy(state, 0, savedPointers[i], 0, state.length);

			// Recomputes `savedCount` as one past the highest busy slot; for example, if only slot
			// 1 is busy it becomes 2.
			for (i = (byte) (savedPointers.length - 1); i >= 0; i--)
				if (savedCounters[i] != 0)
				{
					savedCount = i + 1;
					break;
				}

			return;
		}

		// Every slot is busy, so the arrays are enlarged and the save retried on a free slot.
		savedCounters = ArrayUtils.grow(savedCounters, 2);
		savedJumps = ArrayUtils.grow(savedJumps, 2);
		savedPointers = ArrayUtils.grow(savedPointers, 2);
		saveState(n, value, state);
	}

	public void storeComputed(int index, int a1, int a2, int a3, int a4)
	{
		setVariable(index, GameMain.uiManager.getNumber(a1, a2, a3, a4));
	}

	// the variable receives a reference to the stored string
	public void storeString(int index, String str)
	{
		if (strTable == null)
			strTable = new SmallIntMap();

		strTable.putByKey(index, str);
		// The variable gets 0x70000000 | index; `getString` later resolves it through `strTable`
		// by the low 16 bits.
		setVariable(index, 0x70000000 | index);
	}

	public void jumpTo(int label)
	{
		jumpToLabel(label);
	}

	public void copyFrom(Interpreter other)
	{
		// The program arrays become shared with `other`, not duplicated. `vars`, `locals` and `pc`
		// are left as they were, and saved parallel rows are discarded.
		code = null;
		strings = null;
		refs = null;
		labelMap = null;

		labelMap = other.labelMap;
		code = other.code;
		strings = other.strings;
		refs = other.refs;

		savedCount = 0;

		if (savedCounters == null)
			return;

		for (int i = 0; i < savedCounters.length; i++)
			savedCounters[i] = 0;
	}

	private void executeOp(byte n)
	{
		boolean run;
		int i = 0;

		// Operands are consumed in the order the reads run, and Java evaluates call arguments left
		// to right, so the order of `readValue` calls in each case fixes that opcode's operand
		// layout.
		switch (n)
		{
		case (byte) 1: // delay
			// First visit (mode 0) reads the count and starts waiting; each later tick re-executes
			// this row and decrements. Example: count 3 continues on the third tick after the one
			// that read it.
			switch (mode)
			{
			case 0:
				delay = readShort();
				setRunMode();
				break;
			default:
				delay--;

				if (delay == 0)
					advancePc();

				break;
			}

			break;
		case (byte) 2: // stop
			halt();
			break;
		case (byte) 3: // wait for the saved blocks to finish
			// Waits, re-checking each tick, until `runPending` has cleared every saved row.
			switch (mode)
			{
			case 0:
				delay = 20;
				setRunMode();
				break;
			default:
				if (savedCount == 0)
				{
					delay = 0;
					advancePc();
				}

				break;
			}

			break;
		case (byte) 4: // parallel block
			// Subtype 0 executes each row up to the row starting 4, 1. Any row that begins waiting
			// is saved as a parallel row and the main flow carries on. Subtype 2 cancels all saved
			// rows.
			switch (code[pc][1])
			{
			case 0:
				for (i = pc + 1; code[i][0] != 4 || code[i][1] != 1; i++)
				{
					pc = i;
					executeNext();

					if (mode == 1 || mode == 2)
					{
						saveState(code[pc][0], delay, locals);
						mode = 0;
					}
				}

				pc = i;
				advancePc();
				break;
			case 2:
				savedCount = 0;

				for (i = 0; savedCounters != null && i < savedCounters.length; i++)
					savedCounters[i] = 0;

				advancePc();
				break;
			}

			break;
		case (byte) 5: // var: rand, sin, cos, dist, bits, number, percent, decimal, substring
		{
			// Layout: destination slot, sub-op, then that sub-op's operands.
			byte slot1 = readByte();
			byte opcode = readByte();
			switch (opcode)
			{
			case 1:
				setVariable(slot1, Geometry.randomBetween(readValue(), readValue()));
				break;
			case 2:
				setVariable(slot1, Geometry.sinDegrees(readValue()));
				break;
			case 3:
				setVariable(slot1, Geometry.cosDegrees(readValue()));
				break;
			case 4:
				// Operands are x1, x2, y1, y2; the differences are taken before the distance.
				setVariable(slot1, Geometry.approxDistance(readValue() - readValue(), readValue() - readValue()));
				break;
			case 5:
				setVariable(slot1, extractBits(readValue(), readValue(), readValue()));
				break;
			case 6:
			case 11:
			{
				// Formats with thousands separators. Example: 1005 → "5", "005", ",005", "1,005".
				// Opcode 6 with 12,345,678 divides to 1234, and the character appended first ends
				// up last: "1,234万".
				StringBuffer buf = new StringBuffer();
				int a3 = readValue();

				if (a3 < 0)
				{
					run = true;
					a3 = -a3;
				}
				else
				{
					run = false;
					if (a3 == 0)
						buf.append(0);
				}

				if (opcode == 6 && a3 >= 1000000)
				{
					buf.append('\u4E07'); // wan
					a3 = a3 / 10000;
				}

				int cur;
				while (a3 > 0)
				{
					cur = a3 % 1000;
					buf.insert(0, cur);

					a3 = a3 / 1000;

					if (a3 > 0)
					{
						if (cur < 10)
							buf.insert(0, "00");
						else if (cur < 100)
							buf.insert(0, "0");

						buf.insert(0, ',');
					}
				}

				if (run)
					buf.insert(0, '-');

				storeString(slot1, buf.toString());
				break;
			}
			case 7:
			{
				StringBuffer buf = new StringBuffer();
				// Works in hundredths of a percent. Example: 1 and 3 give 3333.33, so "33." and
				// then "33%"; 1 and 20 give 500, which formats as "5.00%".
				double pct = readValue() * 10000d / (double) readValue();

				buf.append((int) (pct / 100d));
				buf.append('.');
				int remainder = (int) (pct % 100d);

				if (remainder < 10)
					buf.append(0);

				buf.append(remainder);
				buf.append('%');

				storeString(slot1, buf.toString());
				break;
			}
			case 8:
			{
				StringBuffer buf = new StringBuffer();
				// Treats the value as thousandths and keeps one decimal only when the last three
				// digits are at least 100. Example: 2345 → "2.3", 2045 → "2".
				int a3 = readValue();

				if (a3 / 1000 > 0)
					buf.append(a3 / 1000);
				else
					buf.append(0);

				int a5 = a3 % 1000;

				if (a5 > 99)
				{
					buf.append('.');
					buf.append(a5 / 100);
				}

				storeString(slot1, buf.toString());
				break;
			}
			case 10: // cut characters off the end of a string
			{
				// Only slot references are trimmed; for example "hello" with 2 gives "hel". For
				// other values nothing is stored and the count operand is left unread.
				int a5 = readValue();
				run = Evaluator.isSlotRef(a5);

				if (run)
					storeString(slot1,
							getString(a5).substring(0, getString(a5).length() - readValue()));

				break;
			}
			}

			advancePc();
			break;
		}
		case (byte) 6: // jmp
			// Uses type-3 labels and halts when the label is absent.
			jumpTo(readShort());
			break;
		case (byte) 7: // jlbl
		{
			short label = readShort();
			// Tries a type-4 key combining the label and the low byte of a value, then type 5,
			// then type 6. If all are absent the sentinel itself becomes the target, and
			// `advancePc` halts because it lies past the rows.
			i = findLabel(4, DataUtil.lowByte(readValue()) | label << 8);

			if (i == 1234567890)
			{
				i = findLabel(5, label << 8);

				if (i == 1234567890)
					i = findLabel(6, label << 8);
			}

			pc = i - 1;
			advancePc();
			break;
		}
		case (byte) 8:
			switch (readByte())
			{
			case 6:
				pc = findLabel(6, readShort() << 8) - 1;
				break;
			case 8:
				// No -1 here, so `advancePc` lands on the row after the type-8 label rather than
				// on it.
				pc = findLabel(8, readShort());
				break;
			}

			advancePc();
			break;
		case (byte) 9: // ifn
			i = readShort();

			// Continues in line only when the value is exactly 1; otherwise it resumes after the
			// type-8 label.
			if (readValue() != 1)
				pc = findLabel(8, i);

			advancePc();
			break;
		case (byte) 10: // break
			pc = findLabel(7, readShort()) - 1;
			advancePc();
			break;
		case (byte) 11: // strlen
		{
			byte slot1 = readByte();
			i = readValue();
			// Non-references are measured as decimal text, e.g. -42 → 3.
			setVariable(slot1, Evaluator.isSlotRef(i) ? getString(i).length() : String.valueOf(i).length());
			advancePc();
			break;
		}
		case (byte) 12:
			storeComputed(readByte(), readValue(), readValue(), readValue(), readValue());
			advancePc();
			break;
		case (byte) 13: // skip the arguments
			// Consumes and discards the rest of the row as 4-byte values.
			while (!atEnd())
				readValue();

			advancePc();
			break;
		case (byte) 14: // cmd
		{
			args[0] = readByte();
			byte a2 = readByte();

			for (byte x = 0; x < a2; x++)
				args[x + 1] = readValue();

			GameMain.uiManager.runCommand(args, a2, this);
			advancePc();
			break;
		}
		case (byte) 15: // jif
		case (byte) 17: // ifm
		{
			byte a1 = readByte();
			byte group;

			// jif uses group 0; ifm reads a group byte and adds one. Example: ifm group byte 2 and
			// id 5 tries key pack2(3, 5), then falls back to pack2(100, 5).
			switch (code[pc][0])
			{
			case (byte) 17:
				group = (byte) (readByte() + 1);
				break;
			default:
				group = 0;
				break;
			}

			byte count = readByte();
			boolean matched = false;

			// jump as soon as one of the values is zero
			for (int x = 0; x < count; x++)
				if (readValue() == 0)
				{
					matched = true;
					break;
				}

			if (matched)
			{
				i = findLabel(2, DataUtil.pack2(group, a1));

				if (i != 1234567890)
					pc = (i - 1);
				else
					pc = findLabel(2, DataUtil.pack2(100, a1)) - 1;
			}

			advancePc();
			break;
		}
		case (byte) 16: // jlf
			// Unlike 15/17, a missing label here just continues at the next row.
			i = findLabel(2, DataUtil.pack2(100, readByte()));

			if (i != 1234567890)
				pc = (i - 1);

			advancePc();
			break;
		case (byte) 18: // rtn
			if (jumpStack == null)
				jumpStack = new IntStack();

			// The pushed row was the jsr itself, so `advancePc` resumes on the row after it; a
			// popped -1 halts.
			pc = jumpStack.pop();

			if (pc == -1)
				halt();
			else
				advancePc();

			break;
		case (byte) 19: // jsr
			if (jumpStack == null)
				jumpStack = new IntStack();

			jumpStack.push(pc);
			i = findLabel(1, readByte());

			if (i != 1234567890)
				pc = (i - 1);

			advancePc();
			break;
		case (byte) 20: // flag, key
		{
			int flagGroup = readByte();
			int flag = readByte();
			i = flagGroup;

			// Groups 0 to 3 clear or test flags and 4 to 7 consume or test keys. Groups 0, 1, 4
			// and 5 read a 3-byte literal, while 2, 3, 6 and 7 read a full value. The 1/0 result
			// goes into parameter `flag`.
			switch (i)
			{
			case 0:
				i = GameMain.clearFlag(readInt3()) ? 1 : 0;
				break;
			case 1:
				i = GameMain.isFlagSet(readInt3()) ? 1 : 0;
				break;
			case 2:
				i = GameMain.clearFlag(readValue()) ? 1 : 0;
				break;
			case 3:
				i = GameMain.isFlagSet(readValue()) ? 1 : 0;
				break;
			case 4:
				i = GameMain.consumeKey(readInt3()) ? 1 : 0;
				break;
			case 5:
				i = GameMain.isKeyHeld(readInt3()) ? 1 : 0;
				break;
			case 6:
				i = GameMain.consumeKey(readValue()) ? 1 : 0;
				break;
			case 7:
				i = GameMain.isKeyHeld(readValue()) ? 1 : 0;
				break;
			default:
				i = 0;
				break;
			}

			setParameter(flag, i);
			advancePc();
			break;
		}
		case (byte) 21:
			switch (readByte())
			{
			case 0:
				GameMain.uiManager.onLevelEvent(readInt3());
				break;
			case 1:
				GameMain.uiManager.onLevelEvent(readValue());
				break;
			}

			advancePc();
			break;
		case (byte) 22: // start a new value list
		{
			// The operand is read before the clear, so an expression in it still sees the old
			// list.
			int a1 = readValue();
			values.clear();
			values.mark();
			values.writeInt(a1);
			advancePc();
			break;
		}
		case (byte) 23: // append to the value list
			switch (readByte())
			{
			// Counts the remaining 4-byte values by stepping `bytePos`, rewinds, then reads each
			// value truncated to a byte. Example: 12 remaining bytes give 3 entries. The remainder
			// is expected to be whole 4-byte values.
			case (byte) 0xF4:
			{
				int n1 = readValue();
				int n2 = readValue();
				int n3 = readValue();
				int savedPos = bytePos;
				int a5;

				for (a5 = 0; !atEnd(); a5++)
					bytePos += 4;

				bytePos = savedPos;
				byte[] bytes = new byte[a5];
				i = 0;

				while (!atEnd())
				{
					bytes[i] = (byte) readValue();
					i++;
				}

				GameMain.uiManager.saveVariables(values, n1, n2, n3, bytes);
				break;
			}
			case (byte) 0xFE:
			{
				// Same counting as above, but over single raw bytes.
				byte n1 = readByte();
				byte n2 = readByte();
				byte n3 = readByte();
				int savedPos = bytePos;
				int a5;

				for (a5 = 0; !atEnd(); a5++)
					bytePos++;

				bytePos = savedPos;
				byte[] bytes = new byte[a5];
				i = 0;

				while (!atEnd())
				{
					bytes[i] = readByte();
					i++;
				}

				GameMain.uiManager.saveVariables(values, n1, n2, n3, bytes);
				break;
			}
			case (byte) 0xFF:
				GameMain.uiManager.saveOverlay(values);
				break;
			case 0: // list b
				while (!atEnd())
					values.writeBoolean(readBool());

				break;
			case 1: // list c
				while (!atEnd())
					values.writeByte(readByte());

				break;
			case 2: // list w
				while (!atEnd())
					values.writeShort(readShort());

				break;
			case 3: // list d
				while (!atEnd())
					values.writeInt(readInt4());

				break;
			case 4: // list s
				while (!atEnd())
					values.writeString(readStringRef());

				break;
			case 5: // list string
				// A byte of 0x80 or more sign-extends before the mask, e.g. -1 becomes index
				// 0xFFFF.
				values.writeString(getString(readByte() & 0xFFFF));
				break;
			case 6:
			{
				// The kind byte picks the written type. Three fixed lookup keys are followed by
				// one final key per remaining value. Text kinds write 0 for empty text and
				// otherwise go through `Long.parseLong`, which throws on non-numeric text.
				byte a1 = readByte();
				int a2 = readValue();
				int a3 = readValue();
				int a4 = readValue();

				while (!atEnd())
				{
					switch (a1)
					{
					case 0:
						values.writeByte(GameMain.uiManager.getNumber(a2, a3, a4, readValue()));
						break;
					case 1:
						values.writeShort(GameMain.uiManager.getNumber(a2, a3, a4, readValue()));
						break;
					case 2:
						values.writeInt(GameMain.uiManager.getNumber(a2, a3, a4, readValue()));
						break;
					case 3:
					{
						String str = GameMain.uiManager.getText(a2, a3, a4, readValue());

						if (str == null || str.equals(""))
							values.writeLong(0L);
						else
							values.writeLong(Long.parseLong(str));

						break;
					}
					case 4:
						values.writeString(GameMain.uiManager.getText(a2, a3, a4, readValue()));
						break;
					}
				}

				break;
			}
			case 7:
			{
				byte a1 = readByte();
				// Requires this instance to be a `ScriptInterpreter`; the first three lookup keys
				// come from the returned widget.
				Widget widget = (Widget) ((ScriptInterpreter) this).step();

				while (!atEnd())
				{
					switch (a1)
					{
					case 0:
						values.writeByte(GameMain.uiManager.getNumber(widget.getValue2(0), widget.getValue2(1), widget.getValue2(2), readValue()));
						break;
					case 1:
						values.writeShort(GameMain.uiManager.getNumber(widget.getValue2(0), widget.getValue2(1), widget.getValue2(2), readValue()));
						break;
					case 2:
						values.writeInt(GameMain.uiManager.getNumber(widget.getValue2(0), widget.getValue2(1), widget.getValue2(2), readValue()));
						break;
					case 3:
					{
						String str = GameMain.uiManager.getText(widget.getValue2(0), widget.getValue2(1), widget.getValue2(2), readValue());

						if (str == null || str.equals(""))
							values.writeLong(0L);
						else
							values.writeLong(Long.parseLong(str));

						break;
					}
					case 4:
						values.writeString(GameMain.uiManager.getText(widget.getValue2(0), widget.getValue2(1), widget.getValue2(2), readValue()));
						break;
					}
				}

				break;
			}
			case 9: // list_ext_long
			{
				i = readValue();

				// A single value: referenced text is parsed as a long, and any other value is
				// widened directly.
				if (Evaluator.isSlotRef(i))
				{
					String str = getString(i);

					if (str == null || str.equals(""))
						values.writeLong(0L);
					else
						values.writeLong(Long.parseLong(str));
				}
				else
					values.writeLong(i);

				break;
			}
			case 10: // list_ext_boolean
				while (!atEnd())
					values.writeBoolean(readValue() == 1);

				break;
			case 11: // list_ext_byte
				while (!atEnd())
					values.writeByte(readValue());

				break;
			case 12: // list_ext_short
				while (!atEnd())
					values.writeShort(readValue());

				break;
			case 13: // list_ext_int
				while (!atEnd())
					values.writeInt(readValue());

				break;
			case 8: // list_prnt
			{
				// Each piece is prefixed by a kind byte: 0 pool string, 1 number, 2 looked-up
				// text. Unknown kinds consume no further operands.
				StringBuffer buf = new StringBuffer();

				while (!atEnd())
				{
					byte n1 = readByte();

					switch (n1)
					{
					case 0:
						buf.append(readStringRef());
						break;
					case 1:
						buf.append(readValue());
						break;
					case 2:
						buf.append(GameMain.uiManager.getText(readValue(), readValue(), readValue(), readValue()));
						break;
					}
				}

				values.writeString(buf.toString());
				break;
			}
			}

			advancePc();
			break;
		case (byte) 24: // hand the value list over and stop
			// The list is handed over only if a player exists, but execution halts either way.
			if (ScriptManager.getCurrent().player != null)
				ScriptManager.getCurrent().player.transition(readByte(), values);

			halt();
			break;
		case (byte) 25:
		{
			String str = "";

			// Subtypes 1 and 3 take their first three keys from `step()`. The destination slot
			// byte is read last, after the lookup operands.
			switch (readByte())
			{
			case 0:
				str = GameMain.uiManager.getText(readValue(), readValue(), readValue(), readValue());
				break;
			case 1:
			{
				ValueStore w = ((ScriptInterpreter) this).step();
				str = GameMain.uiManager.getText(w.getValue2(0), w.getValue2(1), w.getValue2(2), readValue());
				break;
			}
			case 2:
				str = GameMain.uiManager.toText(readValue(), readValue(), readValue(), readValue());
				break;
			case 3:
			{
				ValueStore w = ((ScriptInterpreter) this).step();
				str = GameMain.uiManager.toText(w.getValue2(0), w.getValue2(1), w.getValue2(2), readValue());
				break;
			}
			}

			storeString(readByte(), str);
			advancePc();
			break;
		}
		case (byte) 26: // jmp@
			pc = findLabel(8, readShort()) - 1;
			advancePc();
			break;
		case (byte) 27:
			switch (readByte())
			{
			case 0:
				GameMain.uiManager.setVariableAndNotify(readValue(), readValue(), readValue(), readValue(), readValue());
				break;
			case 1:
			{
				ValueStore w = ((ScriptInterpreter) this).step();

				// With no value store, the operands are left unread and the row simply advances.
				if (w != null)
					GameMain.uiManager.setVariableAndNotify(w.getValue2(0), w.getValue2(1), w.getValue2(2), readValue(), readValue());

				break;
			}
			}

			advancePc();
			break;
		case (byte) 28: // build a string from values and string references
			switch (readByte())
			{
			case 0:
			{
				int total = readValue();
				int cur = readValue();
				int max = readValue();
				int a4 = readValue();

				StringBuffer buf = new StringBuffer();

				while (!atEnd())
				{
					int a1 = readValue();

					if (Evaluator.isSlotRef(a1))
						buf.append(getString(a1));
					else
						buf.append(a1);
				}

				GameMain.uiManager.setVariable(total, cur, max, a4, buf.toString());
				break;
			}
			case 1:
			{
				byte slot1 = readByte();
				StringBuffer buf = new StringBuffer();

				while (!atEnd())
				{
					int a1 = readValue();

					if (Evaluator.isSlotRef(a1))
						buf.append(getString(a1));
					else
						buf.append(a1);
				}

				// Only subtypes 1 and 2 pass the joined text through `inlineStrings`.
				storeString(slot1, TextCodec.instance.inlineStrings(buf.toString()));
				break;
			}
			case 2:
			{
				ValueStore w = ((ScriptInterpreter) this).step();

				int a1 = readValue();
				StringBuffer buf = new StringBuffer();

				while (!atEnd())
				{
					int a3 = readValue();

					if (Evaluator.isSlotRef(a3))
						buf.append(getString(a3));
					else
						buf.append(a3);
				}

				GameMain.uiManager.setVariable(w.getValue2(0), w.getValue2(1), w.getValue2(2), a1, TextCodec.instance.inlineStrings(buf.toString()));
				break;
			}
			}

			advancePc();
			break;
		case (byte) 29: // store the hash of a looked-up string
		{
			byte slot1 = readByte();

			switch (readByte())
			{
			case 0:
				// Stores the `String.hashCode` of the looked-up text; a null result would throw
				// here.
				setVariable(slot1, GameMain.uiManager.getText(readValue(), readValue(), readValue(), readValue()).toString().hashCode());
				break;
			case 1:
			{
				ValueStore w = ((ScriptInterpreter) this).step();
				setVariable(slot1, GameMain.uiManager.getText(w.getValue2(0), w.getValue2(1), w.getValue2(2), readValue()).toString().hashCode());
				break;
			}
			}

			advancePc();
			break;
		}
		default:
			onUnknownOpcode(n);
		}
	}

	public String stringAt(int index)
	{
		return strings[index];
	}

	public boolean runOnce()
	{
		// `runPending` is always called, because `step` is evaluated first, so saved rows tick
		// even after the main flow halts. The result is true while either still has work.
		boolean b = step();
		return runPending() || b;
	}

	private boolean step()
	{
		boolean running = false;

		if (code != null)
		{
			// On entry in mode 1 exactly one row, the waiting one, is re-executed; in mode 0 rows
			// run until one waits or halts.
			if (mode != -1)
				do
					executeNext();
				while (mode == 0);

			if (mode != -1)
				running = true;
		}

		return running;
	}

	private boolean runPending()
	{
		boolean done = true;

		if (savedCount > 0 && code != null)
		{
			// Mode 2 redirects `readByte` and `atEnd` to `code[block]`. Each busy slot re-runs its
			// row once with its own locals and delay, and the result is written back, so a slot
			// whose delay reaches 0 becomes free. The main flow's locals, delay and mode are then
			// restored.
			byte prevMode = mode;
			mode = 2;
			int[] oldLocals = locals;
			int restoredDelay = delay;
			boolean allDone = true;

			for (int i = 0; i < savedCount; i++)
				if (savedCounters[i] > 0)
				{
					locals = savedPointers[i];
					delay = savedCounters[i];
					block = savedJumps[i];
					executeNext();
					savedCounters[i] = delay;
					savedPointers[i] = locals;

					if (savedCounters[i] > 0)
						allDone = false;
				}

			locals = oldLocals;
			delay = restoredDelay;
			mode = prevMode;

			// `savedCount` is cleared only once every slot has finished, and the method then
			// reports no pending work.
			if (allDone)
				savedCount = 0;

			if (allDone)
				done = false;
		}
		else
			done = false;

		return done;
	}

	private void executeNext()
	{
		executeOp(beginRead());
	}

	public void reset()
	{
		// `mode`, `pc` and the static `values` are left untouched.
		vars = null;
		code = null;
		strings = null;
		refs = null;
		labelMap = null;
		locals = null;
		intTable = null;

		if (jumpStack != null)
		{
			jumpStack.release();
			jumpStack = null;
		}

		savedPointers = null;
		savedCounters = null;
		savedJumps = null;
	}

	public void setRunMode()
	{
		// Inside a saved row a request to wait zeroes `delay`, so that row finishes instead of
		// starting another wait.
		switch (mode)
		{
		case 2:
			delay = 0;
			break;
		default:
			mode = 1;
			break;
		}
	}

	public void load(DataInputStream stream)
	{
		int[][] intArrs;

		try
		{
			// Sections are read in a fixed order: label pairs, code rows, strings, expression
			// refs. An exception is printed and leaves any fields already read in place, and the
			// stream is closed in every case.
			intArrs = DataUtil.readIntArrays(stream, null);
			labelMap = new IntMap(intArrs.length);

			for (int i = 0; i < intArrs.length; i++)
				labelMap.put(intArrs[i][0], intArrs[i][1]);

			code = DataUtil.readByteArrays(stream, code);
			strings = DataUtil.readStrings(stream, strings);
			refs = DataUtil.readIntArrays(stream, refs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			IoUtil.closeQuietly(stream);
		}
	}

	public boolean jumpToLabel(int label)
	{
		int i = findLabel(3, label);
		if (i != 1234567890)
		{
			pc = i - 1;
			advancePc();
		}
		else
			halt();

		return i != 1234567890;
	}

	public void halt()
	{
		mode = -1;
	}

	public void emitCurrent()
	{
		// Saves the current row as a parallel row, then moves the main flow on.
		saveState(code[pc][0], delay, locals);
		advancePc();
	}

	public boolean jumpIfMatch(int a, int b, int c)
	{
		// Type-9 labels keyed by `Widget.pack` of the three values; halts when absent.
		int i = findLabel(9, Widget.pack(a, b, c));

		if (i != 1234567890)
		{
			pc = (i - 1);
			advancePc();
		}
		else
			halt();

		return i != 1234567890;
	}

	public void clearVars()
	{
		for (int i = 0; i < vars.length; i++)
			vars[i] = 0;
	}

	public byte beginRead()
	{
		// Each instruction starts at byte 0, so the first byte read is the opcode.
		bytePos = 0;
		return readByte();
	}

	public byte readByte()
	{
		byte result = 0;

		switch (mode)
		{
		case 2:
			result = code[block][bytePos++];
			break;
		default:
			result = code[pc][bytePos++];
			break;
		}

		return result;
	}

	public boolean atEnd()
	{
		boolean atEnd = true;

		switch (mode)
		{
		case 2:
			if (bytePos < code[block].length)
				atEnd = false;

			break;
		default:
			if (bytePos < code[pc].length)
				atEnd = false;

			break;
		}

		return atEnd;
	}

	public short readShort()
	{
		return DataUtil.pack2(readByte(), readByte());
	}

	public int readInt3()
	{
		return DataUtil.pack3(readByte(), readByte(), readByte());
	}

	public int readInt4()
	{
		return DataUtil.pack4(readByte(), readByte(), readByte(), readByte());
	}

	public String[] readStrings()
	{
		// A count byte, then the pool index of the first of that many consecutive strings.
		String[] list = new String[readByte()];
		int startIndex = readShort();

		for (int i = 0; i < list.length; i++)
		{
			list[i] = stringAt(startIndex + i);
		}

		return list;
	}

	public boolean readBool()
	{
		return readByte() == 1;
	}

	public String readStringRef()
	{
		return stringAt(readShort());
	}

	// the high byte marks a parameter, variable or expression reference
	public int readValue()
	{
		// The top byte tags the operand: 0xA0 reads a parameter, 0x40 a variable, 0x50 evaluates
		// expression `refs[low 24 bits]`. Anything else is a literal, including `storeString`
		// markers. Example: 0x40000003 yields variable 3.
		int value = readInt4();

		switch (0xFF000000 & value)
		{
		case -1610612736:
			value = getParameter(value & 0xFFFFFF);
			break;
		case 1073741824:
			value = getVariable(value & 0xFFFFFF);
			break;
		case 1342177280:
			value = Evaluator.evaluateCode(refs[value & 0xFFFFFF], this);
			break;
		}

		return value;
	}
}
