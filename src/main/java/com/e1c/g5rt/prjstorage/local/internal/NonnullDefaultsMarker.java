package com.e1c.g5rt.prjstorage.local.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Marks parameters as non-null by default.
 */
@ParametersAreNonnullByDefault
/* package */ interface NonnullDefaultsMarker
{}
