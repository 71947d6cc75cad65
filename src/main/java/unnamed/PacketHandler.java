/*
 * Decodes framed messages from the game server into client state and builds the client's outgoing
 * requests. receive() points the shared reader at an incoming stream and loops over its frames;
 * each frame's leading int code goes to dispatch(), which calls one private handler. Each handler
 * reads its fields in wire order and updates shared state such as WorldState, GameMain.viewport,
 * GameMain.uiManager and ScriptRunner.variables. Many payloads are lists ended by -1, or typed
 * attribute entries whose short key holds a type in its high bits and an index in its low 12 bits.
 * Outgoing requests start with newPacket, which marks the shared ConnectionManager.sendBuffer and
 * writes the request code; the caller writes fields and then calls sendPacket.
 */
package unnamed;

import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import main.GameMain;
import main.LayerGrid;
import main.Midlet;
import main.PlatformManager;
import main.ScriptRunner;
import main.SkillInstance;

public class PacketHandler {
    /**
     * Single shared handler, created on the first getInstance call.
     */
    private static PacketHandler instance;
    /**
     * Incremented once for each handleChatMessage payload passed to the resource manager.
     */
    public static int requestCount = 0;
    public static int sequence = 0;
    /**
     * Defaults to the dk.server system property. handleConnect rebuilds it from a host and port
     * sent by the server, and startGame, handleSocketOpen and sendEnter connect to it.
     */
    public static String serverUrl = System.getProperty("dk.server", "socket://203.0.113.10:6503");
    /**
     * Stream currently being decoded. receive assigns it before dispatching, and every handler and
     * reader helper consumes bytes from it, so handlers must not be called before receive has set
     * it.
     */
    public ChunkedByteStream reader;
    /**
     * Points at the source unit's script only while handleUnitMoveTo reads a marked target's
     * attributes; it is reset to null right after.
     */
    public unnamed.ScriptRunner activeLayer;
    /**
     * Frame time at which the last time packet arrived. Zero means none has arrived since reset(),
     * which stops receive from moving to state 4.
     */
    private long lastLocalTime;
    /**
     * Server clock value from the last time packet; together with lastLocalTime it is cleared by
     * reset().
     */
    private long lastServerTime;
    /**
     * Set by sendLogin. saveCache and sendVersion append it to GameConfig.channel to form a record
     * store key; before sendLogin runs, string concatenation yields the text "null" in its place.
     */
    private String deviceId;
    /**
     * Set when receive sends the keepalive request 1012, and cleared by handleTime or reset so the
     * next silence can trigger another request.
     */
    private boolean timeoutWarned = false;
    /**
     * Slots keyed by id that handleAbilityUpdate starts and then feeds from the reader.
     */
    private SlotPool clientState = new SlotPool();
    /**
     * Reused by every readIdList call, so a returned list is overwritten by the next call and must
     * be used before then.
     */
    private IntList idBuffer = new IntList(10);
    public ConnectionManager connection = ConnectionManager.getInstance();

    private PacketHandler()
    {
    }

    /**
     * Reads four strings, drops the first two, and stores account and token in cell (11,1), row 0,
     * keys 77 and 73. sendSaveRequest later reads key 77 back. It then connects with the token and
     * action 1.
     */
    private void handleAccount()
    {
        // 读取字符串
        reader.readString();
        reader.readString();
        String account = reader.readString();
        String token = reader.readString();
        ScriptRunner.variables.setValue(11, 1, 0, 77, account);
        ScriptRunner.variables.setValue(11, 1, 0, 73, token);
        connect(token, 1);
    }

    /**
     * Loads kind-3 entities from the trap pool until handleEntityLoad reads the -1 terminator and
     * returns false.
     */
    private void processLoop3()
    {
        while(handleEntityLoad(3, false));
    }

    /**
     * Each sign is read as an int id followed by fields that SignObject.load consumes itself. A
     * negative id or the end of data stops the list.
     */
    private void readItemList()
    {
        while(reader.hasData())
        {
            int itemId = reader.readInt();
            if(itemId < 0)
                break;
            SignObject sign = new SignObject();
            sign.index = itemId;
            sign.load(reader);
            GameMain.viewport.addEffect(sign);
        }
    }

    /**
     * Kind 2 has no case of its own in handleEntityLoad, so this loads one unit from the generic
     * unit pool.
     */
    private void processType2()
    {
        handleEntityLoad(2, false);
    }

    /**
     * Kind 1 replaces WorldState.focus with a unit from the minion pool. Only after that is
     * sendFinish called with a null packet.
     */
    private void processType1()
    {
        handleEntityLoad(1, false);
        GameMain.sceneHandler.sendFinish(null);
    }

    /**
     * Same loop as processLoop3, but for kind 4, which uses the boss pool.
     */
    private void processLoop4()
    {
        while(handleEntityLoad(4, false));
    }

    /**
     * Loads one chaser, which is attached to an owner read from the stream.
     */
    private final void processType5()
    {
        handleEntityLoad(5, false);
    }

    private void handleChatMessage()
    {
        // The payload is a string, an int id, and then a length-prefixed byte block read into the
        // shared RecordStoreUtil.buffer.
        String text = reader.readString();
        int id = reader.readInt();
        int count = readIntArray();
        requestCount++;
        // The count is passed along because the shared buffer can hold leftovers from earlier
        // calls beyond the first count bytes.
        GameMain.resourceManager.receiveData(text, id, RecordStoreUtil.buffer, count);
    }

    /**
     * Reads a byte block, not ints: an int length followed by that many bytes into
     * RecordStoreUtil.buffer. It returns the number of bytes read.
     */
    private int readIntArray()
    {
        int index = 0;
        int count = reader.readInt();
        // A negative length, or one longer than what is left in the current frame, reads nothing.
        // For example, a length of 5 with frameRemaining 3 becomes 0.
        if(count < 0 || count > reader.frameRemaining)
            count = 0;
        RecordStoreUtil.buffer = ArrayUtils.ensureCapacity(RecordStoreUtil.buffer, count, 0);
        for(; index < count; index++)
            RecordStoreUtil.buffer[index] = reader.readByte();

        return count;
    }

    /**
     * A false flag leaves the current scene. A true flag carries the data for a new scene, which
     * is entered before its tile size is stored.
     */
    private void handleEnterScene()
    {
        if(!reader.readBoolean())
        {
            // A focus still in state 9 is reset to action 0 before GameMain state is reset.
            if(WorldState.focus.isInState(9))
                WorldState.focus.setAction(0);
            GameMain.resetState();
            // Every sign effect is marked not done, so the effect list survives the scene exit
            // with cleared progress.
            for(int i = 0; i < WorldState.effects.size(); i++)
                ((SignObject)WorldState.effects.get(i)).done = false;

            SceneManager.getInstance().setState(1);
        } else
        {
            WorldState.focus.stopAll();
            WorldState.ready = true;
            // Fields arrive in this fixed order: level int, kind byte, three strings, width and
            // height ints, then a counted string list.
            int level = reader.readInt();
            byte kind = reader.readByte();
            String firstText = reader.readString();
            String secondText = reader.readString();
            String thirdText = reader.readString();
            int sceneX = reader.readInt();
            int sceneY = reader.readInt();
            // The counted strings are read only to advance past them; their values are discarded.
            short count = reader.readShort();
            for(int i = 0; i < count; i++)
                reader.readString();

            // The viewport is released and SceneManager becomes the requested scene in state 0
            // before enterScene. The width and height in tiles are set only after enterScene
            // returns.
            GameMain.viewport.release();
            GameMain.getInstance().requestScene(SceneManager.getInstance());
            SceneManager.getInstance().setState(0);
            ResourceManager.resetCounters();
            GameMain.viewport.enterScene(level, kind, firstText, secondText, thirdText);
            WorldState.scene.widthTiles = sceneX;
            WorldState.scene.heightTiles = sceneY;
        }
    }

    private void handleGwUpdate()
    {
        // The panel reads its own payload from the shared reader.
        WorldMapPanel.instance.load(reader);
    }

    private void handleCooldownTable()
    {
        WorldState.focus.readCooldownTable(reader);
    }

    private void handleSkillList()
    {
        // Skills come as int ids ended by -1. A skill the focus already has is updated in place; a
        // new one is created and added before its attributes are read.
        while(reader.hasData())
        {
            int id = reader.readInt();
            if(id == -1)
                break;
            SkillInstance skill = WorldState.focus.getSkill(id);
            if(skill == null)
            {
                skill = new SkillInstance(id);
                WorldState.focus.addSkill(skill);
            }
            // Three attribute lists, each ended by a -1 key, always arrive in the order stats,
            // requirements, checks.
            readAttrList(skill.stats);
            readAttrList(skill.requirements);
            readAttrList(skill.checks);
            // A skill with flag 4 becomes the value of focus attribute 20.
            if(skill.hasFlag(4))
                WorldState.focus.setAttr(20, skill.id);
            // When the stats carry object 38, its string is passed to ResourceManager.getResource.
            if(skill.stats.hasObject(38))
                ResourceManager.getResource(skill.getString(38));
        }
    }

