/*
 * Shared contract for channels and programs: a type tag and an absolute adapter position.
 */
package com.selsatia.golive.ui.epg.model;

public interface EpgItem {
    EpgItemType getType();

    void setAbsolutePosition(int absolutePosition);

    int getAbsolutePosition();
}
