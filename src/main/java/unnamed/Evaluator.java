/*
 * Evaluates compiled expressions made of tagged integer tokens. evaluateCode copies a code array
 * onto a pooled stack. evaluateStack pops its tokens, keeps raw operand references on a second
 * pooled stack, and applies each operator through applyUnary, applyBinary or a four-coordinate
 * lookup on GameMain.uiManager. resolveValue turns a reference into a number according to its
 * top-byte tag, reading parameters, variables, UI numbers or widget and screen cells through
 * ExprContext. Assignment operators write their result back through the same tags.
 */
package unnamed;

import main.GameMain;

public final class Evaluator {
  /**
   * Unknown operators give 0, and the zero test gives 1 only when value is 0.
   */
  private static int applyUnary(int value, int op) {
    int result = 0;
    switch (op) {
      case 1440 :
        result = value - 1;
        break;
      case 1376 :
        result = value + 1;
        break;
      case 33 :
        if (value == 0)
          result = 1;
        break;
    }
    return result;
  }

  /**
   * The result starts at 1, and each comparison clears it only when its condition holds: op 1983
   * with left 3 and right 5 gives 0, while left 5 and right 3 keeps 1. Division and remainder by
   * zero give 0 instead of throwing, and op 92 divides right by left.
   */
  private static int applyBinary(int left, int right, int op) {
    int result = 1;
    int k = 0;
    switch (op) {
      case 3968 :
        if (left + right <= 0)
          result = 0;
        break;
      case 1983 :
        if (left < right)
          result = 0;
        break;
      case 1921 :
        if (left > right)
          result = 0;
        break;
      case 1216 :
        if (left == 0 || right == 0)
          result = 0;
        break;
      case 1084 :
        if (left == right)
          result = 0;
        break;
      case 35 :
      case 1952 :
        if (left != right)
          result = 0;
        break;
      case 62 :
        if (left <= right)
          result = 0;
        break;
      case 60 :
        if (left >= right)
          result = 0;
        break;
      case 1363 :
      case 42 :
        result = left * right;
        break;
      case 92 :
        if (left == 0)
          result = 0;
        else
          result = right / left;
        break;
      case 1518 :
      case 47 :
        if (right == 0)
          result = 0;
        else
          result = left / right;
        break;
      case 45 :
      case 1456 :
        result = left - right;
        break;
      case 43 :
      case 124 :
      case 1394 :
        result = left + right;
        break;
      case 37 :
      case 1208 :
        if (right == 0)
          result = 0;
        else
          result = left % right;
        break;
      case 2975 :
      case 94 :
        // Repeated multiplication: left 2 and right 3 give 2, then 4, then 8. A zero exponent
        // keeps the initial 1, and a negative one skips the loop and returns left.
        if (right != 0) {
          result = left;
          for (; k < right - 1; k++)
            result *= left;
        }
        break;
      case 3905 :
      case 61 :
        result = right;
        break;
      default :
        result = 0;
        break;
    }
    return result;
  }

  // The top byte of a reference tags where its value lives; the rest is the key.
  public static int resolveValue(int ref, ExprContext context) {
    // A tag outside these cases leaves the reference unchanged, so it is used as a literal number.
    switch (~0xffffff & ref) {
      case (-1610612736) :
        ref = context.getParameter(ref & 0xffffff);
        break;
      case 1073741824 :
        if (context == null)
          ref = 0;
        else
          ref = context.getVariable(ref & 0xffffff);
        break;
      case (-1073741824) :
        ref = GameMain.uiManager.getNumber(context.getCell(18),
            context.getCell(19), context.getCell(20), 0xffffff & ref);
        break;
      case (-1879048192) :
        // Bits 15 to 23 pick a loaded screen and bits 8 to 14 pick a child of it. When bits 15 to
        // 23 are all set, the child comes from the context widget's owner instead, and when bits 8
        // to 14 are also all set, the parent context is used. The low byte is the cell key.
        if ((ref & 0xff8000) != 16744448)
          ref = ScriptManager.scripts.loadScreen((0xff8000 & ref) >> 15).children[(ref
              & 0x7f00) >> 8].getCell(ref & 0xff);
        else if ((ref & 0x7f00) != 32512)
          ref = ((Widget) context).owner.children[(ref & 0x7f00) >> 8]
              .getCell(ref & 0xff);
        else
          ref = context.getParent().getCell(ref & 0xff);
        break;
    }
    return ref;
  }

