// Stand-in for GeckoLib's MathParser: compiles the animation files' number expressions (Molang subset) to MathValues.
package com.geckolib.loading.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * Numbers, variables (query.x, q.x, variable.x, v.x, ...), + - * /, unary minus, parentheses and
 * the math functions abs, sin, cos (degrees), sqrt, pow, min, max, clamp, lerp, floor, ceil,
 * round, trunc and the constant math.pi. Equal expressions share one compiled value.
 */
public final class MathParser {
    private final Map<String, MathValue> compiled = new HashMap<>();

    private MathParser() {
    }

    public static MathParser createWithDeduplication() {
        return new MathParser();
    }

    public MathValue parse(String expression) {
        String key = expression.trim().toLowerCase(Locale.ROOT);
        MathValue value = compiled.get(key);
        if (value == null) {
            value = new Reader(key).expression();
            compiled.put(key, value);
        }
        return value;
    }

    public static MathValue constant(double value) {
        return new Constant(value);
    }

    /** The variable names used in value. */
    public static void collectVariables(MathValue value, Set<String> names) {
        if (value instanceof Variable variable) names.add(variable.name);
        else if (value instanceof Operation operation) operation.arguments.forEach(argument -> collectVariables(argument, names));
    }

    private record Constant(double value) implements MathValue {
        @Override public double get(ToDoubleFunction<String> variables) { return value; }
        @Override public boolean isMutable() { return false; }
    }

    private record Variable(String name) implements MathValue {
        @Override public double get(ToDoubleFunction<String> variables) { return variables == null ? 0 : variables.applyAsDouble(name); }
        @Override public boolean isMutable() { return true; }
    }

    private record Operation(String function, List<MathValue> arguments) implements MathValue {
        @Override
        public double get(ToDoubleFunction<String> variables) {
            double[] a = arguments.stream().mapToDouble(argument -> argument.get(variables)).toArray();
            return switch (function) {
                case "+" -> a[0] + a[1];
                case "-" -> a[0] - a[1];
                case "*" -> a[0] * a[1];
                case "/" -> a[0] / a[1];
                case "neg" -> -a[0];
                case "abs" -> Math.abs(a[0]);
                case "sin" -> Math.sin(Math.toRadians(a[0]));
                case "cos" -> Math.cos(Math.toRadians(a[0]));
                case "sqrt" -> Math.sqrt(a[0]);
                case "pow" -> Math.pow(a[0], a[1]);
                case "min" -> Math.min(a[0], a[1]);
                case "max" -> Math.max(a[0], a[1]);
                case "clamp" -> Math.clamp(a[0], a[1], a[2]);
                case "lerp" -> a[0] + (a[1] - a[0]) * a[2];
                case "floor" -> Math.floor(a[0]);
                case "ceil" -> Math.ceil(a[0]);
                case "round" -> Math.round(a[0]);
                case "trunc" -> (long) a[0];
                default -> throw new IllegalStateException(function);
            };
        }

        @Override
        public boolean isMutable() {
            return arguments.stream().anyMatch(MathValue::isMutable);
        }
    }

    /**
     * Only these functions are known here; GeckoLib's own Molang parser also accepts others, such
     * as math.random, math.mod and math.atan2, which this stub rejects as unknown.
     */
    private static final Map<String, Integer> ARITY = Map.ofEntries(Map.entry("abs", 1), Map.entry("sin", 1), Map.entry("cos", 1),
            Map.entry("sqrt", 1), Map.entry("pow", 2), Map.entry("min", 2), Map.entry("max", 2), Map.entry("clamp", 3),
            Map.entry("lerp", 3), Map.entry("floor", 1), Map.entry("ceil", 1), Map.entry("round", 1), Map.entry("trunc", 1));

    /** Recursive descent over the expression text; constant sub-expressions are folded. */
    private static final class Reader {
        private final String text;
        private int at;

        Reader(String text) {
            this.text = text;
        }

        MathValue expression() {
            MathValue value = sum();
            skipSpaces();
            // Comparison, logical and ternary operators, which GeckoLib's parser accepts, stop
            // parsing here and raise this error in the stub.
            if (at < text.length()) throw error("Unexpected '" + text.charAt(at) + "'");
            return value;
        }

        private MathValue sum() {
            MathValue value = product();
            while (true) {
                if (take('+')) value = operation("+", value, product());
                else if (take('-')) value = operation("-", value, product());
                else return value;
            }
        }

        private MathValue product() {
            MathValue value = unary();
            while (true) {
                if (take('*')) value = operation("*", value, unary());
                else if (take('/')) value = operation("/", value, unary());
                else return value;
            }
        }

        private MathValue unary() {
            if (take('-')) return operation("neg", unary());
            if (take('+')) return unary();
            if (take('(')) {
                MathValue value = sum();
                if (!take(')')) throw error("Expected ')'");
                return value;
            }
            skipSpaces();
            int start = at;
            if (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) {
                while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) at++;
                return new Constant(Double.parseDouble(text.substring(start, at)));
            }
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_' || text.charAt(at) == '.')) at++;
            String name = text.substring(start, at);
            if (name.isEmpty()) throw error("Expected a value");
            if (name.equals("math.pi")) return new Constant(Math.PI);
            if (!name.startsWith("math.")) return new Variable(name);
            String function = name.substring(5);
            Integer arity = ARITY.get(function);
            if (arity == null) throw error("Unknown function " + name);
            if (!take('(')) throw error("Expected '(' after " + name);
            List<MathValue> arguments = new ArrayList<>();
            do arguments.add(sum()); while (take(','));
            if (!take(')')) throw error("Expected ')'");
            if (arguments.size() != arity) throw error(name + " takes " + arity + " arguments");
            return operation(function, arguments.toArray(MathValue[]::new));
        }

        private MathValue operation(String function, MathValue... arguments) {
            Operation operation = new Operation(function, List.of(arguments));
            return operation.isMutable() ? operation : new Constant(operation.get(null));
        }

        private boolean take(char c) {
            skipSpaces();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + at + " in '" + text + "'");
        }
    }
}
