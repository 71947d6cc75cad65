/*
 * Extends the script interpreter with opcodes that paint lines, rectangles, images, animation
 * frames, layer entries and text onto a canvas, offset by a display node's scaled position.
 * playScript makes the runner the current interpreter, binds canvas and node with start, runs it
 * once, then restores the previous interpreter. start must come first because every drawing opcode
 * uses canvas and viewport, and getCell reads slot values from the same node.
 */
package unnamed;

import java.io.DataInputStream;
import main.GameMain;

public class ScriptRunner2 extends ScriptInterpreter {

private Graphics canvas;
private DisplayNode viewport;

private void drawSprite(Graphics canvas,
		int index, int id, int x, int y, int flags) {
	// Adds the viewport origin to x and y, then passes id, index and flags through.
	Painter.drawRect(canvas, id, 0, index, viewport.scaledFirst() + x, viewport.scaledSecond() + y, flags);
}

/**
 * Assigns the display graphics and owner layer, loads the script into context, and runs it.
 */
public static void playScript(Graphics g, DisplayNode node, String path) {
    Resource resource = ResourceManager.getResource(path);
    if (resource.isReady()) {
        ScriptRunner2 runner = ((TypedResource) resource).getScriptRunner2();
        // The previous interpreter is saved so that it is back in place after this run.
        ScriptInterpreter previous = ScriptManager.getCurrent().vm;
        ScriptManager.getCurrent().vm = runner;
        runner.start(g, node);
        runner.runOnce();
        ScriptManager.getCurrent().vm = previous;
    }
}

public ScriptRunner2() {
	super();
}

@Override
public void onUnknownOpcode(byte opcode) {
    // Operands are read with readValue in Java's left-to-right argument order, so reordering
    // argument expressions changes which operand lands where; each handled opcode ends with
    // advancePc.
    switch (opcode) {
    case 100:
        this.canvas.setColor(this.readValue());
        this.canvas.drawLine(this.viewport.scaledFirst() + this.readValue(), this.viewport.scaledSecond() + this.readValue(),  
                this.viewport.scaledFirst() + this.readValue(), this.viewport.scaledSecond() + this.readValue());
        advancePc();
        break;
    case 101: {
        this.canvas.setColor(this.readValue());
        int x = this.readValue();
        int y = this.readValue();
        int w = this.readValue();
        int h = this.readValue();
        this.canvas.fillRect(x + this.viewport.scaledFirst(), y + this.viewport.scaledSecond(),  
                w - 1, h - 1);
        advancePc();
        break; }
    case 102:
        Painter.fillRectColor(this.canvas, this.readValue(), this.viewport.scaledFirst() + this.readValue(),  
                this.viewport.scaledSecond() + this.readValue(), this.readValue(), this.readValue());
        advancePc();
        break;
    case 103: {
        BitmapImage image = ResourceManager.getSpriteFrames(this.getString(this.readValue()));
        if (image == null) {
            advancePc();
            break;
        }
        
        int x = this.viewport.scaledFirst() + this.readValue();
        int y = this.viewport.scaledSecond() + this.readValue();
        int w = this.readValue();
        int h = this.readValue();
        int alpha = this.readValue();
        int flags = this.readValue();
        
        // Flags shift the anchor within the w-by-h box: 0x1 adds w/2 and 0x8 adds w to x, and 0x2
        // and 0x20 do the same for y; for example, w 40 with 0x1 adds 20.
        if ((flags & 0x1) != 0) {
            x += w / 2;
        } else if ((flags & 0x8) != 0) {
            x += w;
        }
        
        if ((flags & 0x2) != 0) {
            y += h / 2;
        } else if ((flags & 0x20) != 0) {
            y += h;
        }
        
        Painter.drawImage(this.canvas, image, alpha, x, y, flags);
        advancePc();
        break; }
    case 104: {
        Sprite2 anim = ResourceManager.getAnimation(this.readStringRef());
        if (anim == null) {
            advancePc();
            break;
        }
        
        short frame = this.readShort();
        // The bounds are left, top, right and bottom of the frame, so width and height are their
        // spans.
        short[] bounds = anim.computeBounds(frame);
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int baseX = this.viewport.scaledFirst() + this.readValue();
        int baseY = this.viewport.scaledSecond() + this.readValue();
        int areaW = this.readValue();
        int areaH = this.readValue();
        int transform = this.readValue();
        
        // transforms above 3 swap the axes
        if (areaW == -1) {
            areaW = transform > 3 ? height : width;
        }
        
        if (areaH == -1) {
            areaH = transform > 3 ? width : height;
        }
        
        int drawX;
        int drawY;
        // For transforms above 3, the x offset comes from the vertical bounds and y from the
        // horizontal ones, with bit 0x1 or 0x2 choosing the negated far edge; the XOR swaps
        // exchange width and height to match.
        if (transform > 3) {
            if ((transform & 0x1) != 0) {
                drawX = baseX + bounds[1];
            } else {
                drawX = baseX + -bounds[3];
            }
            
            if ((transform & 0x2) != 0) {
                drawY = -bounds[2] + baseY;
                width ^= height;
                height ^= width;
                width ^= height;
            } else {
                drawY = bounds[0] + baseY;
                width ^= height;
                height ^= width;
                width ^= height;
            }
        } else {
            if ((transform & 0x1) != 0) {
                drawX = baseX + -bounds[2];
            } else {
                drawX = baseX + bounds[0];
            }
            
            if ((transform & 0x2) != 0) {
                drawY = -bounds[3] + baseY;
            } else {
                drawY = bounds[1] + baseY;
            }
        }
        
        // Alignment places the frame inside the area: 0x1 centers, 0x8 right-aligns, and 0x2 and
        // 0x20 do the same vertically; for example, area 100, width 30 and 0x1 give drawX+35.
        int align = this.readValue();
        int x = (align & 0x1) != 0 ? (areaW - width) / 2 + drawX : 
            (align & 0x8) != 0 ? areaW - width + drawX : 
                drawX;
        int y = (align & 0x2) != 0 ? drawY + (areaH - height) / 2 : 
        	(align & 0x20) != 0 ? drawY + (areaH - height) : 
        		drawY;
        anim.drawWithLayer(this.canvas, frame, null, x, y, transform, 0);
        advancePc();
        break; }
    case 105: {
        Sprite2 anim = ResourceManager.getAnimation(this.readStringRef());
        short seq = this.readShort();
        // The step is the global frame count modulo the sequence length, so a count of 25 and
        // length 4 pick step 1.
        anim.drawWithLayer(this.canvas, anim.getSequenceByte(seq,
        		GameMain.uiManager.getFrameCount() % anim.getFrameLength(seq)),  
                null, this.viewport.scaledFirst() + this.readValue(), this.viewport.scaledSecond() + this.readValue(), 0, 0);
        advancePc();
        break; }
    case 106:
        LayerManager.getInstance().drawEntry(this.canvas, this.readShort(), this.viewport.scaledFirst() + this.readValue(), this.viewport.scaledSecond() + this.readValue(),  
                this.readValue(), this.readValue());
        advancePc();
        break;
    case 107:
        advancePc();
        break;
    case 109:
        this.canvas.clipRect(this.viewport.scaledFirst() + this.readValue(), this.viewport.scaledSecond() + this.readValue(),  
                this.readValue(), this.readValue());
        advancePc();
        break;
    case 110:
        // Resets clipping to a 10000-by-10000 area from the canvas origin.
        this.canvas.setClip(0, 0, 10000, 10000);
        advancePc();
        break;
    case 113:
        // Copies a viewport value, read through getCell, into a script variable.
        this.setVariable(this.readByte(), this.getCell(this.readShort()));
        advancePc();
        break;
    case 114: {
        int value = this.readValue();
        // A value marked as a slot reference prints that string; any other value prints as a
        // decimal number.
        Painter.drawTextWith(this.canvas, Evaluator.isSlotRef(value) ? this.getString(value) : Integer.toString(value),  
                this.readValue(), this.viewport.scaledFirst() + this.readValue(), this.viewport.scaledSecond() + this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.viewport);
        advancePc();
        break; }
    case 115:
        this.setVariable(this.readByte(), this.viewport.getColor(this.readValue()));
        advancePc();
        break;
    case 116:
        this.drawSprite(this.canvas, this.readValue(), this.readValue(), this.readValue(), this.readValue(), this.readValue());
        advancePc();
        break;
    case 117: {
        String text = this.viewport.getText(this.readValue());
        // Stores the viewport text for the read index into the string slot given by the next byte.
        this.storeString(this.readByte(), text);
        advancePc();
        break; }
    default:
        // Opcodes not handled here fall back to the base interpreter.
        super.onUnknownOpcode(opcode);
    }
}

public void start(Graphics canvas, DisplayNode viewGroup) {
    this.canvas = canvas;
    this.viewport = viewGroup;
    // Registers this runner as the script node listener and rewinds to the first instruction.
    ScriptNode.setListener(this);
    this.seek(0);
}

@Override
public void load(DataInputStream in) {
    this.loadBase(in);
}

@Override
public int getCell(int i) {
    // Slot reads come from the viewport, so variables and opcodes see the bound node's values.
    return this.viewport.getValue(i);
}
}
