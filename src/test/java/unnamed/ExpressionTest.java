package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The postfix expressions of UI scripts, with literal operands. */
public class ExpressionTest {
	private static final int OPERATOR = 0x60000000;

	@Test
	public void remainderByZeroGivesZeroAsDivisionDoes() {
		// Tokens are popped from the end: {op, right, left}.
		assertEquals(1, Evaluator.evaluateCode(new int[] {OPERATOR | 37, 2, 7}, null));
		assertEquals(0, Evaluator.evaluateCode(new int[] {OPERATOR | 47, 0, 7}, null));
		assertEquals(0, Evaluator.evaluateCode(new int[] {OPERATOR | 37, 0, 7}, null));
		assertEquals(0, Evaluator.evaluateCode(new int[] {OPERATOR | 1208, 0, 7}, null));
	}
}
