/*
 * Tags whether an EPG item is a channel or a program.
 */
package com.selsatia.golive.ui.epg.model;

public enum EpgItemType {
    CHANNEL, PROGRAM
}
