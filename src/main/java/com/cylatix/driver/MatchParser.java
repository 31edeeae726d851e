package com.cylatix.driver;

import java.util.HashMap;

/**
 * Evaluates the taxometer's tariff formulas: numbers, variables set with setVariable,
 * + - * / with the usual precedence, unary minus, parentheses and spaces.
 * Each step returns a Result: the value read so far (acc) and the text left over (rest).
 * A formula it cannot read throws.
 */
public class MatchParser {
	private HashMap<String, Double> variables = new HashMap<String, Double>();

	public void setVariable(String name, double value) {
		variables.put(name, value);
	}

	public double Parse(String s) throws Exception {
		Result result = plusMinus(s.replace(" ", ""));
		if (!result.rest.isEmpty()) {
			throw new Exception("Не удалось разобрать: " + result.rest);
		}
		return result.acc;
	}

	// сложение и вычитание
	private Result plusMinus(String s) throws Exception {
		Result current = mulDiv(s);
		while (current.rest.length() > 0 && (current.rest.charAt(0) == '+' || current.rest.charAt(0) == '-')) {
			char sign = current.rest.charAt(0);
			Result next = mulDiv(current.rest.substring(1));
			current = new Result(sign == '+' ? current.acc + next.acc : current.acc - next.acc, next.rest);
		}
		return current;
	}

	// умножение и деление
	private Result mulDiv(String s) throws Exception {
		Result current = unary(s);
		while (current.rest.length() > 0 && (current.rest.charAt(0) == '*' || current.rest.charAt(0) == '/')) {
			char sign = current.rest.charAt(0);
			Result next = unary(current.rest.substring(1));
			current = new Result(sign == '*' ? current.acc * next.acc : current.acc / next.acc, next.rest);
		}
		return current;
	}

	// унарный минус
	private Result unary(String s) throws Exception {
		if (s.length() > 0 && s.charAt(0) == '-') {
			Result r = unary(s.substring(1));
			return new Result(-r.acc, r.rest);
		}
		return bracket(s);
	}

	// скобки
	private Result bracket(String s) throws Exception {
		if (s.length() > 0 && s.charAt(0) == '(') {
			Result r = plusMinus(s.substring(1));
			if (r.rest.length() == 0 || r.rest.charAt(0) != ')') {
				throw new Exception("Ожидается ')'");
			}
			return new Result(r.acc, r.rest.substring(1));
		}
		return operand(s);
	}

	// число или переменная
	private Result operand(String s) throws Exception {
		int i = 0;
		if (s.length() > 0 && Character.isLetter(s.charAt(0))) {
			while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
			String name = s.substring(0, i);
			if (!variables.containsKey(name)) {
				throw new Exception("Неизвестная переменная: " + name);
			}
			return new Result(variables.get(name), s.substring(i));
		}
		while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
		if (i == 0) {
			throw new Exception("Ожидается число: " + s);
		}
		return new Result(Double.parseDouble(s.substring(0, i)), s.substring(i));
	}
}
