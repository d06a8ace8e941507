/*
 * Labels a date as today, yesterday, tomorrow or another day.
 */
package com.selsatia.golive.ui.epg.model;

public enum DateTitleType {
    TODAY, YESTERDAY, TOMORROW, OTHER
}
