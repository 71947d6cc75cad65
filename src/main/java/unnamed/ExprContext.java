/*
 * Supplies the keyed cells, variables, parameters, strings and parent link that Evaluator reads
 * and writes.
 */
package unnamed;

public interface ExprContext {

    public int getCell(int key);

    public int getVariable(int key);

    public String getString(int key);

    public int getParameter(int key);

    public void setCell(int key, int value);

    public ExprContext getParent();

    public void setVariable(int key, int value);

    public void setParameter(int key, int value);
}