  // Evaluates a postfix token stack; assignment operators write their result back
  // to the target reference.
  public static int evaluateStack(IntStack stack, ExprContext context) {
    // Operands stay unresolved so that an assignment can still see its target's tag; each is
    // resolved only when an operator consumes it.
    IntStack operands = IntStackPool.nextStack();
    operands.clear();
    int target = 0;
    int result = 0;
    while (!stack.isEmpty()) {
      int token = stack.pop();
      if (isOperator(token)) {
        int op = token & 0xffffff;
        switch (operatorArity(op)) {
          // Both operands pack a row above bit 12 and a column in the low 12 bits. The value 511
          // takes the number from the context widget, bit 0x100 takes it from the owner's child
          // indexed by the low byte, and any other value is used as is. The four numbers feed
          // uiManager.getNumber, and the case then falls into default.
          case 3 : {
            int row_col = resolveValue(operands.pop(), context);
            target = operands.pop();
            int row_col0 = resolveValue(target, context);
            int row = row_col0 >> 12;
            int row0 = row == 511
                ? ((Widget) context).getValue2(0)
                : (row & 0x100) != 0
                    ? ((Widget) context).owner.children[row & 0xff].getValue2(0)
                    : row;
            int col = row_col0 & 0xfff;
            int col0 = col != 511
                ? (col & 0x100) != 0
                    ? ((Widget) context).owner.children[col & 0xff].getValue2(1)
                    : col
                : ((Widget) context).getValue2(1);
            row = row_col >> 12;
            row_col0 = row == 511
                ? ((Widget) context).getValue2(2)
                : (row & 0x100) != 0
                    ? ((Widget) context).owner.children[row & 0xff].getValue2(2)
                    : row;
            col = row_col & 0xfff;
            row_col = col == 511
                ? ((Widget) context).getValue2(3)
                : (col & 0x100) != 0
                    ? ((Widget) context).owner.children[col & 0xff].getValue2(3)
                    : col;
            result = GameMain.uiManager.getNumber(row0, col0, row_col0, row_col);
          }
          default :
            break;
          case 1 :
            result = applyUnary(resolveValue(operands.pop(), context), op);
            break;
          case 2 :
            int right = resolveValue(operands.pop(), context);
            target = operands.pop();
            result = applyBinary(resolveValue(target, context), right, op);
            break;
        }
        // The write goes to the operand popped as target, and its tag picks the store as in
        // resolveValue; a target with no matching tag is not written.
        if (isAssignOp(op))
          switch (~0xffffff & target) {
            case -1073741824 :
              GameMain.uiManager.setVariableAndNotify(context.getCell(18), context.getCell(19),
                  context.getCell(20), target & 0xffffff, result);
              break;
            case 1073741824 :
              context.setVariable(target & 0xffffff, result);
              break;
            case -1610612736 :
              context.setParameter(target & 0xffffff, result);
              break;
            case -1879048192 :
              if ((target & 0xff8000) != 16744448)
                ScriptManager.scripts.loadScreen((target & 0xff8000) >> 15).children[(target
                    & 0x7f00) >> 8].setCell(target & 0xff, result);
              else if ((target & 0x7f00) != 32512)
                ((Widget) context).owner.children[(target & 0x7f00) >> 8]
                    .setCell(target & 0xff, result);
              else
                context.getParent().setCell(target & 0xff, result);
              break;
          }
        // While tokens remain, the result becomes an operand for a later operator; otherwise it is
        // the final value.
        if (!stack.isEmpty()) {
          operands.push(result);
          continue;
        }
      } else {
        // A lone final non-operator token is resolved and returned directly, for example a code
        // array holding a single variable reference.
        if (!stack.isEmpty()) {
          operands.push(token);
          continue;
        }
        result = resolveValue(token, context);
      }
      return result;
    }
    // Reached only when the input stack is empty on entry.
    result = resolveValue(operands.pop(), context);
    return result;
  }

  public static int evaluateCode(int[] code, ExprContext context) {
    IntStack stack = IntStackPool.nextStack();
    stack.copyFrom(code);
    return evaluateStack(stack, context);
  }

  public static boolean isSlotRef(int value) {
    return (~0xffffff & value) == 1879048192;
  }

  public static boolean isIndirectRef(int value) {
    return (~0xffffff & value) == -1879048192;
  }

  /**
   * Compares the top 16 bits instead of the top byte.
   */
  public static boolean isPairRef(int value) {
    return (~0xffff & value) == 1886388224;
  }

  public static boolean isAssignOp(int op) {
    boolean b;
    switch (op) {
      case 1208 :
      case 1363 :
      case 1394 :
      case 1456 :
      case 1518 :
      case 2975 :
      case 3905 :
      case 61 :
        b = true;
        break;
      default :
        b = false;
        break;
    }
    return b;
  }

  public static boolean isOperator(int token) {
    boolean b = false;
    // Operators carry their own top-byte tag, and the low 24 bits must also be one of the listed
    // codes, so a token with that tag but an unlisted code is treated as an operand.
    if ((~0xffffff & token) == 1610612736) {
      switch (0xffffff & token) {
        case 1440 :
        case 1376 :
        case 33 :
        case 35 :
        case 37 :
        case 1208 :
        case 1216 :
        case 42 :
        case 1363 :
        case 1394 :
        case 43 :
        case 124 :
        case 45 :
        case 1456 :
        case 1457 :
        case 47 :
        case 1518 :
        case 60 :
        case 1084 :
        case 61 :
        case 3905 :
        case 62 :
        case 92 :
        case 94 :
        case 2975 :
        case 1921 :
        case 1983 :
        case 3968 :
        case 1952 :
          b = true;
          break;
      }
    }
    return b;
  }

  /**
   * Any code not listed counts as binary, including codes that isOperator rejects.
   */
  private static int operatorArity(int op) {
    int arity;
    switch (op) {
      case 1440 :
        arity = 1;
        break;
      case 1376 :
        arity = 1;
        break;
      case 33 :
        arity = 1;
        break;
      case 1457 :
        arity = 3;
        break;
      default :
        arity = 2;
        break;
    }
    return arity;
  }
}
