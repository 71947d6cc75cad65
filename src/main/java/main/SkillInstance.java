/*
 * Holds one skill for a unit: stats and strings in an int-keyed map, minimum attribute
 * requirements, and extra checks against the focused world unit. begin or beginWithDuration starts
 * a cooldown timed against GameMain.lastFrameTime. updateProgress turns the remaining time into a
 * 0 to 100 value in stat 32, which isActive reads. finish refreshes that value and recomputes
 * state stat 14. loadCache collects loader entries for packed ids found in the skill's script
 * resource.
 */
package main;

import unnamed.CacheHandle;
import unnamed.Geometry;
import unnamed.IntMap;
import unnamed.ResourceLoader;
import unnamed.ResourceManager;
import unnamed.SmallIntMap;
import unnamed.TypedResource;
import unnamed.DataUtil;
import unnamed.WorldState;

public class SkillInstance
{
    public unnamed.Unit owner;
    public CacheHandle icon;
    public long endTick;
    private int duration;
    private SmallIntMap skillCache;
    public int id;
    public IntMap stats;

    public IntMap requirements;
    public IntMap checks;

    /**
     * A negative stored requirement counts as 0, so it never blocks meetsRequirements.
     */
    public final int getRequirement(int attrId)
    {
        int v = requirements.getInt(attrId);
        return v >= 0 ? v : 0;
    }

    public final void reset()
    {
        this.endTick = 0L;
        setStat(32, 0);
    }

    public final void setStat(int k, int v)
    {
        stats.put(k, v);
    }

    /**
     * When the source has attribute 32, base duration stat 44 is scaled by it as a percentage; for
     * example, 3000 with 80 gives 2400. Stat 32 is set to 100 so isActive is true at once.
     */
    public void begin(unnamed.Unit source)
    {
        if(source.hasAttr(32))
            duration = getStat(44) * source.getAttr(32) / 100;
        else
            duration = getStat(44);
        endTick = GameMain.lastFrameTime + duration;
        setStat(32, 100);
    }

    public void beginWithDuration(unnamed.Unit source, int dur)
    {
        duration = dur;
        endTick = GameMain.lastFrameTime + duration;
        setStat(32, 100);
    }

    public final int getStat(int k)
    {
        return stats.getInt(k);
    }

    /**
     * Eligible only when stat 0 is positive, a focused unit exists, all requirements are met and
     * every check passes; the first failing check returns false. For type 3 with mask 0b0110, a
     * value of 0b0111 passes because value & mask equals mask, while 0b0100 fails.
     */
    public final boolean checkConditions()
    {
        boolean eligible = false;
        if(getStat(0) > 0 && WorldState.focus != null && meetsRequirements())
        {
            int count = checks.size();
            for(int i = 0; i < count; i++)
            {
                int checkType = checks.keyAt(i);
                int checkValue = checks.valueAt(i);
                // 1: effect required, 2: effect forbidden, 3: all bits of attribute 35 required
                switch(checkType)
                {
                case 1:
                    if(!WorldState.focus.hasEffect(checkValue))
                        return eligible;
                    break;

                case 2:
                    if(WorldState.focus.hasEffect(checkValue))
                        return eligible;
                    break;

                case 3:
                {
                    int mask = WorldState.focus.getAttr(35);
                    if((checkValue & mask) != mask)
                        return eligible;
                    break;
                }

                default:
                    break;
                }
            }
            eligible = true;
        }
        return eligible;
    }

    public final String getString(int k)
    {
        return stats.hasObject(k) ? (String)stats.getObject(k) : "";
    }

    public final boolean isActive()
    {
        return getStat(32) != 0;
    }

    /**
     * Compares the owner's attributes, not the focused unit's, with each requirement; an empty
     * requirement map passes.
     */
    public final boolean meetsRequirements()
    {
        int count = requirements.size();
        for(int i = 0; i < count; i++)
        {
            int attrId = requirements.keyAt(i);
            if(owner.getAttr(attrId) < getRequirement(attrId))
                return false;
        }

        return true;
    }

    /**
     * Passes stat 69 and the mask 1 << bit to Geometry.hasFlag, so bit 3 gives mask 8.
     */
    public final boolean hasFlag(int bit)
    {
        return Geometry.hasFlag(getStat(69), 1 << bit);
    }

    public final boolean hasRequirements()
    {
        return requirements.size() > 0;
    }

    public final boolean hasCharges()
    {
        return getStat(10) > 0;
    }

    /**
     * Sets stat 14 to 4 when the conditions hold, to 8 while the cooldown progress is non-zero,
     * and otherwise to 0. Progress is refreshed first so isActive sees the current time. On a drop
     * from 4 to 0, stat 46 gets frame length 1 of ui_skill.ani.
     */
    public final void finish()
    {
        updateProgress();
        setStat(66, 0);
        int prevState = getStat(14);
        if(checkConditions())
            setStat(14, 4);
        else
        if(isActive())
        {
            setStat(14, 8);
        } else
        {
            setStat(14, 0);
            if(prevState == 4)
                setStat(46, ResourceManager.acquireAnimation("ui_skill.ani").asAnimation().getFrameLength(1));
        }
    }

    // Stores the remaining cooldown as a percentage (100 = just started).
    public void updateProgress()
    {
        int progress = 0;
        // With duration 2000, start 1000 and now 1500, the result is (2000 - 500) * 100 / 2000 =
        // 75; past the end it clamps to 0. A zero end tick or duration leaves 0 and skips the
        // division.
        if(endTick > 0L && duration > 0)
        {
            long startTick = endTick - duration;
            if(startTick >= 0L)
            {
                progress = Geometry.clamp((int)(duration - (GameMain.lastFrameTime - startTick)) * 100 / duration, 0, 100);
            }
        }
        setStat(32, progress);
    }

    /**
     * Runs only when the resource named by string stat 38 is ready. For each script row whose
     * first byte is 60, it packs bytes 1-2, 3-4 and 5-6 into three ids and caches the loader entry
     * for each id not already present.
     */
    public void loadCache()
    {
        if(skillCache == null)
            skillCache = new SmallIntMap();
        TypedResource res = (TypedResource)ResourceManager.getResource(getString(38));
        if(res.isReady())
        {
            byte data[][] = res.getScriptRunner().code;
            for(int effectIdx = 0; effectIdx < data.length; effectIdx++)
                switch(data[effectIdx][0])
                {
                case 60:
                    for(int j = 1; j < 7; j += 2)
                    {
                        short packed = DataUtil.pack2(data[effectIdx][j], data[effectIdx][j + 1]);
                        if(!skillCache.containsByKey(packed))
                            skillCache.putByKey(packed, ResourceLoader.getEntry(packed));
                    }

                    break;
                }

        }
    }

    /**
     * Stat 41 mirrors the id and stat 19 starts at 3; the other stats start absent.
     */
    public SkillInstance(int skillId)
    {
        id = skillId;
        stats = new IntMap();
        requirements = new IntMap();
        stats.put(41, skillId);
        stats.put(19, 3);
        checks = new IntMap();
    }
}
