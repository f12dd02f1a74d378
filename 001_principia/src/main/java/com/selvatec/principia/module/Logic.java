package com.selvatec.principia.module;

import com.selvatec.principia.io.ParsingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The formulas of propositional and predicate logic, and what the rules do with them.
 */
final class Logic {

    /**
     * Hidden constructor.
     */
    private Logic() {
        // nothing to do
    }

    /**
     * Get the number of arguments of an operator.
     *
     * @param   name    Name of an element.
     * @return  1 for NOT, 2 for the other operators and quantifiers, 0 for anything else.
     */
    static int arity(String name) {
        if (name.equals("NOT")) {
            return 1;
        }
        // The spaces around the name allow only whole words, so "O" or "ND" does not match inside
        // " OR " or " AND ".
        return " OR AND IMPL EQUI FORALL EXISTS ".indexOf(" " + name + " ") >= 0 ? 2 : 0;
    }

    /**
     * Is this element a quantifier with its variable and formula?
     *
     * @param   f   Checked formula.
     * @return  Is it FORALL or EXISTS?
     */
    static boolean isQuantifier(Element f) {
        return f.getName().equals("FORALL") || f.getName().equals("EXISTS");
    }

    /**
     * Is this element a subject variable: a name starting with a lower-case letter, without
     * arguments?
     *
     * @param   e   Element.
     * @return  Is it a subject variable?
     */
    static boolean isSubjectVariable(Element e) {
        // A string is never a subject variable, even if its text starts with a lower-case letter.
        return !e.isString() && e.size() == 0 && Character.isLowerCase(e.getName().charAt(0));
    }

    /**
     * Is this element a propositional or predicate variable: a name starting with an upper-case
     * letter that is no operator?
     *
     * @param   e   Element.
     * @return  Is it a propositional or predicate variable?
     */
    static boolean isVariable(Element e) {
        // A predicate variable may have arguments, as in P(x, y). A propositional variable such as
        // A has none.
        return !e.isString() && Character.isUpperCase(e.getName().charAt(0))
            && arity(e.getName()) == 0;
    }

    /**
     * Checks that an element is a well formed formula.
     *
     * @param   module  Module of the element, for error messages.
     * @param   f       Element to check.
     * @throws  ParsingException    It is no formula.
     */
    static void checkFormula(Module module, Element f) throws ParsingException {
        // A variable's arguments must all be subject variables, so P(Q) is rejected.
        if (isVariable(f)) {
            for (int i = 0; i < f.size(); i++) {
                if (!isSubjectVariable(f.get(i))) {
                    throw module.error(f.get(i), "subject variable expected");
                }
            }
            return;
        }
        // A string is never a formula.
        final int arity = f.isString() ? 0 : arity(f.getName());
        if (arity == 0) {
            throw module.error(f, "formula expected");
        }
        if (f.size() != arity) {
            throw module.error(f, f.getName() + " needs " + arity + " arguments");
        }
        for (int i = 0; i < arity; i++) {
            // A quantifier's first argument is its bound variable, not a formula, so it is not
            // checked recursively.
            if (i == 0 && isQuantifier(f)) {
                if (!isSubjectVariable(f.get(0))) {
                    throw module.error(f.get(0), "subject variable expected");
                }
            } else {
                checkFormula(module, f.get(i));
            }
        }
    }

