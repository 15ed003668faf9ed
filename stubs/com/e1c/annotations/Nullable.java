/* Stub (stubs/) of the host platform's annotation: the marked element may be null. */
package com.e1c.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface Nullable {
}