    private void handleUnitUpdate()
    {
        // Paths apply only when the sent int matches the current scene frameCount. Otherwise
        // nothing in the payload is read here.
        int sceneId = reader.readInt();
        if(WorldState.scene.frameCount == sceneId)
        {
            while(reader.hasData())
            {
                int unitId = reader.readInt();
                if(unitId == -1)
                    return;
                Unit unit = GameMain.viewport.getObject(unitId);
                if(unit == null || unit.mode == 1)
                {
                    // The reader skips past the path of an unknown or mode-1 unit so the next unit
                    // id stays aligned: a short count of 4-byte ints, so count 3 skips 12 bytes.
                    reader.skipRead(reader.readShort() * 4);
                } else
                {
                    // Unit paths are taken raw, without snapping to tile centers.
                    unit.handlePath(readIdList(true));
                }
            }
        }
    }

    private void handleFocusPath()
    {
        // A path is applied only while the focus is not selectable. It is snapped to tile centers
        // and comes with one extra int.
        if(!WorldState.focus.isSelectable())
        {
            IntList path = readIdList(false);
            int value = reader.readInt();
            WorldState.focus.setPath(path, value);
        }
    }

    private final void handlePathStepDone()
    {
        int value = reader.readInt();
        WorldState.focus.onPathStepDone(value);
    }

    private void handleUnitState()
    {
        // Mode-1 units are ignored. Mode-5 units move to action 12, and every other unit moves to
        // action 0.
        Unit unit = GameMain.viewport.getObject(reader.readInt());
        if(unit != null && unit.mode != 1)
        {
            if(unit.mode == 5)
                unit.setAction(12);
            else
                unit.setAction(0);
        }
    }

    /**
     * With a non-empty name and the flag set, the opcodes go into a fresh grid that is then
     * applied as a layer. Otherwise they patch ScriptRunner.variables directly.
     */
    private void handleSceneSwitch()
    {
        int id = reader.readInt();
        // Handled only when the id is negative or is not free in uiManager, which means the id is
        // still outstanding there. It is released at the end.
        if(id < 0 || !GameMain.uiManager.isIdFree(id))
        {
            // The name arrives as a hash and is resolved through the primary key index.
            String name = ResourceManager.primaryIndex.getKeyByHash(reader.readInt());
            boolean flag = reader.readBoolean();
            LayerGrid grid = ScriptRunner.variables;
            if(name.length() > 0 && flag)
                grid = new LayerGrid();
            applyOpcodes(grid, false);
            if(name.length() > 0)
            {
                if(flag)
                {
                    GameMain.uiManager.loadOverlay(name, grid);
                    GameMain.uiManager.frameCounter++;
                } else
                {
                    GameMain.uiManager.getMainScript(name);
                }
            }
            // If SceneManager is the current scene and sits in state 3, it is moved back to state
            // 1.
            if(GameMain.getInstance().currentScene == SceneManager.getInstance() && SceneManager.getInstance().state == 3)
                SceneManager.getInstance().setState(1);
            GameMain.uiManager.releaseId(id);
        }
    }

    private void handleUnitStatus()
    {
        Unit unit = GameMain.viewport.getObject(reader.readInt());
        // A mode-5 unit owned by the focus keeps its client-side position; in that case the
        // position int is not read.
        if(unit != null && unit.mode != 1 && (unit.mode != 5 || ((Chaser) unit).owner != WorldState.focus))
            unit.setPosition2(reader.readInt());
    }

    private void handleUnitCell()
    {
        int id = reader.readInt();
        handleCellAttr(GameMain.viewport.getObject(id));
    }

    private void handleAttrUpdate()
    {
        // Accepted only for the current scene frameCount. Each unit section holds byte keys with
        // strings and ends with -1; a -1 unit id or an unknown unit ends the whole update.
        if(reader.readInt() == WorldState.scene.frameCount)
        {
            while(reader.hasData())
            {
                int unitId = reader.readInt();
                if(unitId == -1)
                    return;
                Unit unit = GameMain.viewport.getObject(unitId);
                if(unit == null)
                    return;
                while(reader.hasData())
                {
                    byte key = reader.readByte();
                    if(key == -1)
                        break;
                    String value = reader.readString();
                    // The effect name is set only when it differs from the current sprite name.
                    // readPropertyExtra still runs in both cases, so any extra data for key 12 is
                    // always consumed.
                    if(!value.equals(unit.getSpriteName(key)))
                        unit.setEffectName(key, value);
                    readPropertyExtra(unit, key, value);
                }
            }
        }
    }

    private void handleUnitRefresh()
    {
        int id = reader.readInt();
        Unit unit = GameMain.viewport.getObject(id);
        // Mode-1 units are left alone; every other unit present is disposed.
        if(unit != null && unit.mode != 1)
            unit.dispose();
    }

    private void handleFieldRequest()
    {
        // True hands the rest of the payload to the focus as a skill packet. False cancels a focus
        // that is in state 3.
        if(reader.readBoolean())
        {
            WorldState.focus.readSkillPacket(reader);
        } else
        {
            Unit focus = WorldState.focus;
            if(focus.isInState(3))
                focus.setAction(0);
        }
    }

    private void handleFieldSetup()
    {
        PlayerUnit focus = WorldState.focus;
        int id = reader.readInt();
        // One packed int holds both coordinates; Geometry.unpackX and unpackY split it.
        focus.setPosition(Geometry.unpackX(id), Geometry.unpackY(id));
        focus.updateEffects();
        focus.spawnChildren();
        GameMain.viewport.addObject(focus);
        // Clears the ready flag that handleEnterScene sets when a scene is entered.
        WorldState.ready = false;
    }

    private void handleSystemNotice()
    {
        // Type 3 only replaces the title text. Every other type carries a message plus a request
        // id to release, and type 4 also disconnects.
        byte type = reader.readByte();
        switch(type)
        {
            case 3: // '\003'
                GameMain.uiManager.titleText = reader.readString();
                break;

            default:
                String text = reader.readString();
                int entryId = reader.readInt();
                GameMain.uiManager.releaseId(entryId);
                GameMain.getInstance().addMessage(text);
                // Type 4 drops the connection once the notice is read: the disconnect empties the
                // receive buffer.
                if(type == 4)
                    disconnect();
                break;
        }
    }

    private void handleBuffApply()
    {
        Unit unit = GameMain.viewport.getObject(reader.readInt());
        if(unit != null)
        {
            // Payload: unit id, effect id, then an add/remove flag. When the unit is not found,
            // none of the rest is read.
            int id = reader.readInt();
            if(reader.readBoolean())
            {
                if(unit.hasEffect(id))
                {
                    // An effect already on the unit is stacked by raising its enabled count, and
                    // no further fields are read.
                    unit.getEffect(id).enabled++;
                } else
                {
                    Sprite effect = new Sprite(unit, id);
                    // The flags byte decides which optional fields follow, in this fixed order:
                    // primary animation hash, secondary animation hash plus a byte, script hash.
                    effect.flags = reader.readByte();
                    if(Geometry.hasFlag(effect.flags, 14))
                        effect.setPrimaryAnim(ResourceManager.primaryIndex.getKeyByHash(reader.readInt()));
                    if(Geometry.hasFlag(effect.flags, 112))
                        effect.setSecondaryAnim(ResourceManager.primaryIndex.getKeyByHash(reader.readInt()), reader.readByte());
                    if(Geometry.hasFlag(effect.flags, 1))
                        effect.parseScript(ResourceManager.primaryIndex.getKeyByHash(reader.readInt()));
                    // Flag 8 sends the effect to the shared ObjectPool as a drawn scripted sprite;
                    // otherwise it is attached to the unit.
                    if(Geometry.hasFlag(effect.flags, 8))
                        ObjectPool.getInstance().acquire(ScriptedSprite.createDrawn(unit, effect));
                    else
                        unit.addEffect(effect);
                }
            } else
            {
                unit.decrementEffect(id);
            }
        }
    }

    /**
     * Reads one value whose type comes from the high bits of key and looks it up in column key &
     * 0xfff of cell (x, y). For example, key 0x3005 gives column 5. Returns the matching entry
     * index, or -1 when none of the listed types apply.
     */
    private int readAttrValue(LayerGrid grid, int x, int y, int key, boolean flag)
    {
        int result = -1;
        if(FlagUtil.hasType(key, 20480))
            result = grid.indexOfValue(x, y, key & 0xfff, reader.readString());
        else
        if(FlagUtil.hasType(key, 16384))
            result = grid.indexOfValue(x, y, key & 0xfff, "" + reader.readLong());
        else
        if(FlagUtil.hasType(key, 4096))
            result = grid.findIndex(x, y, key & 0xfff, reader.readByte());
        else
        if(FlagUtil.hasType(key, 8192))
            result = grid.findIndex(x, y, key & 0xfff, reader.readShort());
        else
        if(FlagUtil.hasType(key, 12288))
            result = grid.findIndex(x, y, key & 0xfff, reader.readInt());
        return result;
    }

    /**
     * Lazy creation on first use; later calls return the same instance.
     */
    public static PacketHandler getInstance()
    {
        if(instance == null)
            instance = new PacketHandler();
        return instance;
    }

    /**
     * Reads short keys until -1 and decodes each entry into map. Entries of list type append to
     * map instead of replacing a value.
     */
    private void readAttrList(IntMap map)
    {
        while(reader.hasData())
        {
            short key = reader.readShort();
            if(key == -1)
                break;
            readAttrEntry(map, key, true);
        }
    }