    /**
     * Is a subject variable free in a formula, that is outside every quantifier of it?
     *
     * @param   x   Name of the subject variable.
     * @param   f   Checked formula.
     * @return  Is x free in f?
     */
    static boolean isFree(String x, Element f) {
        if (isSubjectVariable(f)) {
            return f.getName().equals(x);
        }
        // A quantifier binding x hides x in its whole body, so FORALL(x, P(x)) has no free x.
        if (isQuantifier(f) && f.get(0).getName().equals(x)) {
            return false;
        }
        for (int i = 0; i < f.size(); i++) {
            if (isFree(x, f.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Substitutes all variables of a map at once. A propositional variable becomes its formula; a
     * predicate variable P(s, t) becomes the formula for P(x, y) with its free x, y replaced by
     * s, t; a free subject variable becomes its subject variable. The inserted formulas are left
     * as they are.
     *
     * @param   module  Module, for error messages.
     * @param   at      Report errors at this element.
     * @param   f       Checked formula.
     * @param   map     Maps the name of each variable to the variable and what replaces it.
     * @param   bound   Names of the subject variables that quantifiers around f bind.
     * @return  The new formula.
     * @throws  ParsingException    A variable would become bound.
     */
    static Element substitute(Module module, Element at, Element f, Map map, List bound)
            throws ParsingException {
        final Element[] pair = (Element[]) map.get(f.getName());
        if (isSubjectVariable(f)) {
            // Bound occurrences of a subject variable are never replaced.
            if (pair == null || bound.contains(f.getName())) {
                return f;
            }
            // Replacing x by y inside FORALL(y, ...) would capture y.
            if (bound.contains(pair[1].getName())) {
                throw module.error(at, "substitution would bind " + pair[1]);
            }
            return pair[1];
        }
        final List args = new ArrayList();
        for (int i = 0; i < f.size(); i++) {
            if (i == 0 && isQuantifier(f)) {
                args.add(f.get(0));
                // bound works as a stack shared with the callers. The name is pushed before the
                // body and must be popped after it, as done below.
                bound.add(f.get(0).getName());
            } else {
                args.add(substitute(module, at, f.get(i), map, bound));
            }
        }
        if (isQuantifier(f)) {
            bound.remove(bound.size() - 1);
        }
        // Only a variable whose map entry has the same number of arguments is replaced, and never
        // by a subject-variable entry. Anything else is rebuilt with its substituted arguments.
        if (!isVariable(f) || pair == null || pair[0].size() != f.size()
                || isSubjectVariable(pair[0])) {
            return new Element(f.getName(), args);
        }
        // Maps the formal subject variables of the replaced variable to the arguments already
        // substituted. For example, with P(x) replaced by Q(x, y), the occurrence P(z) gives x ->
        // z and so Q(z, y).
        final Map parameters = new HashMap();
        for (int i = 0; i < f.size(); i++) {
            parameters.put(pair[0].get(i).getName(), new Element[] {pair[0].get(i),
                (Element) args.get(i)});
        }
        for (Iterator it = bound.iterator(); it.hasNext(); ) {
            final String x = (String) it.next();
            // A name bound around the occurrence that is free in the replacement would be
            // captured, unless that name is a parameter and so gets replaced anyway.
            if (!parameters.containsKey(x) && isFree(x, pair[1])) {
                throw module.error(at, "substitution would bind " + x);
            }
        }
        // Only the parameters are applied to the inserted formula, starting with nothing bound.
        // The outer map never reaches inside the inserted formula.
        return substitute(module, at, pair[1], parameters, new ArrayList());
    }

    /**
     * Matches a formula against a pattern: the formula must be the pattern with its
     * propositional variables replaced by formulas, the same one for each.
     *
     * @param   pattern Checked formula with propositional variables.
     * @param   f       Checked formula.
     * @param   map     Gets the formula for each propositional variable.
     * @return  Is f an instance of pattern?
     */
    static boolean match(Element pattern, Element f, Map map) {
        // Only propositional variables, which have no arguments, are pattern variables. Predicate
        // variables and operators must match by name.
        if (isVariable(pattern) && pattern.size() == 0) {
            final Object old = map.put(pattern.getName(), f);
            // The first formula bound to a variable must agree with every later occurrence.
            // Re-putting an equal formula changes nothing.
            return old == null || old.equals(f);
        }
        if (!pattern.getName().equals(f.getName()) || pattern.size() != f.size()) {
            return false;
        }
        for (int i = 0; i < f.size(); i++) {
            if (!match(pattern.get(i), f.get(i), map)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Are two formulas alike but for parts that are instances of the definition's two formulas?
     *
     * @param   a           Checked formula.
     * @param   b           Checked formula.
     * @param   definition  DEFINITION(name, formula, formula).
     * @return  Are a and b DEF-alike?
     */
    static boolean defAlike(Element a, Element b, Element definition) {
        if (a.equals(b)) {
            return true;
        }
        // Leaves are compared only through equals above. Otherwise the names must agree and the
        // arguments are compared pairwise.
        boolean alike = a.size() > 0 && a.getName().equals(b.getName()) && a.size() == b.size();
        for (int i = 0; alike && i < a.size(); i++) {
            alike = defAlike(a.get(i), b.get(i), definition);
        }
        // When the parts differ, a and b may still be instances of the definition's two formulas,
        // taken either way round.
        return alike || instances(a, b, 1, definition) || instances(a, b, 2, definition);
    }

    /**
     * Is a an instance of one formula of the definition and b of the other, with DEF-alike
     * formulas for each variable?
     *
     * @param   a           Checked formula.
     * @param   b           Checked formula.
     * @param   first       Index of the definition's formula that a must be an instance of.
     * @param   definition  DEFINITION(name, formula, formula).
     * @return  Are a and b such instances?
     */
    private static boolean instances(Element a, Element b, int first, Element definition) {
        final Map ma = new HashMap();
        final Map mb = new HashMap();
        // 3 - first picks the other formula of the definition: 1 gives 2, and 2 gives 1.
        if (!match(definition.get(first), a, ma) || !match(definition.get(3 - first), b, mb)) {
            return false;
        }
        for (Iterator it = ma.keySet().iterator(); it.hasNext(); ) {
            final Object v = it.next();
            // A variable that occurs in only one of the two formulas is unconstrained.
            if (mb.containsKey(v)
                    && !defAlike((Element) ma.get(v), (Element) mb.get(v), definition)) {
                return false;
            }
        }
        return true;
    }

}
