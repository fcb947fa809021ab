package com.galvitor.baseutils.utils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Access control expressions: operands u:ID, g:ID and p (the public), the operators "!" (not),
 * "&" (and) and "|" (or), in that order of precedence, and parentheses.
 */
public class AceHelper {
  private static final Pattern TOKEN = Pattern.compile("\\s*(u:\\d+|g:\\d+|p|[!&|()])");

  private static int precedence(String op) {
    return "!".equals(op) ? 3 : "&".equals(op) ? 2 : 1;
  }

  /**
   * The postfix form of an infix expression, its tokens separated by spaces; for example
   * "u:1|g:2&p" gives "u:1 g:2 p & |". A malformed expression fails with IOException.
   */
  public static String toPostfix(String infix) throws IOException {
    List<String> out = new ArrayList<>();
    Deque<String> ops = new ArrayDeque<>();
    Matcher m = TOKEN.matcher(infix);
    int pos = 0;
    int operands = 0;
    boolean operandExpected = true;
    while (!infix.substring(pos).trim().isEmpty()) {
      m.region(pos, infix.length());
      if (!m.lookingAt()) {
        throw new IOException("Invalid access expression at " + pos + ": " + infix);
      }
      String t = m.group(1);
      pos = m.end();
      // An operand, "(" or "!" stands where an operand is expected; "&", "|" or ")" after one.
      boolean infixOrClose = "&".equals(t) || "|".equals(t) || ")".equals(t);
      if (infixOrClose == operandExpected) {
        throw new IOException("Misplaced '" + t + "' in access expression: " + infix);
      }
      operandExpected = "&".equals(t) || "|".equals(t) || "(".equals(t) || "!".equals(t);
      if ("(".equals(t) || "!".equals(t)) {
        ops.push(t);
      } else if (")".equals(t)) {
        while (!ops.isEmpty() && !"(".equals(ops.peek())) {
          operands = emit(out, ops.pop(), operands, infix);
        }
        if (ops.isEmpty()) {
          throw new IOException("Unbalanced ')' in access expression: " + infix);
        }
        ops.pop();
      } else if ("&".equals(t) || "|".equals(t)) {
        while (!ops.isEmpty() && !"(".equals(ops.peek()) && precedence(ops.peek()) >= precedence(t)) {
          operands = emit(out, ops.pop(), operands, infix);
        }
        ops.push(t);
      } else {
        out.add(t);
        operands++;
      }
    }
    while (!ops.isEmpty()) {
      operands = emit(out, ops.pop(), operands, infix);
    }
    if (operands != 1) {
      throw new IOException("Incomplete access expression: " + infix);
    }
    return String.join(" ", out);
  }

  /** Adds an operator to the output, checking that it has its operands; gives the new count. */
  private static int emit(List<String> out, String op, int operands, String infix) throws IOException {
    int needed = "!".equals(op) ? 1 : 2;
    if ("(".equals(op) || operands < needed) {
      throw new IOException("Malformed access expression: " + infix);
    }
    out.add(op);
    return operands - needed + 1;
  }
}
