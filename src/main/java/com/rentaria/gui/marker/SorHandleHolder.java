/*
 * Wraps a SorHandle and reads its length and level ranges from SorInfo; each span is maximum minus
 * minimum, computed fresh on every call with nothing cached.
 */
package com.rentaria.gui.marker;

import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorInfo;

class SorHandleHolder {
    final SorHandle sorHandle;

    SorHandleHolder(SorHandle sorHandle) {
        this.sorHandle = sorHandle;
    }

    double getMinLength() {
        return SorInfo.getMinLength(sorHandle);
    }

    double getMaxLength() {
        return SorInfo.getMaxLength(sorHandle);
    }

    double getLength() {
        return getMaxLength() - getMinLength();
    }

    double getMinLevel() {
        return SorInfo.getMinLevel(sorHandle);
    }

    double getMaxLevel() {
        return SorInfo.getMaxLevel(sorHandle);
    }

    double getLevel() {
        return getMaxLevel() - getMinLevel();
    }
}
