/*
 * Callbacks the base events presenter uses to push restored list items and description text onto
 * the screen.
 */
package com.selsatia.golive.fragment.events;

import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.MvpView;

import java.util.ArrayList;

public interface BaseEventsView extends MvpView {
    void setListItems(ArrayList<EventItem> listItems);
    void setDescription(String description);
}
