/*
 * Keeps free lists of reusable game objects, one pool per kind, each pre-filled in the static
 * initializer. The obtain methods take an object, stamp it with a unit id and cast it to the
 * kind's class. release resets an object and returns it to the pool chosen by its class and, for
 * units, by its mode. A pool that runs dry creates a new object, so the initial sizes are only a
 * preallocation.
 */
package unnamed;

public class ObjectPool2
{
    public static ObjectPool2 unitPool;
    public static ObjectPool2 bulletPool;
    public static ObjectPool2 bossPool;
    public static ObjectPool2 trapPool;
    public static ObjectPool2 chaserPool;
    public static ObjectPool2 wallPool;
    public static ObjectPool2 minionPool;
    /**
     * Selects the class createItem builds: 1 Unit, 2 SignObject, 3 Monster, 4 TaskMonsterNpc, 5
     * Chaser, 6 PlayerUnit, 7 Spirit; any other value yields null.
     */
    private int typeId;
    private ObjectList        pool;
    
    public ObjectPool2(final int typeId, final int n) {
        this.typeId = typeId;
        this.pool = new ObjectList(n);
        for (int i = 0; i < n; ++i) {
            this.pool.add(this.createItem());
        }
    }
    
    public static Unit obtainUnit(final int n) {
        return acquire(ObjectPool2.unitPool, n);
    }
    
    /**
     * Writes the id into unitId and attribute 41. The cast is unchecked, so the pool passed in
     * must hold Unit objects.
     */
    private static Unit acquire(final ObjectPool2 source, final int unitId) {
        final Unit item = (Unit)source.take();
        item.unitId = unitId;
        item.setAttr(41, unitId);
        return item;
    }
    
    public static Monster obtainBoss(final int n) {
        return (Monster)acquire(ObjectPool2.bossPool, n);
    }
    
    public static TaskMonsterNpc obtainTrap(final int n) {
        return (TaskMonsterNpc)acquire(ObjectPool2.trapPool, n);
    }
    
    public static Chaser obtainChaser(final int n) {
        return (Chaser)acquire(ObjectPool2.chaserPool, n);
    }
    
    public static Spirit obtainWall(final int n) {
        return (Spirit)acquire(ObjectPool2.wallPool, n);
    }
    
    public static PlayerUnit obtainMinion(final int n) {
        return (PlayerUnit)acquire(ObjectPool2.minionPool, n);
    }
    
    private Object createItem() {
        AnimatedSprite2 o = null;
        switch (this.typeId) {
            case 2: {
                o = new SignObject();
                break;
            }
            case 1: {
                o = new Unit(0);
                break;
            }
            case 3: {
                o = new Monster(0);
                break;
            }
            case 4: {
                o = new TaskMonsterNpc(0);
                break;
            }
            case 5: {
                o = new Chaser(0);
                break;
            }
            case 6: {
                o = new PlayerUnit(0);
                break;
            }
            case 7: {
                o = new Spirit(0);
                break;
            }
            default: {
                o = null;
                break;
            }
        }
        return o;
    }
    
    /**
     * Resets each object before pooling it, so take returns cleared objects. Units go back by
     * mode: 5 to the Chaser pool, 1 to the minion pool, 4 to the boss pool, 3 to the trap pool, 6
     * to the wall pool and 2 to the unit pool. A unit with any other mode is reset but not pooled,
     * and objects that are neither SignObject nor Unit are ignored.
     */
    public static void release(final Object o) {
        if (o instanceof SignObject) {
            ((SignObject)o).reset();
            ObjectPool2.bulletPool.give(o);
        }
        else if (o instanceof Unit) {
            final Unit unit = (Unit)o;
            unit.reset();
            switch (unit.mode) {
                case 5: {
                    ObjectPool2.chaserPool.give(o);
                    break;
                }
                case 1: {
                    ObjectPool2.minionPool.give(o);
                    break;
                }
                case 4: {
                    ObjectPool2.bossPool.give(o);
                    break;
                }
                case 3: {
                    ObjectPool2.trapPool.give(o);
                    break;
                }
                case 6: {
                    ObjectPool2.wallPool.give(o);
                    break;
                }
                case 2: {
                    ObjectPool2.unitPool.give(o);
                    break;
                }
            }
        }
    }
    
    /**
     * Last in, first out. The list is never empty at removeLast, because an empty pool first
     * receives one newly created item.
     */
    public Object take() {
        if (this.pool.isEmpty()) {
            this.pool.add(this.createItem());
        }
        return this.pool.removeLast();
    }
    
    public void give(final Object obj) {
        this.pool.add(obj);
    }
    
    static {
        ObjectPool2.unitPool = new ObjectPool2(1, 10);
        ObjectPool2.bulletPool = new ObjectPool2(2, 2);
        ObjectPool2.bossPool = new ObjectPool2(3, 10);
        ObjectPool2.trapPool = new ObjectPool2(4, 10);
        ObjectPool2.chaserPool = new ObjectPool2(5, 3);
        ObjectPool2.wallPool = new ObjectPool2(7, 2);
        ObjectPool2.minionPool = new ObjectPool2(6, 1);
    }
}
