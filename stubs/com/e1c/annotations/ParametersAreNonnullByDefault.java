/* Stub (stubs/) of the host platform's annotation: parameters in the marked scope are not null. */
package com.e1c.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface ParametersAreNonnullByDefault {
}
