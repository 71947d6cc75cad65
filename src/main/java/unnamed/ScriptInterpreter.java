/*
 * Adds handlers for the script opcodes that the base interpreter passes to onUnknownOpcode. Each
 * case reads its operands inline from the current instruction and then acts on widgets, screens,
 * script players, text output or shared variables. Most cases end with advancePc, while cases 42,
 * 53 and 69, and case 68 when its check fails, call halt instead. Widget and screen operands come
 * from step, which resolves a short and byte pair through resolve against loaded screens or the
 * static currentObject. seekFrame finds a labelled handler for a screen child, sets currentObject
 * and frameValue, and runs it. Opcodes 67 and 69 share the mapX, mapY, counter and lookup fields
 * to build a list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ScriptInterpreter extends Interpreter {
	/**
	 * Read by load as the first unsigned byte of the data and carried over by copyFrom.
	 */
	public int startIndex;
	/**
	 * Static and shared by every interpreter, so it is one widget for all of them. resolve reads
	 * its owner for the -2 row forms and applyToTarget falls back to it. seekFrame and jumpTo set
	 * it before running code.
	 */
	public static Widget currentObject;
	/**
	 * Screen ids read by load. reset calls resetAll on each of these screens.
	 */
	private short[] ids;
	/**
	 * The frame last passed to seekFrame. Opcode 55 copies it into a parameter.
	 */
	private int frameValue;
	/**
	 * mapX and mapY give the list cell that opcode 67 clears and that opcode 69 appends to.
	 */
	private int mapX;
	private int mapY;
	/**
	 * The next list index that opcode 69 writes. Opcode 67 sets it back to 0.
	 */
	private int counter;
	/**
	 * lookupA, lookupB and lookupC are the key pair and inner index for the current pass of opcode
	 * 67. Opcode 69 reads them, and getCell exposes them as keys 18, 19 and 20.
	 */
	private int lookupA;
	private int lookupB;
	private int lookupC;
	
	/**
	 * Does not advance pc, so opcode 33 calls advancePc itself.
	 */
	private void setProperty(ValueStore store, byte key, int value) {
		store.setValue(key, value);
	}
	
	/**
	 * Copies value number index of the store into variable varIndex and then moves to the next
	 * instruction.
	 */
	private void storeProperty(ValueStore store, int index, int varIndex) {
		setVariable(varIndex, store.getValue2(index));
		advancePc();
	}
	
	private void sendValue(int target, int value) {
		ScriptManager.scripts.loadScreen(target).select(value);
		advancePc();
	}
	
	/**
	 * A pending screen on the current script takes priority. Otherwise the owner of currentObject
	 * receives the value, so currentObject must be set when nothing is pending.
	 */
	private void applyToTarget(int value) {
		if (ScriptManager.getCurrent().getPending() != null) {
			ScriptManager.getCurrent().getPending().select(value);
		} else {
			currentObject.owner.select(value);
		}
		advancePc();
	}
	
	@Override
	public void reset() {
		// Does nothing more than the base reset when ids was never loaded.
		super.reset();
		if (ids != null) {
			for (int index = 0; index < ids.length; index++) {
				ScriptManager.scripts.loadScreen(ids[index]).resetAll();
			}
		}
	}
	
	@Override
	public void onUnknownOpcode(byte op) {
		// Operands are read strictly in order, so the read calls within a case must not be
		// reordered. For example, case 34 reads its byte before step consumes the store reference.
		switch (op) {
		case 30:
			setChannel(readValue());
			break;
		case 31: {
			int subOp = readByte();
			if (subOp == 0) {
				applyToTarget(readValue());
			} else if (subOp == 1) {
				sendValue(readShort(), readByte());
			}
			break;
		}
		case 32:
			// step reads its short and byte first. Then come the value index and the destination
			// variable.
			storeProperty(step(), readByte(), readByte());
			break;
		case 33:
			setProperty(step(), readByte(), readValue());
			advancePc();
			break;
		case 34: {
			byte propByte = readByte();
			ValueStore store = step();
			int value = readValue();
			storeComputed(propByte, store.getValue2(0), store.getValue2(1), store.getValue2(2), value);
			advancePc();
			break;
		}
		case 35: {
			Widget widget = (Widget) step();
			// The widget's first two values form the key pair for uiManager.getValue.
			setVariable(readByte(), main.GameMain.uiManager.getValue(widget.getValue2(0), widget.getValue2(1)));
			advancePc();
			break;
		}
		case 36: {
			Widget widget = (Widget) step();
			widget.setScale(readValue(), readByte());
			advancePc();
			break;
		}
		case 37: {
			Widget widget = (Widget) step();
			widget.setSuspended(readByte() == 1);
			advancePc();
			break;
		}
		case 38: {
			Widget widget = (Widget) step();
			boolean result = widget.containsPoint(main.GameMain.uiManager.getTempPair());
			setParameter(readByte(), result ? 1 : 0);
			advancePc();
			break;
		}
		case 39: {
			Widget widget = (Widget) step();
			widget.setDead(readByte() == 1);
			advancePc();
			break;
		}
		case 40:
			if (ScriptManager.getCurrent().player != null) {
				ScriptPlayer scriptPlayer = ScriptManager.getCurrent().player;
				// The name is given the .s suffix when it lacks one. The open script is queued
				// only when nothing is open or a different name is requested.
				String name = readStringRef();
				if (!name.endsWith(".s")) {
					name = name + ".s";
				}
				if (scriptPlayer.script == null || !scriptPlayer.script.name.equals(name)) {
					scriptPlayer.enqueueCurrent();
				}
				scriptPlayer.open(name);
			}
			advancePc();
			break;
		case 42:
			// Pops the player's script and stops this run instead of advancing.
			ScriptManager.getCurrent().player.popScript();
			halt();
			break;
		case 43: {
			ScriptNode node = (ScriptNode) step();
			node.setCell(readShort(), readValue());
			node.init();
			advancePc();
			break;
		}
		case 44: {
			ScriptNode node = (ScriptNode) step();
			int cell = node.getCell(readShort());
			setVariable(readByte(), cell);
			advancePc();
			break;
		}
		case 45: {
			// Aligns the child to the parent by 3x3 anchor indices (column = index % 3, row = index / 3)
			Widget child = (Widget) step();
			byte childIdx = readByte();
			Widget parent = (Widget) step();
			byte parentIdx = readByte();
			// Column offsets are computed left to right in integers. For a parent at x 10 with
			// width 40 and parentIdx 5 (column 2), the parent term is 10 + 2*40/2 = 50. For
			// childIdx 4 (column 1) with width 20, the child term subtracts 20/2 = 10, giving 40
			// plus the operand.
			child.setCell(1, parent.firstArg() + parentIdx % 3 * parent.thirdArg() / 2 - childIdx % 3 * child.thirdArg() / 2 + readValue());
			
			int parentY = parent.secondArg();
			int row = parentIdx / 3;
			// Rows work the same way. With parentIdx 5 (row 1) and parent height 30, the parent
			// term adds 15 to parentY. childIdx 4 (row 1) subtracts half of the child's height.
			child.setCell(2, parent.fourthArg() * row / 2 + parentY - childIdx / 3 * child.fourthArg() / 2 + readValue());
			// init runs only after both cells are written.
			child.init();
			advancePc();
			break;
		}
		case 46: {
			Widget widget = (Widget) step();
			widget.setActionVisible(readValue(), readByte() == 1);
			advancePc();
			break;
		}
		case 47: {
			ListWidget listWidget = (ListWidget) step();
			byte flag = readByte();
			// With -1, two operands follow: a start and a count. For example, start 3 and count 2
			// enable entries 3 and 4. Otherwise flag gives the number of entries that follow. An
			// entry of -1 calls setEnabled(-1, false).
			if (flag == -1) {
				int start = readValue();
				int end = readValue();
				for (int index = 0; index < end; index++) {
					listWidget.setEnabled(index + start, true);
				}
			} else {
				for (byte index = 0; index < flag; index++) {
					int entry = readValue();
					listWidget.setEnabled(entry, entry != -1);
				}
			}
			advancePc();
			break;
		}
		case 49:
			// Passes the command byte and all remaining strings.
			main.GameMain.uiManager.onCommand(readByte(), readStrings());
			advancePc();
			break;
		case 50: {
			int total = main.GameMain.uiManager.getValue(readValue(), readValue());
			setVariable(readByte(), total);
			advancePc();
			break;
		}
		case 51: {
			byte msgIdx = readByte();
			// Every remaining operand is copied into locals in order. onMessage is called only
			// when at least one operand was present.
			Screen.open(msgIdx);
			int argCount = 0;
			while (!atEnd()) {
				locals[argCount] = readValue();
				++argCount;
			}
			if (argCount > 0) {
				Screen.current.onMessage(argCount, locals);
			}
			advancePc();
			break;
		}
		case 52:
		case 84: {
			// Opcode 52 targets Script.screen, and opcode 84 with sub-byte 1 targets the chat
			// screen. For any other sub-byte the screen stays null, so the operands are still
			// consumed but nothing is sent.
			Screen screen = null;
			switch (op) {
			case 52:
				ScriptManager.getCurrent();
				screen = Script.screen;
				break;
			case 84:
				switch (readByte()) {
				case 1:
					screen = ChatScreen.getInstance();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// args is zeroed first so slots past count do not keep values from an earlier command.
			for (byte index = 0; index < args.length; ++index) {
				args[index] = 0;
			}
			// args[0] holds the command byte and args[1..count] hold the values.
			args[0] = readByte();
			byte count = readByte();
			for (short index = 0; index < count; ++index) {
				args[index + 1] = readValue();
			}
			
			if (screen != null) {
				screen.onCommand(args);
			}
			advancePc();
			break;
		}
		case 53:
			ScriptManager.getCurrent();
			// Changes the script state and stops this run.
			Script.setState(readByte());
			halt();
			break;
		case 54: {
			Widget active = ScriptManager.getCurrent().getCurrent().getActive();
			short layerId = readShort();
			byte localIndex = readByte();
			// Writes 1 to the parameter only when both the layer id and the child index of the
			// active widget match the operands.
			if (active.owner.layerId == layerId && active.index == localIndex) {
				setParameter(readByte(), 1);
			} else {
				setParameter(readByte(), 0);
			}
			advancePc();
			break;
		}
		case 55:
			setParameter(readByte(), frameValue);
			advancePc();
			break;
		case 56: {
			Widget widget = (Widget) step();
			if (widget != null) {
				// pc is saved and restored around fireEvent, so execution continues after this
				// instruction even if the event moves pc.
				int before = pc;
				widget.fireEvent(readByte());
				pc = before;
			}
			advancePc();
			break;
		}
		case 57: {
			int ref = readValue();
			// Each text-writing opcode registers this interpreter with ScriptNode before appending
			// to TextCodec.
			ScriptNode.setListener(this);
			// A slot reference is printed as its string. Any other value is printed as a decimal
			// number.
			if (Evaluator.isSlotRef(ref)) {
				TextCodec.instance.appendText(getString(ref));
			} else {
				TextCodec.instance.appendText(String.valueOf(ref));
			}
			advancePc();
			break;
		}
		case 58: {
			byte color = readByte();
			ScriptNode.setListener(this);
			// A color of -1 keeps the current color. Any other color is set before the text and
			// restored after it.
			if (color != -1) {
				BitmapFont.setColor(color);
			}
			// Sub-byte 0 takes four inline operands. Sub-byte 1 takes the store's first three
			// values plus one operand. Any other sub-byte appends nothing.
			switch (readByte()) {
			case 0:
				TextCodec.instance.appendText(main.GameMain.uiManager.toText(readValue(), readValue(), readValue(), readValue()));
				break;
			case 1:
				ValueStore store = step();
				TextCodec.instance.appendText(main.GameMain.uiManager.toText(store.getValue2(0), store.getValue2(1), store.getValue2(2), readValue()));
				break;
			default:
				break;
			}
			if (color != -1) {
				TextCodec.instance.restoreColor();
			}
			advancePc();
			break;
		}
		case 59: {
			byte color = readByte();
			ScriptNode.setListener(this);
			if (color != -1) {
				BitmapFont.setColor(color);
			}
			switch (readByte()) {
			case 0:
				TextCodec.instance.appendText(main.GameMain.uiManager.getText(readValue(), readValue(), readValue(), readValue()));
				break;
			case 1:
				ValueStore store = step();
				TextCodec.instance.appendText(main.GameMain.uiManager.getText(store.getValue2(0), store.getValue2(1), store.getValue2(2), readValue()));
				break;
			default:
				break;
			}
			if (color != -1) {
				TextCodec.instance.restoreColor();
			}
			advancePc();
			break;
		}
		case 60:
			ScriptNode.setListener(this);
			switch (readByte()) {
			case 0:
				TextCodec.instance.drawIcon(main.GameMain.uiManager.getText(readValue(), readValue(), readValue(), readValue()));
				break;
			case 1: {
				ValueStore store = step();
				TextCodec.instance.drawIcon(main.GameMain.uiManager.getText(store.getValue2(0), store.getValue2(1), store.getValue2(2), readValue()));
				break;
			}
			default:
				break;
			}
			advancePc();
			break;
		case 61: {
			ScriptNode.setListener(this);
			byte color = readByte();
			if (color != -1) {
				BitmapFont.setColor(color);
			}
			switch (readByte()) {
			case 0:
				TextCodec.instance.appendText(String.valueOf(main.GameMain.uiManager.getNumber(readValue(), readValue(), readValue(), readValue())));
				break;
			case 1:
				ValueStore store = step();
				TextCodec.instance.appendText(String.valueOf(main.GameMain.uiManager.getNumber(store.getValue2(0), store.getValue2(1), store.getValue2(2), readValue())));
				break;
			default:
				break;
			}
			if (color != -1) {
				TextCodec.instance.restoreColor();
			}
			advancePc();
			break;
		}
		case 62: {
			int number = 0;
			// number stays 0 for an unknown sub-byte, but the destination byte is still read and
			// written.
			switch (readByte()) {
			case 0:
				number = main.GameMain.uiManager.getCount(readValue(), readValue(), readValue(), readValue());
				break;
			case 1:
				ValueStore store = step();
				number = main.GameMain.uiManager.getCount(store.getValue2(0), store.getValue2(1), store.getValue2(2), readValue());
				break;
			default:
				break;
			}
			setVariable(readByte(), number);
			advancePc();
			break;
		}
		case 63: {
			int number = 0;
			switch (readByte()) {
			case 0:
				number = main.GameMain.uiManager.getVariable(readValue(), readValue(), readValue(), readValue(), readValue());
				break;
			case 1:
				ValueStore store = step();
				number = main.GameMain.uiManager.getVariable(store.getValue2(0), store.getValue2(1), store.getValue2(2), readValue(), readValue());
				break;
			default:
				break;
			}
			setVariable(readByte(), number);
			advancePc();
			break;
		}
		case 64: {
			int number = 0;
			switch (readByte()) {
			case 0:
				number = TextCodec.measureMaxWidth(main.GameMain.uiManager.getText(readValue(), readValue(), readValue(), readValue()));
				break;
			case 1:
				ValueStore store = step();
				number = TextCodec.measureMaxWidth(main.GameMain.uiManager.getText(store.getValue2(0), store.getValue2(1), store.getValue2(2), readValue()));
				break;
			default:
				break;
			}
			setVariable(readByte(), number);
			advancePc();
			break;
		}
		case 65:
			setVariable(readByte(), TextCodec.instance.getMaxWidth());
			advancePc();
			break;
		case 66:
			setVariable(readByte(), TextCodec.instance.getTotalHeight());
			advancePc();
			break;
		case 67: {
			// Runs the following block once per matching entry, then skips past the closing opcode 69
			mapX = readValue();
			mapY = readValue();
			main.ScriptRunner.variables.clearCell(mapX, mapY);
			counter = 0;
			int mapSize = readByte();
			// The saved byte position is moved past each key pair, so each outer pass reads the
			// next pair.
			int posBeforeLoop = bytePos;
			int pcBeforeLoop = pc;
			for (int entry = 0; entry < mapSize; ++entry) {
				bytePos = posBeforeLoop;
				pc = pcBeforeLoop;
				lookupA = readValue();
				lookupB = readValue();
				posBeforeLoop = bytePos;
				int matchCount = main.GameMain.uiManager.getValue(lookupA, lookupB);
				// For every index below the match count that has a slot, pc is rewound to this
				// instruction and advanced into the block. The block is then run until opcode 69
				// halts it. For example, getValue returns 3 with slots at 0 and 2: the block runs
				// twice and counter ends at 2.
				for (lookupC = 0; lookupC < matchCount; ++lookupC) {
					if (main.ScriptRunner.variables.hasSlot(lookupA, lookupB, lookupC)) {
						pc = pcBeforeLoop;
						advancePc();
						runOnce();
					}
				}
			}
			// The first byte of each instruction is its opcode. Execution resumes after the first
			// opcode 69 that follows this instruction.
			for (int line = pcBeforeLoop + 1; line < code.length; ++line) {
				if (code[line][0] == 69) {
					pc = line;
					advancePc();
					break;
				}
			}
			break;
		}
		case 68: {
			// Advances only when every remaining argument equals 1, otherwise halts
			boolean stop = true;
			// Operands 1,1 reach the end and advance, while 1,0 stops at the 0 and halts. With no
			// operands at all, it advances.
			do {
				if (atEnd()) {
					stop = false;
					break;
				}
			} while (readValue() == 1);
			if (stop) {
				halt();
			} else {
				advancePc();
			}
			break;
		}
		case 69:
			// Appends the child at (lookupA, lookupB, lookupC) at position counter, then halts so
			// that the loop in opcode 67 regains control.
			main.ScriptRunner.variables.setList(mapX, mapY, counter, main.ScriptRunner.variables.getChild(lookupA, lookupB, lookupC));
			counter++;
			halt();
			break;
		case 70:
			main.GameMain.requestSkip();
			advancePc();
			break;
		case 71:
			ScriptManager.getCurrent().player.handleCommand(readByte());
			advancePc();
			break;
		case 72:
			if (ScriptManager.getCurrent().vm.jumpToLabel(readByte())) {
				ScriptManager.getCurrent().vm.runOnce();
			}
			// The current instruction is only left when mode is 0, as in jumpTo.
			if (mode == 0) {
				advancePc();
			}
			break;
		case 73: {
			int ref = readValue();
			ScriptNode.setListener(this);
			if (Evaluator.isSlotRef(ref)) {
				// After the text, five more operands are passed to drawBlock.
				TextCodec.instance.drawBlock(getString(ref), readValue(), readValue(), readValue(), readValue(), readValue());
			} else {
				TextCodec.instance.drawBlock(String.valueOf(ref), readValue(), readValue(), readValue(), readValue(), readValue());
			}
			advancePc();
			break;
		}
		case 74: {
			Widget parent = (Widget) step();
			// The operand selects an entry in the widget's actions array.
			ScriptNode child = parent.actions[readValue()];
			int cellValue = child.getCell(readShort());
			setVariable(readByte(), cellValue);
			advancePc();
			break;
		}
		case 75: {
			Widget parent = (Widget) step();
			ScriptNode child = parent.actions[readValue()];
			child.setCell(readShort(), readValue());
			child.init();
			advancePc();
			break;
		}
		case 76:
			ScriptManager.getCurrent().player.actionQueue.pop();
			advancePc();
			break;
		case 77: {
			// The .s suffix is always added here. When the resource is not ready, the remaining
			// operands are skipped and execution moves on.
			String scriptName = readStringRef() + ".s";
			Resource resource = ResourceManager.getResource(scriptName);
			if (resource.isReady()) {
				ScriptInterpreter vm = ((TypedResource) resource).getScriptInterpreter();
				// The loaded interpreter shares this interpreter's vars and strTable. It stays the
				// current vm only while it runs, and this interpreter is put back afterwards.
				vm.vars = vars;
				vm.strTable = strTable;
				ScriptManager.getCurrent().vm = vm;
				if (vm.jumpToLabel(readValue())) {
					int paramIndex = 0;
					// Parameters start at index 1 here, while opcode 80 starts at 0.
					while (!atEnd()) {
						paramIndex++;
						vm.setParameter(paramIndex, readValue());
					}
					vm.runOnce();
				}
				ScriptManager.getCurrent().vm = this;
			}
			advancePc();
			break;
		}
		case 78: {
			int color = readValue();
			// -1 restores the previous color. Any other value sets a new color.
			if (color == -1) {
				TextCodec.instance.restoreColor();
			} else {
				BitmapFont.setColor(color);
			}
			advancePc();
			break;
		}
		case 79:
			if (ScriptManager.getCurrent().player != null) {
				ScriptManager.getCurrent().player.loadScript(readStringRef());
			}
			advancePc();
			break;
		case 80: {
			// The current script is saved before quickBar.open and restored afterwards.
			Script prev = ScriptManager.getCurrent();
			String scriptName = readStringRef();
			if (!scriptName.endsWith(".s")) {
				scriptName = scriptName + ".s";
			}
			byte openMode = readByte();
			int paramCount = 0;
			while (!atEnd()) {
				// Each remaining operand becomes a parameter from index 0. The array and count are
				// then handed to Script.setPending.
				setParameter(paramCount, readValue());
				paramCount++;
			}
			Script.setPending(intTable, paramCount);
			ScriptManager.quickBar.open(scriptName, openMode);
			ScriptManager.setCurrent(prev);
			advancePc();
			break;
		}
		case 81:
			ScriptManager.quickBar.activate(readByte());
			advancePc();
			break;
		case 82: {
			byte command = readByte();
			// Commands 0 and 1 pass the command with a byte and a value. Command 2 passes three
			// speed values. Other commands read nothing further.
			switch (command) {
			case 0:
			case 1:
				ScriptManager.getCurrent().player.start(command, readByte(), readValue());
				break;
			case 2:
				ScriptManager.getCurrent().player.setSpeed(readValue(), readValue(), readValue());
				break;
			default:
				break;
			}
			advancePc();
			break;
		}
		case 83:
			main.GameMain.uiManager.getMainScript(readStringRef());
			advancePc();
			break;
		case 85:
			main.GameMain.uiManager.closeScript(readStringRef());
			advancePc();
			break;
		case 86:
			ScriptManager.quickBar.reset();
			advancePc();
			break;
		case 87: {
			Screen2 layer = ScriptManager.scripts.loadScreen(readShort());
			// When the screen is null, the lock operand is not read.
			if (layer != null) {
				layer.locked = (readBool());
			}
			advancePc();
			break;
		}
		case 88: {
			byte flags = readByte();
			// -2 selects a player by script name, looked up in mainScripts first and
			// overlayScripts second. Any other value is an index on the current player. Opcode 88
			// starts mode 4 and opcode 89 starts mode 3.
			if (flags == -2) {
				String name2 = readStringRef();
				if (!name2.endsWith(".s")) {
					name2 = name2 + ".s";
				}
				byte idx = readByte();
				short id = readShort();
				Object obj2 = main.GameMain.uiManager.mainScripts.get(name2);
				if (obj2 == null) {
					obj2 = main.GameMain.uiManager.overlayScripts.get(name2);
				}
				if (obj2 != null) {
					((ScriptPlayer) obj2).start(4, idx, id);
				}
			} else {
				ScriptManager.getCurrent().player.start(4, flags, readShort());
			}
			advancePc();
			break;
		}
		case 89: {
			byte flags = readByte();
			if (flags == -2) {
				String name2 = readStringRef();
				if (!name2.endsWith(".s")) {
					name2 = name2 + ".s";
				}
				byte idx = readByte();
				short id = readShort();
				Object obj2 = main.GameMain.uiManager.mainScripts.get(name2);
				if (obj2 == null) {
					obj2 = main.GameMain.uiManager.overlayScripts.get(name2);
				}
				if (obj2 != null) {
					((ScriptPlayer) obj2).start(3, idx, id);
				}
			} else {
				ScriptManager.getCurrent().player.start(3, flags, readShort());
			}
			advancePc();
			break;
		}
		case 90: {
			ScriptNode.setListener(this);
			// The slot comes first, then the text or number reference.
			int slot = readValue();
			int ref = readValue();
			if (Evaluator.isSlotRef(ref)) {
				TextCodec.instance.appendTextAt(slot, getString(ref));
			} else {
				TextCodec.instance.appendIntValue(slot, ref);
			}
			advancePc();
			break;
		}
		case 91:
			step().update();
			advancePc();
			break;
		case 92: {
			Widget widget = (Widget) step();
			// For a null widget the destination byte is not read and nothing is written.
			if (widget != null) {
				setParameter(readByte(), widget.dead ? 1 : 0);
			}
			advancePc();
			break;
		}
		case 93:
			WorldState.focus.showFloatText(ResourceLoader.getString(readValue()));
			advancePc();
			break;
		case 94:
			WorldState.focus.resetPath();
			// Clears the focus path and its history and sets action 0.
			WorldState.focus.clearPathHistory();
			WorldState.focus.setAction(0);
			advancePc();
			break;
		case 95:
			main.GameMain.uiManager.releaseEffects();
			advancePc();
			break;
		case 96:
			// Sub-byte 1 takes the first two values from a store. Otherwise three inline operands
			// are read.
			if (readByte() == 1) {
				ValueStore store = step();
				ResourceLoader.cacheValue(store.getValue2(0), store.getValue2(1), readValue());
			} else {
				ResourceLoader.cacheValue(readValue(), readValue(), readValue());
			}
			advancePc();
			break;
		default:
			// Unhandled opcodes are skipped.
			advancePc();
			break;
		}
	}
	
	public void setChannel(int channel) {
		ScriptManager.getCurrent().switchTo(channel);
		advancePc();
	}
	
	public void copyFrom(ScriptInterpreter other) {
		// ids is assigned by reference, so both interpreters share one array.
		this.startIndex = other.startIndex;
		this.ids = other.ids;
		super.copyFrom(other);
	}
	
	@Override
	public void load(DataInputStream stream) {
		// startIndex and ids precede the base data. The stream is closed in every case. On
		// IOException, whatever fields were already read are kept.
		try {
			this.startIndex = stream.readUnsignedByte();
			this.ids = DataUtil.readShorts(stream, this.ids);
			super.load(stream);
		} catch (IOException ioexception) {
			return;
		} finally {
			IoUtil.closeQuietly(stream);
		}
	}
	
	public ValueStore step() {
		// The short is read before the byte. For example, (-2, -1) resolves to the owner of
		// currentObject.
		return this.resolve(this.readShort(), this.readByte());
	}
	
	@Override
	public void jumpTo(int index) {
		if (ScriptManager.getCurrent().vm.jumpToLabel(index)) {
			// currentObject becomes the active widget of the current frame before the jumped-to
			// code runs.
			ScriptInterpreter.currentObject = ScriptManager.getCurrent().currentFrame.active;
			ScriptManager.getCurrent().vm.runOnce();
		}
		if (this.mode == 0) {
			this.advancePc();
		}
	}
	
	public void loadBase(DataInputStream stream) {
		// Reads only the base data, without startIndex or ids.
		super.load(stream);
	}
	
	public boolean seekFrame(int scriptId, int childIndex, int frame) {
		this.frameValue = frame;
		// 1234567890 marks a label that was not found
		int label = this.findLabel(4, Widget.pack(scriptId, childIndex, frame));
		if (label == 1234567890) {
			// Falls back to a handler for any child, marked by -1. children[childIndex] still
			// becomes currentObject.
			label = this.findLabel(4, Widget.pack(scriptId, -1, frame));
			if (label == 1234567890) {
				return false;
			}
		}
		ScriptInterpreter.currentObject = ScriptManager.scripts.loadScreen(scriptId).children[childIndex];
		// pc is placed one before the label because advancePc is called before the code runs.
		label--;
		this.pc = label;
		this.advancePc();
		this.runOnce();
		return true;
	}
	
	public ValueStore resolve(int l, int i) {
		ValueStore store = null;
		// The rules are as follows. Row -2 with -2 gives the active widget of currentObject's
		// owner, with -1 gives the owner itself, and with anything else gives Screen2.focused. Any
		// other row loads that screen, which is returned for -1 or indexed by child otherwise.
		switch (l) {
		case -2:
			switch (i) {
			case -2:
				store = currentObject.owner.getActive();
				break;
			case -1:
				store = currentObject.owner;
				break;
			default:
				store = Screen2.focused;
			}
			break;
		default:
			if (i == -1) {
				store = ScriptManager.scripts.loadScreen(l);
			} else {
				store = ScriptManager.scripts.loadScreen(l).children[i];
			}
		}
		return store;
	}
	
	@Override
	public int getCell(int key) {
		int result = 0;
		switch (key) {
		case 18:
			result = lookupA;
			break;
		case 19:
			result = lookupB;
			break;
		case 20:
			result = lookupC;
		}
		return result;
	}
}
