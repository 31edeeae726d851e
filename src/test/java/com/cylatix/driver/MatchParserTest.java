/*
 * Checks that MatchParser evaluates arithmetic formulas with variables set beforehand, comparing
 * each result with a value worked out by hand, and checks that it throws on text it cannot read.
 */
package com.cylatix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The taxometer's formula reader. */
public class MatchParserTest {
    @Test
    public void readsPrecedenceUnaryMinusParenthesesAndVariables() throws Exception {
        MatchParser p = new MatchParser();
        p.setVariable("distanceDrive", 2500);
        p.setVariable("money", 40);
        // 30 + 2500/1000*9 = 30 + 22.5 = 52.5, and 8/2/2-1 = 1, so division runs left to right
        // before subtraction; money/10-money is 4 - 40 = -36.
        String[] formulas = {"2+3*4", "8/2/2-1", "10-2-3", "-2*3", "2*-(3+2)", "(1+2)*(3-(4-2))", "30 + distanceDrive/1000*9", "money/10-money"};
        double[] values = {14, 1, 5, -6, -10, 3, 52.5, -36};
        // The formula text is the assertion message, so a failure names the case that broke.
        for (int i = 0; i < formulas.length; i++) assertEquals(formulas[i], values[i], p.Parse(formulas[i]), 1e-9);
    }

    @Test
    public void throwsOnWhatItCannotRead() {
        MatchParser p = new MatchParser();
        // Each string fails in its own way: an unclosed parenthesis, a trailing operator, a stray
        // closing parenthesis, implicit multiplication, an unknown variable, empty text and two
        // decimal points.
        for (String f : new String[] {"(1+2", "2+", "1)", "2(3)", "x*2", "", "1.2.3"}) {
            try {
                p.Parse(f);
                fail(f);
            } catch (Exception e) {
                // expected
            }
        }
    }
}