    /**
     * The low 12 bits of the key pick the slot. The high bits pick string or long-as-text (object
     * entries), byte/short/int/boolean (int entries; a boolean becomes 0 or 1), or type 24576, a
     * list of shorts ended by -1.
     */
    private void readAttrEntry(IntMap map, int key, boolean flag)
    {
        int index = key & 0xfff;
        if(FlagUtil.isSpecialType(key))
        {
            String s = FlagUtil.hasType(key, 16384) ? "" + reader.readLong() : reader.readString();
            // With a null map the value is still read, so callers can skip an entry and keep the
            // stream aligned; case 19 of applyOpcodes relies on this.
            if(map != null)
                map.putObject(index, s);
        } else
        if(FlagUtil.isLowType(key))
        {
            int value = FlagUtil.hasType(key, 4096) ? reader.readByte() :
                        FlagUtil.hasType(key, 8192) ? reader.readShort() :
                        FlagUtil.hasType(key, 12288) ? reader.readInt() :
                        reader.readBoolean() ? 1 : 0;
            if(map != null)
                map.put(index, value);
        } else
        if(FlagUtil.hasType(key, 24576))
        {
            while(reader.hasData())
            {
                short value = reader.readShort();
                if(value == -1)
                    return;
                if(map != null)
                    map.put(map.size(), value);
            }
        }
    }

    /**
     * Byte keys with strings, ended by -1. Each string becomes the unit's effect name, and key 12
     * may carry extra data read by readPropertyExtra.
     */
    private void readPropertyList(Unit unit)
    {
        while(reader.hasData())
        {
            byte key = reader.readByte();
            if(key == -1)
                break;
            String s = reader.readString();
            unit.setEffectName(key, s);
            readPropertyExtra(unit, key, s);
        }
    }

    /**
     * Only key 12 has extra data. A true flag is followed by a spirit id, a skill id and two
     * attribute lists; false clears the key-12 sprite.
     */
    private void readPropertyExtra(Unit unit, int key, String s)
    {
        if(key == 12)
        {
            if(reader.readBoolean())
            {
                int spiritId = reader.readInt();
                int skillId = reader.readInt();
                SkillInstance skill = new SkillInstance(skillId);
                readAttrList(skill.stats);
                readAttrList(skill.requirements);
                // The spirit comes from the pool, is bound to the host unit and the skill, takes s
                // as its slot-37 name, and is stored as the unit's key-12 sprite.
                Spirit spirit = ObjectPool2.obtainWall(spiritId);
                spirit.host = unit;
                spirit.controller = skill;
                spirit.setAnimationName(37, s);
                unit.setSprite(key, spirit);
            } else
            {
                unit.setSprite(key, (Spirit) null);
            }
        }
    }

    /**
     * Decodes the same typed keys as readAttrEntry, but writes them onto a unit. A null unit still
     * consumes every value, which lets callers skip unknown units.
     */
    private void readAttrs(Unit unit, boolean flag)
    {
        while(reader.hasData())
        {
            short key = reader.readShort();
            if(key == -1)
                break;
            int index = key & 0xfff;
            if(FlagUtil.isSpecialType(key))
            {
                String s = FlagUtil.hasType(key, 16384) ? "" + reader.readLong() : reader.readString();
                if(unit != null)
                    unit.setAnimationName(index, s);
            } else
            if(FlagUtil.isLowType(key))
            {
                int value;
                if(FlagUtil.hasType(key, 4096))
                    value = reader.readByte();
                else
                if(FlagUtil.hasType(key, 8192))
                    value = reader.readShort();
                else
                if(FlagUtil.hasType(key, 12288))
                    value = reader.readInt();
                else
                if(reader.readBoolean())
                    value = 1;
                else
                    value = 0;
                if(unit != null)
                    if(FlagUtil.isNegative(key))
                        unit.applyAttrDelta(index, value);
                    else
                        unit.setAttr(index, value);
            }
        }
    }

    /**
     * Creates the list at (x, y, w) if needed and decodes one entry into it.
     */
    private void applyAttr(LayerGrid grid, int x, int y, int w, int key, boolean flag)
    {
        readAttrEntry(grid.ensureList(x, y, w), key, flag);
    }

    /**
     * Applies a stream of edit opcodes to grid until the -1 opcode or the end of data. Each opcode
     * byte is followed by its operands in the order shown. Java evaluates method arguments from
     * left to right, so inline readShort calls read x, y, w and so on in that order.
     */
    private void applyOpcodes(LayerGrid grid, boolean flag)
    {
        while(reader.hasData())
        {
            byte op = reader.readByte();
            if(op == -1)
                break;
            switch(op)
            {
            case 1: // '\001'
                grid.clear();
                break;

            case 2: // '\002'
                // Java evaluates arguments from left to right, so the first short read is x and
                // the second is y.
                grid.clearCell(reader.readShort(), reader.readShort());
                break;

            case 3: // '\003'
                grid.clearStack(reader.readShort(), reader.readShort(), reader.readShort());
                break;

            case 4: // '\004'
                grid.clearSlot(reader.readShort(), reader.readShort(), reader.readShort(), reader.readByte());
                break;

            case 5: // '\005'
                grid.removeCell(reader.readShort(), reader.readShort());
                break;

            case 6: // '\006'
                grid.removeIndex(reader.readShort(), reader.readShort(), reader.readShort(), reader.readBoolean());
                break;

            case 7: // '\007'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                // The match value is read from the key's type. The remove flag is always read,
                // even when nothing matches, so the next opcode stays aligned.
                int result = readAttrValue(grid, x, y, reader.readShort(), false);
                boolean remove = reader.readBoolean();
                if(result >= 0)
                {
                    grid.removeIndex(x, y, result, remove);
                    break;
                }
                break;
            }

            case 8: // '\b'
                grid.clearChild(reader.readShort(), reader.readShort(), reader.readShort(), reader.readByte());
                break;

            case 9: // '\t'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                short w = reader.readShort();
                while(reader.hasData()) 
                {
                    short t = reader.readShort();
                    if(t == -1)
                        break;
                    if(FlagUtil.hasType(t, 24576))
                        readAttrEntry(grid.ensureChild(x, y, w, t & 0xfff), t, false); else
                        applyAttr(grid, x, y, w, t, false);
                }
                break;
            }

            case 10: // '\n'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                short w = reader.readShort();
                // Only the low 7 bits of the index are kept, so 0x85 selects child 5.
                int index = reader.readShort() & 0x7f;
                IntMap map = grid.ensureChild(x, y, w, index);
                grid.clearSlot(x, y, w, index);
                int n = 0;
                while(reader.hasData()) 
                {
                    byte value = reader.readByte();
                    if(value == -1)
                        break;
                    // The byte values fill the child from index 0 up to the -1 terminator.
                    map.put(n, value);
                    n++;
                }
                break;
            }

            case 11: // '\013'
            {
                // Used as a set of list-type keys already cleared in the current slot. The first
                // time a list key appears its child is cleared; later appearances in the same slot
                // only append.
                IntMap map = new IntMap();
                while(reader.hasData()) 
                {
                    short x = reader.readShort();
                    if(x == -1)
                        break;
                    while(reader.hasData()) 
                    {
                        short y = reader.readShort();
                        if(y == -1)
                            break;
                        while(reader.hasData()) 
                        {
                            short w = reader.readShort();
                            if(w == -1)
                                break;
                            // Cleared for each new slot, so every slot clears each of its list
                            // children once.
                            map.clear();
                            while(reader.hasData()) 
                            {
                                short t = reader.readShort();
                                if(t == -1)
                                    break;
                                if(FlagUtil.hasType(t, 24576))
                                {
                                    if(!map.containsKey(t))
                                    {
                                        grid.clearSlot(x, y, w, t & 0xfff);
                                        map.put(t, t);
                                    }
                                    readAttrEntry(grid.ensureChild(x, y, w, t & 0xfff), t, false);
                                } else
                                    applyAttr(grid, x, y, w, t, false);
                            }
                        }
                    }
                }
                break;
            }

