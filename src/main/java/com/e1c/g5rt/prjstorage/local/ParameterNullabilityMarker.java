package com.e1c.g5rt.prjstorage.local;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Marker type annotated with {@link ParametersAreNonnullByDefault}.
 */
@ParametersAreNonnullByDefault
interface ParameterNullabilityMarker {
	
}
