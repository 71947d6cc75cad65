/*
 * Interface for int values set and read by int key, plus an update call.
 */
package unnamed;

public interface ValueStore {
  int getValue2(int key);

  void update();

  void setValue(int key, int value);
}
