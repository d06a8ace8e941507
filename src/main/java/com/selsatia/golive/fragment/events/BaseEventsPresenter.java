/*
 * Moves the events screen's list and description text between a Bundle and the view. Restore
 * appends saved items into the caller's list and pushes them and the text to the view. Save writes
 * the list only when it is non-empty and the text only when the TextView exists.
 */
package com.selsatia.golive.fragment.events;

import android.os.Bundle;
import android.widget.TextView;

import com.selsatia.golive.model.EventItem;
import com.selsatia.golive.mvp.BasePresenter;

import java.util.ArrayList;

class BaseEventsPresenter extends BasePresenter<BaseEventsView> {

    BaseEventsPresenter(BaseEventsView view) {
        super(view);
    }

    void restoreInstanceState(Bundle savedInstanceState, ArrayList<EventItem> items) {
        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey(BaseEventsFragment.LIST_BUNDLE_KEY)) {
            // Get parcelable Array List
            ArrayList<EventItem> parcelableArrayList =
                    savedInstanceState.getParcelableArrayList(BaseEventsFragment.LIST_BUNDLE_KEY);
            // A present key holding null ends the restore here, so the description is not restored
            // either.
            if (parcelableArrayList == null) {
                return;
            }

            // Add all collected items through whole list
            items.addAll(parcelableArrayList);
            getMvpView().setListItems(items);
        }

        // Restore description
        if (savedInstanceState.containsKey(BaseEventsFragment.DESCRIPTION_BUNDLE_KEY)) {
            String description = savedInstanceState.getString(BaseEventsFragment.DESCRIPTION_BUNDLE_KEY);
            getMvpView().setDescription(description);
        }
    }

    void saveInstanceState(Bundle outState, TextView eventsDescription, ArrayList<EventItem> items) {
        // An empty list is not saved, so after restore items stays empty and no adapter is set
        // from state.
        if (items != null && !items.isEmpty()) {
            // Put whole collected items list to be saved later
            outState.putParcelableArrayList(BaseEventsFragment.LIST_BUNDLE_KEY, items);
        }
        if (eventsDescription != null) {
            outState.putString(BaseEventsFragment.DESCRIPTION_BUNDLE_KEY, eventsDescription.getText().toString());
        }
    }
}
