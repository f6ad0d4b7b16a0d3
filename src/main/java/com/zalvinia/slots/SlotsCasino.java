/*
 * Concrete casino type that adds nothing and inherits everything from SlotsCasinoBase.
 */
package com.zalvinia.slots;

import com.evsara.apphelperbase.SlotsCasinoBase;

public class SlotsCasino extends SlotsCasinoBase {
}