            case 12: // '\f'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                int w = reader.readShort();
                if(w == -1)
                {
                    // A w of -1 appends a new entry at index equal to the cell's current size; for
                    // example, a cell with 4 entries gets index 4. Any other w trims that slot
                    // before the attributes are applied.
                    w = grid.ensureCell(x, y).size();
                } else
                {
                    grid.trimSlot(x, y, w);
                }
                while(reader.hasData()) 
                {
                    short t = reader.readShort();
                    if(t == -1)
                        break;
                    applyAttr(grid, x, y, w, t, flag);
                }
                break;
            }

            case 13: // '\r'
                // The three forms differ only in how many of the three middle operands are sent;
                // the missing ones are passed as -1.
                grid.swapSlots(reader.readShort(), reader.readShort(), reader.readShort(), -1, -1, reader.readShort());
                break;

            case 14: // '\016'
                grid.swapSlots(reader.readShort(), reader.readShort(), reader.readShort(), -1, reader.readShort(), reader.readShort());
                break;

            case 15: // '\017'
                grid.swapSlots(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
                break;

            case 16: // '\020'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                short w = reader.readShort();
                short t = reader.readShort();
                // Moves entry w to position t: its child is fetched, removed from its old index,
                // and inserted at t.
                IntMap map = grid.getChild(x, y, w);
                grid.removeIndex(x, y, w, true);
                grid.insertList(x, y, t, map, true);
                break;
            }

            case 17: // '\021'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                // Same move as opcode 16, but the source index is found by value. The target index
                // is read even when nothing matches.
                int result = readAttrValue(grid, x, y, reader.readShort(), false);
                short w = reader.readShort();
                if(result >= 0)
                {
                    IntMap map = grid.getChild(x, y, result);
                    grid.removeIndex(x, y, result, true);
                    grid.insertList(x, y, w, map, true);
                }
                break;
            }

            case 18: // '\022'
            {
                // Rebuilds the cell from (old index, new index) pairs ended by -1. For example,
                // pairs (0,1) and (1,0) swap the first two entries; entries not listed are left
                // out of the new cell.
                IntMap map = new IntMap();
                short x = reader.readShort();
                short y = reader.readShort();
                while(reader.hasData()) 
                {
                    short w = reader.readShort();
                    if(w == -1)
                        break;
                    map.putObject(reader.readShort(), grid.getChild(x, y, w));
                }
                grid.setCell(x, y, map);
                break;
            }

            case 19: // '\023'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                // When a value matches, attributes are applied to that entry; the break then
                // leaves the switch. When nothing matches, the same attribute list is still read
                // with a null map so the stream stays aligned.
                int result = readAttrValue(grid, x, y, reader.readShort(), false);
                if(result >= 0)
                {
                    while(reader.hasData()) 
                    {
                        short w = reader.readShort();
                        if(w == -1)
                            break;
                        if(FlagUtil.hasType(w, 24576))
                            readAttrEntry(grid.getList(x, y, result, w & 0xfff), w, false); else
                            applyAttr(grid, x, y, result, w, false);
                    }
                    break;
                }
                while(reader.hasData()) 
                {
                    short w = reader.readShort();
                    if(w == -1)
                        break;
                    readAttrEntry(null, w, false);
                }
                break;
            }

            case 20: // '\024'
                // Cached units: id, name string for slot 37, then a property list. Each unit is
                // reset to action 0 and stored with WorldState.putCached instead of being added to
                // the viewport.
                while(reader.hasData()) 
                {
                    int id = reader.readInt();
                    if(id == -1)
                        break;
                    Unit unit = new Unit(id);
                    unit.setAnimationName(37, reader.readString());
                    readPropertyList(unit);
                    unit.resetState();
                    unit.setAction(0);
                    WorldState.putCached(id, unit);
                }
                break;

            case 21: // '\025'
            {
                short x = reader.readShort();
                // One x is followed by (y, value) pairs ended by -1, each passed to
                // ResourceLoader.cacheValue.
                while(reader.hasData())
                {
                    short y = reader.readShort();
                    if(y == -1)
                        break;
                    ResourceLoader.cacheValue(x, y, reader.readShort());
                }
                break;
            }

            case 22: // '\026'
                grid.clearLayer(reader.readShort());
                break;

            case 23: // '\027'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                short w = reader.readShort();
                short t = reader.readShort();
                IntMap src = grid.getCell(x, y);
                // The destination cell is created even when the source is missing. Source objects
                // are appended after the destination's current entries.
                IntMap dst = grid.ensureCell(w, t);
                if(src != null)
                {
                    int size = src.size();
                    for(int i = 0; i < size; i++)
                        dst.putObject(dst.size(), src.objectAt(i));

                }
                break;
            }

            case 24: // '\030'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                short w = reader.readShort();
                grid.setList(reader.readShort(), reader.readShort(), reader.readShort(), grid.ensureList(x, y, w));
                break;
            }

            case 25: // '\031'
            {
                short x = reader.readShort();
                short y = reader.readShort();
                short w = reader.readShort();
                // The entry is built in a new map and only inserted at w once its -1-terminated
                // attribute list has been read.
                IntMap map = new IntMap();
                while(reader.hasData()) 
                {
                    short t = reader.readShort();
                    if(t == -1)
                        break;
                    readAttrEntry(map, t, true);
                }
                grid.insertList(x, y, w, map, true);
                break;
            }
            }
        }
    }

    /**
     * Codes 5015 and 5079 both land here; extended is true only for 5079. A true leading flag
     * announces an action from a source unit on a list of targets. False only resets one unit that
     * is in state 3.
     */
    private void handleUnitMoveTo(boolean extended)
    {
        if(reader.readBoolean())
        {
            byte direction = reader.readByte();
            String s = ResourceManager.primaryIndex.getKeyByHash(reader.readInt());
            short flags = reader.readShort();
            // Flag bit 4 enables retargeting of the focus and its chasers onto the source; bit 32
            // lets the source itself count as a target.
            boolean redirect = Geometry.hasFlag(flags, 4);
            boolean includeSelf = Geometry.hasFlag(flags, 32);
            boolean flag = reader.readBoolean();
            int sourceId = reader.readInt();
            int targetId = reader.readInt();
            Unit target = GameMain.viewport.getObject(targetId);
            if(target != null && redirect && WorldState.focus.unitId == targetId)
                WorldState.focus.setPendingTarget(target);
            Unit source = GameMain.viewport.getObject(sourceId);
            if(source != null)
            {
                boolean markActive;
                if(s.length() > 0 && source.mode == 1)
                {
                    // Marking is skipped only for a mode-1 source with a non-empty name when the
                    // flag is true and not extended. For example, flag true with code 5015 gives
                    // false; flag false always gives true.
                    markActive = (flag && extended) || (!flag);
                } else
                {
                    markActive = true;
                }
                // True only for code 5079 when the source is not a mode-1 unit with the flag
                // false. It decides which of the two sends runs after the loop.
                boolean deferFlag = (!flag && source.mode == 1) || (!extended) ? false : true;
                ObjectList queue = source.script.getQueue();
                // The source script's queue is emptied and refilled with this packet's targets.
                queue.clear();
                while(reader.hasData()) 
                {
                    int id = reader.readInt();
                    if(id < 0)
                        break;
                    if(redirect)
                    {
                        if(id == WorldState.focus.unitId)
                        {
                            WorldState.focus.setPendingTarget(source);
                        } else
                        {
                            Chaser child = WorldState.focus.getChild(id);
                            if(child != null)
                                child.setBackupTarget(source);
                        }
                    }
                    Unit unit = GameMain.viewport.getObject(id);
                    if(unit == null)
                    {
                        // An unknown target still has its attributes read, with a null unit, so
                        // the next id stays aligned.
                        readAttrs(unit, false);
                        continue;
                    }
                    // Flag 11 is set only when neither the source nor the target belongs to the
                    // player side, as judged by isPlayerUnit. The source itself is excluded unless
                    // includeSelf is set.
                    if(!isFriendly(sourceId, id) && (includeSelf || sourceId != id))
                        unit.setFlag(11, true);
                    // While the target's attributes are read, the target has flag 0 set and
                    // activeLayer points at the source script; both are cleared right after.
                    if(markActive)
                    {
                        unit.setFlag(0, true);
                        activeLayer = source.script;
                    }
                    readAttrs(unit, false);
                    if(markActive)
                    {
                        unit.setFlag(0, false);
                        activeLayer = null;
                    }
                    // Each target is queued once. The source is skipped unless includeSelf is set.
                    if(includeSelf || unit.unitId != source.unitId)
                        if(!queue.contains(unit))
                            queue.add(unit);
                }
                // With at least one target, the source either turns to the sent direction and
                // calls sendChat, or, for a mode-1 source with the flag false, calls sendChatTo.
                // In both cases facing 2 is first reset to 0.
                if(queue.size() > 0)
                    if(deferFlag)
                    {
                        source.setDirection(direction);
                        if(source.facing == 2)
                            source.setFacing((byte)0);
                        source.sendChat(target, s);
                    } else
                    if(!flag && source.mode == 1)
                    {
                        if(source.facing == 2)
                            source.setFacing((byte)0);
                        source.sendChatTo(target, s);
                    }
            }
        } else
        {
            int id = reader.readInt();
            Unit unit = GameMain.viewport.getObject(id);
            if(unit != null && unit.isInState(3))
                if(unit.mode == 5)
                    unit.setAction(11);
                else
                    unit.setAction(0);
        }
    }

    /**
     * Reads one entity of the given kind and returns true if one was read. It returns false on the
     * -1 terminator, which ends the processLoop3 and processLoop4 loops.
     */
    private boolean handleEntityLoad(int kind, boolean flag)
    {
        int index = 0;
        int id = reader.readInt();
        if(id != -1)
        {
            Unit unit;
            switch(kind)
            {
            case 1: // '\001'
                // Kind 1 replaces WorldState.focus before its properties are read.
                WorldState.focus = ObjectPool2.obtainMinion(id);
                unit = WorldState.focus;
                break;

            case 3: // '\003'
                unit = ObjectPool2.obtainTrap(id);
                break;

            case 4: // '\004'
                unit = ObjectPool2.obtainBoss(id);
                break;

            case 5: // '\005'
            {
                int ownerId = reader.readInt();
                Unit owner = GameMain.viewport.getObject(ownerId);
                // An unknown owner ends the read early, leaving the rest of the chaser's data
                // unread, and returns false.
                if(owner == null)
                    return index != 0;
                Chaser chaser = owner.getChild(id);
                unit = chaser;
                if(unit == null)
                {
                    chaser = ObjectPool2.obtainChaser(id);
                    unit = chaser;
                    chaser.setTarget(owner);
                    owner.addChild(chaser);
                }
                // A negative command count gives an empty array. Each command is a skill id
                // followed by stats and requirements attribute lists.
                SkillInstance[] skills = new SkillInstance[Math.max(0, reader.readShort())];
                for(; index < skills.length; index++)
                {
                    SkillInstance skill = new SkillInstance(reader.readInt());
                    readAttrList(skill.stats);
                    readAttrList(skill.requirements);
                    skills[index] = skill;
                }

                chaser.commands = skills;
                break;
            }

            default:
                unit = ObjectPool2.obtainUnit(id);
                break;
            }
            // Typed attributes come first, so slot 37 is set before kinds 3 and 4 build their
            // label from it.
            readExtraProps(unit);
            switch(kind)
            {
            case 3: // '\003'
            case 4: // '\004'
                StringBuffer buffer = new StringBuffer();
                String s = unit.getStringAttr(37);
                buffer.append(TextCodec.toCharCode((byte)27)).append((char)s.length()).append(s);
                if(s.startsWith("s_"))
                    buffer.append('\uFFFE').append((char)unit.getAttr(151));
                else
                    buffer.append('\uFFFF');
                unit.setAnimationName(40, buffer.append('\uC100').toString());
                break;

            default:
                break;
            }
            readPropertyList(unit);
            // Mode-1 units are registered but not added to the viewport.
            if(unit.mode != 1)
                GameMain.viewport.addObject(unit);
            unit.register();
            // index counted chaser commands above; here it is reused as the "entity read" result.
            index = 1;
        }
        return index != 0;
    }

    private void handleUnitAction()
    {
        int sceneId = reader.readInt();
        // Only for the current scene frameCount. A -1 id, or an id not in the viewport, ends the
        // list.
        if(WorldState.scene.frameCount == sceneId)
        {
            while(reader.hasData())
            {
                int unitId = reader.readInt();
                if(unitId == -1)
                    return;
                TaskMonsterNpc npc = (TaskMonsterNpc)GameMain.viewport.getObject(unitId);
                if(npc == null)
                    return;
                int action = reader.readInt();
                // Actions 1, 2 and 32 carry a raw path, and action 4 carries two shorts for a
                // spawn point. Other actions have no payload. Every action is stored as attribute
                // 12.
                switch(action)
                {
                case 1: // '\001'
                case 2: // '\002'
                case 32: // ' '
                    npc.handlePath(readIdList(true));
                    break;

                case 4: // '\004'
                    npc.spawnAt(reader.readShort(), reader.readShort());
                    break;
                }
                npc.setAttr(12, action);
            }
        }
    }

    private void handleUnitBuff()
    {
        int sceneId = reader.readInt();
        if(WorldState.scene.frameCount == sceneId)
        {
            while(reader.hasData())
            {
                int unitId = reader.readInt();
                if(unitId == -1)
                    return;
                Chaser chaser = (Chaser)GameMain.viewport.getObject(unitId);
                if(chaser == null)
                    return;
                // The path is always read to keep the stream aligned, but it is applied only to
                // chasers whose owner is not the focus.
                IntList path = readIdList(true);
                if(chaser.owner != WorldState.focus)
                    chaser.handlePath(path);
            }
        }
    }

    private final void handleUnitRemove()
    {
        int id = reader.readInt();
        Chaser chaser = (Chaser)GameMain.viewport.getObject(id);
        if(chaser != null)
        {
            // The chaser is detached from its owner first, then removed from the viewport.
            chaser.owner.removeChild(id);
            GameMain.viewport.removeObject(id);
        }
    }

    private void handleVersionCheck()
    {
        int index = 0;
        // True only moves the load screen to state 4. False carries the server revision, a version
        // string, and possibly key-table updates.
        if(reader.readBoolean())
        {
            ResourceLoadScreen.getInstance().setState(4);
        } else
        {
            int serverVersion = reader.readInt();
            String clientVersion = reader.readString();
            StringKeyTable keys = ResourceManager.primaryIndex;
            ResourceManager.secondaryIndex.setRevision(serverVersion);
            ResourceLoadScreen.getInstance().setVersionText("客户端资源版本号" + keys.getRevision(), "服务器资源版本号" + serverVersion);
            // A version string equal to the one sendLogin sends means incremental batches, each a
            // list of additions followed by a list of removals. Any other version string means a
            // full table that replaces the cleared key table. In both cases data is read only when
            // the local revision is older than the server's.
            if("0.9.9".equals(clientVersion))
            {
                if(keys.getRevision() < serverVersion)
                {
                    keys.setRevision(serverVersion);
                    short count = reader.readShort();
                    for(int i1 = 0; i1 < count; i1++)
                    {
                        short adds = reader.readShort();
                        for(int i2 = 0; i2 < adds; i2++)
                        {
                            String key = reader.readString();
                            int hash = reader.readInt();
                            boolean flag1 = reader.readBoolean();
                            int index3 = reader.readInt();
                            keys.put(key, hash, flag1, index3);
                        }

                        short removes = reader.readShort();
                        for(int i2 = 0; i2 < removes; i2++)
                            keys.remove(reader.readString());

                    }

                }
            } else
            if(keys.getRevision() < serverVersion)
            {
                keys.clear();
                int count = reader.readInt();
                for(; index < count; index++)
                {
                    String key = reader.readString();
                    int hash = reader.readInt();
                    boolean flag = reader.readBoolean();
                    int index2 = reader.readInt();
                    keys.put(key, hash, flag, index2);
                }

            }
            // persistAll is tried first; save runs only when it returns false. The load screen
            // then moves to state 3.
            if(!ResourceManager.primaryIndex.persistAll())
                ResourceManager.primaryIndex.save();
            ResourceLoadScreen.getInstance().setState(3);
        }
    }

    private void handleUnitSync()
    {
        while(reader.hasData())
        {
            int id = reader.readInt();
            if(id == -1)
                break;
            // An unknown id still has its attribute list consumed, with a null unit.
            readAttrs(GameMain.viewport.getObject(id), false);
        }
    }

    private void handleItemOp()
    {
        int id = reader.readInt();
        // Sub-op byte after the sprite id: 1 creates a sprite, 2 applies a target list to an
        // existing sprite, 3 removes it. A missing sprite under sub-op 2 leaves its list unread.
        switch(reader.readByte())
        {
        case 1: // '\001'
        {
            int ownerId = reader.readInt();
            Unit owner = GameMain.viewport.getObject(ownerId);
            Sprite sprite = new Sprite(owner, id);
            sprite.parseScript(ResourceManager.primaryIndex.getKeyByHash(reader.readInt()));
            sprite.counterV = reader.readShort();
            sprite.counterW = reader.readShort();
            GameMain.viewport.addSprite(sprite);
            break;
        }

        case 2: // '\002'
        {
            Sprite sprite = GameMain.viewport.getSprite(id);
            if(sprite != null)
            {
                ObjectList list = new ObjectList();
                while(reader.hasData()) 
                {
                    int unitId = reader.readInt();
                    if(unitId == -1)
                        break;
                    Unit unit = GameMain.viewport.getObject(unitId);
                    if(unit == null)
                    {
                        readAttrs(unit, false);
                    } else
                    {
                        // Flag 11 is set only when neither the sprite's owner (or -1 when it has
                        // none) nor the target belongs to the player side.
                        if(!isFriendly(sprite.owner != null ? sprite.owner.unitId : -1, unitId))
                            unit.setFlag(11, true);
                        unit.setFlag(0, true);
                        readAttrs(unit, false);
                        unit.setFlag(0, false);
                        list.add(unit);
                    }
                }
                if(list.size() > 0)
                    sprite.setLevel(list);
            }
            break;
        }

        case 3: // '\003'
            GameMain.viewport.removeSprite(id);
            break;
        }
    }

    private final void handleServerInfo()
    {
        // User id and nickname are stored and persisted in two ways: save and saveToConfig.
        SessionStore.getInstance().userId = reader.readInt();
        SessionStore.getInstance().nickname = reader.readString();
        SessionStore.getInstance().save();
        SessionStore.getInstance().saveToConfig();
    }

    private final void handleGuildData()
    {
        // Read only when the int matches the current scene frameCount.
        if(reader.readInt() == WorldState.scene.frameCount)
            OverlayRenderer.getInstance().readState(reader);
    }

    private final void handleFlags()
    {
        int flags = reader.readInt();
        // Bit 8 sets retreatPending and bit 4 sets interrupted; other bits are ignored. For
        // example, flags 12 sets both.
        if((flags & 8) != 0)
            WorldState.focus.retreatPending = true;
        if((flags & 4) != 0)
            WorldState.focus.interrupted = true;
    }

    private final void handleCastSkill()
    {
        int value = reader.readInt();
        WorldState.focus.castSkill(value);
    }

    private final void handleRemoveEntity()
    {
        int id = reader.readInt();
        // An outstanding request id resets the game and sends the uiManager's query with flag
        // false.
        if(id < 0 || !GameMain.uiManager.isIdFree(id))
        {
            GameConfig2.resetGame();
            sendQuery(GameMain.uiManager, false);
        }
    }

    // raw ids are kept as sent; otherwise each packed position is snapped to its tile center
    private IntList readIdList(boolean raw)
    {
        idBuffer.clear();
        // The count is unsigned, so 0 to 65535 ids can follow.
        int count = reader.readUnsignedShort();
        for(int i = 0; i < count; i++)
        {
            int id = reader.readInt();
            if(!raw)
                id = Geometry.packXY(TileMap.tileCenterX(Geometry.unpackX(id)), TileMap.tileCenterY(Geometry.unpackY(id)));
            idBuffer.add(id);
        }

        return idBuffer;
    }

    /**
     * Writes rows id and id+1 of cell (4,0): for each, whether key 14 is present; then key 41 of
     * the first row as an int and key 1 of the second as a short. For example, id 7 covers rows 7
     * and 8.
     */
    private void addItemPair(ChunkedByteStream out, int id)
    {
        out.writeBoolean(ScriptRunner.variables.hasInt(4, 0, id, 14));
        out.writeInt(ScriptRunner.variables.getInt(4, 0, id, 41));
        int next = id + 1;
        out.writeBoolean(ScriptRunner.variables.hasInt(4, 0, next, 14));
        out.writeShort(ScriptRunner.variables.getInt(4, 0, next, 1));
    }

    /**
     * Same typed-key decoding as readAttrs, but values are always overwritten, never added as
     * deltas. The unit must not be null.
     */
    private void readExtraProps(Unit unit)
    {
        while(reader.hasData())
        {
            short key = reader.readShort();
            if(key == -1)
                break;
            int index = key & 0xFFF;
            if(FlagUtil.isSpecialType(key))
                unit.setAnimationName(index, FlagUtil.hasType(key, 16384) ? "" + reader.readLong() : reader.readString());
            else
            if(FlagUtil.isLowType(key))
                unit.setAttr(index, FlagUtil.hasType(key, 4096) ? reader.readByte() :
                                   FlagUtil.hasType(key, 8192) ? reader.readShort() :
                                   FlagUtil.hasType(key, 12288) ? reader.readInt() :
                                   reader.readBoolean() ? 1 : 0);
        }
    }

    /**
     * True when either id belongs to the player side; only when both are outside it do callers
     * mark flag 11.
     */
    private boolean isFriendly(int a, int b)
    {
        return isPlayerUnit(a) || isPlayerUnit(b);
    }

    private void handleCellAttr(Unit unit)
    {
        // The packed position is converted to the center of its tile before spawnAt.
        if(unit != null)
        {
            int id = reader.readInt();
            unit.spawnAt(TileMap.tileCenterX(Geometry.unpackX(id)), TileMap.tileCenterY(Geometry.unpackY(id)));
        }
    }

    /**
     * The player side is the focus itself, one of its chasers, or a mode-6 unit whose spirit host
     * is the focus. Without a focus, nothing counts.
     */
    private boolean isPlayerUnit(int id)
    {
        boolean result;
        if(WorldState.focus == null)
            result = false;
        else
        if(id == WorldState.focus.unitId)
            result = true;
        else
        if(WorldState.focus.getChild(id) != null)
            result = true;
        else
        {
            Unit unit = GameMain.viewport.getObject(id);
            result = unit != null && unit.mode == 6 && ((Spirit)unit).host == WorldState.focus;
        }
        return result;
    }

    private void saveCache()
    {
        // A single byte 1 is stored under channel plus deviceId. sendVersion reads the first byte
        // back and sends it, or 0 when nothing is stored.
        byte bs[] = {1};
        RecordStoreUtil.writeStore(GameConfig.channel + deviceId, bs);
    }

    private void handleConnect()
    {
        // The new address is a host string and an int port, read in that order through string
        // concatenation.
        serverUrl = "socket://" + reader.readString() + ":" + reader.readInt();
        if(reader.readBoolean())
            ResourceLoader.saveAppVersion();
        GameMain.getInstance().requestScene(ResourceLoadScreen.getInstance());
        ResourceLoadScreen.getInstance().setState(1);
    }

    private void handleSkillCooldown()
    {
        SkillInstance skill = WorldState.focus.getSkill(reader.readInt());
        // The duration int is read only when the focus has the skill.
        if(skill != null)
            skill.beginWithDuration(WorldState.focus, reader.readInt());
    }

    private void handleTime()
    {
        long serverTime = reader.readLong();
        if(lastLocalTime != 0L && lastServerTime != 0L)
        {
            long abs = Math.abs((GameMain.lastFrameTime - lastLocalTime) - (serverTime - lastServerTime));
            if(abs > (serverTime - lastServerTime) / 6L && abs > 75000L)
                ;
        }
        // The server and local time marks advance together, and the keepalive warning is cleared
        // so receive's timers start again from this frame.
        lastServerTime = serverTime;
        lastLocalTime = GameMain.lastFrameTime;
        timeoutWarned = false;
    }

    private void handleNameSet()
    {
        ResourceManager.getInstance().cancelRequest(reader.readString());
    }

    private void handleAlert()
    {
        // Type 5 clears layer 14 of the script variables; all other types are ignored.
        switch(reader.readByte())
        {
        case 5: // '\005'
            ScriptRunner.variables.clearLayer(14);
            break;

        default:

        }
    }

    private void handleTradeItems()
    {
        // A signed byte count, so a negative count shows nothing. The two strings and the short
        // are read in argument order.
        byte count = reader.readByte();
        for(int i = 0; i < count; i++)
            GameMain.uiManager.showItemGain(reader.readString(), reader.readString(), reader.readShort());
    }

    private boolean handleShop()
    {
        byte kind = reader.readByte();
        // Cell (1,0) is rebuilt from scratch. Each row stores key byte 19, int 41 and string 57 at
        // rows 0, 1, 2 and so on, until -1.
        ScriptRunner.variables.clearCell(1, 0);
        int index = 0;
        while(reader.hasData()) 
        {
            byte key = reader.readByte();
            if(key == -1)
                break;
            ScriptRunner.variables.setInt(1, 0, index, 19, key);
            ScriptRunner.variables.setInt(1, 0, index, 41, reader.readInt());
            ScriptRunner.variables.setValue(1, 0, index, 57, reader.readString());
            index++;
        }
        GameMain.uiManager.releaseId(reader.readInt());
        // A non-zero kind switches GameMain mode. The first row's text is queued in every case.
        if(kind != 0)
            GameMain.getInstance().setMode(kind);
        GameMain.uiManager.queueText(ScriptRunner.variables.getString(1, 0, 0, 57));
        return true;
    }

    private void handleGeInit()
    {
        ChannelManager.getInstance().processPacket(reader);
    }

    private void handleSocketOpen()
    {
        String s = reader.readString();
        // Switches to the intro scene, reconnects to serverUrl with action 2, then shows the
        // received text.
        GameMain.getInstance().requestScene(IntroScreen.getInstance());
        GameMain.sceneHandler.connect(serverUrl, 2);
        GameMain.getInstance().showDialog(s);
    }

    private void handleBuildOp()
    {
        int id = reader.readInt();
        // The entry in list (18,1) whose key 41 equals id is found. Its key 55 is the row used in
        // cell (19,row).
        int index = ScriptRunner.variables.findIndex(18, 1, 41, id);
        int row = ScriptRunner.variables.getInt(18, 1, index, 55);
        switch(reader.readByte())
        {
        case 1: // '\001'
            // Sub-op 1 applies attributes to slot (19, row, slot) and then queues a pending
            // command for key 57.
            byte slot = reader.readByte();
            while(reader.hasData()) 
            {
                short key = reader.readShort();
                if(key == -1)
                    break;
                applyAttr(ScriptRunner.variables, 19, row, slot, key, false);
            }
            GameMain.uiManager.setPendingCommand(19, row, slot, 57);
            break;

        case 2: // '\002'
            ScriptRunner.variables.removeIndex(18, 1, index, true);
            break;

        case 3: // '\003'
            // Sub-op 3 inserts an empty entry at index 0 when no entry matched, then fills it.
            // List-type keys go to child maps.
            if(index == -1)
            {
                ScriptRunner.variables.insertList(18, 1, 0, new IntMap(), true);
                index = 0;
            }
            while(reader.hasData()) 
            {
                short key = reader.readShort();
                if(key == -1)
                    break;
                if(FlagUtil.hasType(key, 24576))
                    readAttrEntry(ScriptRunner.variables.ensureChild(18, 1, index, key & 0xfff), key, false); else
                    applyAttr(ScriptRunner.variables, 18, 1, index, key, false);
            }
            break;

        default:

        }
    }

    private void handleDisplay()
    {
        // Java evaluates arguments from left to right, so this reads the string first and then the
        // two bytes.
        GameMain.getInstance().startIntro(reader.readString(), reader.readByte(), reader.readByte());
    }

    private void handleAbilityUpdate()
    {
        // The layout is id, level, an ignored int, x, an ignored int, then y. A slot not yet
        // active is started with the level before y is read, and feed consumes whatever follows.
        int id = reader.readInt();
        int level = reader.readInt();
        reader.readInt();
        int x = reader.readInt();
        reader.readInt();
        if(!clientState.isActive(id))
            clientState.start(id, level);
        int y = reader.readInt();
        clientState.feed(id, reader, x, y);
    }

    private final void handleAccountPassword()
    {
        // A leading byte is skipped. The account and token are always read but saved only when the
        // flag is true.
        reader.readByte();
        boolean flag = reader.readBoolean();
        String account = reader.readString();
        String token = reader.readString();
        if(flag)
            saveAccount(account, token);
    }

    private final void handleRemoveAndNotify()
    {
        int id = reader.readInt();
        // Only sub-op 18 is acted on: it shows a message and releases the request id. Other
        // sub-ops leave the id outstanding.
        if(id < 0 || !GameMain.uiManager.isIdFree(id))
        {
            switch(reader.readByte())
            {
            case 18: // '\022'
                GameMain.getInstance().showMessage(reader.readString());
                GameMain.uiManager.releaseId(id);
                break;

            default:

            }
        }
    }

    /**
     * Sends request 1027 with sub-op 25, an int a, a short b and a fresh uiManager id. It returns
     * that same id to the caller.
     */
    public final int requestNewId(int a, int b)
    {
        ChunkedByteStream out = newPacket(1027);
        out.writeByte(25);
        out.writeInt(a);
        out.writeShort(b);
        int id = GameMain.uiManager.getId();
        out.writeInt(id);
        sendPacket(out);
        return id;
    }

    /**
     * Every builder gets the same shared send buffer: it is marked, then the request code is
     * written. A packet must be finished with sendPacket before another newPacket call.
     */
    public final ChunkedByteStream newPacket(int id)
    {
        ConnectionManager.sendBuffer.mark();
        ConnectionManager.sendBuffer.writeInt(id);
        return ConnectionManager.sendBuffer;
    }

    public final void sendPacket(ChunkedByteStream out)
    {
        out.resetToMark();
    }

    public void sendPacketDelayed(ChunkedByteStream out, int delay)
    {
        // The packet goes through uiManager.writeState into pendingState, and GameMain moves to
        // state 5. The start time is set delay minus 4000 ms past the last frame; for example,
        // 30000 gives 26000.
        GameMain.getInstance().pendingState = GameMain.uiManager.writeState((byte)0, out);
        GameMain.getInstance().stateStartTime = GameMain.lastFrameTime + delay - 4000L;
        GameMain.getInstance().setState(5);
    }

    public final void sendEquip(Spirit spirit, Unit unit, SkillInstance skill)
    {
        ChunkedByteStream out = newPacket(1083);
        out.writeInt(spirit.unitId);
        // A null unit is sent as -1.
        out.writeInt(unit == null ? -1 : unit.unitId);
        out.writeInt(skill.id);
        sendPacket(out);
    }

    public final void sendChat(String s)
    {
        ChunkedByteStream out = newPacket(1017);
        out.writeString(s);
        // Each chat line carries a fresh uiManager id.
        out.writeInt(GameMain.uiManager.getId());
        sendPacket(out);
    }

    public final void connect(String s, int i)
    {
        connection.connectWithAction(s, i);
    }

    public void saveAccount(String account, String token)
    {
        // A different account name resets the cached user id and nickname. The token is replaced
        // in every case, then both persistence calls run.
        if(!account.equals(SessionStore.getInstance().userName))
        {
            SessionStore.getInstance().userName = account;
            SessionStore.getInstance().userId = 0;
            SessionStore.getInstance().nickname = "";
        }
        SessionStore.getInstance().token = token;
        SessionStore.getInstance().save();
        SessionStore.getInstance().saveToConfig();
    }

    public final void sendUnitPlace(Chaser chaser, int i)
    {
        ChunkedByteStream out = newPacket(1042);
        out.writeInt(chaser.unitId);
        // A chaser without a target sends -1.
        out.writeInt(chaser.target == null ? -1 : chaser.target.unitId);
        out.writeInt(i);
        out.writeByte(chaser.direction);
        out.writeShort(chaser.posX);
        out.writeShort(chaser.posY);
        sendPacket(out);
    }

    public final void sendUnitValues(Chaser chaser, int values[], int count)
    {
        // Changes the caller's array in place: the last value gets its top bit set when the chaser
        // has flag 4, then the direction is encoded into it. count must be at least 1.
        if(chaser.hasFlag(4))
            values[count - 1] |= 0x80000000;
        values[count - 1] = Unit.encodeDirection(values[count - 1], chaser.direction);
        ChunkedByteStream out = newPacket(1043);
        out.writeInt(chaser.unitId);
        out.writeInt(count);
        for(int i = 0; i < count; i++)
            out.writeInt(values[i]);

        sendPacket(out);
    }

    public final void sendLinkItem(Unit unit, SkillInstance skill, int i)
    {
        ChunkedByteStream out = newPacket(1008);
        out.writeInt(unit == null ? -1 : unit.unitId);
        out.writeInt(skill.id);
        out.writeByte(i);
        sendPacket(out);
    }

    public final void sendQuery(ScriptRunner script, boolean flag)
    {
        // The request code and the text both come from the script's cell (1,3), row 0: keys 41 and
        // 61.
        ChunkedByteStream out = newPacket(script.getNumber(1, 3, 0, 41));
        out.writeString(script.getText(1, 3, 0, 61));
        out.writeBoolean(flag);
        sendPacket(out);
    }

    public final void sendIdArray(int values[], int count)
    {
        ChunkedByteStream out = newPacket(1007);
        out.writeInt(WorldState.scene.frameCount);
        out.writeShort(count);
        // The caller's last value is changed in place: its top bit is set when the focus has flag
        // 4. count must be at least 1.
        if(WorldState.focus.hasFlag(4))
        {
            values[count - 1] |= 0x80000000;
        }
        for(int i = 0; i < count; i++)
            out.writeInt(values[i]);

        sendPacket(out);
    }

    /**
     * After a reset, receive still sends a keepalive once 30 seconds of frame time pass, but
     * cannot move to state 4 until a time packet sets lastLocalTime again.
     */
    public void reset()
    {
        lastLocalTime = 0L;
        lastServerTime = 0L;
        timeoutWarned = false;
    }

    public void dispatch(int code)
    {
        // Unknown codes are ignored here; their payload is left to endFrame in receive.
        switch(code)
        {
        case 5001:
            handleServerInfo();
            break;

        case 5002:
            handleEnterScene();
            break;

        case 5003:
            readItemList();
            break;

        case 5004:
            processType1();
            break;

        case 5005:
            handleAlert();
            break;

        case 5006:
            processLoop3();
            break;

        case 5007:
            processLoop4();
            break;

        case 5011:
            handleDisplay();
            break;

        case 5014:
            handleFieldRequest();
            break;

        case 5015:
        case 5079:
            handleUnitMoveTo(code == 5079);
            break;

        case 5016:
            handleSocketOpen();
            break;

        case 5020:
            handleGeInit();
            break;

        case 5021:
            handleBuildOp();
            break;

        case 5028:
            processType2();
            break;

        case 5029:
            handleUnitRefresh();
            break;

        case 5033:
            handleNameSet();
            break;

        case 5077:
            handleUnitUpdate();
            break;

        case 5078:
            handleChatMessage();
            break;

        case 5080:
            handleUnitCell();
            break;

        case 5082:
            saveCache();
            break;

        case 6000:
            handleFieldSetup();
            break;

        case 6001:
            handleUnitAction();
            break;

        case 6002:
            handleTime();
            break;

        case 6003:
            handleUnitStatus();
            break;

        case 6004:
            handleUnitState();
            break;

        case 6005:
            handleUnitSync();
            break;

        case 6006:
            handleSkillList();
            break;

        case 6007:
            handleItemOp();
            break;

        case 6008:
            handleBuffApply();
            break;

        case 6500:
            handleSceneSwitch();
            break;

        case 6502:
            handleFocusPath();
            break;

        case 6505:
            handleAttrUpdate();
            break;

        case 6506:
            handleAccount();
            break;

        case 6507:
            handleVersionCheck();
            break;

        case 6510:
            processType5();
            break;

        case 6512:
            handleUnitBuff();
            break;

        case 6513:
            handleUnitRemove();
            break;

        case 6514:
            handleGwUpdate();
            break;

        case 6515:
            handleGuildData();
            break;

        case 6517:
            handleTradeItems();
            break;

        case 6518:
            handleCooldownTable();
            break;

        case 6519:
            handleFlags();
            break;

        case 6520:
            handleCastSkill();
            break;

        case 6522:
            handleRemoveEntity();
            break;

        case 6523:
            handlePathStepDone();
            break;

        case 6524:
            handleAccountPassword();
            break;

        case 6525:
            handleSkillCooldown();
            break;

        case 8001:
            handleSystemNotice();
            break;

        case 8002:
            handleShop();
            break;

        case 8003:
            handleRemoveAndNotify();
            break;

        case 8004:
            GameMain.uiManager.releaseId(reader.readInt());
            break;

        case 8005:
            GameMain.uiManager.clearText();
            break;

        case 8006:
            // Pay request: handled only while the id is outstanding. The string comes before the
            // int even though requestPay takes them in the other order.
            int id = reader.readInt();
            if(id < 0 || !GameMain.uiManager.isIdFree(id))
            {
                String s = reader.readString();
                PlatformManager.getInstance().requestPay(reader.readInt(), s);
                GameMain.uiManager.releaseId(id);
            }
            break;

        case 8008:
            handleConnect();
            break;

        // This code is 0xFFFFFF.
        case 16777215: 
            handleAbilityUpdate();
            break;

        default:
            break;
        }
    }

    public final void receive(ChunkedByteStream packet)
    {
        reader = packet;
        // Nothing is decoded and no timeouts are checked while the connection reports it is not
        // connected.
        if(connection.isConnected())
        {
            if(packet.hasData())
            {
                while(packet.hasData()) 
                {
                    // Each frame is bracketed by beginFrame and endFrame. A negative
                    // frameRemaining afterwards means the handler read past its frame, and the
                    // code is shown in an error message.
                    packet.beginFrame();
                    int id = packet.readInt();
                    dispatch(id);
                    if(packet.frameRemaining < 0)
                        GameMain.getInstance().showMessage("协议" + id + "出错!");
                    packet.endFrame();
                }
            }
            long elapsed = GameMain.lastFrameTime - lastLocalTime;
            // After 30 seconds with no time packet, one keepalive 1012 is sent. If 60 seconds pass
            // with the warning still set and a time packet seen earlier, GameMain goes to state 4.
            // For example, a last time packet at frame time T gives a ping after T+30000 and state
            // 4 after T+60000.
            if(elapsed > 30000L && !timeoutWarned)
            {
                sendPacket(newPacket(1012));
                timeoutWarned = true;
            } else
            if(lastLocalTime != 0L && elapsed > 60000L && timeoutWarned)
                GameMain.getInstance().setState(4);
        }
    }

    public final void sendNameRequest(String s, int i)
    {
        ChunkedByteStream out = newPacket(1037);
        out.writeString(s);
        out.writeInt(i);
        sendPacket(out);
    }

    public final void sendUnitCell(Chaser chaser, int i)
    {
        ChunkedByteStream out = newPacket(1058);
        out.writeInt(chaser.unitId);
        out.writeShort(i);
        out.writeShort(chaser.posX);
        out.writeShort(chaser.posY);
        sendPacket(out);
    }

    public final void sendVersion()
    {
        int revision = ResourceManager.primaryIndex.getRevision();
        ChunkedByteStream out = newPacket(1033);
        out.writeInt(revision);
        // The first stored byte under channel plus deviceId is sent, or 0 when the store is empty.
        byte bs[] = RecordStoreUtil.readStore(GameConfig.channel + deviceId);
        out.writeByte(bs != null ? bs[0] : 0);
        sendPacket(out);
    }

    public final void sendFlag(int i)
    {
        ChunkedByteStream out = newPacket(1016);
        out.writeInt(i);
        sendPacket(out);
    }

    public void applyData(ChunkedByteStream packet)
    {
        GameMain.getInstance().pendingState = GameMain.uiManager.writeState((byte)0, packet);
        GameMain.getInstance().stateStartTime = GameMain.lastFrameTime;
        GameMain.getInstance().setState(5);
    }

    public final void sendLogin()
    {
        // Collects device details and sends login request 1070. The version string written below
        // is the same one handleVersionCheck compares against.
        String model = Build.MODEL;
        Display display = Midlet.activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        TelephonyManager telephonyManager = (TelephonyManager)Midlet.activity.getSystemService("phone");
        String deviceId = telephonyManager.getDeviceId();
        String release = Build.VERSION.RELEASE;
        String macAddress = ((WifiManager)Midlet.activity.getSystemService("wifi")).getConnectionInfo().getMacAddress();
        String userAgent = GameMain.getInstance().userAgent;
        // deviceId is kept for the record store keys used by saveCache and sendVersion.
        this.deviceId = deviceId;
        ChunkedByteStream out = newPacket(1070);
        out.writeInt(1);
        out.writeInt(3);
        out.writeString("0.9.9");
        out.writeInt(GameConfig.serverPort);
        out.writeString(model);
        // A null device id is sent as the text "null".
        out.writeString(deviceId == null ? "null" : deviceId);
        out.writeString("null");
        out.writeShort(width);
        out.writeShort(height);
        out.writeString("android");
        out.writeString(release);
        out.writeString("null");
        out.writeString(macAddress);
        out.writeString(userAgent);
        sendPacket(out);
    }

    public final void sendAck(int i)
    {
        ChunkedByteStream out = newPacket(1015);
        out.writeInt(i);
        sendPacket(out);
    }

    public final void sendFinish(ChunkedByteStream packet)
    {
        ChunkedByteStream out = newPacket(1059);
        // With no packet, two (id short, boolean) pairs are written: 0 with the sound setting and
        // 1 with the music setting. Otherwise the given packet is drained in. Either way a -1
        // short ends the list.
        if(packet == null)
        {
            out.writeShort(0);
            out.writeBoolean(GameConfig2.soundOn);
            out.writeShort(1);
            out.writeBoolean(GameConfig2.musicOn);
        } else
        {
            packet.drainTo(out);
        }
        out.writeShort(-1);
        sendPacket(out);
    }

    public final void sendSaveRequest()
    {
        // Keys 75 and 77 of cell (11,1), row 0. Key 77 is the account that handleAccount stores.
        String s = ScriptRunner.variables.getString(11, 1, 0, 75);
        String s1 = ScriptRunner.variables.getString(11, 1, 0, 77);
        ChunkedByteStream out = newPacket(1035);
        out.writeString(s);
        out.writeString(s1);
        out.writeInt(0);
        GameMain.sceneHandler.sendPacket(out);
    }

    public void sendSelect(int i)
    {
        ChunkedByteStream out = newPacket(1051);
        out.writeInt(i);
        sendPacket(out);
    }

    public final void sendEnter()
    {
        // Reconnects first when serverUrl differs from the current connection address. The packet
        // then goes through sendPacketDelayed with 30000 ms.
        if(!serverUrl.equals(connection.address))
            GameMain.sceneHandler.connect(serverUrl, -1);
        String s = ScriptRunner.variables.getString(11, 1, 0, 75);
        String s1 = ScriptRunner.variables.getString(11, 1, 0, 71);
        ChunkedByteStream out = newPacket(1080);
        out.writeInt(1);
        out.writeInt(GameConfig.serverPort);
        out.writeString(s);
        out.writeString(s1);
        sendPacketDelayed(out, 30000);
    }

    public void sendRefresh(int i)
    {
        ChunkedByteStream out = newPacket(1052);
        out.writeInt(i);
        sendPacket(out);
    }

    public final void sendGetState()
    {
        sendPacket(newPacket(1038));
    }

    public final void sendCharge(int i)
    {
        ChunkedByteStream out = newPacket(1072);
        out.writeByte(i);
        out.writeInt(GameMain.uiManager.getId());
        sendPacket(out);
    }

    /**
     * Sends request 1027 with sub-op 2, the given int and a fresh uiManager id, and returns that
     * id.
     */
    public final int requestNewIdFor(int i)
    {
        ChunkedByteStream out = newPacket(1027);
        out.writeByte(2);
        out.writeInt(i);
        int id = GameMain.uiManager.getId();
        out.writeInt(id);
        sendPacket(out);
        return id;
    }

    public final void sendInitPacket()
    {
        ChunkedByteStream out = newPacket(1076);
        // Whether row 11 of cell (4,0) has key 14, followed by row pairs 7–8 and 9–10.
        out.writeBoolean(ScriptRunner.variables.hasInt(4, 0, 11, 14));
        addItemPair(out, 7);
        addItemPair(out, 9);
        sendPacket(out);
    }

    /**
     * Drops the connection and starts again from the intro on a new one, as startGame does.
     */
    public void disconnect()
    {
        connection.disconnect();
        startGame();
    }

    public void startGame()
    {
        // Switches to the intro, requests a GameMain reset, sends request 1039, then reconnects to
        // serverUrl with action 2.
        GameMain.getInstance().requestScene(IntroScreen.getInstance());
        GameMain.requestReset();
        sendPacket(newPacket(1039));
        GameMain.sceneHandler.connect(serverUrl, 2);
    }

    public void restart()
    {
        // Defaults are restored before the intro is requested with a skip and request 1040 is
        // sent.
        loadDefaults();
        GameMain.getInstance().requestScene(IntroScreen.getInstance());
        IntroScreen.getInstance().requestSkip();
        sendPacket(newPacket(1040));
        ObjectPool.getInstance().releaseAll();
    }

    public void loadDefaults()
    {
        // These cells must be captured before the whole variables grid is cleared; they are
        // written back afterwards. Only the slot list is checked for null before it is restored.
        IntMap sceneCell = ScriptRunner.variables.getCell(4, 0);
        IntMap panelCell = ScriptRunner.variables.getCell(4, 1);
        IntMap slotCell = ScriptRunner.variables.getChild(11, 1, 0);
        IntMap itemCell = ScriptRunner.variables.getCell(1, 17);
        IntMap menuCell = ScriptRunner.variables.getCell(1, 0);
        IntMap lastCell = ScriptRunner.variables.getCell(1, 20);
        if(WorldState.focus != null)
            ObjectPool2.release(WorldState.focus);
        ScriptRunner.variables.clear();
        ResourceLoader.clearCache();
        if(slotCell != null)
            ScriptRunner.variables.setList(11, 1, 0, slotCell);
        ScriptRunner.variables.setCell(1, 20, lastCell);
        ScriptRunner.variables.setCell(1, 0, menuCell);
        // Cell (1,20), row 0 is then set to key 0 = 1 and key 1 = the server port, on top of the
        // restored cell.
        ScriptRunner.variables.setInt(1, 20, 0, 0, 1);
        ScriptRunner.variables.setInt(1, 20, 0, 1, GameConfig.serverPort);
        ScriptRunner.variables.setCell(4, 0, sceneCell);
        ScriptRunner.variables.setCell(4, 1, panelCell);
        ScriptRunner.variables.setCell(1, 17, itemCell);
        ChannelManager.getInstance().resetSlots();
        ObjectPool.getInstance().releaseAll();
        GameConfig2.resetGame();
        // The version label is written to cell (1,101), row 0, key 41 after the game reset.
        ScriptRunner.variables.setValue(1, 101, 0, 41, "\u7248\u672C\uFF1A0.9.9");
        SessionStore.getInstance().saveToConfig();
        ChatScreen.getInstance().clearSelection();
    }
}
