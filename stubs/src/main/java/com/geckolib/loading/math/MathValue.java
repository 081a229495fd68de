// Stand-in for GeckoLib's MathValue: a keyframe number, either constant or an expression over variables.
package com.geckolib.loading.math;

import java.util.function.ToDoubleFunction;

public interface MathValue {
    /** Evaluates with the given variable values; a null lookup reads every variable as 0. */
    double get(ToDoubleFunction<String> variables);

    /** True when the value depends on variables, so it may differ between evaluations. */
    boolean isMutable();
}
